/*
 * Shows the idle state with a connect button. Each tap is routed by account state: an expired
 * account opens the plan chooser, an account where showTutorialIfNeeded returns true opens it with
 * other flags, and otherwise the current profile name is saved and a connection starts.
 * onCreateView builds the trial notice from the days and hours left. It then applies the expired
 * and the invalid-account states, and each later block overrides the text and visibility set by
 * earlier ones. onResume re-enables the protocol choice that the connecting and connected screens
 * turn off.
 */
package com.bravetro.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.adapters.DrawerAdapter;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ActivityLauncher;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.MiscUtils;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.android.securewifi.R;

public class DefaultFragment extends Fragment {
    private ViewGroup containerView;
    private ColorButton connectButton;
    private MainActivity mainActivity;
    private TextView upgradeText;
    private TextView trialEndsText;
    private TextView optimizedBottomText;
    private View inactiveControls;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        containerView = container;
        mainActivity = (MainActivity) getActivity();
        TextView connectTo = (TextView) containerView.findViewById(R.id.connectToTextView);
		connectTo.setText(R.string.connect_to);

		View rootView = inflater.inflate(R.layout.fragment_main_default, container, false);
        ImageView clockView = (ImageView) rootView.findViewById(R.id.clockImageView);

        connectButton = (ColorButton) rootView.findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
               // Expiry is checked at tap time, not when the view was created.
               if (mainActivity.isExpired()) {
                   Analytics.logEvent(getActivity(), "btn_upgrade_click", null);
                   ActivityLauncher.startChoosePlanActivity(mainActivity, true, false, true);
                } else {
                   // A true result sends the user to the plan chooser with different flags, and no
                   // connection is made.
                   if (!mainActivity.showTutorialIfNeeded()) {
                       Analytics.logEvent(getActivity(), "btn_connect", null);
                       VpnProfile profile = VpnProfileManager.getInstance(v.getContext()).getCurrentProfile();
                       // The name is stored only when a current profile exists. commit() writes it
                       // synchronously, before the connection is requested.
                       if (profile != null) {
                           PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit().putString("lastSelectedProfile", profile.getName()).commit();
                       }
                       MiscUtils.disableViewFor(getActivity(), v, 2000);
                       ((MainActivity) getActivity()).connectVpn("button");
                   } else {
                       ActivityLauncher.startChoosePlanActivity(mainActivity, true, true, false);
                   }
                }
			}
		});

        trialEndsText = (TextView) rootView.findViewById(R.id.trialEndsInTextView);
        inactiveControls = rootView.findViewById(R.id.main_inactive_controls);

        // This is a boxed Long, so null means the session has no expiry figure, and the notice
        // stays hidden.
        Long daysLeft = UserSession.getInstance(getActivity()).getDaysLeft();

        // The notice appears only when exportLogs() is true and 7 or fewer days remain. For
        // example, 3 days left shows the days text. With 0 days it falls to hours: 5 shows the
        // hours text, and 0 shows "less than an hour".
        if (!mainActivity.exportLogs() || daysLeft == null || daysLeft > 7) {
            inactiveControls.setVisibility(View.INVISIBLE);
        } else {
            inactiveControls.setVisibility(View.VISIBLE);
            if(daysLeft >= 1) {
                trialEndsText.setText(getString(R.string.trial_ends_in_d_days, daysLeft));
            } else {
                Long hoursLeft = UserSession.getInstance(getActivity()).getHoursLeft();
                if(hoursLeft >= 1) {
                    trialEndsText.setText(getString(R.string.trial_ends_in_d_hours, hoursLeft));
                } else {
                    trialEndsText.setText(getString(R.string.trial_ends_less_than_an_hour));
                }
            }
        }

        upgradeText = (TextView) rootView.findViewById(R.id.main_inactive_upgrade);
        upgradeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        optimizedBottomText = (TextView) rootView.findViewById(R.id.optimizedBottomTextView);
        ((MainActivity)getActivity()).optimizedTextView.setVisibility(View.GONE);
        ((ImageView) container.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_white);
        ((ImageView)container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.green_map);

        // The profile is null-checked here; without a profile the optimized label stays hidden.
        VpnProfile profile = VpnProfileManager.getInstance(getActivity()).getCurrentProfile();
        if (profile != null && profile.isAutomatic) {
            optimizedBottomText.setVisibility(View.VISIBLE);
        } else {
            optimizedBottomText.setVisibility(View.GONE);
        }

        // The expired state hides the flag, ring and anchor and turns the button into an upgrade
        // button. With exportLogs() true, "trial ended" replaces any trial text set above;
        // otherwise the notice block is removed entirely.
        if (mainActivity.isExpired()) {
            container.findViewById(R.id.countryFlagImageView).setVisibility(View.GONE);
            container.findViewById(R.id.ringImageView).setVisibility(View.GONE);
            container.findViewById(R.id.main_country_flag_anchor).setVisibility(View.GONE);
            Analytics.logEvent(getActivity(), "upgrade_scr_view", null);
            if (mainActivity.exportLogs()) {
                connectButton.setText(R.string.upgrade);
                inactiveControls.setVisibility(View.VISIBLE);
                trialEndsText.setText(R.string.trial_ended);
            } else {
               connectButton.setText(R.string.upgrade);
               inactiveControls.setVisibility(View.GONE);
            }
        }

        // This block comes last, so the invalid-account text and visibility win over both the
        // trial block and the expired block.
        if (mainActivity.showTutorialIfNeeded()) {
            connectButton.setText(R.string.recreate_account);
            trialEndsText.setText(R.string.account_is_in_invalid_state);
            inactiveControls.setVisibility(View.VISIBLE);
            clockView.setVisibility(View.GONE);
            container.findViewById(R.id.countryFlagImageView).setVisibility(View.GONE);
            container.findViewById(R.id.ringImageView).setVisibility(View.GONE);
            container.findViewById(R.id.main_country_flag_anchor).setVisibility(View.GONE);
        }


		return rootView;
	}

    @Override
    public void onStart() {
        super.onStart();
        applyTypefaces();
        ((ImageView) containerView.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_white);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void applyTypefaces() {
        connectButton.setTypeface(FontManager.titilliumBold);
        upgradeText.setTypeface(FontManager.latoHeavy);
        optimizedBottomText.setTypeface(FontManager.titilliumRegular);
        trialEndsText.setTypeface(FontManager.titilliumRegular);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This re-enables the protocol choice that ConnectingFragment and ConnectedFragment
        // disable.
        DrawerAdapter.setProtocolEnabled(true);
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}



}
