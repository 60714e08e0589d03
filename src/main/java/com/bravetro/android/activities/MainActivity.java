/*
 * Main VPN screen on top of BaseVpnActivity. It refreshes the local UserSession from the stored
 * username on create and on start, then styles and fills the location header. When the profile
 * changes, it places the flag on the map through constraint biases. It also builds the navigation
 * drawer list, asks for confirmation before logout and forwards VPN state changes to the drawer
 * adapter. Before a connection it checks whether the selected profile supports web filtering. An
 * "absent" intent extra is saved to preferences, and showTutorialIfNeeded reads it back.
 */
package com.bravetro.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.ActivityGroup;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.drawables.CircleCutoutDrawable;
import com.bravetro.android.dialogs.MessageDialogFragment;
import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ApiUtils;
import com.bravetro.android.utils.ConnectionUtils;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MainActivity extends BaseVpnActivity {
    private TextView selectedLocationTextView, connectToTextView;
    public TextView optimizedTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UserSession.getInstance(this).updateUser(this, AppSettings.getUsername());
        super.onCreate(savedInstanceState);
        // These lookups depend on super.onCreate having set the content view, because this class
        // never calls setContentView.
        connectToTextView = (TextView) findViewById(R.id.connectToTextView);
        selectedLocationTextView = (TextView) findViewById(R.id.selectedLocationTextView);
        optimizedTextView = (TextView) findViewById(R.id.optimizedTopTextView);
        // vpnState is inherited, and this screen starts out assuming Disconnected.
        vpnState = VPNState.Disconnected;
        setUpConnectingSpinner();
    }

    @Override
    public void handleExpiredIntent() {
        super.handleExpiredIntent();
        // The preference is written only when the extra is present, so an intent without it leaves
        // the earlier stored value in place.
        if (getIntent() != null && getIntent().hasExtra("absent")) {
            boolean absent = getIntent().getBooleanExtra("absent", false);
            Application.preferences.edit().putBoolean("absent", absent).apply();
        }
    }

    private void setUpConnectingSpinner() {
        ImageView view = (ImageView) findViewById(R.id.connecting_spinner);
        // A software layer makes the cutout drawable render without hardware acceleration.
        // ArcShape(270f, 90f) is a quarter arc whose start angle is 270 degrees and whose sweep is
        // 90 degrees.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Drawable drawable = new CircleCutoutDrawable(new ArcShape(270f, 90f));
        view.setImageDrawable(drawable);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "MainActivity: onStart()");
        UserSession.getInstance(this).updateUser(this, AppSettings.getUsername());
        super.onStart();
        applyTypefaces();
    }

    private void applyTypefaces() {
        connectToTextView.setTypeface(FontManager.titilliumBold);
        selectedLocationTextView.setTypeface(FontManager.titilliumBold);
        optimizedTextView.setTypeface(FontManager.titilliumRegular);
    }

    @Override
    public void onProfileChanged(VpnProfile profile) {
        View flagAnchor = findViewById(R.id.main_country_flag_anchor);
        CircleImageView flagImage = (CircleImageView) findViewById(R.id.countryFlagImageView);
        TextView locationTextView = (TextView) findViewById(R.id.selectedLocationTextView);

        // Automatic profiles show a fixed label, while other profiles show their name parsed as
        // HTML.
        if(profile.isAutomatic) {
            locationTextView.setText(R.string.automatic);
        } else {
            locationTextView.setText(Html.fromHtml(profile.getName()));
        }

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flagAnchor.getLayoutParams();
        // Both biases take the profile's map coordinates only when a map image URL exists and that
        // coordinate is set. Otherwise they fall back to 0.5, which centres the anchor. For
        // example, a URL with mMapImagePy 0.25 puts the anchor a quarter of the way down, while a
        // null URL gives 0.5 even if mMapImagePy is set.
        lp.verticalBias = profile.mMapImageUrl != null ? profile.mMapImagePy != null ? profile.mMapImagePy.floatValue() : 0.5f : 0.5f;
        lp.horizontalBias = profile.mMapImageUrl != null ? profile.mMapImagePx != null ? profile.mMapImagePx.floatValue() : 0.5f : 0.5f;
        flagAnchor.setLayoutParams(lp);

        // A map URL means the flag image is loaded from that URL; without one, the bundled
        // automatic icon is shown instead.
        if(profile.mMapImageUrl != null){
            ImageLoader.loadImage(profile.mMapImageUrl, flagImage);
        } else {
            flagImage.setImageResource(R.drawable.webroot_automatic_icon);
        }

        // The flag is made visible on every profile change, after its image has been set.
        flagImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<ActivityGroup> createNavItems() {
        // The list has six entries in a fixed order: a plain ActivityGroup followed by five drawer
        // items.
        ArrayList<ActivityGroup> activityGroups = new ArrayList<>();
        activityGroups.add(new ActivityGroup());
        activityGroups.add(DrawerActivity.NavDrawerItemId.WIFI_SECURITY.toDrawerItem());
        activityGroups.add(DrawerActivity.NavDrawerItemId.WEB_FILTERING.toDrawerItem());
        activityGroups.add(DrawerActivity.NavDrawerItemId.HELP.toDrawerItem());
        activityGroups.add(DrawerActivity.NavDrawerItemId.ACCOUNT_INFO.toDrawerItem());
        activityGroups.add(DrawerActivity.NavDrawerItemId.LOGOUT.toDrawerItem());
        return activityGroups;
    }

    @Override
    public void onLogoutSelected(Activity activity) {
        // The base class's logout handling runs before the user confirms. The dialog only decides
        // whether the steps below follow.
        super.onLogoutSelected(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(R.string.are_you_sure_unsecured)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // On Yes, the stored JWT is replaced with an empty string, then the API
                        // logout runs, then the VPN is disconnected through mainView, in that
                        // order.
                        AppSettings.setJwt("", true);
                        ApiUtils.logout(MainActivity.this, false);
                        ConnectionUtils.disconnect(MainActivity.this, MainActivity.this.mainView, false);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onProfileSelected(VpnProfile profile) {
        // The stored username is stamped onto whichever profile is chosen.
        profile.mUsername = AppSettings.getUsername();
    }

    @Override
    protected boolean isConnectAllowed(){
        // With no selected profile, connectVpn itself tells the user and stops.
        if (VpnProfileManager.getInstance(this).getSelectedProfile() == null) return true;
        // WEB_FILTERING counts as on when the preference is unset. With filtering on and no
        // alternate DNS on the profile, an error dialog appears and the connection is refused.
        // Otherwise mUseAlternateDns mirrors the preference: filtering off gives false on any
        // profile, and filtering on with mAlternateDns set gives true.
        if (Application.preferences.getBoolean("WEB_FILTERING", true) &&
                VpnProfileManager.getInstance(this).getSelectedProfile().mAlternateDns == null) {
            final MessageDialogFragment dialog = MessageDialogFragment.
                    newInstance(MainActivity.this, R.string.connection_error,
                            R.string.location_does_not_support_web_filtering
                    ).setButtonText(getString(R.string.ok));

            dialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show(getFragmentManager(), "showMessage");
            return false;
        } else {
            if(Application.preferences.getBoolean("WEB_FILTERING", true)){
                VpnProfileManager.getInstance(this).getSelectedProfile().mUseAlternateDns = true;
            }else {
                VpnProfileManager.getInstance(this).getSelectedProfile().mUseAlternateDns = false;
            }
            return true;
        }
    }

    @Override
    protected void onVpnStateChanged(final VPNState state) {
        // The adapter is updated only on the UI thread. runOnUiThread runs the task immediately
        // when the caller is already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navAdapter.setVpnState(state);
            }
        });
    }

    public boolean showTutorialIfNeeded() {
        // This returns the "absent" value saved by handleExpiredIntent, or false if none was ever
        // stored.
        return Application.preferences.getBoolean("absent", false);
    }

    public boolean exportLogs() {
        // This returns the stored "trial" flag, or false when it is unset.
        return Application.preferences.getBoolean("trial", false);
    }

    public void refreshNavDrawer(){
        // Asks the drawer adapter to rebind its items so that they reflect current data.
        navAdapter.notifyDataSetChanged();
    }
}
