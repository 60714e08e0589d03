package com.github.amlcurran.showcaseview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.bravetro.android.activities.BaseVpnActivity;
import com.bravetro.android.activities.DrawerActivity;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.DrawerListHelper;
import com.bravetro.android.utils.VersionChecker;
import com.webroot.mobile.android.securewifi.R;

/**
 * Drives the tutorial; step is shared by all instances.
 */
public class Tutorial implements OnShowcaseEventListener {
	private static Tutorial instance;
	public static int step = 0;
	private static boolean serverListShown;
	private BaseVpnActivity activity;
	private ViewGroup contentView;
	private final boolean halfWidth;
	private static boolean wifiSecurityShown;
	
	public Tutorial(BaseVpnActivity activity) {
		// Each new instance replaces the one current() returns and restarts the steps.
		instance = this;
		this.activity = activity;
		Tutorial.step = 0;
		halfWidth = activity.getResources().getBoolean(R.bool.half_width);
	}

	public static Tutorial current() {
		return instance;
	}
	
	/**
	 * Shows the first showcase on the menu view; dismissing it calls onShowcaseViewDidHide with step 0.
	 */
	public void start() {
		contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        new ShowcaseView.Builder(activity)
				.setTarget(new ViewTarget(activity.getMenuView()))
				.setContentText(Html.fromHtml(activity.getString(R.string.tutorial_locations_menu)))
				.hideOnTouchOutside()
				.setShowcaseEventListener(this)
				.setStyle(R.style.BraveTro)
				.blockAllTouches()
				.setHalfWidth(halfWidth)
				.build();
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
		// step is the step just dismissed; it is incremented after the switch, so each case shows the
		// next showcase.
		switch(step) {
		case 0:
			activity.openDrawer();
			Log.d("TutorialSteps", "openLeftDrawer");
            break;
		case 1:
			View view = findDrawerItemView(R.id.favoriteImageView);
            if (view != null) {
                new ShowcaseView.Builder(activity)
                        .setTarget(new ViewTarget(view))
                        .setContentText(Html.fromHtml(activity.getString(R.string.tutorial_favorite_locations)))
                        .setShowcaseEventListener(this)
                        .setStyle(R.style.BraveTro)
                        .blockAllTouches()
                        .hideOnTouchOutside()
                        .setHalfWidth(halfWidth)
                        .build();
            } else {
                // Skips a missing step by recursing with null; returning avoids counting the step
                // twice, and null skips view removal.
                step++;
                onShowcaseViewDidHide(null);
                return;
            }
			break;
		case 2: {
			activity.closeDrawer();
            View targetView = activity.findViewById(R.id.btnConnect);
            if (targetView != null) {
                new ShowcaseView.Builder(activity)
                        .setTarget(new ViewTarget(targetView))
                        .setContentText(Html.fromHtml(activity.getString(R.string.tutorial_connect)))
                        .hideOnTouchOutside()
                        .setShowcaseEventListener(this)
                        .setStyle(R.style.BraveTro)
                        .blockAllTouches()
                        .setAnchor(targetView)
                        .setHalfWidth(halfWidth)
                        .build();
            }
            // Marks the tutorial seen even when the connect button is absent; commit writes
            // synchronously.
            final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("hasSeenTutorial", true);
            Integer version = VersionChecker.getMajorVersion(activity);
            if (version != null) {
                editor.putInt(VersionChecker.MAJOR_VERSION_KEY, version);
            }
            editor.commit();
            Analytics.logEvent(activity, "tutorial_complete", null);
        }
		default:
			break;
		}
		if( showcaseView!=null ) contentView.removeView(showcaseView);
		// Tested before the increment, so this runs once the step-2 showcase is dismissed;
		// current() then returns null.
		if (step==3) {
			instance=null;
			Intent intent = new Intent();
			intent.putExtra(ConnectivityChangeReceiver.NOTIFY_ONLY_KEY, true);
			ConnectivityChangeReceiver.checkConnectivity(activity, intent);
		}
		step++;
	}

	/**
	 * Shown at most once per process because wifiSecurityShown is static. A hidden switch makes the group expand;
	 * failing that, the whole list is the target.
	 */
	public void showWifiSecurity() {
		if (!wifiSecurityShown) {
            ExpandableListView drawerList = (ExpandableListView) activity.findViewById(R.id.right_drawer_list);
			View view = activity.findViewById(R.id.wifi_security_switch);
            if (view==null) {
                activity.rightDrawerList.expandGroup(activity.drawerAdapter.indexOf(DrawerActivity.NavDrawerItemId.WIFI_SECURITY), false); //TODO remove dependence on index
                // The expanded child exists only after a layout pass, so lay the list out now.
                drawerList.measure(View.MeasureSpec.makeMeasureSpec(drawerList.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(drawerList.getHeight(), View.MeasureSpec.EXACTLY));
                drawerList.layout(drawerList.getLeft(), drawerList.getTop(), drawerList.getRight(), drawerList.getBottom());
                view = activity.findViewById(R.id.wifi_security_switch);
                if (view==null) {
                    view = drawerList;
                }
            }
			new ShowcaseView.Builder(activity)
					.setTarget(new ViewTarget(view))
					.setContentText("Keep Auto Connect enabled for automatic Public WiFi security.")
					.setAnchor(view)
					.setShowcaseEventListener(this)
					.setStyle(R.style.BraveTro)
					.blockAllTouches()
					.setHalfWidth(halfWidth)
					.build();
			wifiSecurityShown = true;
		}
	}

	/**
	 * A missing flag view advances the step without setting serverListShown, so a later call can try again.
	 */
	public void showServerList() {
		if (!serverListShown) {
			View view = findDrawerItemView(R.id.vpnItemFlagImageView);
            if (view == null) {
                step++;
                onShowcaseViewDidHide(null);
                return;
            }
            new ShowcaseView.Builder(activity)
                    .setTarget(new ViewTarget(view))
                    .setContentText(Html.fromHtml(activity.getString(R.string.tutorial_list_of_servers)))
                    .hideOnTouchOutside()
                    .setShowcaseEventListener(this)
                    .setStyle(R.style.BraveTro)
                    .blockAllTouches()
                    .setHalfWidth(halfWidth)
                    .build();
            serverListShown = true;
		}
	}

	/**
	 * Looks up a view by id inside the drawer list child returned by DrawerListHelper.
	 */
	public View findDrawerItemView(int targetView) {
        // Null when no tagged child exists or the id is not inside it.
        View view = DrawerListHelper.findFirstTaggedChild(activity);
		if (view != null) {
			view = view.findViewById(targetView);
		}
		return view;
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
	}

}
