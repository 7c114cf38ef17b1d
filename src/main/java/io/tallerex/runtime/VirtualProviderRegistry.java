package io.tallerex.runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import io.tallerex.core.CloneEngine;
import io.tallerex.model.CloneInfo;

/**
 * Maps content authorities declared by cloned APKs onto the host's single stub provider authority.
 */
public final class VirtualProviderRegistry {
    /**
     * Query parameter that carries the clone's original authority on a rewritten stub URI.
     */
    public static final String PARAM_VIRTUAL_AUTHORITY = "__virtual_authority";
    private static final String STUB_AUTHORITY_SUFFIX = ".virtual.provider";

    private VirtualProviderRegistry() {
    }

    /**
     * Example: host package "com.example" gives "com.example.virtual.provider".
     */
    public static String getStubAuthority(Context context) {
        return context.getPackageName() + STUB_AUTHORITY_SUFFIX;
    }

    /**
     * Clone providers are resolved only while VirtualPackageManagerProxy has an active clone.
     */
    static boolean shouldResolveProviders() {
        return VirtualPackageManagerProxy.getActiveClone() != null;
    }

    /**
     * Returns a ';'-joined list: the stub authority first, then each distinct authority from every
     * clone, e.g. "host.virtual.provider;a.files;a.data". Clones that fail to prepare or load are
     * skipped. With no active clone, only the stub is returned.
     */
    public static String getAllKnownAuthorities(Context context) {
        if (!shouldResolveProviders()) {
            return getStubAuthority(context);
        }
        StringBuilder builder = new StringBuilder(getStubAuthority(context));
        for (CloneInfo cloneInfo : CloneEngine.getInstance(context).getAllClones()) {
            try {
                CloneInfo prepared = VirtualApkRuntime.ensureReady(context, cloneInfo);
                VirtualApkRuntime.LoadedRuntime loaded = VirtualApkRuntime.getOrLoad(context, prepared);
                PackageInfo packageInfo = loaded.packageInfo;
                if (packageInfo.providers == null) {
                    continue;
                }
                for (ProviderInfo providerInfo : packageInfo.providers) {
                    appendAuthorities(builder, providerInfo.authority);
                }
            } catch (Throwable ignored) {
            }
        }
        return builder.toString();
    }

    /**
     * The first match in getAllClones order wins, and a copy of its ProviderInfo is rewritten to
     * the clone's original package. Returns null for a blank authority, when no clone is active,
     * or when nothing matches.
     */
    public static ProviderMatch findByAuthority(Context context, String authority) {
        if (!shouldResolveProviders() || authority == null || authority.trim().isEmpty()) {
            return null;
        }
        for (CloneInfo cloneInfo : CloneEngine.getInstance(context).getAllClones()) {
            try {
                CloneInfo prepared = VirtualApkRuntime.ensureReady(context, cloneInfo);
                VirtualApkRuntime.LoadedRuntime loaded = VirtualApkRuntime.getOrLoad(context, prepared);
                PackageInfo packageInfo = loaded.packageInfo;
                if (packageInfo.providers == null) {
                    continue;
                }
                for (ProviderInfo providerInfo : packageInfo.providers) {
                    if (matchesAuthority(providerInfo.authority, authority)) {
                        ProviderInfo copy = new ProviderInfo(providerInfo);
                        normalizeProviderInfo(context, copy, prepared);
                        return new ProviderMatch(prepared, copy, authority);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static Uri toStubUri(Context context, Uri uri) {
        if (uri == null || uri.getAuthority() == null) {
            return uri;
        }
        ProviderMatch match = findByAuthority(context, uri.getAuthority());
        if (match == null) {
            return uri;
        }
        // The stub learns the original authority before the rewritten URI is handed out.
        VirtualStubProvider.ensureAuthority(uri.getAuthority());
        return uri.buildUpon()
            .authority(getStubAuthority(context))
            .appendQueryParameter(PARAM_VIRTUAL_AUTHORITY, uri.getAuthority())
            .build();
    }

    /**
     * One provider may declare several authorities separated by ';'. Each is trimmed, then
     * compared exactly and case-sensitively.
     */
    private static boolean matchesAuthority(String providerAuthority, String requestedAuthority) {
        if (providerAuthority == null) {
            return false;
        }
        String[] authorities = providerAuthority.split(";");
        for (String authority : authorities) {
            if (requestedAuthority.equals(authority.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank entries and ones already present are skipped, so the joined list never holds
     * duplicates.
     */
    static void appendAuthorities(StringBuilder builder, String providerAuthority) {
        if (providerAuthority == null || providerAuthority.trim().isEmpty()) {
            return;
        }
        String[] authorities = providerAuthority.split(";");
        for (String authority : authorities) {
            String trimmed = authority.trim();
            if (!trimmed.isEmpty() && !containsAuthority(builder, trimmed)) {
                builder.append(';').append(trimmed);
            }
        }
    }

    /**
     * Compares whole ';' segments, so "a.b" does not match "a.bc".
     */
    private static boolean containsAuthority(StringBuilder builder, String authority) {
        String[] authorities = builder.toString().split(";");
        for (String current : authorities) {
            if (authority.equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package and process names become the clone's original package, and the clone's APK paths are
     * applied to the application info.
     */
    static void normalizeProviderInfo(Context context, ProviderInfo providerInfo, CloneInfo cloneInfo) {
        providerInfo.packageName = cloneInfo.getOriginalPackageName();
        providerInfo.processName = cloneInfo.getOriginalPackageName();
        if (providerInfo.applicationInfo != null) {
            providerInfo.applicationInfo.packageName = cloneInfo.getOriginalPackageName();
            providerInfo.applicationInfo.processName = cloneInfo.getOriginalPackageName();
            VirtualApkPaths.applyTo(context, cloneInfo, providerInfo.applicationInfo);
        }
    }

    public static final class ProviderMatch {
        public final CloneInfo cloneInfo;
        public final ProviderInfo providerInfo;
        public final String requestedAuthority;

        ProviderMatch(CloneInfo cloneInfo, ProviderInfo providerInfo, String requestedAuthority) {
            this.cloneInfo = cloneInfo;
            this.providerInfo = providerInfo;
            this.requestedAuthority = requestedAuthority;
        }
    }
}
