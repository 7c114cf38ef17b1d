/*
 * Walks Context wrapper chains by object identity to tell whether a base loops back, points at its
 * own wrapper or reaches a VirtualPluginContext, and to find the deepest base reachable without
 * looping. Each walk records visited wrappers in an identity set, so a cyclic chain ends instead
 * of spinning.
 */
package io.tallerex.runtime;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class VirtualContextChain {
    private VirtualContextChain() {
    }

    /**
     * Gives true when base is context itself, is or leads to a VirtualPluginContext, leads back to
     * context, or revisits a wrapper. A null context, or a chain that reaches a null base, gives
     * false.
     */
    static boolean needsHostBaseRepair(Context context, Context base) {
        if (context == null) {
            return false;
        }
        if (isSelfBase(context, base) || base instanceof VirtualPluginContext) {
            return true;
        }
        Set<Context> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Context cursor = base;
        while (cursor instanceof ContextWrapper && seen.add(cursor)) {
            cursor = ((ContextWrapper) cursor).getBaseContext();
            if (cursor == null) {
                return false;
            }
            if (cursor == context || cursor instanceof VirtualPluginContext || seen.contains(cursor)) {
                return true;
            }
        }
        return cursor instanceof VirtualPluginContext;
    }

    public static Context stableBase(Context base) {
        if (base == null) {
            return null;
        }
        // Stops at a null base, a wrapper whose base is itself, or a wrapper already seen, and
        // returns the last context reached. A base that is not a ContextWrapper is returned
        // unchanged.
        Context cursor = base;
        Set<Context> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (cursor instanceof ContextWrapper && seen.add(cursor)) {
            Context next = ((ContextWrapper) cursor).getBaseContext();
            if (next == null || isSelfBase(cursor, next)) {
                break;
            }
            cursor = next;
        }
        return cursor;
    }

    static boolean isSelfBase(Context wrapper, Context base) {
        return wrapper != null && wrapper == base;
    }
}
