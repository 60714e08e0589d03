/*
 * Feeds the navigation drawer's expandable list from a list of ActivityGroup entries, where each
 * group is a top-level menu row and its children are expanded panels. Group position 0 is always
 * one cached header view, and the other group rows get a title, an icon, an on/off label read from
 * saved preferences by position, and an expand arrow. Only child 0 of the protocol, Wi-Fi
 * security, help, account info and web filtering groups gets a dedicated view. The static protocol
 * flag hides the protocol group's children and dims its row. The VPN state is handed to the web
 * filtering panel when it is created and pushed to it later through setVpnState.
 */
package com.bravetro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.Application;
import com.bravetro.android.activities.DrawerActivity.NavDrawerItemId;
import com.bravetro.android.ActivityGroup;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.drawer.AccountInfoDrawerItem;
import com.bravetro.android.views.drawer.HelpDrawerItem;
import com.bravetro.android.views.drawer.ProtocolDrawerItem;
import com.bravetro.android.views.drawer.WebFilteringDrawerItem;
import com.bravetro.android.views.drawer.WifiSecurityDrawerItem;
import com.webroot.mobile.android.securewifi.R;

import java.util.ArrayList;

/**
 * Custom adapter for the drawer navigation menu.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {

  /**
   * Used to build child views and inflate layouts, and for color lookups, so it must outlive the
   * adapter's use in the drawer.
   */
  private Context context;
  /**
   * Stored by reference, not copied, so later changes to this list by the caller show on the next
   * redraw.
   */
  private ArrayList<ActivityGroup> groups;

  /**
   * Holds the latest web filtering panel this adapter created, so that setVpnState can update it
   * in place; it stays null until that child is first drawn.
   */
  private WebFilteringDrawerItem webFilterView;

  private View headerView = null;

  /**
   * Static and volatile, so one setting covers every instance of the adapter, and a write from any
   * thread is seen by the next layout pass; changing it does not notify the list by itself.
   */
  private static volatile boolean protocolEnabled = true;

  /**
   * Starts as Unknown and is passed to each web filtering panel when it is built.
   */
  private VPNState vpnState = VPNState.Unknown;

  public static void setProtocolEnabled(final boolean enabled) {
    protocolEnabled = enabled;
  }

  public DrawerAdapter(Context context, ArrayList<ActivityGroup> groups) {
    this.groups = groups;
    this.context = context;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Returns the raw child entry even when getChildrenCount reports 0 for a disabled protocol
    // group.
    return groups.get(groupPosition).getChildren().get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(
      final int groupPosition, final int childPosition,
      final boolean isLastChild, View convertView, final ViewGroup parent) {

    // Groups are matched by their numeric id rather than their position, so reordering the group
    // list still maps each panel to the right group.
    final ActivityGroup activityGroup = (ActivityGroup)getGroup(groupPosition);

    // With no view to recycle, a panel is built only for child 0 of one of the five known groups;
    // any other combination leaves the view null.
    if (convertView == null) {
      if (activityGroup.getId() == NavDrawerItemId.PROTOCOL.toInt() && childPosition == 0)
        convertView = new ProtocolDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.WIFI_SECURITY.toInt() && childPosition == 0)
        convertView = new WifiSecurityDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.HELP.toInt() && childPosition == 0)
        convertView = new HelpDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.ACCOUNT_INFO.toInt() && childPosition == 0)
        convertView =  new AccountInfoDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.WEB_FILTERING.toInt() && childPosition == 0)
        convertView = webFilterView = new WebFilteringDrawerItem(context, vpnState);
    } else {
      // A recycled view is kept only if it already has the panel class this group needs; otherwise
      // a new panel replaces it, because the list may hand over a view that was made for a
      // different group.
      if (activityGroup.getId() == NavDrawerItemId.PROTOCOL.toInt() && childPosition == 0 && !(convertView instanceof ProtocolDrawerItem))
        convertView = new ProtocolDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.WIFI_SECURITY.toInt() && childPosition == 0  && !(convertView instanceof WifiSecurityDrawerItem))
        convertView = new WifiSecurityDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.HELP.toInt() && childPosition == 0  && !(convertView instanceof HelpDrawerItem))
        convertView = new HelpDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.ACCOUNT_INFO.toInt() && childPosition == 0  && !(convertView instanceof AccountInfoDrawerItem))
        convertView =  new AccountInfoDrawerItem(context);
      else if (activityGroup.getId() == NavDrawerItemId.WEB_FILTERING.toInt() && childPosition == 0  && !(convertView instanceof WebFilteringDrawerItem))
        convertView = webFilterView = new WebFilteringDrawerItem(context, vpnState);

    }

    // Runs on every call, including calls that reuse a view, so every child's text uses the same
    // font.
    FontManager.applyFontToViews((ViewGroup)convertView, FontManager.titilliumRegular);

    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    ActivityGroup activityGroup = groups.get(groupPosition);
    // Reporting zero children while the protocol flag is off stops the group from expanding, even
    // though its child list is not empty.
    if (activityGroup.getId() == NavDrawerItemId.PROTOCOL.toInt() && !protocolEnabled)
      return 0;
    return activityGroup.getChildren().size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  /**
   * Linear scan by group id; returns the first match, or -1 when no group has that id.
   */
  public int indexOf(NavDrawerItemId itemId) {
    for (int i=0; i<this.groups.size(); ++i) {
      if (groups.get(i).getId() == itemId.toInt()) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
    final ActivityGroup activityGroup = (ActivityGroup)getGroup(groupPosition);

    // Position 0 is always the header, whatever group sits there, and it is inflated once and then
    // returned on every call, so it never takes a recycled view.
    if (groupPosition == 0) {
      if (headerView == null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.drawer_list_header, parent, false);
        headerView.setTag(10);
      }
      return headerView;
    }

    // A recycled view can be the cached header, so a new item row is inflated in that case as
    // well; otherwise item content would be written into the header.
    if (convertView == null || convertView == headerView) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.drawer_list_item, null);
    }


    // A null icon id leaves whatever image the recycled row already had.
    if (activityGroup.getIconResId() != null) {
      ImageView imageView = (ImageView) convertView.findViewById(R.id.navDrawerImageView);
      if (imageView != null) {
        imageView.setImageResource(activityGroup.getIconResId());
      }
    }

    final TextView textView = (TextView) convertView.findViewById(R.id.navDrawerTextView);
    if (textView != null) {
      textView.setText(activityGroup.getTitle().trim());
    }

    TextView onOffTextView = (TextView) convertView.findViewById(R.id.onOffTextView);
    if (onOffTextView != null) {

      // The on/off label is chosen by row position, not group id: position 1 shows the Wi-Fi
      // autoconnect preference and position 2 the web filtering preference, and both default to on
      // when unset. Positions 3 to 6 hide the label, and any other position leaves its visibility
      // as the recycled view had it.
      switch (groupPosition) {
        case 1: {
          onOffTextView.setVisibility(View.VISIBLE);
          boolean isOn = Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true);
          onOffTextView.setText(isOn ? R.string.on : R.string.off);
          applyStateColor(onOffTextView, isOn);
          break;
        }

        case 2: {
          onOffTextView.setVisibility(View.VISIBLE);
          boolean isOn = Application.preferences.getBoolean("WEB_FILTERING", true);
          onOffTextView.setText(isOn ? R.string.on : R.string.off);
          applyStateColor(onOffTextView, isOn);
          break;
        }

        case 3: {
          onOffTextView.setVisibility(View.INVISIBLE);
          break;
        }

        case 4: {
          onOffTextView.setVisibility(View.INVISIBLE);
          break;
        }

        case 5: {
          onOffTextView.setVisibility(View.INVISIBLE);
          break;
        }

        case 6: {
          onOffTextView.setVisibility(View.INVISIBLE);
          break;
        }
      }
    }

    // Alpha is set in both branches because rows are recycled, so a protocol row that was dimmed
    // earlier returns to full opacity once the flag is back on. Forcing isExpanded to false keeps
    // the arrow pointing right while the group is disabled.
    if (activityGroup.getId() == NavDrawerItemId.PROTOCOL.toInt()) {
      if (!protocolEnabled) {
        convertView.setAlpha(0.5f);
        isExpanded = false;
      } else {
        convertView.setAlpha(1.0f);
      }
    }

    ImageView arrowView = (ImageView) convertView.findViewById(R.id.arrowImageView);
    // The arrow is based on the raw child list, not getChildrenCount, so a disabled protocol group
    // still shows an arrow, in its collapsed form.
    if (activityGroup.getChildren().size() > 0) {
      arrowView.setVisibility(View.VISIBLE);
      if (isExpanded)
        arrowView.setImageResource(R.drawable.white_arrow_down);
      else {
        arrowView.setImageResource(R.drawable.white_arrow);
      }
    } else {
      arrowView.setVisibility(View.INVISIBLE);
    }

    FontManager.applyFontToViews((ViewGroup)convertView, FontManager.titilliumRegular);

    return convertView;
  }

  /**
   * Looks up both colors on every call and picks the on or off color for the label text.
   */
  private void applyStateColor(final TextView textView, final boolean isOn) {
    final int onColor = context.getResources().getColor(R.color.on_color);
    final int offColor = context.getResources().getColor(R.color.off_color);
    textView.setTextColor(isOn ? onColor : offColor);
  }

  /**
   * The state is stored for panels built later and pushed at once to the panel already showing, if
   * there is one.
   */
  public void setVpnState(final VPNState vpnState) {
    this.vpnState = vpnState;
    if (webFilterView != null)
      webFilterView.updateForVpnState(vpnState);
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
}
