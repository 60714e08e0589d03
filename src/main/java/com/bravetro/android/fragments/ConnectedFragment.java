/*
 * Shows the connected state. onCreateView reads the connection start time that newInstance stored,
 * retitles and recolours views in the shared container, and starts a public IP lookup that reports
 * back through onResult. It also shows an introduction dialog once, ever. While the fragment is
 * resumed, a single-thread executor ticks every second and posts the elapsed-time text to the UI
 * thread; onPause shuts the executor down. onDetach reverses the background transition that
 * onCreateView started.
 */
package com.bravetro.android.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velrolio.sdk.VpnManager;
import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.Application;
import com.bravetro.android.adapters.DrawerAdapter;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.ipcheck.IpCallback;
import com.bravetro.android.ipcheck.IpCheckTask;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.android.securewifi.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Connected-state screen. The field containerView holds the shared container passed to
 * onCreateView. The inflated layout, the local rootView, is what gets returned.
 */
public class ConnectedFragment extends Fragment implements IpCallback {
    /**
     * Whole seconds since connectedSince. onResume recomputes it from the wall clock, and each
     * executor tick then advances it by one.
     */
    private int elapsedSeconds;
    /**
     * Created in onResume, then shut down and nulled in onPause, so it is non-null only between
     * those two calls.
     */
    ScheduledThreadPoolExecutor executor;

    private TextView connectedTimeText;
    private TextView publicIpText;

    /**
     * Epoch milliseconds at which the connection started, as stored under "connected_on".
     */
    private long connectedSince;
    private View containerView;
    private ColorButton disconnectButton;
    private View toolbarChild;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences prefs = Application.preferences;

        // Falls back to now when nothing is stored, which gives an elapsed time of zero. For
        // example, a value stored 90,000 ms ago gives elapsedSeconds 90.
        connectedSince = prefs.getLong("connected_on", System.currentTimeMillis());
        elapsedSeconds = (int) ((System.currentTimeMillis() - connectedSince) / 1000);
        containerView = container;
        // The title view belongs to the shared container rather than this fragment's layout, so it
        // can be updated before inflation.
        TextView connectTo = (TextView) containerView.findViewById(R.id.connectToTextView);
		connectTo.setText(R.string.connected_to);

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_main_connected, container, false);
        ((TransitionDrawable)containerView.getBackground()).startTransition(400);
        ((ImageView)container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.gray_map);
        disconnectButton = (ColorButton) rootView.findViewById(R.id.disconnectBtn);
        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("btn_disconnect_clck", null);
                ((MainActivity)getActivity()).disconnectVpn(true);

                VpnProfileManager.getInstance(getActivity()).getCurrentProfile();

            }
        });

        connectedTimeText = (TextView) rootView.findViewById(R.id.connected_time);
        publicIpText = (TextView) rootView.findViewById(R.id.connected_public_ip);
        // The lookup reports through onResult, which writes to publicIpText, so that field is
        // assigned on the line before.
        new IpCheckTask(this).execute();

        // The flag is committed right away, before the delayed dialog is built. The dialog
        // therefore never appears a second time, even if this screen is left before the 800 ms
        // delay ends.
        if (!Application.preferences.getBoolean("firstConnectionScreenShown", false)) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.first_screen);

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(128,0,0,0)));
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("firstConnectionScreenShown", true);
            edit.commit();
            // The Handler is bound to the thread running onCreateView, so the Runnable runs on
            // that same thread after 800 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return; // the screen was left within the 800 ms
                    ((TextView) dialog.findViewById(R.id.firstScreenTitleTextView)).setTypeface(FontManager.latoBold);
                    ((TextView) dialog.findViewById(R.id.firstScreenDescTextView)).setTypeface(FontManager.latoRegular);
                    ((TextView) dialog.findViewById(R.id.firstScreenDesc2TextView)).setTypeface(FontManager.latoRegular);
                    ((TextView) dialog.findViewById(R.id.firstScreenList1TextView)).setTypeface(FontManager.latoRegular);
                    ((TextView) dialog.findViewById(R.id.firstScreenList2TextView)).setTypeface(FontManager.latoRegular);
                    ((TextView) dialog.findViewById(R.id.firstScreenList3TextView)).setTypeface(FontManager.latoRegular);

                    // Copies the dialog's window attributes and widens them to full screen. They
                    // are applied only after show() at the end of this Runnable.
                    WindowManager.LayoutParams dialogLayoutParameters = new WindowManager.LayoutParams();
                    dialogLayoutParameters.copyFrom(dialog.getWindow().getAttributes());
                    dialogLayoutParameters.width = WindowManager.LayoutParams.MATCH_PARENT;
                    dialogLayoutParameters.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.setCancelable(true);
                    Button button = (Button) dialog.findViewById(R.id.button_first_connection_screen);

                    button.setTypeface(FontManager.openSansBold);

                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    dialog.getWindow().setAttributes(dialogLayoutParameters);
                }
            }, 800);
        }

        // The activity's optimized label is shown only for an automatic profile. onPause hides it
        // again.
        if (VpnProfileManager.getInstance(getActivity()).getCurrentProfile().isAutomatic) {
            ((MainActivity)getActivity()).optimizedTextView.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity)getActivity()).optimizedTextView.setVisibility(View.GONE);
        }

        applyTypefaces(rootView);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            // toolbarChild stays null when the activity has no toolbar view.
            toolbarChild = toolbar.getChildAt(1);
        }
        ((ImageView)containerView.findViewById(R.id.ringImageView)).setImageResource(R.drawable.ring_green);
        return rootView;
    }

    /**
     * Must run after disconnectButton is assigned, which is why it is called near the end of
     * onCreateView.
     */
    private void applyTypefaces(View rootView) {
        GridLayout table = (GridLayout) rootView.findViewById(R.id.ipTimeGridLayout);
        FontManager.applyFontToViews(table, FontManager.titilliumRegular);
        disconnectButton.setTypeface(FontManager.titilliumBold);
        ((TextView)rootView.findViewById(R.id.timeConnectedTextView)).setTypeface(FontManager.titilliumBold);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputing from the wall clock counts the time spent paused. For example, a start
        // 3,725,000 ms ago gives 3725, shown as "01:02:05".
        elapsedSeconds = (int) ((System.currentTimeMillis() - connectedSince) / 1000);

        connectedTimeText.setText(formatElapsed(elapsedSeconds));
        executor = new ScheduledThreadPoolExecutor(1);
        // Each tick formats the text on the executor thread, posts it to the UI thread, and only
        // then increments the counter. The first tick, at delay 0, therefore repeats the value
        // just shown. isVisible() drops updates that arrive once the view is no longer shown.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final String text = formatElapsed(elapsedSeconds);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isVisible()) connectedTimeText.setText(text);
                    }
                });
                elapsedSeconds++;
            }
        }, 0, 1, TimeUnit.SECONDS);
        // Protocol choice stays disabled while connected. DefaultFragment.onResume enables it
        // again.
        DrawerAdapter.setProtocolEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdown() cancels the periodic task. A UI update already posted is still filtered by
        // isVisible().
        executor.shutdown();
        executor = null;
        ((MainActivity)getActivity()).optimizedTextView.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((TransitionDrawable)containerView.getBackground()).reverseTransition(400);
    }

    /**
     * A connectedOn of zero or less is treated as unknown and replaced by now. apply() updates the
     * in-memory preferences at once, so a later onCreateView reads the new value.
     */
    public static Fragment newInstance(long connectedOn) {
        SharedPreferences prefs = Application.preferences;
        if(connectedOn > 0) {
            prefs.edit().putLong("connected_on", connectedOn).apply();
        }
        else {
            prefs.edit().putLong("connected_on", System.currentTimeMillis()).apply();
        }

        return new ConnectedFragment();

    }

	/**
	 * Hours do not wrap at 24 and are padded to at least two digits. For example, 3725 gives hours
	 * 1, minutes 2, seconds 5, shown as "01:02:05", and 360000 gives "100:00:00".
	 */
	private String formatElapsed(int eSeconds) {
		
		StringBuilder builder = new StringBuilder();
		int hours = eSeconds / 3600;
		int minutes = (eSeconds % 3600) / 60;
		int seconds = eSeconds % 60;

		if (hours < 10) {
			builder.append(0);
		}

		builder.append(hours);

		builder.append(':');
		if (minutes < 10) {
			builder.append(0);
		}

		builder.append(minutes);
		builder.append(':');
		if (seconds < 10) {
			builder.append(0);
		}

		builder.append(seconds);
		return builder.toString();
	}

    @Override
    public void onResult(String ip) {
        // If the detected IP differs from the SDK's original IP, that original IP is saved as the
        // last known one. If the two are equal, the SDK's original IP is replaced by the saved
        // value.
        if(ip != null) {
            if(!ip.equals(VpnManager.getInstance().getOriginalIp())) {
                Application.setLastKnownOriginalIp(VpnManager.getInstance().getOriginalIp());
            } else {
                VpnManager.getInstance().setOriginalIp(Application.getLastKnownOriginalIp());
            }
        } else {
            // When no IP was found, the label shows "Not detected".
            ip = "Not detected";
        }

        publicIpText.setText(ip);
    }
}
