/*
 * Sets up the main screen: the toolbar and drawer, a two-tab ViewPager, and drawer rows for
 * rating, the privacy policy, sharing and more apps. It also starts ApplicationCheckServices. The
 * toolbar refresh button forwards clicks to whatever RefreshListener a page registers through
 * setRefreshListener, and it is visible only on the PRIVACY tab. When the app_hide preference
 * reads "true", onPause and onDestroy disable the SplashActivity component. Runtime-permission
 * results are forwarded to every fragment.
 */
package com.fentalix.applocker.security.screen;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.AppConstants;
import com.fentalix.applocker.security.Utils.AppPreferences;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.adapter.ExitBottomSheet;
import com.fentalix.applocker.security.reciever.ApplicationCheckServices;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    LinearLayout rateLayout;
    LinearLayout privacyLayout;
    LinearLayout shareLayout;
    LinearLayout moreAppsLayout;
    ImageButton refreshButton;
    /**
     * Created in onCreate and read in onPause and onDestroy for the app_hide flag.
     */
    LockedAppStore prefs;
    Context context;
    AppPreferences appPreferences;

    /**
     * Tag String used for viewing the Log
     */
    private String tag = MainActivity.class.getSimpleName();

    /**
     * Interface for the refresh functionality
     */
    public interface RefreshListener {
        void refresh();
    }

    /**
     * Null until a page registers one; a later registration replaces the earlier listener, and the
     * click handler checks for null.
     */
    private RefreshListener refreshListener;

    /**
     * Method for initializing the GUI objects
     */
    private void initViews() {
        // findViewById here only works after setContentView, and setListeners and the tab listener
        // rely on the fields filled below.
        context = this;
        appPreferences = new AppPreferences(context);

        rateLayout = findViewById(R.id.llRate);
        privacyLayout = findViewById(R.id.llPrivacypolicy);
        shareLayout = findViewById(R.id.llShare);
        moreAppsLayout = findViewById(R.id.llMoreappsnavi);
        refreshButton = findViewById(R.id.imgRefresh);
    }

    /**
     * Method for initializing the Listeners
     */
    private void setListeners() {
        rateLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        moreAppsLayout.setOnClickListener(this);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRefreshListener() != null) {
                    getRefreshListener().refresh();
                }
            }
        });
    }

    /**
     * Links the drawer to the toolbar's toggle icon; syncState matches the icon to the drawer's
     * current open or closed state.
     */
    private void setupDrawer() {
        /* Sets up the Toolbar*/
        Toolbar toolbar = findViewById(R.id.toolbar);//inflate toolbar
        toolbar.setTitle("");//set action bar title
        setSupportActionBar(toolbar);//use the toolbar as action bar

        DrawerLayout drawer = findViewById(R.id.drLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawerOpen,
                R.string.drawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navDrawer = findViewById(R.id.navView);

        navDrawer.setNavigationItemSelectedListener(this);
    }

    /**
     * Shown from onBackPressed when the drawer is closed, in place of finishing the activity.
     */
    private void showExitSheet() {
        ExitBottomSheet sheet = ExitBottomSheet.newInstance();
        sheet.show(getSupportFragmentManager(), "ExitBottomSheet");
    }

    /**
     * Method to close the Drawer
     */
    private void closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Opens a market search for the publisher id from AppConstants. When no app handles market:
     * URIs, a toast is shown instead.
     */
    private void loadGetMore() {
        Log.d("TagTest", "loadGetMore");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + AppConstants.publisherId));

        try {
            Log.d("TagTest", "loadGetMore Try");
            startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Log.d("TagTest", "loadGetMore Catch");
            Toast.makeText(MainActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens this app's own market details page, built from getPackageName(), with the same toast
     * fallback as loadGetMore.
     */
    private void openRateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }


    private void openPrivacyPolicy() {
        // Opens the privacy policy page with ACTION_VIEW in whichever app handles the https URL.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://policy.example/privacy"));
        startActivity(viewIntent);
    }

    /**
     * Setter to set the refresh listener
     */

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Method to setup the ViewPager
     */
    public void setupViewPager(int tabCount) {

        ViewPager viewPager = findViewById(R.id.vpPager);
        TabLayout tabLayout = findViewById(R.id.tabView);

        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), this, tabCount));
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The check is an exact, case-sensitive comparison, so it relies on the adapter's
                // title for that page being PRIVACY.
                String s = tab.getText().toString();
                if (s.equals("PRIVACY")) {
                    //Make the refresh button visible
                    refreshButton.setVisibility(View.VISIBLE);
                } else
                    refreshButton.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Getter for the refresh listener
     */
    public RefreshListener getRefreshListener() {
        return refreshListener;
    }

    /**
     * Method for sharing my App link to other platform
     */
    public void shareApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Get free  " + getString(R.string.app_name)
                    + " at here : https://play.google.com/store/apps/details?id=" + getPackageName());
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showExitSheet();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Log.d("TagTest", "loadGetMore=>" + viewId);
        // Dispatches the four drawer rows by view id. Rate and more-apps launch first and then
        // close the drawer, while privacy and share close the drawer first.
        switch (viewId) {
            case R.id.llRate:
                openRateApp();
                closeDrawer();
                break;
            case R.id.llPrivacypolicy:
                closeDrawer();
                openPrivacyPolicy();
                break;
            case R.id.llShare:
                closeDrawer();
                shareApp();
                break;
            case R.id.llMoreappsnavi:
                loadGetMore();
                closeDrawer();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = LockedAppStore.newInstance(this);
        setContentView(R.layout.activity_main);
        // The order matters: setContentView must come before any findViewById, and initViews must
        // come before setListeners, which uses its fields.
        setupDrawer();
        initViews();
        setListeners();
        setupViewPager(2);
        // Started with plain startService, since onCreate runs while the activity is in the
        // foreground.
        Intent localIntent = new Intent(this, ApplicationCheckServices.class);
        startService(localIntent);
        Log.e("Log", "passwordMain activity");
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stored value is compared to "true" ignoring case. Disabling SplashActivity here is
        // what SecretCodeReceiver later reverses.
        String db_hide = prefs.getStringPref(this,"app_hide");
        if (db_hide.equalsIgnoreCase("true")) {
            PackageManager p = this.getPackageManager();
            ComponentName componentName = new ComponentName(this, SplashActivity.class);
            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            synchronized (p) {
                p.notifyAll();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is the same hide step as in onDestroy, repeated on every pause so it also applies
        // when the activity is left without being destroyed.
        String db_hide = prefs.getStringPref(this,"app_hide");
        if (db_hide.equalsIgnoreCase("true")) {
            PackageManager p = this.getPackageManager();

            ComponentName componentName = new ComponentName(this, SplashActivity.class);

            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            synchronized (p) {
                p.notifyAll();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = null;
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            fragment = fragmentList.get(i);
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



}
