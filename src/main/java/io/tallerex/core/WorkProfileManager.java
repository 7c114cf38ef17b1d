/*
 * Tracks and drives a managed work profile for an app that holds device-owner rights. One shared
 * instance caches the profile's UserHandle, found by scanning LauncherApps profiles for one that
 * is not the current user. It keeps a ready flag and the profile's serial number in private
 * SharedPreferences. Creating the instance starts a background lookup, onAdminEnabled starts
 * provisioning, and onProfileReady re-runs the lookup and sets the flag. Status, creation and
 * removal check device-owner status first. The lookup, creation and removal share the instance's
 * lock.
 */
package io.tallerex.core;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * 工作资料（Managed Profile）管理器。
 * <p>
 * 1. Device Owner 权限通过 ADB 命令 dpm set-device-owner 授予
 * 2. 通过 ACTION_PROVISION_MANAGED_PROFILE 启动系统流程创建分身空间
 */
public class WorkProfileManager {

    private static final String TAG = "WorkProfileManager";
    /**
     * Private preferences file that keeps the profile state across process restarts.
     */
    private static final String PREFS = "work_profile_prefs";
    /**
     * Written each time resolveProfileUserHandle finds a profile handle.
     */
    private static final String KEY_PROFILE_USER_SERIAL = "profile_user_serial";
    /**
     * Set by markProfileReady. isProfileReady needs this true and also a resolved handle.
     */
    private static final String KEY_PROFILE_READY = "profile_ready";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static WorkProfileManager instance;

    private final Context context;
    private final DevicePolicyManager dpm;
    private final LauncherApps launcherApps;
    private final SharedPreferences prefs;
    /**
     * Volatile because the init thread writes it while other callers read it without the lock.
     * Null means no profile other than the current user was found.
     */
    private volatile UserHandle profileUserHandle;

    private WorkProfileManager(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to the
        // Activity or Service that first asked for it.
        this.context = context.getApplicationContext();
        // getSystemService can return null here. isDeviceOwner guards dpm, and the lookup methods
        // guard launcherApps.
        this.dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.launcherApps = (LauncherApps) this.context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The context only matters on the first call. Later calls return the existing instance and
     * ignore the argument.
     */
    public static synchronized WorkProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new WorkProfileManager(context);
            // Runs the lookup off the caller's thread. resolveProfileUserHandle is synchronized on
            // the instance, so createManagedProfile and removeManagedProfile wait while it runs.
            new Thread(() -> instance.resolveProfileUserHandle(), "WorkProfile-Init").start();
        }
        return instance;
    }

    /**
     * Starts profile creation as soon as admin rights arrive. The boolean result of
     * createManagedProfile is dropped.
     */
    static void onAdminEnabled(Context context) {
        WorkProfileManager mgr = getInstance(context);
        mgr.createManagedProfile();
    }

    /**
     * Re-reads the profile handle before setting the flag. The flag is stored as true even if the
     * lookup finds nothing, but isProfileReady still reports false then because it also needs a
     * handle.
     */
    static void onProfileReady(Context context) {
        WorkProfileManager mgr = getInstance(context);
        mgr.resolveProfileUserHandle();
        mgr.markProfileReady(true);
        Log.i(TAG, "Work Profile is ready");
    }

    /**
     * 当前应用是否已是 Device Owner
     */
    public boolean isDeviceOwner() {
        // Returns false when the policy service is unavailable.
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * 工作资料是否已就绪
     */
    public boolean isProfileReady() {
        // Device-owner status is checked first, so a stale ready flag left in preferences cannot
        // make this return true without owner rights.
        if (!isDeviceOwner()) return false;
        // Retries the lookup whenever no handle is cached, so a profile that appears after startup
        // is picked up here.
        if (profileUserHandle == null) resolveProfileUserHandle();
        return profileUserHandle != null && prefs.getBoolean(KEY_PROFILE_READY, false);
    }

    /**
     * 获取工作资料的 UserHandle
     */
    public UserHandle getProfileUserHandle() {
        // Resolves lazily. Returns null when no profile other than the current user exists.
        if (profileUserHandle == null) resolveProfileUserHandle();
        return profileUserHandle;
    }

    /**
     * 创建工作资料分身空间（需要 Device Owner 权限）
     */
    public synchronized boolean createManagedProfile() {
        if (!isDeviceOwner()) {
            Log.w(TAG, "Not device owner, cannot create profile");
            return false;
        }

        // Any profile other than the current user found by the lookup counts as existing, and no
        // provisioning is started.
        if (getProfileUserHandle() != null) {
            Log.i(TAG, "Managed profile already exists");
            return true;
        }

        try {
            // The provisioning request names ProfileAdminReceiver in this package as the profile's
            // admin.
            ComponentName admin = new ComponentName(context, ProfileAdminReceiver.class);

            // 构建 Managed Provisioning Intent
            Intent provisionIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            provisionIntent.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    admin);
            // Required because the stored context is the application context rather than an
            // Activity.
            provisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 启动系统的工作资料创建流程
            context.startActivity(provisionIntent);

            // Provisioning finishes later and is reported to ProfileAdminReceiver
            // .onProfileProvisioningComplete. Until then the fresh LauncherApps lookup finds nothing,
            // and false is returned even though provisioning was started.
            resolveProfileUserHandle();
            // Only true when the lookup already sees a profile right away. In that case the flag
            // and the cross-profile setting are applied at once.
            if (profileUserHandle != null) {
                markProfileReady(true);
                configureProfile();
                return true;
            }

        } catch (Exception e) {
            // Any failure, for example when no activity handles the provisioning action, is logged
            // and ends in false.
            Log.e(TAG, "Failed to create managed profile", e);
        }

        return false;
    }

    /**
     * 配置工作资料：跨资料可见
     */
    private void configureProfile() {
        // Needs a resolved handle. Callers reach this only after a successful lookup.
        if (profileUserHandle == null) return;

        try {
            ComponentName admin = new ComponentName(context, ProfileAdminReceiver.class);

            // 允许主资料和工作资料互相可见
            dpm.setCrossProfilePackages(admin, Collections.singleton(context.getPackageName()));

            Log.i(TAG, "Profile configured");
        } catch (Exception e) {
            Log.e(TAG, "Failed to configure profile", e);
        }
    }

    /**
     * 移除工作资料分身空间
     */
    public synchronized boolean removeManagedProfile() {
        if (!isDeviceOwner()) return false;
        try {
            ComponentName admin = new ComponentName(context, ProfileAdminReceiver.class);
            // Uses the handle from getProfileUserHandle, which may run a fresh lookup first.
            if (!dpm.removeUser(admin, getProfileUserHandle())) return false;
            // The handle and the ready flag are cleared only after removeUser succeeds. If it
            // fails or throws, both stay as they were.
            profileUserHandle = null;
            markProfileReady(false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove managed profile", e);
            return false;
        }
    }

    /**
     * 检查指定包名的应用是否已安装在工作资料中
     */
    public boolean isAppInstalledInProfile(String packageName) {
        // Uses only the cached handle and starts no lookup, so this returns false until a handle
        // has been resolved elsewhere.
        if (profileUserHandle == null || launcherApps == null) return false;
        try {
            List<LauncherActivityInfo> activities =
                    launcherApps.getActivityList(packageName, profileUserHandle);
            // A package with no launcher activity in the profile counts as not installed, the same
            // as an error.
            return activities != null && !activities.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取状态描述
     */
    public String getStatusDescription() {
        // Reports one of three states in order: not device owner, owner without a ready profile,
        // or ready. The first message gives the adb command with the receiver given relative to
        // the package name.
        if (!isDeviceOwner()) {
            return "未激活\n需要执行: adb shell dpm set-device-owner "
                    + context.getPackageName() + "/.core.ProfileAdminReceiver";
        }

        if (!isProfileReady()) {
            return "已激活设备管理器\n工作资料尚未创建，请点击下方按钮创建";
        }

        // Shows the handle's string form. isProfileReady has just made sure it is non-null.
        return "工作资料已就绪\nUserHandle: " + profileUserHandle;
    }

    // ---- 内部方法 ----

    private synchronized void resolveProfileUserHandle() {
        if (launcherApps == null) return;
        try {
            // getProfiles includes the current user. The first other handle in the returned order
            // wins if several exist.
            for (UserHandle handle : launcherApps.getProfiles()) {
                if (!android.os.Process.myUserHandle().equals(handle)) {
                    profileUserHandle = handle;
                    // 缓存资料用户序列号
                    UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    if (um != null) {
                        long serial = um.getSerialNumberForUser(handle);
                        // apply writes to disk in the background. Readers in this process see the
                        // new value at once.
                        prefs.edit().putLong(KEY_PROFILE_USER_SERIAL, serial).apply();
                    }
                    Log.i(TAG, "Found profile user handle: " + handle);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to resolve profile user handle", e);
        }
        // Reached when nothing matches or the lookup throws. Either way a previously cached handle
        // is cleared.
        profileUserHandle = null;
    }

    /**
     * Persisted with apply, so isProfileReady reads the new value immediately in this process.
     */
    private void markProfileReady(boolean ready) {
        prefs.edit().putBoolean(KEY_PROFILE_READY, ready).apply();
    }
}
