/*
 * Unit checks for the pure membership rules, with no Android runtime: phone and code formats, VIP
 * end-date parsing against a given instant, the trial cutoff, payment-result decisions and status
 * texts, profile masking and session clearing, WeChat pay parameter extraction from JSON, and
 * product filtering. Every time-dependent rule takes the instant as an argument, and each test
 * passes the fixed NOW. End dates are built with date(), so they are in the exact text form the
 * rules parse.
 */
package io.tallerex.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class MembershipRulesTest {
    /**
     * A fixed instant rather than the system clock, so results never depend on when the test runs;
     * DAY is 24 × 60 × 60 × 1000 ms.
     */
    private static final long NOW = 1_700_000_000_000L;
    private static final long DAY = 86_400_000L;

    /**
     * Formats in the US locale and the JVM's default time zone, producing the "yyyy-MM-dd
     * HH:mm:ss" text that the VIP rules are fed.
     */
    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    @Test
    public void phoneCodeAndVipDateRules() {
        // Eleven digits starting with 1 pass; a leading 2, ten or twelve digits, and null all
        // fail.
        assertTrue(MembershipAuth.isValidPhone("13812345678"));
        assertFalse(MembershipAuth.isValidPhone("23812345678"));
        assertFalse(MembershipAuth.isValidPhone("1381234567"));
        assertFalse(MembershipAuth.isValidPhone("138123456789"));
        assertFalse(MembershipAuth.isValidPhone(null));

        // Four to eight digits pass; three, nine, or a letter among the digits fail.
        assertTrue(MembershipAuth.isValidVerificationCode("1234"));
        assertTrue(MembershipAuth.isValidVerificationCode("12345678"));
        assertFalse(MembershipAuth.isValidVerificationCode("123"));
        assertFalse(MembershipAuth.isValidVerificationCode("123456789"));
        assertFalse(MembershipAuth.isValidVerificationCode("12a4"));

        // One second ahead of NOW, padded with spaces, counts as active, so surrounding whitespace
        // is tolerated; the equal instant on the next line is not active, so the end must be
        // strictly after now.
        assertTrue(MembershipAuth.isVipActive(" " + date(NOW + 1000) + " ", NOW));
        assertFalse(MembershipAuth.isVipActive(date(NOW), NOW));
        assertFalse(MembershipAuth.isVipActive("NULL", NOW));
        assertFalse(MembershipAuth.isVipActive("", NOW));
        // Month 13 and a date without a time both fail, so only a well-formed full timestamp can
        // ever make VIP active.
        assertFalse(MembershipAuth.isVipActive("2099-13-01 00:00:00", NOW));
        assertFalse(MembershipAuth.isVipActive("2099-01-01", NOW));

        // Valid only when the token is non-blank and the enabled flag is true; a blank token fails
        // even with the flag set.
        assertTrue(MembershipAuth.isValid("13812345678", "t", true));
        assertFalse(MembershipAuth.isValid("13812345678", "t", false));
        assertFalse(MembershipAuth.isValid("13812345678", "  ", true));
    }

    @Test
    public void trialEndsAtSevenDaysUnlessVipIsActive() {
        // With no VIP date, 6 still launches and 7 does not; a VIP end a day in the past changes
        // nothing, while one a day ahead allows launch even at 30.
        assertTrue(TrialAccessPolicy.canLaunch(6, "", NOW));
        assertFalse(TrialAccessPolicy.canLaunch(7, "", NOW));
        assertFalse(TrialAccessPolicy.canLaunch(7, date(NOW - DAY), NOW));
        assertTrue(TrialAccessPolicy.canLaunch(30, date(NOW + DAY), NOW));
    }

    @Test
    public void paymentResultRules() {
        // later is 30 days after NOW; the first argument is the new end date, the second the
        // previous one.
        String later = date(NOW + 30 * DAY);
        // New when the previous end is empty, the text "null", or earlier; not new when the two
        // are equal, when the new end is earlier than the old, or when the new end is already
        // past.
        assertTrue(PaymentResultPolicy.isNewMembership(later, "", NOW));
        assertTrue(PaymentResultPolicy.isNewMembership(later, "null", NOW));
        assertTrue(PaymentResultPolicy.isNewMembership(later, date(NOW + DAY), NOW));
        assertFalse(PaymentResultPolicy.isNewMembership(later, later, NOW));
        assertFalse(PaymentResultPolicy.isNewMembership(date(NOW + DAY), later, NOW));
        assertFalse(PaymentResultPolicy.isNewMembership(date(NOW - DAY), "", NOW));

        // A leading space on the end date is dropped in the VIP text, and a past date yields the
        // non-member text.
        assertEquals("当前会员：VIP\n截止日期：" + later, PaymentResultPolicy.membershipStatusText(" " + later, NOW));
        assertEquals("当前会员：非会员", PaymentResultPolicy.membershipStatusText(date(NOW - DAY), NOW));

        // Only 0 counts as success; -2 and 1 do not.
        assertTrue(PaymentResultPolicy.isWechatSuccess(0));
        assertFalse(PaymentResultPolicy.isWechatSuccess(-2));
        assertFalse(PaymentResultPolicy.isWechatSuccess(1));
    }

    @Test
    public void personalProfileRules() {
        // Eleven digits keep the first three and last four around four asterisks; a seven-digit
        // input yields the logged-out text instead of a mask.
        assertEquals("138****5678", PersonalProfile.maskPhone("13812345678"));
        assertEquals("未登录", PersonalProfile.maskPhone("1381234"));
        assertEquals("VIP", PersonalProfile.membershipLabel(date(NOW + DAY), NOW));
        assertEquals("非会员", PersonalProfile.membershipLabel(date(NOW - DAY), NOW));
        assertTrue(PersonalProfile.shouldOpenLogin(false));
        assertFalse(PersonalProfile.shouldOpenLogin(true));

        // The callback is handed each removed key in turn, so the list also checks the removal
        // order: phone, token, then the token-enabled flag.
        List<String> removed = new ArrayList<>();
        PersonalProfile.clearLoginSession(removed::add);
        assertEquals(Arrays.asList(MembershipAuth.KEY_PHONE, MembershipAuth.KEY_TOKEN,
                MembershipAuth.KEY_TOKEN_ENABLED), removed);
    }

    @Test
    public void wechatParamsTakeFirstNonEmptyAlias() throws Exception {
        // The blank "prepayid" is skipped, so "p1" from the next alias wins over "p2"; the nonce
        // is trimmed.
        WechatPayParams params = WechatPayParams.from(new JSONObject()
                .put("prepayid", "  ").put("prepayId", "p1").put("prepay_id", "p2")
                .put("packageValue", "Sign=WXPay")
                .put("nonce_str", " n ")
                .put("timeStamp", "1700000000")
                .put("sign", "S"));
        assertEquals("p1", params.prepayId);
        assertEquals("Sign=WXPay", params.packageValue);
        assertEquals("n", params.nonceStr);
        assertEquals("1700000000", params.timeStamp);
        assertEquals("S", params.sign);
        // A missing key yields an empty string, not null.
        assertEquals("", WechatPayParams.from(new JSONObject()).sign);
    }

    @Test
    public void productsWithoutNameAreHidden() {
        // Null and whitespace-only names, tabs included, are hidden.
        assertTrue(MembershipProductFilter.shouldDisplay("月度会员"));
        assertFalse(MembershipProductFilter.shouldDisplay(null));
        assertFalse(MembershipProductFilter.shouldDisplay(" \t"));
    }
}
