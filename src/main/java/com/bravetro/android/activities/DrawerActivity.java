package com.bravetro.android.activities;

import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;

import com.github.amlcurran.showcaseview.Tutorial;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.bravetro.android.ActivityGroup;
import com.bravetro.android.Application;
import com.bravetro.android.adapters.DrawerAdapter;
import com.bravetro.android.adapters.VpnListAdapter;
import com.bravetro.android.views.WebrootSearchEditText;
import com.webroot.mobile.android.securewifi.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Owns the two drawers of R.layout.activity_main: the locations on the left (VpnListAdapter,
 * filtered by the search box) and the settings on the right (DrawerAdapter over createNavItems()).
 * The views are bound as soon as the layout is set, so subclasses can use them right after
 * setContentView. navList/rightDrawerList and navAdapter/drawerAdapter are the same
 * settings list and adapter.
 */
public abstract class DrawerActivity extends BaseActivity {

  protected DrawerLayout drawerLayout;
  protected View mainView;
  protected boolean subscriptionExpired;

  // Settings (right) drawer
  protected ExpandableListView navList;
  protected ArrayList<ActivityGroup> navGroups;
  protected DrawerAdapter navAdapter;
  public ExpandableListView rightDrawerList;
  public DrawerAdapter drawerAdapter;

  // Locations (left) drawer
  private ExpandableListView locationsList;
  private VpnListAdapter locationsAdapter;
  private WebrootSearchEditText searchEditText;

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    bindDrawers();
  }

  private void bindDrawers() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mainView = findViewById(R.id.fragment_container);

    navGroups = createNavItems();
    navList = rightDrawerList = (ExpandableListView) findViewById(R.id.right_drawer_list);
    navAdapter = drawerAdapter = new DrawerAdapter(this, navGroups);
    navList.setAdapter(navAdapter);

    locationsList = (ExpandableListView) findViewById(R.id.left_drawer_list);
    locationsAdapter = new VpnListAdapter(this);
    locationsAdapter.setProfiles(VpnProfileManager.getInstance(this).getProfiles());
    locationsList.setAdapter(locationsAdapter);
    locationsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        VpnProfile profile = locationsAdapter.getProfile(groupPosition, childPosition);
        VpnProfileManager.getInstance(DrawerActivity.this).selectProfile(DrawerActivity.this, profile);
        locationsAdapter.notifyDataSetChanged();
        onDrawerCloseRequested();
        onLocationMenuRequested(true);
        return true;
      }
    });

    searchEditText = (WebrootSearchEditText) findViewById(R.id.searchEditText);
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        locationsAdapter.getFilter().filter(s);
      }
    });
    // The hint is cleared while the box has focus.
    searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        searchEditText.setShowHint(!hasFocus);
      }
    });

    findViewById(R.id.locationsMenuButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
      }
    });
    findViewById(R.id.settingsMenuButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.openDrawer(Gravity.RIGHT);
      }
    });

    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerOpened(View drawerView) {
        // A running tutorial continues with the step that belongs to the opened drawer.
        Tutorial tutorial = Tutorial.current();
        if (drawerView.getId() == R.id.left_drawer) {
          // The profiles may have been re-imported since the list was filled.
          locationsAdapter.getFilter().filter(searchEditText.getText());
          if (tutorial != null) tutorial.showServerList();
        } else if (tutorial != null) {
          tutorial.showWifiSecurity();
        }
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        if (drawerView == rightDrawerList) {
          collapseProtocolGroup(true);
        }
      }
    });
  }

  /**
   * The view that opens the locations drawer; the tutorial starts on it.
   */
  public View getMenuView() {
    return findViewById(R.id.locationsMenuButton);
  }

  /**
   * The groups of the settings drawer, in drawer order.
   */
  protected abstract ArrayList<ActivityGroup> createNavItems();

  /**
   * A location was picked in the left drawer (and selected); start is true when it should be
   * connected to.
   */
  protected abstract void onLocationMenuRequested(boolean start);

  protected abstract void collapseProtocolGroup(boolean collapse);

  protected abstract void onDrawerCloseRequested();

  /**
   * Ids of the settings drawer entries, kept in ActivityGroup.getId(). 101 is the export-logs id
   * that BaseVpnActivity handles before looking the id up.
   */
  public enum NavDrawerItemId {
    LOCATIONS(0, R.string.drawer_locations, android.R.drawable.ic_menu_mylocation, false),
    FREE_VPN(1, R.string.drawer_free_vpn, android.R.drawable.ic_menu_share, false),
    BUY_PLAN(2, R.string.drawer_buy_plan, android.R.drawable.ic_menu_add, false),
    OPEN_TICKET(3, R.string.drawer_open_ticket, android.R.drawable.ic_menu_send, false),
    SEND_LOGS(101, R.string.drawer_send_logs, android.R.drawable.ic_menu_save, false),
    LOGOUT(5, R.string.drawer_logout, android.R.drawable.ic_menu_close_clear_cancel, false),
    PROTOCOL(6, R.string.drawer_protocol, android.R.drawable.ic_menu_manage, true),
    WIFI_SECURITY(7, R.string.drawer_wifi_security, android.R.drawable.ic_lock_lock, true),
    WEB_FILTERING(8, R.string.drawer_web_filtering, android.R.drawable.ic_menu_view, true),
    HELP(9, R.string.drawer_help, android.R.drawable.ic_menu_help, true),
    ACCOUNT_INFO(10, R.string.drawer_account_info, android.R.drawable.ic_menu_info_details, true);

    private final int id;
    private final int titleResId;
    private final int iconResId;
    // Entries whose settings view (DrawerAdapter.getChildView) is shown as their one child row
    private final boolean hasChildView;

    NavDrawerItemId(int id, int titleResId, int iconResId, boolean hasChildView) {
      this.id = id;
      this.titleResId = titleResId;
      this.iconResId = iconResId;
      this.hasChildView = hasChildView;
    }

    public int toInt() {
      return id;
    }

    /**
     * Null when no entry has that id.
     */
    public static NavDrawerItemId fromInt(int id) {
      for (NavDrawerItemId item : values()) {
        if (item.id == id) {
          return item;
        }
      }
      return null;
    }

    public ActivityGroup toDrawerItem() {
      List<Object> children = new ArrayList<Object>();
      if (hasChildView) {
        children.add(this);
      }
      return new ActivityGroup(id, Application.appContext.getString(titleResId), iconResId, children);
    }
  }

  /**
   * Orders locations by name, ignoring case. Profiles with equal names compare as equal.
   */
  public static class ProfileComparator implements Comparator<VpnProfile> {

    @Override
    public int compare(VpnProfile lhs, VpnProfile rhs) {
      return compareProfiles(lhs, rhs);
    }

    public int compareProfiles(VpnProfile lhs, VpnProfile rhs) {
      return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
  }
}
