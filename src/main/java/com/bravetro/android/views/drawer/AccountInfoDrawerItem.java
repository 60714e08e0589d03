package com.bravetro.android.views.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.user.UserSession;
import com.webroot.mobile.android.securewifi.R;

/**
 * The signed-in username and the time left on the account. The time row is hidden when no expiry
 * is stored.
 */
public class AccountInfoDrawerItem extends DrawerItemView {

	public AccountInfoDrawerItem(final Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.drawer_list_account_info, this);

		TextView usernameView = (TextView) findViewById(R.id.accountUsernameTextView);
		TextView timeLeftView = (TextView) findViewById(R.id.accountTimeLeftTextView);

		usernameView.setText(AppSettings.getUsername());

		// Whole days when at least one is left, then whole hours, then under an hour; a negative
		// count means the account has expired.
		Long daysLeft = UserSession.getInstance(context).getDaysLeft();
		if (daysLeft == null) {
			timeLeftView.setVisibility(GONE);
		} else if (daysLeft >= 1) {
			timeLeftView.setText(context.getString(R.string.account_days_left, daysLeft));
		} else {
			Long hoursLeft = UserSession.getInstance(context).getHoursLeft();
			if (hoursLeft >= 1) {
				timeLeftView.setText(context.getString(R.string.account_hours_left, hoursLeft));
			} else if (hoursLeft == 0) {
				timeLeftView.setText(R.string.account_less_than_an_hour_left);
			} else {
				timeLeftView.setText(R.string.account_expired);
			}
		}
	}
}
