package com.fentalix.applocker.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True when the device has a connected network.
     */
    public boolean isInternetAvailable(Context context) {
        // getSystemService can return null, so a missing manager counts as offline instead of
        // throwing.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null, which also reads as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
