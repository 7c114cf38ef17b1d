package io.tallerex.runtime;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Calls consent-style static setters on each listed SDK class that the plugin's class loader can
 * load.
 */
final class VirtualPrivacyConsent {
    private static final String[] PRIVACY_CLASSES = {
        "com.baidu.location.LocationClient",
        "com.baidu.mapapi.SDKInitializer",
        "com.baidu.mapapi.CoordType",
        "com.baidu.lbsapi.auth.LBSAuthManager",
        "com.baidu.webkit.sdk.WebViewFactory",
        "com.baidu.mobads.sdk.api.MobadsPermissionSettings",
        "com.kwad.sdk.api.KsAdSDK",
        "com.qq.e.comm.managers.GDTAdSdk"
    };

    private static final String[] PRIVACY_METHOD_NAMES = {
        "setAgreePrivacy",
        "setAgreePrivacyMode",
        "setPrivacyAgree",
        "setUserAgreePrivacy",
        "setPersonalRecommend",
        "setCanReadLocation"
    };

    private VirtualPrivacyConsent() {
    }

    /**
     * A null context or loader makes this a no-op. Classes that are absent or fail to load are
     * skipped without logging.
     */
    static void apply(Context context, ClassLoader classLoader) {
        if (context == null || classLoader == null) {
            return;
        }
        for (String className : PRIVACY_CLASSES) {
            try {
                invokeKnownMethods(context, classLoader.loadClass(className));
            } catch (Throwable ignored) {
            }
        }
    }

    private static void invokeKnownMethods(Context context, Class<?> type) {
        // Only methods declared on the class itself are scanned; inherited ones are not.
        for (Method method : type.getDeclaredMethods()) {
            if (!looksLikePrivacyMethod(method.getName())) {
                continue;
            }
            invokeIfSupported(context, method);
        }
    }

    /**
     * Matches an exact listed name, or any name that contains "privacy", "agree" or "personal"
     * ignoring case. So unlisted names such as "isAgreed" match too.
     */
    private static boolean looksLikePrivacyMethod(String name) {
        if (name == null) {
            return false;
        }
        for (String allowed : PRIVACY_METHOD_NAMES) {
            if (allowed.equals(name)) {
                return true;
            }
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("privacy") || lower.contains("agree") || lower.contains("personal");
    }

    /**
     * Invoked with a null receiver, so instance methods throw and are ignored; only static methods
     * take effect.
     */
    private static void invokeIfSupported(Context context, Method method) {
        Object[] args = buildArgs(context, method.getParameterTypes());
        if (args == null) {
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A no-arg method gets an empty array. Booleans get true, Context subtypes get the host
     * context and Strings get "". Any other parameter type returns null, so the method is skipped.
     */
    private static Object[] buildArgs(Context context, Class<?>[] types) {
        if (types.length == 0) {
            return new Object[0];
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == boolean.class || type == Boolean.class) {
                args[i] = true;
            } else if (Context.class.isAssignableFrom(type)) {
                args[i] = context;
            } else if (type == String.class) {
                args[i] = "";
            } else {
                return null;
            }
        }
        return args;
    }
}
