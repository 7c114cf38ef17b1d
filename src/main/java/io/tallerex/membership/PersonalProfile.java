/*
 * Holds helpers for the personal screen: masking a phone, labelling membership, and clearing the
 * stored login and membership keys. The clearing helpers take a KeyRemover, so the key names stay
 * here while the caller supplies the storage.
 */
package io.tallerex.membership;

public final class PersonalProfile {
    private PersonalProfile() {
    }

    public static String maskPhone(String phone) {
        if (!MembershipAuth.isValidPhone(phone)) {
            return "未登录";
        }
        // For an 11-digit number such as 13812345678 this keeps the first three and the last four
        // characters, giving 138****5678.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String membershipLabel(String vipEndDate, long currentTimeMillis) {
        return MembershipAuth.isVipActive(vipEndDate, currentTimeMillis) ? "VIP" : "非会员";
    }

    public static void clearLoginSession(KeyRemover remover) {
        remover.remove("phone");
        remover.remove("token");
        remover.remove("tokenEnable");
    }

    public static void clearMembershipCache(KeyRemover remover) {
        remover.remove("vip_end_date");
    }

    public static boolean shouldOpenLogin(boolean loggedIn) {
        return !loggedIn;
    }

    interface KeyRemover {
        void remove(String key);
    }
}
