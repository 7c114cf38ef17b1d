/*
 * Robolectric tests of VipActivity's purchase screen against the membership server. They check
 * that products arrive from the server as radio buttons, that the amount follows the selection,
 * and that a logged-out buyer is sent to login. A logged-in buyer whose payment never completes
 * gets no VIP. The WeChat path is followed through its preferences handoff: WXPayEntryActivity
 * stores the result code, and VipActivity acts on it when resumed, but only while an order is
 * marked pending.
 */
package io.tallerex.membership;

import static io.tallerex.membership.MembershipTestSupport.server;
import static io.tallerex.membership.MembershipTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;

import io.tallerex.R;
import io.tallerex.wxapi.WXPayEntryActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    private SharedPreferences payment;

    @Before
    public void setUp() {
        // Starts the server before any activity is built.
        server();
        payment = MembershipTestSupport.app().getSharedPreferences(PaymentResultPolicy.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void listsServerProductsAndSendsLoggedOutBuyerToLogin() {
        VipActivity activity = startWithProducts().get();
        RadioGroup group = activity.findViewById(R.id.membership_products);

        // The server lists three products; the first is checked by default, labelled name, four
        // spaces, price, and its price fills the amount.
        assertEquals(3, group.getChildCount());
        RadioButton first = (RadioButton) group.getChildAt(0);
        assertEquals("月度会员    ¥19.90", first.getText().toString());
        assertTrue(first.isChecked());
        assertEquals("¥19.90", text(activity, R.id.membership_amount));
        ((RadioButton) group.getChildAt(2)).setChecked(true);
        assertEquals("¥168.00", text(activity, R.id.membership_amount));
        assertEquals(activity.getString(R.string.membership_not_logged_in), text(activity, R.id.membership_login_status));

        // Paying without a session opens LoginActivity instead of starting a payment.
        activity.findViewById(R.id.membership_pay).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentsWithoutCompletedBillingGrantNoVip() {
        // Logs in before the activity starts, so the status line shows the phone.
        MembershipTestSupport.logIn("13900000020");
        VipActivity activity = startWithProducts().get();
        assertEquals(activity.getString(R.string.membership_logged_in, "13900000020"),
                text(activity, R.id.membership_login_status));

        // Pays with the default method; the toast with this exact text marks the failed payment.
        activity.findViewById(R.id.membership_pay).performClick();
        waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        // The pay button is enabled again after the failure, and no end date is stored.
        assertTrue(activity.findViewById(R.id.membership_pay).isEnabled());
        assertEquals("当前会员：非会员", text(activity, R.id.membership_vip_status));
        assertFalse(payment.contains("vip_end_date"));

        // WeChat is not installed here, so the order cannot be handed to it.
        activity.findViewById(R.id.membership_wechat).performClick();
        // Choosing WeChat, paying fails at the handoff, so no pending flag is left and no end date
        // is stored.
        activity.findViewById(R.id.membership_pay).performClick();
        waitFor(() -> "当前微信版本不支持支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.contains(PaymentResultPolicy.KEY_WX_PENDING));
        assertFalse(payment.contains("vip_end_date"));
    }

    @Test
    public void wechatResultStoredByEntryActivityIsHandledOnResume() {
        // The controller is kept so the test can move the activity through background and
        // foreground as a WeChat round trip would.
        ActivityController<VipActivity> controller = startWithProducts();
        VipActivity activity = controller.get();

        // Code -2 gives the cancelled status, and both the pending flag and the result are removed
        // once handled.
        returnFromWechat(controller, -2);
        assertEquals("已取消微信支付", text(activity, R.id.membership_status));
        assertFalse(payment.contains(PaymentResultPolicy.KEY_WX_PENDING));
        assertFalse(payment.contains(PaymentResultPolicy.KEY_WX_RESULT));

        // Code 0 gives the payment-received status, but no end date is stored yet.
        returnFromWechat(controller, 0);
        assertEquals(activity.getString(R.string.membership_payment_received), text(activity, R.id.membership_status));
        // Advances the main looper 1.5 s so delayed posts run, after which the waiting-for-server
        // toast appears.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.getString(R.string.membership_payment_waiting_server)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.contains("vip_end_date"));

        // A result for an order that is not pending is left alone.
        payment.edit().putInt(PaymentResultPolicy.KEY_WX_RESULT, -1).commit();
        // A full pause-to-resume cycle, because the stored result is read on resume.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.membership_payment_received), text(activity, R.id.membership_status));
        assertEquals(-1, payment.getInt(PaymentResultPolicy.KEY_WX_RESULT, 0));
    }

    private ActivityController<VipActivity> startWithProducts() {
        ActivityController<VipActivity> controller = Robolectric.buildActivity(VipActivity.class).setup();
        VipActivity activity = controller.get();
        // Ready once products are listed and the status view is hidden.
        waitFor(() -> ((RadioGroup) activity.findViewById(R.id.membership_products)).getChildCount() > 0
                && activity.findViewById(R.id.membership_status).getVisibility() == View.GONE);
        return controller;
    }

    /** Marks the order pending as startWechat does, then lets WeChat's callback reach the entry activity. */
    private void returnFromWechat(ActivityController<VipActivity> controller, int errCode) {
        // NO_RESULT marks that the entry activity has not yet written a code.
        payment.edit().putBoolean(PaymentResultPolicy.KEY_WX_PENDING, true)
                .putInt(PaymentResultPolicy.KEY_WX_RESULT, PaymentResultPolicy.NO_RESULT).commit();
        // Stopped first, as VipActivity would be while WeChat is in front.
        controller.pause().stop();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // Delivers the response directly; the entry activity must finish after storing it.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        // Resuming makes VipActivity read the stored result; idling then runs what it posted.
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    private static String text(VipActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
