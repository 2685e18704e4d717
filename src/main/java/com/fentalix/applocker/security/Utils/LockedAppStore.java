/*
 * Stores lock settings in the private "MyPreferences" file: the locked package list as a Gson JSON
 * array under "locked_app", visibility strings, boolean flags and the password. newInstance sets
 * the prefs field. The public no-arg constructor leaves prefs null, so getStringPref,
 * getBooleanPref and setBooleanPref need newInstance or an earlier setPatternVisible or
 * setPinVisible call, which assign it. addLockedApp and removeLockedApp read the list, change it
 * and write it back.
 */
package com.fentalix.applocker.security.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockedAppStore {

    private static final String MY_PREFERENCES = "MyPreferences";

    private LockedAppStore(Context context) {
        prefs = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

    }

    public LockedAppStore() {

    }

    public static LockedAppStore newInstance(Context context) {
        return new LockedAppStore(context);
    }

    /**
     * apply writes to disk asynchronously but updates memory at once, so a getLockedApps call
     * right after it in the same process sees the new list.
     */
    private void saveLockedList(Context context, List<String> lockedList) {
        SharedPreferences settings = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String json = gson.toJson(lockedList);

        editor.putString("locked_app", json);

        editor.apply();
    }

    private SharedPreferences prefs;

    /**
     * The context argument is not used and the read goes through prefs. A missing key gives an
     * empty string, so callers can call equalsIgnoreCase on the result without a null check.
     */
    public String getStringPref(Context context, String prefName) {
        return prefs.getString(prefName, "");
    }

    public boolean getBooleanPref(String prefName, boolean default_value) {
        return prefs.getBoolean(prefName, default_value);
    }

    /**
     * commit is synchronous. The method returns 0 whatever commit reports.
     */
    public int setBooleanPref(String prefName, boolean pref) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(prefName, pref);
        ed.commit();
        return 0;
    }

    public ArrayList<String> getLockedApps(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null, not an empty list, when no list was ever saved, so callers must check for
        // it.
        if (sharedPreference.contains("locked_app")) {

            Gson gson = new Gson();
            String json = sharedPreference.getString("locked_app", null);
            String[] lockedApps = gson.fromJson(json, String[].class);
            // Wrapped in a new ArrayList because Arrays.asList is fixed-size, and addLockedApp and
            // removeLockedApp change the returned list.
            return new ArrayList<>(Arrays.asList(lockedApps));
        } else return null;
    }


    public void setPatternVisible(Context context, String visible) {
        // Reassigns prefs to the same file, which also gives an instance made with the no-arg
        // constructor a usable prefs.
        prefs = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pattern_visible", visible);
        ed.apply();
    }

    public void setPinVisible(Context context, String visible) {
        prefs = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pin_visible", visible);
        ed.apply();
    }


    /**
     * Returns an empty string both when no password is stored and when an empty one is.
     */
    public String getPassword(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String password = "";
        if (sharedPreference.contains("password")) {
            password = sharedPreference.getString("password", "");
        }
        return password;
    }


    public void addLockedApp(Context context, String packageName) {
        List<String> lockList = getLockedApps(context);
        if (lockList == null) {
            lockList = new ArrayList<>();
        }
        // Nothing checks for duplicates, so adding the same package twice stores it twice.
        lockList.add(packageName);
        saveLockedList(context, lockList);
    }

    public void removeLockedApp(Context context, String packageName) {
        ArrayList<String> lockList = getLockedApps(context);
        if (lockList != null) {
            // ArrayList.remove(Object) drops only the first match. When no list is saved yet,
            // nothing is written.
            lockList.remove(packageName);
            saveLockedList(context, lockList);
        }
    }

}
