package com.bravetro.android.utils;

import android.app.Activity;
import android.view.View;

public class DrawerListHelper {

    /**
     * Tag of a location row of the locations list (set on the root of the vpn_list_item layout).
     */
    public static final String LOCATION_ROW_TAG = "location_row";

    /**
     * The first location row in the activity's views, searched depth first; null when none is laid
     * out.
     */
    public static View findFirstTaggedChild(Activity activity) {
        return activity.findViewById(android.R.id.content).findViewWithTag(LOCATION_ROW_TAG);
    }
}
