/*
 * Starts and inspects the launcher activities of packages in the managed profile through
 * LauncherApps, using the profile UserHandle from WorkProfileManager. All three methods run the
 * same lookup (profile handle, LauncherApps service, getActivityList) and differ only in what they
 * do with the list: start its first entry, test it for emptiness, or return it. None of them
 * checks device-owner status.
 */
package io.tallerex.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

/**
 * Launches apps inside the managed work profile.
 */
public class WorkProfileLauncher {

    private static final String TAG = "WorkProfileLauncher";

    /**
     * Launch a package inside the work profile.
     *
     * @param context Application context
     * @param packageName Package name of the app to launch
     * @return true if launch was initiated
     */
    public static boolean launchInProfile(Context context, String packageName) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);
        UserHandle profileUser = profileManager.getProfileUserHandle();

        if (profileUser == null) {
            Log.w(TAG, "No profile user handle");
            return false;
        }

        LauncherApps launcherApps = (LauncherApps)
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (launcherApps == null) {
            Log.w(TAG, "LauncherApps service not available");
            return false;
        }

        // Find the app's main activity
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(
            packageName, profileUser);

        if (activities == null || activities.isEmpty()) {
            Log.w(TAG, "No launcher activities found for: " + packageName);
            return false;
        }

        // When the package has several launcher activities, the first one LauncherApps lists is
        // the one started.
        LauncherActivityInfo activity = activities.get(0);
        ComponentName component = activity.getComponentName();

        try {
            // Null source bounds and null options leave the launch animation and options to the
            // system; any exception thrown by the start is logged and turned into false.
            launcherApps.startMainActivity(component, profileUser, null, null);
            Log.i(TAG, "Launched in profile: " + component.flattenToString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch: " + component.flattenToString(), e);
            return false;
        }
    }

    /**
     * Check if an app can be launched in the work profile.
     */
    public static boolean canLaunchInProfile(Context context, String packageName) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);
        UserHandle profileUser = profileManager.getProfileUserHandle();

        if (profileUser == null) return false;

        LauncherApps launcherApps = (LauncherApps)
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (launcherApps == null) return false;

        List<LauncherActivityInfo> activities = launcherApps.getActivityList(
            packageName, profileUser);
        // True only when the profile has at least one launcher activity for the package; a missing
        // profile or service also gives false.
        return activities != null && !activities.isEmpty();
    }

    /**
     * Get all launcher activities for a package in the work profile.
     */
    public static List<LauncherActivityInfo> getProfileLauncherActivities(
            Context context, String packageName) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);
        UserHandle profileUser = profileManager.getProfileUserHandle();

        // Null means no profile or no LauncherApps service; otherwise the list comes straight from
        // LauncherApps and may be empty, so callers must handle both cases.
        if (profileUser == null) return null;

        LauncherApps launcherApps = (LauncherApps)
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (launcherApps == null) return null;

        return launcherApps.getActivityList(packageName, profileUser);
    }
}
