/*
 * Reads and writes boolean flags in the private preferences file "default_sp". Values are saved
 * with commit, and a key that was never set reads as false. The constructor also opens a second
 * file, "rateus_data", but the flag methods shown always look up "default_sp" again through the
 * stored context. getInstance keeps the first instance it creates.
 */
package com.fentalix.applocker.security.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences {

    public final String preferenceKey = "preference_key";
    public static String maxAdRatingKey = "max_ad_content_rating";
    public static String childDirectedKey = "tag_for_child_directed_treatment";

    private static AppPreferences instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;


    public AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("rateus_data", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Creates the instance on the first call only. Later calls return it and ignore the context
     * passed in. The method is synchronized so two threads cannot both create one.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context);
        return instance;
    }


    public void setFlag(String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("default_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);
        // commit writes synchronously before returning, so a getFlag right after this sees the new
        // value.
        editor.commit();

        Log.e(key, value + "");
    }

    public boolean getFlag(String key) {
        SharedPreferences prefs = context.getSharedPreferences("default_sp", Context.MODE_PRIVATE);
        // A key that was never written returns false, so a missing flag reads as off.
        boolean result = prefs.getBoolean(key, false);
        Log.e(key, result + "");
        return result;
    }

    public boolean isSplashFirstRun(Context context){
        // Builds a fresh instance rather than using the singleton, but it reads the same
        // "default_sp" file, so the result is the same.
        return new AppPreferences(context).getFlag("SPLASH_FIRST");
    }

}
