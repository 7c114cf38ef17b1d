package io.tallerex.runtime;

/**
 * Launching is allowed only after markFirstFrameDrawn; the flag never resets.
 */
final class VirtualStartupGate {
    private boolean firstFrameDrawn;

    void markFirstFrameDrawn() {
        firstFrameDrawn = true;
    }

    boolean canLaunch() {
        return firstFrameDrawn;
    }
}
