package io.tallerex.core;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Shared set-up for the core tests. */
final class CoreTests {
    private CoreTests() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives every test a new Application but keeps static fields, so the process-wide
     * singletons would still hold the previous test's context.
     */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(CloneEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkProfileManager.class, "instance", null);
    }

    /** Installs a package whose sourceDir is the given APK, with one launcher activity (or alias). */
    static void install(String pkg, String label, File apk, String launcher, String aliasTarget) {
        ShadowPackageManager shadow = Shadows.shadowOf(app().getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.sourceDir = apk.getPath();
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadow.installPackage(pi);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = launcher;
        activity.targetActivity = aliasTarget;
        activity.applicationInfo = ai;
        shadow.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadow.addIntentFilterForActivity(new ComponentName(pkg, launcher), filter);
    }

    static final UserHandle WORK = UserHandle.of(10);

    static void setDeviceOwner(boolean owner) {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setDeviceOwner(owner ? new ComponentName(app(), ProfileAdminReceiver.class) : null);
    }

    /** The managed profile user that the system creates (Robolectric's DevicePolicyManager creates none). */
    static void addWorkProfile() {
        UserManager um = (UserManager) app().getSystemService(Context.USER_SERVICE);
        Shadows.shadowOf(um).addProfile(0, WORK.getIdentifier(), "work", UserInfo.FLAG_MANAGED_PROFILE);
    }

    static void makeProfileReady() {
        setDeviceOwner(true);
        addWorkProfile();
        new ProfileAdminReceiver().onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
    }

    /** Waits for WorkProfileManager's background profile lookup, so it cannot race the test. */
    static void awaitProfileInit() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("WorkProfile-Init".equals(thread.getName())) {
                thread.join(5000);
            }
        }
    }
}
