/*
 * Drawer row for choosing the VPN protocol with three radio buttons, seeded from the stored
 * VPN_PROTOCOL preference. Checking a button saves that button's code and then restarts the VPN
 * service through the hosting MainActivity by unbinding it and initialising it again. Each info
 * button opens a white, untitled dialog with that protocol's title and description. The activity
 * and the listener list are static, so every instance shares them, and saveProtocol acts on the
 * activity of the most recently constructed row.
 */
package com.bravetro.android.views.drawer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravetro.android.Application;
import com.bravetro.android.activities.MainActivity;
import com.webroot.mobile.android.securewifi.R;

import java.util.ArrayList;
import java.util.List;

public class ProtocolDrawerItem extends DrawerItemView {

	/**
	 * Set by each constructor call; the static saveProtocol dereferences it, so no row may save
	 * before one has been constructed.
	 */
	private static MainActivity mainActivity;

	private static List<ProtocolChangeListener> protocolChangeListeners = new ArrayList<ProtocolChangeListener>();

	public ProtocolDrawerItem(final Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.drawer_list_protocol, this);

		// The context must be a MainActivity, or this cast throws ClassCastException.
		mainActivity = ((MainActivity) context);

		RadioButton ikevRB = (RadioButton) findViewById(R.id.right_drawer_protocol_ikev_radio);
		RadioButton openvpnRB = (RadioButton) findViewById(R.id.right_drawer_protocol_openvpn_radio);
		RadioButton automaticRB = (RadioButton) findViewById(R.id.right_drawer_protocol_automatic_radio);

		RadioButton selectedRB = null;
		int selectedProtocol = Application.preferences.getInt("VPN_PROTOCOL", 0);
		if (selectedProtocol == 1) {
			selectedRB = ikevRB;
		} else if (selectedProtocol == 2) {
			selectedRB = openvpnRB;
		} else if (selectedProtocol == 0) {
			selectedRB = automaticRB;
		} else {
			// An unknown stored code falls back to automatic and is rewritten as 0; for example, a
			// stored 5 checks the automatic button and saves 0, which also restarts the VPN
			// service.
			selectedRB = (RadioButton) findViewById(R.id.right_drawer_protocol_automatic_radio);
			saveProtocol(0);
		}

		selectedRB.setChecked(true);

		// Stored protocol codes under VPN_PROTOCOL: 0 automatic, 1 IKEv2, 2 OpenVPN. Bound after the
		// stored choice is checked, so building the row neither saves nor rebinds the VPN service.
		bindProtocolRadio(ikevRB, 1);
		bindProtocolRadio(openvpnRB, 2);
		bindProtocolRadio(automaticRB, 0);

		bindInfoButtons();
	}

	/**
	 * Appends without checking for duplicates; because the list is static, listeners outlive any
	 * single row.
	 */
	public static void setOnProtocolChangeListener(ProtocolChangeListener listener) {
		protocolChangeListeners.add(listener);
	}

	private void bindInfoButtons() {
		bindInfoButton(R.id.right_drawer_protocol_automatic_info, R.string.automatic, R.string.automatic_protocol_description);
		bindInfoButton(R.id.right_drawer_protocol_ikev_info, R.string.ikev, R.string.ikev_protocol_description);
		bindInfoButton(R.id.right_drawer_protocol_openvpn_info, R.string.openvpn_protocol, R.string.openvpn_protocol_description);
	}

	private void bindInfoButton(int infoButtonId, final int titleRes, final int descriptionRes) {
		findViewById(infoButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(v.getContext());
				// No title bar, because the dialog layout has its own title view, filled below.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.protocol_info_dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_cancel_button);
				dialogCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
				dialogTitle.setText(titleRes);

				TextView dialogDescription = (TextView) dialog.findViewById(R.id.dialog_description);
				dialogDescription.setTextColor(Color.BLACK);
				dialogDescription.setText(descriptionRes);

				dialog.show();
			}
		});
	}

	private static void bindProtocolRadio(RadioButton radioButton, final int protocol) {
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking fires with false and is ignored, so only a check saves the code and
				// restarts the service.
				if (isChecked) {
					saveProtocol(protocol);
				}
			}
		});
	}

	private static void saveProtocol(int protocol) {
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putInt("VPN_PROTOCOL", protocol);
		// commit writes synchronously, so the new protocol is stored before the VPN service is
		// unbound and initialised below.
		editor.commit();

		// The service is unbound before it is initialised, so it is rebound only after the new
		// value has been stored.
		mainActivity.unbindVpnService();
		mainActivity.initVpnService();
	}
}
