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

import com.github.amlcurran.showcaseview.targets.g;
import com.bravetro.android.activities.BaseVpnActivity;
import com.bravetro.android.activities.DrawerActivity;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.DrawerListHelper;
import com.bravetro.android.utils.VersionChecker;
import com.webroot.mobile.android.securewifi.R;

/**
 * Drives the tutorial; b counts steps and is shared by all instances.
 */
public class n implements f {
	private static n d; // current instance
	public static int b = 0; // current tutorial step
	private static boolean e; // server list tutorial shown
	private BaseVpnActivity c;
	private ViewGroup g; // content root view
	private final boolean h; // half width layout
	private static boolean f; // wifi security tutorial shown
	
	public n(BaseVpnActivity activity) {
		// Each new instance replaces the one a() returns and restarts the steps.
		d = this;
		this.c = activity;
		n.b = 0;
		h = activity.getResources().getBoolean(R.bool.half_width);
	}

	public static n a() {
		return d;
	}
	
	/**
	 * Shows the first showcase on the menu view; dismissing it calls b(k) with step 0.
	 */
	public void b() {
		g = (ViewGroup) c.findViewById(android.R.id.content);
        k.a config = new k.a(c);
		config.a(new g(c.getMenuView()))
				.a(Html.fromHtml(c.getString(R.string.tutorial_locations_menu)))
				.b()
				.a(this)
				.a(R.style.BraveTro)
				.c()
				.a(h)
				.a();
	}

	@Override
	public void b(k showcaseView) {
		// b is the step just dismissed; it is incremented after the switch, so each case shows the
		// next showcase.
		switch(b) {
		case 0:
			c.openDrawer();
			Log.d("TutorialSteps", "openLeftDrawer");
            break;
		case 1:
			View view = a(R.id.favoriteImageView);
            if (view != null) {
                k.a config = new k.a(c);
                config.a(new g(view))
                        .a(Html.fromHtml(c.getString(R.string.tutorial_favorite_locations)))
                        .a(this)
                        .a(R.style.BraveTro)
                        .c()
                        .b()
                        .a(h)
                        .a();
            } else {
                // Skips a missing step by recursing with null; returning avoids counting the step
                // twice, and null skips view removal.
                b++;
                b(null);
                return;
            }
			break;
		case 2: {
			c.closeDrawer();
            View targetView = c.findViewById(R.id.btnConnect);
            if (targetView != null) {
                k.a config = new k.a(c);
                config.a(new g(targetView))
                        .a(Html.fromHtml(c.getString(R.string.tutorial_connect)))
                        .b()
                        .a(this)
                        .a(R.style.BraveTro)
                        .c()
                        .a(targetView)
                        .a(h)
                        .a();
            }
            // Marks the tutorial seen even when the connect button is absent; commit writes
            // synchronously.
            final SharedPreferences.Editor editor = c.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("hasSeenTutorial", true);
            Integer version = VersionChecker.getMajorVersion(c);
            if (version != null) {
                editor.putInt("MAJOR_VERSION", version);
            }
            editor.commit();
            Analytics.logEvent2(c, "tutorial_complete", null);
        }
		default:
			break;
		}
		if( showcaseView!=null ) g.removeView(showcaseView);
		// Tested before the increment, so this runs once the step-2 showcase is dismissed; a()
		// then returns null.
		if (b==3) {
			n.d=null;
			Intent intent = new Intent();
			intent.putExtra(ConnectivityChangeReceiver.NOTIFY_ONLY_KEY, true);
			ConnectivityChangeReceiver.checkConnectivity(c, intent);
		}
		b++;
	}

	/**
	 * Shown at most once per process because f is static. A hidden switch makes the group expand;
	 * failing that, the whole list is the target.
	 */
	public void c() {
		if (!f) {
            ExpandableListView drawerList = (ExpandableListView) c.findViewById(R.id.right_drawer_list);
			View view = c.findViewById(R.id.wifi_security_switch);
            if (view==null) {
                c.rightDrawerList.expandGroup(c.drawerAdapter.indexOf(DrawerActivity.NavDrawerItemId.WIFI_SECURITY), false); //TODO remove dependence on index
                // The expanded child exists only after a layout pass, so lay the list out now.
                drawerList.measure(View.MeasureSpec.makeMeasureSpec(drawerList.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(drawerList.getHeight(), View.MeasureSpec.EXACTLY));
                drawerList.layout(drawerList.getLeft(), drawerList.getTop(), drawerList.getRight(), drawerList.getBottom());
                view = c.findViewById(R.id.wifi_security_switch);
                if (view==null) {
                    view = drawerList;
                }
            }
			k.a config = new k.a(c);
			config.a(new g(view))
					.a("Keep Auto Connect enabled for automatic Public WiFi security.")
					.a(view)
					.a(this)
					.a(R.style.BraveTro)
					.c()
					.a(h)
					.a();
			f = true;
		}
	}

	/**
	 * A missing flag view advances the step without setting e, so a later call can try again.
	 */
	public void d() {
		if (!e) {
			View view = a(R.id.vpnItemFlagImageView);
            if (view == null) {
                b++;
                b(null);
                return;
            }
            k.a config = new k.a(c);
            config.a(new g(view))
                    .a(Html.fromHtml(c.getString(R.string.tutorial_list_of_servers)))
                    .b()
                    .a(this)
                    .a(R.style.BraveTro)
                    .c()
                    .a(h)
                    .a();
            e = true;
		}
	}

	/**
	 * Looks up a view by id inside the drawer list child returned by DrawerListHelper.
	 */
	public View a(int targetView) {
        // Null when no tagged child exists or the id is not inside it.
        View view = DrawerListHelper.findFirstTaggedChild(c);
		if (view != null) {
			view = view.findViewById(targetView);
		}
		return view;
	}

	@Override
	public void a(k showcaseView) {
	}

	@Override
	public void c(k showcaseView) {
	}

	@Override
	public void a(MotionEvent motionEvent) {
	}

}
