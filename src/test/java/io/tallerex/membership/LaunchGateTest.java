/*
 * Robolectric tests of the membership checks that gate clone launches, run against the test server
 * from MembershipTestSupport. CloneLaunchAccessGate.runIfAllowed runs its action while the
 * installed-day count is inside the seven-day trial. Past the trial it shows an expired dialog
 * whose positive button opens VipActivity. With consent the day count follows the install time the
 * server holds for the device; without consent it comes from the cached installed_days value in
 * the membership_payment preferences, and the device is never registered. Results arrive
 * asynchronously, so the tests poll with waitFor.
 */
package io.tallerex.membership;

import static io.tallerex.membership.MembershipTestSupport.app;
import static io.tallerex.membership.MembershipTestSupport.newDevice;
import static io.tallerex.membership.MembershipTestSupport.server;
import static io.tallerex.membership.MembershipTestSupport.setConsent;
import static io.tallerex.membership.MembershipTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import io.tallerex.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private FragmentActivity activity;

    @Before
    public void setUp() {
        server();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup because AlertDialog needs an AppCompat theme on its
        // activity.
        controller.get().setTheme(R.style.Theme_AppBox_NoActionBar);
        activity = controller.setup().get();
    }

    @Test
    public void launchRunsWithinTrialAndOffersVipAfterSevenDays() {
        setConsent(true);
        String device = newDevice("gate-device");
        // Six days and an hour ago gives 6 installed days, inside the trial, so the action runs
        // and no dialog appears.
        server().setInstallTime(device, System.currentTimeMillis() - 6 * DAY - 3_600_000L);
        AtomicBoolean launched = new AtomicBoolean();
        CloneLaunchAccessGate.runIfAllowed(activity, () -> launched.set(true));
        waitFor(launched::get);
        assertNull(ShadowDialog.getLatestDialog());

        // Seven days and a minute gives 7 days, which is refused: the dialog appears and launched
        // stays true, which shows the new action never ran.
        server().setInstallTime(device, System.currentTimeMillis() - 7 * DAY - 60_000L);
        CloneLaunchAccessGate.runIfAllowed(activity, () -> launched.set(false));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(launched.get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.trial_expired_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button starts VipActivity, and the cached day count is now 7.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(VipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(7, DeviceMembershipAccess.getInstalledDays(activity));
    }

    @Test
    public void withoutConsentCachedDaysDecideAndNothingIsSent() {
        // Without consent, a cached value of 9 days refuses the launch.
        setConsent(false);
        String device = newDevice("gate-no-consent");
        cacheInstalledDays(9);
        AtomicBoolean launched = new AtomicBoolean();
        CloneLaunchAccessGate.runIfAllowed(activity, () -> launched.set(true));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(launched.get());

        // A cached value of 2 lets the launch run, and the device was never registered with the
        // server.
        cacheInstalledDays(2);
        CloneLaunchAccessGate.runIfAllowed(activity, () -> launched.set(true));
        waitFor(launched::get);
        assertFalse(server().isRegistered(device));
    }

    @Test
    public void refreshRegistersUnknownDeviceWithItsInstallTime() {
        setConsent(true);
        String device = newDevice("refresh-new-device");
        PackageInfo self = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        // The app's own first install time, two days and a minute back, is what refresh sends when
        // it registers an unknown device; the callback gets true and 2 days are cached.
        self.firstInstallTime = System.currentTimeMillis() - 2 * DAY - 60_000L;
        AtomicReference<Boolean> result = new AtomicReference<>();
        DeviceMembershipAccess.refresh(activity, result::set);
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
        assertTrue(server().isRegistered(device));
        assertEquals(2, DeviceMembershipAccess.getInstalledDays(activity));

        // A negative cached value reads back as 0.
        cacheInstalledDays(-3);
        assertEquals(0, DeviceMembershipAccess.getInstalledDays(activity));
    }

    @Test
    public void installedAppsAreReportedOnlyWithConsent() throws InterruptedException {
        // Installs one extra package, which the report marks with wx as 1 while zfb stays 0.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
        setConsent(false);
        String silentDevice = newDevice("report-no-consent");
        // The device without consent is checked only after the consented report arrives plus a
        // half-second wait, so a late send would still be caught.
        DeviceMembershipAccess.reportInstalledApps(activity, "a,b");
        setConsent(true);
        String device = newDevice("report-device");
        DeviceMembershipAccess.reportInstalledApps(activity, "c,d");
        waitFor(() -> server().innerAppsReport(device) != null);
        Thread.sleep(500);
        assertNull(server().innerAppsReport(silentDevice));
        Map<String, Object> report = server().innerAppsReport(device);
        // innerApps carries the caller's string unchanged.
        assertEquals("c,d", report.get("innerApps"));
        assertEquals("1", report.get("wx"));
        assertEquals("0", report.get("zfb"));
    }

    /**
     * commit, unlike apply, writes synchronously, so the value is stored before the gate reads it.
     */
    private void cacheInstalledDays(int days) {
        activity.getSharedPreferences("membership_payment", Context.MODE_PRIVATE).edit()
                .putInt("installed_days", days).commit();
    }
}
