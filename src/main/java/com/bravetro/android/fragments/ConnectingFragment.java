/*
 * Shows the connecting state. onCreateView retitles the shared container, starts the shared
 * spinner, and wires a disconnect button. The bottom optimized label follows the current profile
 * while the fragment is resumed and is hidden on pause. onDetach stops the spinner only if this
 * instance still owns it.
 */
package com.bravetro.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.adapters.DrawerAdapter;
import com.bravetro.android.activities.MainActivity;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.MiscUtils;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.android.securewifi.R;

/**
 * Connecting-state screen. As in the other state fragments, containerView is the shared
 * container, while the inflated layout is what gets returned.
 */
public class ConnectingFragment extends Fragment {
    private View containerView;
    private ColorButton disconnectButton;
    private TextView optimizedBottomText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This must be set before setSpinnerVisible is called, because that method returns early
        // while containerView is null.
        containerView = container;
        TextView connectTo = (TextView) containerView.findViewById(R.id.connectToTextView);
        connectTo.setText(R.string.connecting_to);
        // The spinner lives in the shared container, so it can start before this fragment's own
        // layout is inflated.
        setSpinnerVisible(true);
        View rootView = inflater.inflate(R.layout.fragment_main_connecting, container, false);
        disconnectButton = (ColorButton) rootView.findViewById(R.id.disconnectBtn);
        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view goes to MiscUtils.disableViewFor with 2000 before the disconnect
                // request is sent.
                MiscUtils.disableViewFor(getActivity(), v, 2000);
                ((MainActivity)getActivity()).disconnectVpn(true);
            }
        });
        // Protocol choice is disabled during connection. DefaultFragment.onResume enables it
        // again.
        DrawerAdapter.setProtocolEnabled(false);
        optimizedBottomText = (TextView) rootView.findViewById(R.id.optimizedBottomTextView);
        ((MainActivity)getActivity()).optimizedTextView.setVisibility(View.GONE);
        ((ImageView)container.findViewById(R.id.mapImageView)).setImageResource(R.drawable.green_map);
        return rootView;
    }



    @Override
    public void onStart() {
        super.onStart();
        // Typefaces are applied in onStart, which runs after onCreateView has assigned both views.
        applyTypefaces();
    }

    private void applyTypefaces() {
        disconnectButton.setTypeface(FontManager.titilliumBold);
        optimizedBottomText.setTypeface(FontManager.titilliumRegular);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is re-read on every resume, so a profile changed while the fragment was paused is
        // reflected.
        optimizedBottomText.setVisibility(VpnProfileManager.getInstance(getActivity()).getCurrentProfile().isAutomatic ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        optimizedBottomText.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setSpinnerVisible(false);
    }

    /**
     * Shows or hides the shared spinner. The view's tag records which fragment started it, so a
     * detaching fragment never stops a spinner that a newer fragment has taken over. Does nothing
     * before onCreateView has set containerView.
     */
    private void setSpinnerVisible(boolean visible) {
        if(containerView == null) {
            return;
        }
        ImageView view = (ImageView) containerView.findViewById(R.id.connecting_spinner);
        ImageView ringView = (ImageView) containerView.findViewById(R.id.ringImageView);
        if (visible) {
            view.setTag(this);
        } else if (view.getTag() != this) {
            return;          // the view is now used by a new fragment
        }

        Animation spinAnimation = AnimationUtils
                .loadAnimation(getActivity(), R.anim.spin);

        if (visible) {
            view.startAnimation(spinAnimation);
        } else {
            view.clearAnimation();
        }

        // INVISIBLE, unlike GONE, keeps the spinner's space in the container's layout.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
