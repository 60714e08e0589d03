package com.bravetro.android;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the navigation drawer: its item id, title, optional icon and child rows. A group
 * without children acts as a plain entry.
 */
public class ActivityGroup {
    private final int id;
    private final String title;
    private final Integer iconResId;
    private final List<Object> children;

    /**
     * The header group, shown first in the drawer. It has no item id (-1), no title, no icon and
     * no children.
     */
    public ActivityGroup() {
        this(-1, "", null, new ArrayList<Object>());
    }

    public ActivityGroup(int id, String title, Integer iconResId, List<Object> children) {
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
        this.children = children;
    }

    /**
     * The NavDrawerItemId value (toInt) of the group.
     */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the group has no icon.
     */
    public Integer getIconResId() {
        return iconResId;
    }

    public List<Object> getChildren() {
        return children;
    }
}
