/*
 * Drives MainActivity under Robolectric: drawer and floating-button navigation, the account action
 * that follows login and VIP state in shared preferences, the screen kept across recreation, the
 * first-run agreement dialog, and the report of clone packages sent only after consent.
 * Robolectric gives each test a fresh application, so consent and preferences start empty. Within
 * one test they persist across every activity it builds, and the agreement and report tests rely
 * on that.
 */
package io.tallerex;

import static io.tallerex.membership.MembershipTestSupport.newDevice;
import static io.tallerex.membership.MembershipTestSupport.server;
import static io.tallerex.ui.UiTestSupport.addClone;
import static io.tallerex.ui.UiTestSupport.app;
import static io.tallerex.ui.UiTestSupport.dialog;
import static io.tallerex.ui.UiTestSupport.freshEngine;
import static io.tallerex.ui.UiTestSupport.prefs;
import static io.tallerex.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import io.tallerex.membership.ConsentHelper;
import io.tallerex.membership.LoginActivity;
import io.tallerex.membership.MembershipAuth;
import io.tallerex.membership.PaymentResultPolicy;
import io.tallerex.membership.PersonalActivity;
import io.tallerex.membership.VipActivity;
import io.tallerex.ui.applist.AppListFragment;
import io.tallerex.ui.clone.CloneManageFragment;
import io.tallerex.ui.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * server() is called in every test before any MainActivity is built, and the report test later
     * reads its results from the same server().
     */
    @Before
    public void setUp() {
        server();
    }

    /**
     * Idles the main looper first so the pending fragment transactions from navigation have run.
     * Without that, the lookup can still return the previous screen.
     */
    private static Fragment screen(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
    }

    /**
     * getNextStartedActivity takes the oldest launched intent off the queue, so successive calls
     * see successive launches. When nothing was started it returns null, and getComponent then
     * fails with a NullPointerException.
     */
    private static String started(MainActivity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsDashboardAndDrawerAndFabSwitchScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity) instanceof HomeFragment);
        assertNotNull(activity.findViewById(R.id.tv_dashboard_title));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each drawer item replaces the screen and sets the activity title. Home is selected last
        // so the floating button starts from the home screen.
        nav.getMenu().performIdentifierAction(R.id.nav_app_list, 0);
        assertTrue(screen(activity) instanceof AppListFragment);
        assertEquals("应用列表", activity.getTitle().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_clone_manage, 0);
        assertTrue(screen(activity) instanceof CloneManageFragment);
        assertEquals("分身管理", activity.getTitle().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertTrue(screen(activity) instanceof HomeFragment);

        // The floating button opens the app list and also marks its drawer item as checked.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(screen(activity) instanceof AppListFragment);
        assertTrue(nav.getMenu().findItem(R.id.nav_app_list).isChecked());
    }

    @Test
    public void accountActionFollowsLoginAndVipBadge() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView badge = activity.findViewById(R.id.action_account_vip_badge);
        // The click target is the badge's parent view, not the badge itself.
        View account = (View) badge.getParent();
        assertEquals("非会员", badge.getText().toString());
        account.performClick();
        assertEquals(LoginActivity.class.getName(), started(activity));

        // A phone and a token alone are not enough: without KEY_TOKEN_ENABLED the account still
        // counts as logged out.
        prefs(MembershipAuth.PREFS, MembershipAuth.KEY_PHONE, "13800138000");
        prefs(MembershipAuth.PREFS, MembershipAuth.KEY_TOKEN, "token-1");
        account.performClick();
        assertEquals("a disabled token is no login", LoginActivity.class.getName(), started(activity));

        prefs(MembershipAuth.PREFS, MembershipAuth.KEY_TOKEN_ENABLED, true);
        // An end date far ahead makes the account VIP. The badge is only expected to change after
        // pause and resume, so preferences written here take effect on that cycle.
        prefs(PaymentResultPolicy.PREFS, "vip_end_date", "2099-12-31 23:59:59");
        controller.pause().resume();
        assertEquals("VIP", badge.getText().toString());
        assertEquals("个人中心", account.getContentDescription().toString());
        account.performClick();
        assertEquals(PersonalActivity.class.getName(), started(activity));

        // A past end date drops the badge back to non-member while the login stays valid.
        prefs(PaymentResultPolicy.PREFS, "vip_end_date", "2001-01-01 00:00:00");
        controller.pause().resume();
        assertEquals("非会员", badge.getText().toString());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_vip);
        assertEquals(VipActivity.class.getName(), started(activity));
    }

    @Test
    public void rotationOnCloneManagerKeepsItsTitle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_clone_manage, 0);
        // recreate destroys and rebuilds the activity as a configuration change does. The clone
        // manager and its title must survive it.
        MainActivity rotated = controller.recreate().get();
        assertTrue(screen(rotated) instanceof CloneManageFragment);
        assertEquals("分身管理", rotated.getTitle().toString());
    }

    @Test
    public void agreementRecordsConsentOnlyOnAccept() {
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining closes the dialog and finishes the activity without recording consent.
        AlertDialog first = dialog();
        assertNotNull(first);
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.isShowing());
        assertTrue(declined.isFinishing());
        assertFalse(ConsentHelper.isAccepted(app()));

        // A new activity in the same test asks again with a new dialog. Accepting it records
        // consent, after which a third launch shows no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog second = dialog();
        assertNotNull("declined agreement is asked again", second);
        assertNotSame(first, second);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ConsentHelper.isAccepted(app()));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void clonesAreReportedOnceConsentIsGiven() throws Exception {
        // The two clones are added in this order, which is the order expected in the comma-joined
        // innerApps value.
        freshEngine();
        addClone("com.example.a", "Alpha");
        addClone("com.example.b", "Beta");
        String agreed = newDevice("main-agreed");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The half-second wait gives a report sent without consent time to reach the server before
        // its absence is asserted.
        Thread.sleep(500);
        assertNull("nothing is sent before consent", server().innerAppsReport(agreed));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server().innerAppsReport(agreed) != null);
        assertEquals("com.example.a,com.example.b", server().innerAppsReport(agreed).get("innerApps"));

        // A second device, with consent already stored by the first part, reports without any
        // dialog being answered.
        String consented = newDevice("main-consented");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server().innerAppsReport(consented) != null);
        assertEquals("com.example.a,com.example.b", server().innerAppsReport(consented).get("innerApps"));
    }
}
