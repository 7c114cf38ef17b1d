/*
 * Robolectric tests of PersonalActivity's profile screen. They write the preference files it
 * reads, "loginToken" (phone, token, tokenEnable) and "membership_payment" (vip_end_date), by raw
 * name and key. They cover three cases: logged out, a cached future VIP date shown before the
 * server answers, and a past date shown as expired. They also check that the server's answer and a
 * confirmed logout both remove the cached date.
 */
package io.tallerex.membership;

import static io.tallerex.membership.MembershipTestSupport.date;
import static io.tallerex.membership.MembershipTestSupport.server;
import static io.tallerex.membership.MembershipTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.tallerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
    private SharedPreferences login;
    private SharedPreferences payment;

    @Before
    public void setUp() {
        // Starts the server and sets its URL before any activity can reach MembershipApi.
        server();
        login = MembershipTestSupport.app().getSharedPreferences("loginToken", Context.MODE_PRIVATE);
        payment = MembershipTestSupport.app().getSharedPreferences("membership_payment", Context.MODE_PRIVATE);
    }

    @Test
    public void loggedOutShowsLoginAndNoMembershipEvenWithStaleDate() {
        // A cached end date one day ahead, yet with no login the screen shows non-VIP: the cache
        // is ignored without a session.
        payment.edit().putString("vip_end_date", date(System.currentTimeMillis() + 86_400_000L)).commit();
        // setup() drives the activity all the way to visible, so posted work may already have run.
        PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class).setup().get();

        assertEquals("未登录", text(activity, R.id.personal_phone));
        assertEquals(activity.getString(R.string.personal_non_vip), text(activity, R.id.personal_membership_state));
        assertEquals(activity.getString(R.string.personal_membership_buy), text(activity, R.id.personal_membership_action));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.personal_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.personal_logout).getVisibility());
        // Clicking login must start LoginActivity, read from the next started intent's component.
        activity.findViewById(R.id.personal_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipShowsCachedDateUntilServerAnswersAndLogoutClearsSession() {
        logInLocally();
        // Thirty days ahead, so the cached date reads as an active VIP.
        String end = date(System.currentTimeMillis() + 30 * 86_400_000L);
        payment.edit().putString("vip_end_date", end).commit();
        // create() alone does not idle the main looper, so the server's answer is not rendered yet.
        PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class).create().get();

        // The stored phone 13900000010 is shown masked as 139****0010.
        assertEquals("139****0010", text(activity, R.id.personal_phone));
        assertEquals(activity.getString(R.string.personal_vip), text(activity, R.id.personal_membership_state));
        assertEquals(activity.getString(R.string.personal_membership_end_date, end),
                text(activity, R.id.personal_membership_end_date));
        assertEquals(activity.getString(R.string.personal_membership_renew), text(activity, R.id.personal_membership_action));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.personal_logout).getVisibility());

        // The stand-in server never grants VIP, and its answer replaces the cache.
        waitFor(() -> activity.getString(R.string.personal_non_vip).equals(text(activity, R.id.personal_membership_state)));
        // Once the server has answered, the cached end date is removed, not just hidden.
        assertFalse(payment.contains("vip_end_date"));

        // Rewritten so that its removal by logout can be seen.
        payment.edit().putString("vip_end_date", end).commit();
        activity.findViewById(R.id.personal_logout).performClick();
        // Logout asks for confirmation in an AlertDialog; only the positive button proceeds.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // All three login keys must be gone, not merely the token.
        assertFalse(login.contains("phone") || login.contains("token") || login.contains("tokenEnable"));
        assertFalse(payment.contains("vip_end_date"));
    }

    @Test
    public void pastEndDateShowsExpiredWithRenewal() {
        logInLocally();
        // One day in the past.
        String end = date(System.currentTimeMillis() - 86_400_000L);
        payment.edit().putString("vip_end_date", end).commit();
        PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class).create().get();

        // A past date still shows the date with a renewal action, labelled expired rather than
        // non-VIP.
        assertEquals(activity.getString(R.string.personal_membership_expired),
                text(activity, R.id.personal_membership_state));
        assertEquals(activity.getString(R.string.personal_membership_end_date, end),
                text(activity, R.id.personal_membership_end_date));
        assertEquals(activity.getString(R.string.personal_membership_renew), text(activity, R.id.personal_membership_action));
        // The server's answer then clears the stale cache here as well.
        waitFor(() -> !payment.contains("vip_end_date"));
    }

    /**
     * Writes the session under the raw key names that PersonalActivity reads, with tokenEnable
     * true so the session counts as valid.
     */
    private void logInLocally() {
        login.edit().putString("phone", "13900000010").putString("token", "t")
                .putBoolean("tokenEnable", true).commit();
    }

    private static String text(PersonalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
