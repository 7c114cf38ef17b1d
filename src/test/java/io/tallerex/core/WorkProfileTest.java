/*
 * Robolectric tests of profile-mode clones and the work-profile helpers around them: the checks
 * that refuse a profile clone, installing into the work profile and launching from it, removal,
 * WorkProfileManager's status text, and InstallResultReceiver. Profile readiness is built step by
 * step with CoreTests: first device owner, then the managed profile user, then the
 * provisioning-complete broadcast to ProfileAdminReceiver. The tests show that createClone accepts
 * profile mode only once all three are in place. showInProfileLauncher lists the app in
 * LauncherApps for the work user, after which isInstalledInProfile reports true and a launch
 * succeeds.
 */
package io.tallerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.os.UserHandle;
import android.os.UserManager;

import io.tallerex.TestApks;
import io.tallerex.model.AppInfo;
import io.tallerex.model.CloneInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WorkProfileTest {
    private static final String PKG = "com.example.chat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AppInfo chat;

    @Before
    public void setUp() throws Exception {
        CoreTests.resetSingletons();
        app = CoreTests.app();
        File apk = TestApks.build(tmp.getRoot(), PKG, "Chat", PKG + ".Main");
        CoreTests.install(PKG, "Chat", apk, PKG + ".Main", null);
        // The AppInfo is read back through AppScanner so its source APK path is the installed file
        // that a profile clone points to.
        chat = new AppScanner(app).getAppInfo(PKG);
    }

    /**
     * This is the calling user's installer, which profile installs are checked never to touch.
     */
    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /** The app as LauncherApps lists it in the work profile once the install has finished. */
    private void showInProfileLauncher() {
        // Built by reflection around a LauncherActivityInfoInternal tagged with the work user,
        // then registered with the LauncherApps shadow under that user.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PKG;
        activity.name = PKG + ".Main";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = PKG;
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activity, null, CoreTests.WORK)));
        LauncherApps launcherApps = (LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        Shadows.shadowOf(launcherApps).addActivity(CoreTests.WORK, info);
    }

    /**
     * Follows the same pattern as CloneEngineTest: fail() raises an Error, so it gets past the
     * catch, and only an Exception with exactly this message passes.
     */
    private void assertRefused(String message) {
        try {
            CloneEngine.getInstance(app).createClone(chat, "profile");
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void profileCloneRefusedUntilProfileReady() throws Exception {
        // Each missing precondition has its own message: the device-owner message first, then the
        // profile message, both while no profile user exists and after one exists but no
        // provisioning broadcast has arrived.
        assertRefused("未激活设备管理器");
        CoreTests.setDeviceOwner(true);
        assertRefused("工作资料未创建");
        CoreTests.addWorkProfile();
        assertRefused("工作资料未创建");
        // Refusals leave no clone and no install session behind.
        assertTrue(CloneEngine.getInstance(app).getAllClones().isEmpty());
        assertTrue(installer().getAllSessions().isEmpty());

        // describeResult maps the three result codes to their texts and anything else, such as 42,
        // to the unknown-error text.
        assertEquals("安装成功", WorkProfileInstaller.describeResult(WorkProfileInstaller.RESULT_SUCCESS));
        assertEquals("安装失败", WorkProfileInstaller.describeResult(WorkProfileInstaller.RESULT_INSTALL_FAILED));
        assertEquals("已安装", WorkProfileInstaller.describeResult(WorkProfileInstaller.RESULT_ALREADY_INSTALLED));
        assertEquals("未知错误", WorkProfileInstaller.describeResult(42));
    }

    @Test
    public void profileCloneInstallsLaunchesAndUninstalls() throws Exception {
        CoreTests.makeProfileReady();
        CloneEngine engine = CloneEngine.getInstance(app);
        // A profile clone has no sandbox and reuses the installed APK path instead of copying it.
        CloneInfo clone = engine.createClone(chat, "profile");
        assertTrue(clone.isProfileMode());
        assertNull(clone.getSandboxPath());
        assertEquals(chat.getSourceApkPath(), clone.getSourceApkPath());
        // The install goes to the profile user's installer, not this user's.
        assertTrue(installer().getAllSessions().isEmpty());

        // The install completes later; until the app shows in the profile there is nothing to launch.
        assertFalse(engine.launchClone(clone));
        // After this the app counts as installed in the profile.
        showInProfileLauncher();
        assertTrue(WorkProfileInstaller.isInstalledInProfile(app, PKG));
        // The launch succeeds and is counted, yet no activity is started through this Application,
        // unlike the virtual proxy launch.
        assertTrue(engine.launchClone(clone));
        assertEquals(1, clone.getLaunchCount());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // Removal sends no uninstall to this user's installer and still drops the entry.
        engine.removeClone(clone.getId());
        assertNull(Shadows.shadowOf(installer()).getLastUninstalledStatusReceiver(PKG));
        assertTrue(engine.getAllClones().isEmpty());

        // Both go through the profile user's own PackageInstaller.
        Context profile = app.createContextAsUser(CoreTests.WORK, 0);
        // Wraps the app so that createContextAsUser returns the profile context for the work user
        // and null otherwise, which shows which installer the helpers use.
        Context caller = new ContextWrapper(app) {
            @Override
            public Context createContextAsUser(UserHandle user, int flags) {
                return CoreTests.WORK.equals(user) ? profile : null;
            }
        };
        PackageInstaller profileInstaller = profile.getPackageManager().getPackageInstaller();
        // Installing opens exactly one session on the profile installer.
        assertEquals(WorkProfileInstaller.RESULT_SUCCESS,
                WorkProfileInstaller.installApkIntoProfile(caller, chat.getSourceApkPath()));
        assertEquals(1, profileInstaller.getAllSessions().size());
        // Uninstalling registers its status receiver on the profile installer, keyed by the
        // package name.
        assertTrue(WorkProfileInstaller.uninstallFromProfile(caller, PKG));
        assertNotNull(Shadows.shadowOf(profileInstaller).getLastUninstalledStatusReceiver(PKG));
    }

    @Test
    public void profileCloneWithoutProfileNeitherLaunchesNorUninstalls() throws Exception {
        // With the profile ready and the app listed, creation succeeds; the profile is then taken
        // away.
        CoreTests.makeProfileReady();
        showInProfileLauncher();
        CloneInfo clone = CloneEngine.getInstance(app).createClone(chat, "profile");
        // Joins the WorkProfile-Init thread started by the old manager before the singletons are
        // cleared.
        CoreTests.awaitProfileInit();
        CoreTests.resetSingletons();
        ((UserManager) app.getSystemService(Context.USER_SERVICE)).removeUser(CoreTests.WORK);

        // A fresh engine loaded from storage, as after a restart, while no work user exists.
        CloneEngine engine = CloneEngine.getInstance(app);
        engine.ensureLoaded();
        // Without a profile the launch fails, the count stays 0, and removal neither uninstalls
        // nor keeps the entry.
        assertFalse(engine.launchClone(clone));
        assertEquals(0, engine.getCloneById(clone.getId()).getLaunchCount());
        engine.removeClone(clone.getId());
        assertNull(Shadows.shadowOf(installer()).getLastUninstalledStatusReceiver(PKG));
        assertTrue(engine.getAllClones().isEmpty());
    }

    @Test
    public void managerStatusFollowsDeviceOwnerAndProfile() throws Exception {
        // The status moves through three texts: no device owner, with the adb command to set it;
        // device owner without a profile; and profile ready with its UserHandle.
        WorkProfileManager manager = WorkProfileManager.getInstance(app);
        ProfileAdminReceiver receiver = new ProfileAdminReceiver();
        Intent provisioned = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        assertEquals("未激活\n需要执行: adb shell dpm set-device-owner io.tallerex/.core.ProfileAdminReceiver",
                manager.getStatusDescription());
        // Without device owner no provisioning starts and false is returned.
        assertFalse(manager.createManagedProfile());

        CoreTests.setDeviceOwner(true);
        assertEquals("已激活设备管理器\n工作资料尚未创建，请点击下方按钮创建", manager.getStatusDescription());
        // With device owner but no profile the call returns false yet launches the system
        // provisioning activity, checked below.
        assertFalse(manager.createManagedProfile());
        CoreTests.awaitProfileInit();
        // Creating starts the system's managed-profile provisioning; no user is created here.
        Intent provisioning = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertTrue((provisioning.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, ((UserManager) app.getSystemService(Context.USER_SERVICE)).getUserProfiles().size());

        // The system creates the profile and reports that provisioning is complete.
        CoreTests.addWorkProfile();
        receiver.onReceive(app, provisioned);
        // Ready needs both the profile user and the provisioning broadcast.
        assertTrue(manager.isProfileReady());
        assertEquals(CoreTests.WORK, manager.getProfileUserHandle());
        assertEquals("工作资料已就绪\nUserHandle: " + CoreTests.WORK, manager.getStatusDescription());
        // Once the profile is ready, createManagedProfile returns true.
        assertTrue(manager.createManagedProfile());
        // The host's DevicePolicyManager removes no user, so the profile is still reported ready.
        assertFalse(manager.removeManagedProfile());
        assertTrue(manager.isProfileReady());

        // The stored ready flag does not outlive device-owner status.
        CoreTests.setDeviceOwner(false);
        // isProfileReady turns false as soon as device owner is dropped, with no other event, and
        // removal still returns false.
        assertFalse(manager.isProfileReady());
        assertFalse(manager.removeManagedProfile());
    }

    @Test
    public void installResultStartsConfirmationOnlyWhenPending() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent result = new Intent("io.tallerex.INSTALL_RESULT")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        // With a success status the confirmation intent in EXTRA_INTENT is ignored.
        new InstallResultReceiver().onReceive(app, result);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // Only pending-user-action starts the embedded intent, with NEW_TASK added because the
        // start comes from a non-activity context.
        result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        new InstallResultReceiver().onReceive(app, result);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
