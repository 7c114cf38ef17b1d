/*
 * Hides products whose name is null, empty or whitespace only.
 */
package io.tallerex.membership;

final class MembershipProductFilter {
    private MembershipProductFilter() {
    }

    static boolean shouldDisplay(String productName) {
        return productName != null && !productName.trim().isEmpty();
    }
}
