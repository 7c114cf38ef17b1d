package io.tallerex.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class VirtualPluginLifecycle {
    private VirtualPluginLifecycle() {
    }

    /**
     * Lists the callbacks still owed, always in the order onStart, onPostCreate, onResume,
     * onPostResume. A callback is listed only when it exists and has not run yet.
     */
    static List<String> pendingCallbacks(
        boolean hasStart,
        boolean hasPostCreate,
        boolean hasResume,
        boolean hasPostResume,
        boolean startCalled,
        boolean postCreateCalled,
        boolean resumeCalled,
        boolean postResumeCalled
    ) {
        List<String> callbacks = new ArrayList<>();
        if (hasStart && !startCalled) {
            callbacks.add("onStart");
        }
        if (hasPostCreate && !postCreateCalled) {
            callbacks.add("onPostCreate");
        }
        if (hasResume && !resumeCalled) {
            callbacks.add("onResume");
        }
        if (hasPostResume && !postResumeCalled) {
            callbacks.add("onPostResume");
        }
        // When nothing is pending this returns the shared immutable empty list, so callers must
        // not add to the result.
        return callbacks.isEmpty() ? Collections.<String>emptyList() : callbacks;
    }
}
