/*
 * Builds the drawer's help row from a layout and shows a knowledge-base link and a support-request
 * link only when the app config supplies a non-empty URL for each. A tap logs an analytics event
 * and then opens the URL. The URL is read from the config again at tap time, not captured when the
 * row is built.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.UrlLauncher;
import com.webroot.mobile.android.securewifi.R;

public class HelpDrawerItem extends DrawerItemView {

	private final TextView knowledgeBaseView;
	private final TextView openTicketView;

	public HelpDrawerItem(final Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.drawer_list_help, this);

		knowledgeBaseView = (TextView) findViewById(R.id.knowledgeBaseTextView);
		openTicketView = (TextView) findViewById(R.id.openTicketTextView);

		// A null or empty link hides its text view with GONE, so the view takes no space and gets
		// no click listener.
		if (AppSettings.getConfig().getWr_link_kb() == null || AppSettings.getConfig().getWr_link_kb().isEmpty()) {
			knowledgeBaseView.setVisibility(GONE);
		} else {
			knowledgeBaseView.setVisibility(VISIBLE);
			knowledgeBaseView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent(context, "link_knowledge_base", null);
					UrlLauncher.openUrl(context, AppSettings.getConfig().getWr_link_kb());
				}
			});
		}

		if (AppSettings.getConfig().getWr_link_support_request() == null || AppSettings.getConfig().getWr_link_support_request().isEmpty()) {
			openTicketView.setVisibility(GONE);
		} else {
			openTicketView.setVisibility(VISIBLE);
			openTicketView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEvent(context, "link_help_ticket", null);
					UrlLauncher.openUrl(context, AppSettings.getConfig().getWr_link_support_request());
				}
			});
		}
	}
}
