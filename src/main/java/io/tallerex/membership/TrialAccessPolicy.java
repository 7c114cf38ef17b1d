/*
 * Permits launching while fewer than seven successful recognition days are counted, and after that
 * only with active VIP; day seven without VIP is refused.
 */
package io.tallerex.membership;

public final class TrialAccessPolicy {
    public static final int FREE_TRIAL_DAYS = 7;

    private TrialAccessPolicy() {
    }

    public static boolean canLaunch(int successfulRecognitionDays, String vipEndDate, long nowMillis) {
        return successfulRecognitionDays < FREE_TRIAL_DAYS || MembershipAuth.isVipActive(vipEndDate, nowMillis);
    }
}
