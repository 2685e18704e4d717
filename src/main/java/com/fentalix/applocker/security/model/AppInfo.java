/*
 * AppInfo serves both as one list entry (label, icon, package, lock flag) and, through its apps
 * list, as the holder of all entries. reload clears that list and refills it with launcher
 * activities, skipping apps whose icon lookup fails, three Google Play labels and this app itself,
 * then sorts by upper-cased label.
 */
package com.fentalix.applocker.security.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppInfo  {

	public String label="";
	public Drawable icon;
	public String packageName="";
	public boolean locked;


	private String dataPath="";
	private String sourcePath="";
	private String publicSourcePath="";

	public ArrayList<AppInfo> apps= new ArrayList<AppInfo>();


	/**
	 * Ignores case by upper-casing both labels; for example "camera" and "Calendar" become
	 * "CAMERA" and "CALENDAR", so Calendar sorts first.
	 */
	private static Comparator<AppInfo> LABEL_COMPARATOR = new Comparator<AppInfo>() {
		public int compare(AppInfo p1, AppInfo p2) {
			return p1.label.toUpperCase().compareTo(p2.label.toUpperCase());
		}
	};

	/**
	 * Appends to this.apps and returns that same list rather than a new one, so entries pile up
	 * unless the list is cleared first, as reload does.
	 */
	private ArrayList<AppInfo> queryLaunchableApps(Context context) {
		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(queryIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		for (ResolveInfo ri : apps) {
			AppInfo ai = new AppInfo();
			ai.label = ri.activityInfo.applicationInfo.loadLabel(pm).toString();

			// The icon result is discarded; the call only checks that the package still resolves,
			// and a NameNotFoundException skips the entry.
			try {
				pm.getApplicationIcon(ri.activityInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}

			ai.packageName = ri.activityInfo.packageName;

			try {
				if(ai.label.equalsIgnoreCase("Google play services") ||
								ai.label.equalsIgnoreCase("Google play store") || ai.label.equalsIgnoreCase("Google play music")){
					continue;
				}

				if(ai.packageName.equalsIgnoreCase(context.getPackageName()))
				{
					continue;
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}


			ai.dataPath = ri.activityInfo.applicationInfo.dataDir;
			ai.sourcePath = ri.activityInfo.applicationInfo.sourceDir;
			ai.publicSourcePath = ri.activityInfo.applicationInfo.publicSourceDir;
			ai.icon = ri.activityInfo.loadIcon(pm);

			this.apps.add(ai);
		}
		return this.apps;
	}

	public void reload(final Context context) {
		// Clearing is required because queryLaunchableApps appends to this same list.
		if (apps.size() > 0) {
			apps.clear();
		}

		apps = queryLaunchableApps(context);
		Collections.sort(apps, LABEL_COMPARATOR);
	}

}
