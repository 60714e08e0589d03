package com.velrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Singleton holding the imported location profiles and the user's selection. Each profile is
 * stored as JSON under its own key, the list of UUIDs and the selected UUID beside them, so all of
 * them survive a restart.
 *
 * The selected profile is the stored selection, or the automatic (nearest) profile while nothing
 * is selected. The current profile is the one last passed to selectProfile in this process, and
 * stays null until then.
 */
public class VpnProfileManager {

    private static final String PREFS_NAME = "com.bravetro";
    private static final String PROFILE_LIST_KEY = "vpnProfileList";
    private static final String PROFILE_KEY_PREFIX = "vpnProfile_";
    private static final String SELECTED_PROFILE_KEY = "selectedVpnProfile";

    private static VpnProfileManager instance = null;

    private final Gson gson = new Gson();
    private final HashMap<String, VpnProfile> profiles = new LinkedHashMap<>();
    private String selectedUUID;
    private VpnProfile currentProfile;

    private VpnProfileManager(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> uuids = preferences.getStringSet(PROFILE_LIST_KEY, null);
        if (uuids != null) {
            for (String uuid : uuids) {
                String json = preferences.getString(PROFILE_KEY_PREFIX + uuid, null);
                if (json != null) {
                    profiles.put(uuid, gson.fromJson(json, VpnProfile.class));
                }
            }
        }
        selectedUUID = preferences.getString(SELECTED_PROFILE_KEY, null);
    }

    public static synchronized VpnProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new VpnProfileManager(context);
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    /**
     * Replaces any profile with the same UUID. Kept in memory only until saveProfile and
     * saveProfileList are called.
     */
    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        getPreferences(context).edit()
                .putString(PROFILE_KEY_PREFIX + profile.getUUID(), gson.toJson(profile))
                .apply();
    }

    public void saveProfileList(Context context) {
        getPreferences(context).edit()
                .putStringSet(PROFILE_LIST_KEY, new HashSet<>(profiles.keySet()))
                .apply();
    }

    /**
     * Drops every profile from memory and storage. The selection is kept, so a location that comes
     * back with the next import stays selected (see syncProfiles).
     */
    public void clearProfiles(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> uuids = preferences.getStringSet(PROFILE_LIST_KEY, null);
        if (uuids != null) {
            for (String uuid : uuids) {
                editor.remove(PROFILE_KEY_PREFIX + uuid);
            }
        }
        editor.remove(PROFILE_LIST_KEY).apply();
        profiles.clear();
    }

    /**
     * Called after an import: the selection is dropped when its location is gone, and the current
     * profile is replaced by the imported profile of the same location (or by the selected one
     * when its location is gone).
     */
    public void syncProfiles(Context context) {
        if (selectedUUID != null && !profiles.containsKey(selectedUUID)) {
            selectedUUID = null;
            getPreferences(context).edit().remove(SELECTED_PROFILE_KEY).apply();
        }
        if (currentProfile != null) {
            VpnProfile profile = profiles.get(currentProfile.getUUID());
            currentProfile = profile != null ? profile : getSelectedProfile();
        }
    }

    public VpnProfile getSelectedProfile() {
        VpnProfile profile = selectedUUID == null ? null : profiles.get(selectedUUID);
        if (profile == null) {
            for (VpnProfile p : profiles.values()) {
                if (p.isAutomatic) {
                    return p;
                }
            }
        }
        return profile;
    }

    public void selectProfile(Context context, VpnProfile profile) {
        selectedUUID = profile.getUUID();
        currentProfile = profile;
        getPreferences(context).edit().putString(SELECTED_PROFILE_KEY, selectedUUID).apply();
    }

    public VpnProfile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * The profile a connection is started with: the selected one.
     */
    public VpnProfile getProfile() {
        return getSelectedProfile();
    }

    /**
     * Location id to its favourite flag, so a re-imported location keeps the flag.
     */
    public HashMap<String, Boolean> getLocationEnabledMap() {
        HashMap<String, Boolean> map = new HashMap<>();
        for (VpnProfile profile : profiles.values()) {
            map.put(profile.getUUID(), profile.isFavorite);
        }
        return map;
    }
}
