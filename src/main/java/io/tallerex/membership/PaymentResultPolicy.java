/*
 * Reads membership expiry strings and WeChat payment codes. The expiry checks parse strictly as
 * yyyy-MM-dd HH:mm:ss in the default time zone and compare against a caller-supplied time. The
 * constants name the preferences file and keys for a pending WeChat payment and its result.
 */
package io.tallerex.membership;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PaymentResultPolicy {

    public static final int NO_RESULT = Integer.MIN_VALUE;
    public static final String PREFS = "membership_payment";
    public static final String KEY_WX_PENDING = "wx_pending";
    public static final String KEY_WX_RESULT = "wx_result";

    private PaymentResultPolicy() {
    }

    /**
     * True when the new expiry lies in the future and the previous expiry is missing, unparseable or earlier.
     */
    static boolean isNewMembership(String newExpiry, String previousExpiry, long nowMillis) {
        Date newDate = parseDate(newExpiry);
        // An expiry equal to nowMillis counts as already expired.
        if (newDate == null || newDate.getTime() <= nowMillis) {
            return false;
        }
        Date previousDate = parseDate(previousExpiry);
        // after() is strict, so a renewal that gives the same expiry as before is not new.
        return previousDate == null || newDate.after(previousDate);
    }

    public static String membershipStatusText(String expiry, long nowMillis) {
        Date expiryDate = parseDate(expiry);
        if (expiryDate == null || expiryDate.getTime() <= nowMillis) {
            return "当前会员：非会员";
        }
        // The trimmed raw string is shown, not a reformatted date.
        return "当前会员：VIP\n截止日期：" + expiry.trim();
    }

    private static Date parseDate(String expiry) {
        // The literal text "null" is treated like a missing value.
        if (expiry == null || expiry.trim().isEmpty() || "null".equalsIgnoreCase(expiry.trim())) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(expiry.trim());
        } catch (ParseException exception) {
            return null;
        }
    }

    public static boolean isWechatSuccess(int errorCode) {
        // Only error code 0 counts as success.
        return errorCode == 0;
    }
}
