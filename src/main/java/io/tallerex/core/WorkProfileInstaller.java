/*
 * Installs an APK into the managed profile by streaming it into a PackageInstaller session that
 * belongs to the profile user, and removes packages from the profile through the same installer.
 * installApkIntoProfile and uninstallFromProfile first ask WorkProfileManager about device-owner
 * status and the profile's UserHandle, then reach that user's installer through profileInstaller,
 * which needs Android 11 or later. Outcomes do not come back directly: the system reports them
 * later as broadcasts to InstallResultReceiver through the PendingIntent built by
 * createInstallReceiverIntent. Install callers get an int code that describeResult turns into a
 * display label.
 */
package io.tallerex.core;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls APKs for the managed work profile using
 * PackageInstaller sessions.
 */
public class WorkProfileInstaller {

    private static final String TAG = "WorkProfileInstaller";

    /**
     * Codes shared by installApkIntoProfile and describeResult; a new code needs a label there
     * too.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NOT_DEVICE_OWNER = 1;
    public static final int RESULT_NO_PROFILE = 2;
    public static final int RESULT_INSTALL_FAILED = 3;
    public static final int RESULT_ALREADY_INSTALLED = 4;

    /**
     * Install an APK file into the work profile.
     *
     * @param context Application context
     * @param apkPath Absolute path to the APK file
     * @return Result code (RESULT_SUCCESS if install session was committed)
     */
    public static int installApkIntoProfile(Context context, String apkPath) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);

        // The checks run in this order, so an app that is not device owner reports
        // NOT_DEVICE_OWNER even when no profile exists either.
        if (!profileManager.isDeviceOwner()) {
            Log.w(TAG, "Not device owner");
            return RESULT_NOT_DEVICE_OWNER;
        }

        UserHandle profileUser = profileManager.getProfileUserHandle();
        if (profileUser == null) {
            Log.w(TAG, "No managed profile found");
            return RESULT_NO_PROFILE;
        }

        DevicePolicyManager dpm = (DevicePolicyManager)
            context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return RESULT_INSTALL_FAILED;
        }

        File apkFile = new File(apkPath);
        // Only existence and readability are checked here; whether the file is a valid APK is left
        // to the installer session.
        if (!apkFile.exists() || !apkFile.canRead()) {
            Log.w(TAG, "APK file not accessible: " + apkPath);
            return RESULT_INSTALL_FAILED;
        }

        try {
            ComponentName admin = new ComponentName(context, ProfileAdminReceiver.class);

            // Makes the file readable by every user, not only its owner; the boolean result is not
            // checked, so a failure here does not stop the install.
            apkFile.setReadable(true, false);
            return installViaPackageInstaller(context, dpm, admin, profileUser, apkFile);

        } catch (Exception e) {
            Log.e(TAG, "Install failed", e);
            return RESULT_INSTALL_FAILED;
        }
    }

    /**
     * Install using PackageInstaller session.
     */
    private static int installViaPackageInstaller(
            Context context, DevicePolicyManager dpm, ComponentName admin,
            UserHandle profileUser, File apkFile) throws IOException {

        // Null before Android 11, which is reported as INSTALL_FAILED.
        PackageInstaller packageInstaller = profileInstaller(context, profileUser);
        if (packageInstaller == null) {
            return RESULT_INSTALL_FAILED;
        }

        // MODE_FULL_INSTALL means the session carries a complete APK rather than a partial update
        // of an installed one.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        try {
            // Copy APK to session
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                // Copies in 64 KiB chunks; openWrite was given the full file length so the
                // installer can reserve the space up front.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // fsync must come before the stream closes and before commit, so every written
                // byte is persisted when the installer reads it.
                session.fsync(out);
            }

            // Create a PendingIntent for the result
            PendingIntent piResult = createInstallReceiverIntent(context, sessionId);
            IntentSender sender = piResult.getIntentSender();
            // commit returns at once; RESULT_SUCCESS below reflects only the commit, and the real
            // outcome reaches InstallResultReceiver.
            session.commit(sender);

            Log.i(TAG, "Install session committed for: " + apkFile.getName());
            return RESULT_SUCCESS;

        } catch (Exception e) {
            session.abandon();
            Log.e(TAG, "Install session failed", e);
            return RESULT_INSTALL_FAILED;
        } finally {
            session.close();
        }
    }

    /**
     * The profile user's own PackageInstaller, so installs and uninstalls reach the profile and
     * not this user. Before Android 11 there is no public way to reach it, and null is returned.
     */
    private static PackageInstaller profileInstaller(Context context, UserHandle profileUser) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        return context.createContextAsUser(profileUser, 0).getPackageManager().getPackageInstaller();
    }

    /**
     * The request code is the session id, so each install gets its own PendingIntent; under a
     * shared code, FLAG_UPDATE_CURRENT would overwrite the earlier extras. The session id extra
     * lets the receiver match a result to its session.
     */
    private static PendingIntent createInstallReceiverIntent(Context context, int sessionId) {
        Intent intent = new Intent(context, InstallResultReceiver.class);
        intent.setAction("io.tallerex.INSTALL_RESULT");
        intent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability, and it must be mutable
            // here because the installer adds its status extras when it sends it.
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getBroadcast(context, sessionId, intent, flags);
    }

    /**
     * Uninstall a cloned app from the work profile.
     *
     * @param context Application context
     * @param packageName Package name of the cloned app
     * @return true if uninstall was initiated
     */
    public static boolean uninstallFromProfile(Context context, String packageName) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);

        if (!profileManager.isDeviceOwner()) {
            return false;
        }

        UserHandle profileUser = profileManager.getProfileUserHandle();
        if (profileUser == null) {
            return false;
        }

        try {
            PackageInstaller packageInstaller = profileInstaller(context, profileUser);
            if (packageInstaller == null) {
                return false;
            }
            // Request code 0 and session id 0 are used for every uninstall, so all uninstalls
            // share one PendingIntent whose extras are refreshed on each call; results arrive on
            // the same action as installs.
            PendingIntent pi = createInstallReceiverIntent(context, 0);
            IntentSender sender = pi.getIntentSender();
            // Asynchronous: true means the request was handed to the installer, not that the
            // package is already gone.
            packageInstaller.uninstall(packageName, sender);
            Log.i(TAG, "Uninstalled from profile: " + packageName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Uninstall failed for: " + packageName, e);
            return false;
        }
    }

    /**
     * Check if a package is installed in the work profile.
     */
    public static boolean isInstalledInProfile(Context context, String packageName) {
        WorkProfileManager profileManager = WorkProfileManager.getInstance(context);
        // Delegates entirely to WorkProfileManager, with no device-owner check.
        return profileManager.isAppInstalledInProfile(packageName);
    }

    /**
     * Get a human-readable description of an install result code.
     */
    public static String describeResult(int resultCode) {
        // Any code outside the five constants gets a generic fallback label.
        switch (resultCode) {
            case RESULT_SUCCESS: return "安装成功";
            case RESULT_NOT_DEVICE_OWNER: return "未激活设备管理器";
            case RESULT_NO_PROFILE: return "工作资料未创建";
            case RESULT_INSTALL_FAILED: return "安装失败";
            case RESULT_ALREADY_INSTALLED: return "已安装";
            default: return "未知错误";
        }
    }
}
