package io.tallerex.runtime;

final class VirtualProxyStatusPolicy {
    private VirtualProxyStatusPolicy() {
    }

    /**
     * A startup error hides both actions. The permission action also needs the feature enabled and
     * at least one missing permission.
     */
    static boolean shouldShowPermissionAction(boolean enabled, boolean showingStartupError, int missingPermissionCount) {
        return enabled && !showingStartupError && missingPermissionCount > 0;
    }

    static boolean shouldShowRestartAction(boolean showingStartupState, boolean showingStartupError, boolean needsRestart) {
        return !showingStartupError && (showingStartupState || needsRestart);
    }
}
