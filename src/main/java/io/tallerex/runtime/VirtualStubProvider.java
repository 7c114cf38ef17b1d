package io.tallerex.runtime;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.tallerex.model.CloneInfo;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's single stub provider (authority "&lt;host&gt;.virtual.provider"). Clone provider URIs
 * reach it rewritten by VirtualProviderRegistry.toStubUri: the clone's authority travels in the
 * query parameter VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY. Each entry point strips that
 * parameter, restores the original authority and delegates to the clone's own provider instance.
 */
public class VirtualStubProvider extends ContentProvider {
    private static final String TAG = "VirtualStubProvider";

    /**
     * Clone provider instances by each of their authorities.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Plugin context per clone id, recorded at preload, for providers created later on demand.
     */
    private static final Map<String, Context> PLUGIN_CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Original authorities announced through ensureAuthority or preload.
     */
    private static final Set<String> KNOWN_AUTHORITIES =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Guards creating provider instances, so one authority never gets two.
     */
    private static final Object CREATE_LOCK = new Object();

    private static volatile Context hostContext;
    private static volatile VirtualStubProvider instance;

    private static final class Entry {
        final ProviderInfo info;
        final ContentProvider provider;

        Entry(ProviderInfo info, ContentProvider provider) {
            this.info = info;
            this.provider = provider;
        }
    }

    /**
     * A clone provider call: the provider and the URI with its original authority.
     */
    private static final class Target {
        final ContentProvider provider;
        final Uri uri;
        final String authority;

        Target(ContentProvider provider, Uri uri, String authority) {
            this.provider = provider;
            this.uri = uri;
            this.authority = authority;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Static side

    /**
     * Mirrors installing providers before Application.onCreate: each provider of the clone that
     * runs in its main process is created with the clone's class loader and attached with a
     * normalised ProviderInfo and the plugin Application as context. Providers already created
     * are kept. A provider that fails is logged and skipped; it is retried on first use.
     */
    static void preloadProviders(
            Context host,
            CloneInfo clone,
            VirtualPluginContext pluginContext,
            VirtualApkRuntime.LoadedRuntime runtime,
            Application app) {
        if (host != null && hostContext == null) {
            hostContext = host;
        }
        Context providerContext = app != null ? app : pluginContext;
        if (clone == null || providerContext == null || runtime == null || runtime.packageInfo == null) {
            return;
        }
        PLUGIN_CONTEXTS.put(clone.getId(), providerContext);
        ProviderInfo[] providers = runtime.packageInfo.providers;
        if (providers == null) {
            return;
        }
        String mainProcess = runtime.packageInfo.applicationInfo == null
                ? null
                : runtime.packageInfo.applicationInfo.processName;
        for (ProviderInfo provider : providers) {
            if (provider == null || provider.authority == null) {
                continue;
            }
            if (provider.processName != null
                    && !provider.processName.equals(clone.getOriginalPackageName())
                    && !provider.processName.equals(mainProcess)) {
                continue;
            }
            try {
                // The copy gets its own ApplicationInfo, so the runtime's stays as loaded.
                ProviderInfo info = new ProviderInfo(provider);
                if (info.applicationInfo != null) {
                    info.applicationInfo = new ApplicationInfo(info.applicationInfo);
                }
                VirtualProviderRegistry.normalizeProviderInfo(host, info, clone);
                createEntry(info, providerContext, runtime.classLoader);
            } catch (Throwable t) {
                Log.w(TAG, "Unable to preload provider " + provider.name, t);
            }
        }
        refreshStubAuthorities();
    }

    /**
     * Records an original authority before a stub URI or stub provider is handed out for it, and
     * lets the stub accept it as its own authority. The provider itself is resolved on first use.
     */
    static void ensureAuthority(String authority) {
        if (authority == null || authority.trim().isEmpty()) {
            return;
        }
        if (KNOWN_AUTHORITIES.add(authority.trim())) {
            refreshStubAuthorities();
        }
    }

    /**
     * A copy of the normalised ProviderInfo of the clone provider with this authority, or null
     * when it is unknown.
     */
    static ProviderInfo resolveProviderInfo(String authority) {
        if (authority == null) {
            return null;
        }
        Entry entry = ENTRIES.get(authority);
        if (entry != null) {
            return new ProviderInfo(entry.info);
        }
        Context host = hostContext;
        if (host == null) {
            return null;
        }
        VirtualProviderRegistry.ProviderMatch match = VirtualProviderRegistry.findByAuthority(host, authority);
        return match == null ? null : match.providerInfo;
    }

    /**
     * The provider for an authority: a preloaded one, or one created now from the match
     * VirtualProviderRegistry finds. Null when the authority is unknown or creation fails.
     */
    private static Entry resolveEntry(String authority) {
        Entry entry = ENTRIES.get(authority);
        if (entry != null) {
            return entry;
        }
        Context host = hostContext;
        if (host == null) {
            return null;
        }
        try {
            VirtualProviderRegistry.ProviderMatch match = VirtualProviderRegistry.findByAuthority(host, authority);
            if (match == null) {
                return null;
            }
            VirtualApkRuntime.LoadedRuntime runtime = VirtualApkRuntime.getOrLoad(host, match.cloneInfo);
            Context providerContext = PLUGIN_CONTEXTS.get(match.cloneInfo.getId());
            if (providerContext == null) {
                providerContext = new VirtualPluginContext(
                        host,
                        match.cloneInfo,
                        runtime.resources,
                        runtime.classLoader,
                        runtime.packageInfo.applicationInfo);
            }
            return createEntry(match.providerInfo, providerContext, runtime.classLoader);
        } catch (Throwable t) {
            Log.w(TAG, "Unable to create clone provider for " + authority, t);
            return null;
        }
    }

    /**
     * Creates and attaches the provider unless one of its authorities already has an instance,
     * then maps every authority of it to the entry.
     */
    private static Entry createEntry(
            ProviderInfo info,
            Context context,
            ClassLoader classLoader) throws Exception {
        String[] authorities = info.authority.split(";");
        synchronized (CREATE_LOCK) {
            for (String authority : authorities) {
                Entry existing = ENTRIES.get(authority.trim());
                if (existing != null) {
                    return existing;
                }
            }
            ContentProvider provider = (ContentProvider) classLoader.loadClass(info.name)
                    .getDeclaredConstructor()
                    .newInstance();
            // attachInfo runs the provider's onCreate.
            provider.attachInfo(context, info);
            Entry entry = new Entry(info, provider);
            for (String authority : authorities) {
                String trimmed = authority.trim();
                if (!trimmed.isEmpty()) {
                    ENTRIES.put(trimmed, entry);
                    KNOWN_AUTHORITIES.add(trimmed);
                }
            }
            Log.i(TAG, "Attached clone provider " + info.name + " for " + info.authority);
            return entry;
        }
    }

    /**
     * Gives the running stub the stub authority plus every known clone authority, so calls that
     * carry a clone authority (call, applyBatch) pass the framework's authority check.
     */
    private static void refreshStubAuthorities() {
        VirtualStubProvider stub = instance;
        if (stub != null) {
            stub.applyAuthorities(stub.buildAuthorities(VirtualProviderRegistry.getStubAuthority(stub.getContext())));
        }
    }

    /**
     * Appends each known authority not yet in the ';'-joined list.
     */
    private String buildAuthorities(String authorities) {
        StringBuilder builder = new StringBuilder(authorities);
        for (String authority : KNOWN_AUTHORITIES) {
            VirtualProviderRegistry.appendAuthorities(builder, authority);
        }
        return builder.toString();
    }

    /**
     * setAuthorities is hidden: a direct call, then HiddenApiBypass. Failures leave the
     * authorities as they were.
     */
    private void applyAuthorities(String authorities) {
        try {
            setAuthorities(authorities);
        } catch (Throwable first) {
            try {
                HiddenApiBypass.invoke(ContentProvider.class, this, "setAuthorities", authorities);
            } catch (Throwable second) {
                Log.w(TAG, "Unable to update stub authorities", second);
            }
        }
    }

    /**
     * Strips the virtual authority parameter, keeping every other query parameter.
     */
    static Uri restoreOriginalUri(Uri uri, String authority) {
        Uri.Builder builder = uri.buildUpon().clearQuery().authority(authority);
        for (String name : uri.getQueryParameterNames()) {
            if (VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY.equals(name)) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build();
    }

    // ---------------------------------------------------------------------------------------
    // Instance side

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info != null && context != null) {
            // With an active clone the list already holds every clone authority.
            ProviderInfo copy = new ProviderInfo(info);
            copy.authority = buildAuthorities(VirtualProviderRegistry.getAllKnownAuthorities(context));
            super.attachInfo(context, copy);
        } else {
            super.attachInfo(context, info);
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            hostContext = context;
        }
        instance = this;
        return true;
    }

    /**
     * The original authority comes from the query parameter, or is the URI's own authority when
     * that is a clone authority. Null when no clone provider serves it.
     */
    private Target target(Uri uri) {
        if (uri == null) {
            return null;
        }
        String authority = uri.getQueryParameter(VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY);
        if (authority == null || authority.isEmpty()) {
            authority = uri.getAuthority();
        }
        if (authority == null) {
            return null;
        }
        Entry entry = resolveEntry(authority);
        if (entry == null) {
            Log.w(TAG, "No clone provider for " + uri);
            return null;
        }
        return new Target(entry.provider, restoreOriginalUri(uri, authority), authority);
    }

    /**
     * For call, which carries an authority but no URI: a clone authority is used directly, and
     * the stub's own authority falls back to the parameter in extras.
     */
    private Target target(String authority, Bundle extras) {
        String resolved = authority;
        if (resolved == null || resolved.equals(VirtualProviderRegistry.getStubAuthority(getContext()))) {
            resolved = extras == null ? null : extras.getString(VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY);
        }
        if (resolved == null) {
            return null;
        }
        Entry entry = resolveEntry(resolved);
        return entry == null ? null : new Target(entry.provider, null, resolved);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        return target == null
                ? null
                : target.provider.query(target.uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            CancellationSignal cancellationSignal) {
        Target target = target(uri);
        return target == null
                ? null
                : target.provider.query(target.uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Target target = target(uri);
        return target == null ? null : target.provider.query(target.uri, projection, queryArgs, cancellationSignal);
    }

    @Override
    public String getType(Uri uri) {
        Target target = target(uri);
        return target == null ? null : target.provider.getType(target.uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        return target == null ? null : target.provider.insert(target.uri, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values, Bundle extras) {
        Target target = target(uri);
        return target == null ? null : target.provider.insert(target.uri, values, extras);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Target target = target(uri);
        return target == null ? 0 : target.provider.bulkInsert(target.uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        return target == null ? 0 : target.provider.update(target.uri, values, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, Bundle extras) {
        Target target = target(uri);
        return target == null ? 0 : target.provider.update(target.uri, values, extras);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        return target == null ? 0 : target.provider.delete(target.uri, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, Bundle extras) {
        Target target = target(uri);
        return target == null ? 0 : target.provider.delete(target.uri, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = requireTarget(uri);
        return target.provider.openFile(target.uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        Target target = requireTarget(uri);
        return target.provider.openFile(target.uri, mode, signal);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = requireTarget(uri);
        return target.provider.openAssetFile(target.uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        Target target = requireTarget(uri);
        return target.provider.openAssetFile(target.uri, mode, signal);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Target target = target(null, extras);
        return target == null ? null : target.provider.call(method, arg, extras);
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        Target target = target(authority, extras);
        return target == null ? null : target.provider.call(target.authority, method, arg, extras);
    }

    /**
     * File entry points report an unknown provider as a missing file, as the framework expects.
     */
    private Target requireTarget(Uri uri) throws FileNotFoundException {
        Target target = target(uri);
        if (target == null) {
            throw new FileNotFoundException("未找到分身 Provider: " + uri);
        }
        return target;
    }
}
