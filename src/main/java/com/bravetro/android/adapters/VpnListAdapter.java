/*
 * Drives an expandable list of VPN locations, sorted into up to three groups: favorites, most
 * recommended, and all locations. setProfiles sorts the profiles once through the shared
 * comparator and splits them into the three lists; rebuildGroups then lays out the non-empty ones,
 * with all locations last, and keeps a matching list of title ids in step. Tapping a row's star
 * calls setFavorite, which moves the profile between lists, sends the change to the server
 * asynchronously, and redraws. The name filter reads every profile from the profile manager and
 * sends the matches back through setProfiles, so filtering and the initial fill share one path.
 */
package com.bravetro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnProfileManager;
import com.velrolio.sdk.smb.SaferApiClient;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.activities.DrawerActivity;
import com.bravetro.android.utils.ApiErrorUtils;
import com.bravetro.android.utils.ApiUtils;
import com.bravetro.android.utils.ConnectionUtils;
import com.bravetro.android.utils.DialogUtils;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.MapBackground;
import com.webroot.mobile.android.securewifi.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnListAdapter
    extends BaseExpandableListAdapter
    implements Filterable {

    private final Activity activity;
    /**
     * Parallel to profileGroups: index i holds the string id of group i's title, and getChildView
     * also uses it to choose the row icon.
     */
    private final ArrayList<Integer> groupTitles = new ArrayList<>();
    /**
     * Holds references to the three lists below, not copies, so adding to or clearing those lists
     * changes the groups directly.
     */
    private ArrayList<ArrayList<VpnProfile>> profileGroups = new ArrayList<>();
    /**
     * Each of these lists stays in comparator order; setProfiles fills them from a sorted set and
     * addProfile inserts at the sorted position.
     */
    private ArrayList<VpnProfile> favorites = new ArrayList<>();
    private ArrayList<VpnProfile> mostRecommended = new ArrayList<>();
    private ArrayList<VpnProfile> allLocations = new ArrayList<>();
    /**
     * Shared by setProfiles and addProfile, so bulk loads and single inserts produce the same
     * order.
     */
    private DrawerActivity.ProfileComparator profileComparator = new DrawerActivity.ProfileComparator();

    MapBackground imageLoader;
    private VpnProfileManager profileManager;

    private LayoutInflater inflater;

    /**
     * Row background used only for the profile that was picked by hand as current.
     */
    private int selectedColor;

    /**
     * rebuildGroups runs before the profile manager is fetched, leaving a single empty
     * all-locations group until profiles are supplied.
     */
    public VpnListAdapter(
        final Activity activity)
    {
        this.activity = activity;
        rebuildGroups();
        profileManager = VpnProfileManager.getInstance(activity);
        inflater = (LayoutInflater) activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new MapBackground(activity);

        selectedColor = activity.getResources().getColor(R.color.drawer_selected_item_bg);
    }

    @Override
    public int getGroupCount() {
        return profileGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return profileGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return profileGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return profileGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and positions move whenever rebuildGroups adds or drops a group, so
        // they are reported as unstable.
        return false;
    }

    @Override
    public View getGroupView(
        final int groupPosition,
        final boolean isExpanded,
        View convertView,
        final ViewGroup parent)
    {
        // A new holder and a freshly inflated layout are made on every call, whether or not a view
        // was passed in for reuse.
        final VpnGroupHolder holder =
            new VpnGroupHolder();
            convertView = inflater.inflate(
                R.layout.item_vpn_group,
                parent,
                false);
        holder.bindViews(convertView);
        holder.titleView.setText(
            groupTitles.get(groupPosition));
        // The arrow turns 90 degrees when expanded, and expandGroup is then called on the parent,
        // so every group opens as soon as its header is drawn.
        holder.arrowView.setRotation(isExpanded ? 90 : 0);
        ((ExpandableListView)parent)
            .expandGroup(groupPosition);
        return convertView;
    }

    public VpnProfile getProfile(
        final int groupPosition,
        final int childPosition)
    {
        return profileGroups
            .get(groupPosition)
            .get(childPosition);
    }

    @Override
    public View getChildView(
        final int groupPosition,
        final int childPosition,
        final boolean isLastChild,
        View convertView,
        final ViewGroup parent)
    {
        // The row layout is reused when a view is passed in, but a new holder looks its child
        // views up again on every call.
        final VpnItemHolder holder = new VpnItemHolder();
        if (convertView == null) {
            convertView = inflater.inflate(
                R.layout.vpn_list_item,
                parent,
                false);
        }

        holder.bindViews(convertView);

        final VpnProfile profile =
            getProfile(groupPosition, childPosition);

        // Names are parsed as HTML, so markup in a profile name is rendered rather than shown as
        // text.
        holder.titleView.setText(Html.fromHtml(profile.getName()));

        // With a flag URL the image loads through MapBackground and the star is shown; with none
        // the flag is cleared and the star's visibility is left as the recycled row had it.
        String flagImageUrl = profile.mFlagImageUrl;
        if (flagImageUrl != null) {
            imageLoader.loadImage(flagImageUrl, holder.flagView);
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.flagView.setImageDrawable(null);
        }

        final VpnProfile currentProfile = this.profileManager.getCurrentProfile();

        // Only a manually chosen current profile is highlighted; automatic selection, or no current
        // profile, clears every row.
        if(currentProfile !=null) {
            if (currentProfile.isAutomatic) {
                holder.parentView.setBackgroundColor(0);
            } else {
                if (currentProfile.equals(profile)) {
                    holder.parentView.setBackgroundColor(selectedColor);
                } else {
                    holder.parentView.setBackgroundColor(0);
                }
            }
        } else {
            holder.parentView.setBackgroundColor(0);
        }

        // Selector that handles two different states
        // to change the image of the star for:
        //
        //  non-favorited states and
        //
        //      - default state
        //      - pressed state
        //
        //  favorited states and
        //
        //      - default state
        //      - pressed state
        //

        StateListDrawable drawable = new StateListDrawable();

        // StateListDrawable uses the first entry whose states match, so the empty state set must
        // be added last as the fallback. A favorite shows green and turns gray while pressed or
        // focused, and a non-favorite does the reverse.
        if (profile.isFavorite) {
            drawable.addState(
                new int[] { android.R.attr.state_pressed },
                    activity.getResources().getDrawable(R.drawable.gray_star));

            drawable.addState(
                new int[] { android.R.attr.state_focused },
                    activity.getResources().getDrawable(R.drawable.gray_star));

            drawable.addState(
                new int[] { },
                    activity.getResources().getDrawable(R.drawable.green_star));
        } else {
            drawable.addState(
                new int[] { android.R.attr.state_pressed },
                    activity.getResources().getDrawable(R.drawable.green_star));

            drawable.addState(
              new int[]{ android.R.attr.state_focused },
                activity.getResources().getDrawable(R.drawable.green_star));

            drawable.addState(
                new int[] { },
                    activity.getResources().getDrawable(R.drawable.gray_star));
        }

        holder.favoriteView.setImageDrawable(drawable);

        // The profile is looked up again by position at click time and its favorite flag is
        // toggled.
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            final VpnProfile vpnProfile = getProfile(groupPosition, childPosition);
            setFavorite(vpnProfile, !vpnProfile.isFavorite);
          }
        });

        // Icons follow the group's kind, so an empty Favorites group shifts no icon.
        switch (groupTitles.get(groupPosition)) {
            case R.string.Favorites:
                holder.iconView.setImageResource(R.drawable.favorites);
                break;
            case R.string.Most_recommended:
                holder.iconView.setImageResource(R.drawable.privat);
                break;
            case R.string.All_locations:
                holder.iconView.setImageResource(R.drawable.publik);
                break;
            default:
                break;
        }




        return convertView;
    }

    /**
     * Clears the lists in place rather than dropping them, because profileGroups and the three
     * fields point to the same list objects; an empty list is not in profileGroups, but it has
     * nothing to clear.
     */
    public void clearGroups() {
        for (final ArrayList<VpnProfile> l : profileGroups) {
            if (l != null) {
                l.clear();
            }
        }
    }

    /**
     * Replaces the whole content: the lists are emptied, refilled in sorted order, and the groups
     * rebuilt. Callers must call notifyDataSetChanged themselves, as publishResults does.
     */
    public void setProfiles(final Collection<VpnProfile> profiles) {
        clearGroups();

        // The TreeSet sorts by the comparator and keeps only one of any profiles it finds equal,
        // so such duplicates are dropped.
        final TreeSet<VpnProfile> sorted = new TreeSet<>(
            this.profileComparator);
        sorted.addAll(profiles);

        // Favorite outranks most recommended, so a profile that is both appears only under
        // favorites.
        for (final VpnProfile p : sorted) {
            if (p.isFavorite) {
                favorites.add(p);
            } else if (p.isMostRecommended) {
                mostRecommended.add(p);
            } else {
                allLocations.add(p);
            }
        }

        rebuildGroups();
    }

    /**
     * Chooses the list by isFavorite, then isPrivate, then isPublic, and inserts the profile in
     * sorted position without rebuilding the groups.
     */
    public void addProfile(final VpnProfile p) {
        ArrayList<VpnProfile> l = null;

        if (p.isFavorite) l = favorites;
        else if (p.isPrivate) l = mostRecommended;
        else if (p.isPublic) l = allLocations;

        // Inserts before the first element that sorts after p, or appends at the end. For example,
        // with a list of A and C and a new profile B that sorts between them, i = 0 does not move
        // it, and at i = 1 B is inserted before C. A profile that ties with an entry goes after
        // it.
        for (int i = 0; i <= l.size(); ++i) {
            if (i == l.size()) {
                l.add(p);
                break;
            }

            if (this.profileComparator.compareProfiles(
                p,
                l.get(i)) < 0)
            {
                l.add(i, p);
                break;
            }
        }
    }

    /**
     * Removes the profile from every group currently shown, matching by equals.
     */
    public void removeProfile(final VpnProfile p) {
        for (final ArrayList<VpnProfile> l : profileGroups) {
            l.remove(p);
        }
    }

    /**
     * Order matters: the profile must leave its old list before the flag changes, and is then
     * re-added so addProfile picks the list from the new flag.
     */
    public void setFavorite(
        final VpnProfile profile,
        final boolean isFavorite)
    {
        removeProfile(profile);
        profile.isFavorite = isFavorite;
        addProfile(profile);


        // The local lists change at once; the request runs afterward, and its callbacks only log,
        // report an API error, or offer sign-out when the response headers mark the account as
        // expired.
        if (isFavorite) {
            SaferApiClient.getInstance()
                    .addFavorite(
                            AppSettings.getAuthToken(),
                            profile.getUUID(),
                            new Callback<BaseResponse>()
                            {
                                @Override
                                public void onResponse(final Call<BaseResponse> call, final Response<BaseResponse> response) {
                                    if (response.isSuccessful()) {
                                        if (ApiUtils.isAccountExpired(response.headers())) {
                                            DialogUtils.showDialog(activity, R.string.empty,
                                                    R.string.your_account_is_expired_contact, R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ConnectionUtils.signOut(activity, true, false);
                                                        }
                                                    });
                                            return;
                                        }

                                        Log.i("FAVORITES", profile.getName() + " was added to favorites");
                                    } else {
                                        ApiErrorUtils.handleFavoriteError(activity, response);
                                        return;
                                    }
                                }

                                @Override
                                public void onFailure(final Call<BaseResponse> call, final Throwable throwable) {
                                    Log.e("FAVORITES", profile.getName() + ", add to favorites error: " + throwable.getMessage());
                                }
                            }
                    );
        } else {
            SaferApiClient.getInstance()
                    .removeFavorite(
                            AppSettings.getAuthToken(),
                            profile.getUUID(),
                            new Callback<BaseResponse>()
                            {
                                @Override
                                public void onResponse(final Call<BaseResponse> call, final Response<BaseResponse> response) {
                                    if (response.isSuccessful()) {
                                        if (ApiUtils.isAccountExpired(response.headers())) {
                                            DialogUtils.showDialog(activity, R.string.empty,
                                                    R.string.your_account_is_expired_contact, R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ConnectionUtils.signOut(activity, true, false);
                                                        }
                                                    });
                                        }

                                        Log.i("FAVORITES", profile.getName() + " was removed from favorites");
                                    } else {
                                        ApiErrorUtils.handleFavoriteError(activity, response);
                                    }
                                }

                                @Override
                                public void onFailure(final Call<BaseResponse> call, final Throwable throwable) {
                                    Log.e("FAVORITES", profile.getName() + ", remove from favorites error: " + throwable.getMessage());
                                }
                            }
                    );
        }


        // Rebuilding is needed because the move can empty or fill the favorites group, which adds
        // or removes that group and shifts the position of each group after it.
        rebuildGroups();
        notifyDataSetChanged();
    }

    // Filters the list of profiles by name.
    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call. performFiltering runs on a worker thread and
        // reads the profile manager's full set, and publishResults runs on the UI thread and
        // repopulates the adapter.
        return new Filter() {
            @Override
            protected void publishResults(
                final CharSequence constraint,
                final FilterResults results)
            {
                // setProfiles already clears the groups, so this is a second clear ahead of
                // replacing them with the filtered results.
                clearGroups();
                setProfiles(
                    (ArrayList<VpnProfile>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(
                final CharSequence constraint)
            {
                final FilterResults filterResults =
                    new FilterResults();
                final ArrayList<VpnProfile> result =
                    new ArrayList<>();
                final Collection<VpnProfile> all =
                    VpnListAdapter.this
                        .profileManager
                        .getProfiles();

                // The text is trimmed and lowercased, so blank input keeps every profile;
                // otherwise, for example, "lon" matches a profile named "London" by
                // case-insensitive substring.
                final CharSequence filter =
                    constraint.toString().trim().toLowerCase();

                if (filter.length() == 0) {
                    result.addAll(all);
                } else {
                    for (final VpnProfile profile : all) {
                        if (profile.getName().toLowerCase().contains(filter)) {
                            result.add(profile);
                        }
                    }
                }

                filterResults.count = result.size();
                filterResults.values = result;
                return filterResults;
            }
        };
    }

    // Favorites and most recommended groups are only added when they are not empty
    private void rebuildGroups() {
        // Groups are laid out in a fixed order: favorites, then most recommended, then all
        // locations. With no favorites but some recommended profiles, position 0 is most
        // recommended and position 1 is all locations.
        this.profileGroups.clear();
        this.groupTitles.clear();

        if (favorites.size() != 0) {
            this.profileGroups.add(this.favorites);
            this.groupTitles.add(R.string.Favorites);
        }

        if (mostRecommended.size() != 0) {
            this.profileGroups.add(this.mostRecommended);
            this.groupTitles.add(R.string.Most_recommended);
        }

        // All locations is always added, even when empty, so there is at least one group.
        this.profileGroups.add(this.allLocations);
        groupTitles.add(R.string.All_locations);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupTypeCount() {
        // Every group row uses the single item_vpn_group layout.
        return 1;
    }

    /**
     * Caches the views of one group header row and applies the app font to its title when bound.
     */
    private class VpnGroupHolder
    {
        private View parentView;

        private ImageView groupDotView;
        private TextView titleView;
        private ImageView arrowView;

        public void bindViews(final View view)
        {
            this.groupDotView = (ImageView) view.findViewById(R.id.vpnGroupImageView);
            this.titleView = (TextView) view.findViewById(R.id.vpnGroupTextView);
            this.arrowView = (ImageView) view.findViewById(R.id.vpnExpandImageView);
            parentView = view.findViewById(R.id.parentView);
            titleView.setTypeface(FontManager.titilliumRegular);
        }
    }

    /**
     * Caches the views of one location row and applies the app font to its title when bound.
     */
    private class VpnItemHolder
    {
        private View parentView;
        private CircleImageView flagView;
        private TextView titleView;
        private ImageView favoriteView;
        private ImageView iconView;

        public void bindViews(final View view)
        {
            this.parentView = view.findViewById(R.id.parentView);
            this.flagView = (CircleImageView) view.findViewById(R.id.vpnItemFlagImageView);
            this.titleView = (TextView) view.findViewById(R.id.vpnItemTitleTextView);
            this.favoriteView = (ImageView) view.findViewById(R.id.favoriteImageView);
            this.iconView = (ImageView) view.findViewById(R.id.iconVpnItemImageView);
            this.titleView.setTypeface(FontManager.titilliumRegular);
        }
    }
}
