/*
 * Rewrites intents aimed at a cloned app's package into intents for the host's own proxy
 * components, packing the original destination into extras. Activity launches become an intent for
 * VirtualProxyActivity in the host package, carrying the clone id, the original package, the
 * target activity class and the whole original intent. Service intents become a copy addressed to
 * the host's VirtualService, with the original component stored in extras. Clones are looked up by
 * original package through CloneEngine.
 */
package io.tallerex.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

public final class VirtualIntentResolver {
    private VirtualIntentResolver() {}

    public static final String EXTRA_CLONE_ID = "virtual.extra.CLONE_ID";
    public static final String EXTRA_ORIGINAL_PACKAGE = "virtual.extra.ORIGINAL_PACKAGE";
    public static final String EXTRA_TARGET_ACTIVITY = "virtual.extra.TARGET_ACTIVITY";
    public static final String EXTRA_ORIGINAL_INTENT = "virtual.extra.ORIGINAL_INTENT";
    public static final String EXTRA_SERVICE_CLONE_ID = "virtual.extra.SERVICE_CLONE_ID";
    public static final String EXTRA_SERVICE_PACKAGE = "virtual.extra.SERVICE_PACKAGE";
    public static final String EXTRA_SERVICE_CLASS = "virtual.extra.SERVICE_CLASS";
    public static final String EXTRA_SERVICE_INTENT = "virtual.extra.SERVICE_INTENT";
    public static final String VIRTUAL_SERVICE_CLASS = "io.tallerex.runtime.VirtualService";
    private static final String HOST_PACKAGE_NAME = "io.tallerex";

    /**
     * Targets the clone's launcher activity with FLAG_ACTIVITY_NEW_TASK, which toProxyIntent then
     * copies onto the proxy intent.
     */
    public static Intent buildLaunchIntent(Context hostContext, CloneInfo clone) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(clone.getOriginalPackageName(), clone.getLaunchActivityName()));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return toProxyIntent(hostContext, clone, launchIntent);
    }

    /**
     * Returns the same object when no rewrite applies: a null intent, no package or a blank one,
     * or no clone for that package. An intent already aimed at VirtualProxyActivity only has its
     * package forced to the host, so an already rewritten intent is not wrapped a second time.
     */
    public static Intent rewriteIfVirtual(Context hostContext, Intent intent) {
        if (intent == null) {
            return intent;
        }
        ComponentName component = intent.getComponent();
        if (component != null && VirtualProxyActivity.class.getName().equals(component.getClassName())) {
            intent.setComponent(new ComponentName(HOST_PACKAGE_NAME, VirtualProxyActivity.class.getName()));
            return intent;
        }
        // An explicit component's package takes precedence over setPackage; an implicit intent
        // with neither is passed through unchanged.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        if (packageName == null || packageName.trim().isEmpty()) {
            return intent;
        }

        CloneInfo clone = CloneEngine.getInstance(hostContext).getCloneByOriginalPackage(packageName);
        if (clone == null) {
            return intent;
        }

        return toProxyIntent(hostContext, clone, intent);
    }

    static boolean isVirtualPackageTarget(CloneInfo clone, String packageName) {
        if (clone == null || packageName == null) {
            return false;
        }
        return packageName.equals(clone.getOriginalPackageName()) || packageName.equals(clone.getClonePackageName());
    }

    /**
     * Builds a fresh intent each time. The source intent is nested whole in EXTRA_ORIGINAL_INTENT,
     * and only its flags are copied to the outer intent, so the launch keeps flags such as
     * NEW_TASK.
     */
    public static Intent toProxyIntent(Context hostContext, CloneInfo clone, Intent sourceIntent) {
        Intent proxyIntent = new Intent();
        proxyIntent.setComponent(new ComponentName(HOST_PACKAGE_NAME, VirtualProxyActivity.class.getName()));
        proxyIntent.putExtra(EXTRA_CLONE_ID, clone.getId());
        proxyIntent.putExtra(EXTRA_ORIGINAL_PACKAGE, clone.getOriginalPackageName());
        proxyIntent.putExtra(EXTRA_TARGET_ACTIVITY, getTargetActivity(clone, sourceIntent));
        proxyIntent.putExtra(EXTRA_ORIGINAL_INTENT, sourceIntent);
        proxyIntent.addFlags(sourceIntent.getFlags());
        return proxyIntent;
    }

    /**
     * Only explicit intents are considered, and a clone in profile mode keeps its original intent.
     * The proxy is a copy with component and package both set to the host service. A second,
     * untouched copy goes into EXTRA_SERVICE_INTENT, because the outer copy has been readdressed.
     */
    public static Intent rewriteServiceIfVirtual(Context hostContext, Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return intent;
        }
        ComponentName component = intent.getComponent();
        CloneInfo clone = CloneEngine.getInstance(hostContext).getCloneByOriginalPackage(component.getPackageName());
        if (clone == null || clone.isProfileMode()) {
            return intent;
        }
        Intent proxy = new Intent(intent);
        proxy.setComponent(new ComponentName(HOST_PACKAGE_NAME, VIRTUAL_SERVICE_CLASS));
        proxy.setPackage(HOST_PACKAGE_NAME);
        proxy.putExtra(EXTRA_SERVICE_CLONE_ID, clone.getId());
        proxy.putExtra(EXTRA_SERVICE_PACKAGE, component.getPackageName());
        proxy.putExtra(EXTRA_SERVICE_CLASS, component.getClassName());
        proxy.putExtra(EXTRA_SERVICE_INTENT, new Intent(intent));
        return proxy;
    }

    /**
     * An intent without a component falls back to the clone's launch activity. For example, an
     * intent carrying only setPackage opens the clone's launcher activity.
     */
    private static String getTargetActivity(CloneInfo clone, Intent sourceIntent) {
        if (sourceIntent.getComponent() != null) {
            return sourceIntent.getComponent().getClassName();
        }
        return clone.getLaunchActivityName();
    }
}
