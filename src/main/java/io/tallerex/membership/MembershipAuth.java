package io.tallerex.membership;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preference file and keys for the stored login, written by LoginActivity.
 */
public final class MembershipAuth {

    public static final String PREFS = "loginToken";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TOKEN_ENABLED = "tokenEnable";

    private MembershipAuth() {
    }

    /**
     * Valid only when enabled and both phone and token contain non-whitespace text.
     */
    public static boolean isValid(String phone, String token, boolean enabled) {
        return enabled && !isBlank(phone) && !isBlank(token);
    }

    /**
     * The phone is locked exactly when the stored login is valid.
     */
    public static boolean shouldLockPhone(String phone, String token, boolean enabled) {
        return isValid(phone, token, enabled);
    }

    /**
     * Accepts 11-digit numbers starting with 1.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * Verification codes are numeric and four to eight digits long.
     */
    public static boolean isValidVerificationCode(String code) {
        return code != null && code.matches("\\d{4,8}");
    }

    /**
     * Parses the expiry as yyyy-MM-dd HH:mm:ss in the default time zone and checks that it lies after nowMillis.
     */
    public static boolean isVipActive(String expiry, long nowMillis) {
        // Blank input and the literal text "null" in any case both count as no membership.
        if (expiry == null || expiry.trim().isEmpty() || "null".equalsIgnoreCase(expiry.trim())) {
            return false;
        }
        // A new formatter per call because SimpleDateFormat is not thread-safe. Non-lenient
        // parsing rejects month 13 instead of rolling it over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(expiry.trim());
            return date != null && date.getTime() > nowMillis;
        } catch (ParseException exception) {
            return false;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
