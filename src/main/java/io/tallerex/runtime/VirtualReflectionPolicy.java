package io.tallerex.runtime;

final class VirtualReflectionPolicy {
    private VirtualReflectionPolicy() {
    }

    /**
     * Only linkage and security errors skip the class; every other failure does not.
     */
    static boolean shouldSkipClassAfterFieldScanFailure(Throwable error) {
        return error instanceof LinkageError || error instanceof SecurityException;
    }
}
