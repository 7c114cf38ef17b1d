/*
 * Robolectric tests of the clone runtime's hooks, proxies, stub provider and class-loading order.
 * Each proxy under test wraps base, a java.lang.reflect.Proxy over the Service interface; its
 * handler records the last call's arguments in seen and returns fixed answers. Tests call through
 * a proxy and then read seen to see what was forwarded or rewritten. Rewriting depends on the
 * clone set with VirtualPackageManagerProxy.setActiveClone and on runtimes placed by cacheRuntime.
 * RuntimeTestBase puts the hooked framework fields and the active clone back after each test.
 */
package io.tallerex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import io.tallerex.model.CloneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: the hooks, the service proxies, the stub provider and the clone class loader's rule. */
@RunWith(RobolectricTestRunner.class)
public class VirtualHooksTest extends RuntimeTestBase {
    /**
     * The stub authority, io.tallerex.virtual.provider, that rewritten content URIs point to.
     */
    private static final String STUB = HOST + ".virtual.provider";

    /** Stands for the framework interfaces; the proxies dispatch by method name and argument type. */
    public interface Service {
        ApplicationInfo getApplicationInfo(String packageName, long flags, int userId);
        ProviderInfo resolveContentProvider(String authority, long flags, int userId);
        String getNameForUid(int uid);
        void notifyChange(Uri[] uris, Uri uri, String callingPackage);
        int startActivity(String callingPackage, Intent intent);
        int bindService(Intent service, String callingPackage);
        int registerReceiverWithFeature(String callingPackage, String featureId, IntentFilter filter, int flags);
        Holder getContentProvider(String callingPackage, String authority);
        boolean areNotificationsEnabled(String packageName);
        int getPackageImportance(String packageName);
        Object getNotificationChannel(String packageName);
    }

    /**
     * The object getContentProvider answers with; the activity-manager test reads its authority
     * and package name.
     */
    public static class Holder {
        ProviderInfo info;
    }

    /** A clone's provider: it answers with the URI and authority it was called with. */
    public static class EchoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * One row, one column, holding the URI actually received, so a test can see what reached
         * the clone provider after routing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"uri"});
            cursor.addRow(new Object[] {uri.toString()});
            return cursor;
        }
        /**
         * The "echo:" prefix shows the answer came from this provider.
         */
        @Override public String getType(Uri uri) { return "echo:" + uri; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Answers "authority/method" under key "to", showing which authority the call was routed
         * to.
         */
        @Override public Bundle call(String authority, String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putString("to", authority + "/" + method);
            return result;
        }
    }

    /**
     * Arguments of the most recent call that reached base; each check reads it straight after one
     * proxied call.
     */
    private Object[] seen;
    private final Service base = (Service) Proxy.newProxyInstance(Service.class.getClassLoader(),
            new Class<?>[] {Service.class}, (proxy, method, args) -> {
                seen = args;
                switch (method.getName()) {
                    // Always package "base", so a "base" answer proves the call passed through
                    // rather than being answered for a clone.
                    case "getApplicationInfo":
                        ApplicationInfo info = new ApplicationInfo();
                        info.packageName = "base";
                        return info;
                    // Echoes the uid, e.g. 7 gives "uid7", to show pass-through.
                    case "getNameForUid":
                        return "uid" + args[0];
                    // Echoes the authority argument, index 1, back in the holder.
                    case "getContentProvider":
                        Holder holder = new Holder();
                        holder.info = new ProviderInfo();
                        holder.info.authority = (String) args[1];
                        return holder;
                    // These three always deny, to test how the notification proxy handles
                    // SecurityException.
                    case "areNotificationsEnabled":
                    case "getPackageImportance":
                    case "getNotificationChannel":
                        throw new SecurityException("denied");
                    default:
                        // A proxy returning null for a primitive int return would throw
                        // NullPointerException, so int methods get 0.
                        return method.getReturnType() == int.class ? 0 : null;
                }
            });

    @Test
    public void hooksInstallUnderRobolectricWithoutStacking() {
        // Makes Robolectric throw ActivityNotFoundException for intents with no matching activity.
        Shadows.shadowOf(app).checkActivities(true);
        // The returned status names each hook with its installed marker.
        String status = VirtualHookInstaller.install(app);
        for (String hook : new String[] {"Instrumentation", "ActivityManager", "PackageManager", "NotificationManager"}) {
            assertTrue(status, status.contains(hook + " Hook: 已安装"));
        }
        // A second install returns the very same String, so nothing is installed again.
        assertSame(status, VirtualHookInstaller.install(app));
        assertEquals(status, VirtualHookInstaller.getLastStatus());
        // The current instrumentation has been replaced by VirtualInstrumentation.
        assertTrue(ActivityThread.currentActivityThread().getInstrumentation() instanceof VirtualInstrumentation);
        try {
            // An intent that nothing handles must still raise ActivityNotFoundException through
            // the replaced instrumentation.
            ActivityThread.currentActivityThread().getInstrumentation().execStartActivity(
                    app, null, null, (Activity) null, new Intent("com.example.NO_HANDLER"), -1, null);
            fail();
        } catch (ActivityNotFoundException expected) {
            // The launch's own exception, which apps catch around startActivity.
        }

        // sPackageManager's handler is a VirtualPackageManagerProxy, and the object it wraps is
        // not itself one, so repeated installs did not wrap a wrapper.
        assertTrue(VirtualHookInstaller.ensurePackageManager(app));
        Object handler = Proxy.getInvocationHandler(ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager"));
        assertTrue(handler instanceof VirtualPackageManagerProxy);
        Object wrapped = ReflectionHelpers.getField(handler, "base");
        assertFalse(Proxy.isProxyClass(wrapped.getClass())
                && Proxy.getInvocationHandler(wrapped) instanceof VirtualPackageManagerProxy);
    }

    /** A clone's service: it records the action of each start command it gets. */
    public static class GuestService extends android.app.Service {
        /**
         * Static, because VirtualService creates the instance; cleared before use since it
         * outlives each test.
         */
        static final List<String> starts = new ArrayList<>();

        @Override public IBinder onBind(Intent intent) { return null; }
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            // Records the action and the component class of each start command.
            starts.add(intent.getAction() + " " + intent.getComponent().getClassName());
            return START_NOT_STICKY;
        }
    }

    @Test
    public void serviceHandsEachStartItsOwnIntent() throws Exception {
        CloneInfo clone = cloneOf("com.example.svc");
        // Places the clone's runtime in the cache so VirtualService can find it without loading
        // the APK.
        cacheRuntime(clone);
        GuestService.starts.clear();
        // One VirtualService instance receives both starts.
        ServiceController<VirtualService> service = Robolectric.buildService(VirtualService.class).create();
        for (String action : new String[] {"first", "second"}) {
            // rewriteServiceIfVirtual turns an intent for the clone's class into one for
            // VirtualService; both actions must arrive in order, so the second start did not reuse
            // the first start's intent.
            service.withIntent(VirtualIntentResolver.rewriteServiceIfVirtual(app,
                    new Intent(action).setClassName("com.example.svc", GuestService.class.getName()))).startCommand(0, 1);
        }
        String name = GuestService.class.getName();
        assertEquals(Arrays.asList("first " + name, "second " + name), GuestService.starts);
    }

    @Test
    public void packageManagerAnswersForTheActiveCloneOnly() throws Exception {
        CloneInfo clone = cloneOf("com.example.pm");
        cacheRuntime(clone, provider("com.example.pm.files", EchoProvider.class));
        Service pm = (Service) VirtualPackageManagerProxy.create(app, base, Service.class);
        // With no active clone, even the clone's own package passes through to base.
        assertEquals("base", pm.getApplicationInfo("com.example.pm", 0, 0).packageName);
        assertNull(VirtualPackageManagerProxy.getActiveOriginalPackageName());

        // Once the clone is active, its package is answered from the clone: packageName and
        // sourceDir point at its APK, while other packages still pass through.
        VirtualPackageManagerProxy.setActiveClone(clone);
        assertEquals("com.example.pm", VirtualPackageManagerProxy.getActiveOriginalPackageName());
        ApplicationInfo info = pm.getApplicationInfo("com.example.pm", 0, 0);
        assertEquals("com.example.pm", info.packageName);
        assertEquals(clone.getSourceApkPath(), info.sourceDir);
        assertEquals("base", pm.getApplicationInfo("com.example.other", 0, 0).packageName);
        // The clone's provider authority resolves to the clone's package.
        assertEquals("com.example.pm", pm.resolveContentProvider("com.example.pm.files", 0, 0).packageName);
        // Methods the proxy does not handle reach base unchanged.
        assertEquals("uid7", pm.getNameForUid(7));

        // A stack with a host UI class counts as a host caller; one headed by VirtualProxyActivity
        // with a clone class below does not.
        assertTrue(VirtualPackageManagerProxy.isHostCaller(stack("io.tallerex.ui.applist.AppListFragment")));
        assertFalse(VirtualPackageManagerProxy.isHostCaller(stack("io.tallerex.runtime.VirtualProxyActivity", "com.x.A")));
    }

    @Test
    public void contentServiceUriGoesThroughTheStubToTheCloneProvider() throws Exception {
        CloneInfo clone = cloneOf("com.example.cs");
        cacheRuntime(clone, provider("com.example.cs.data", EchoProvider.class));
        Service service = (Service) VirtualContentServiceProxy.create(app, base, Service.class);
        Uri uri = Uri.parse("content://com.example.cs.data/notes/1?q=a");
        Uri other = Uri.parse("content://settings/system");
        // With no active clone, the URI is forwarded unchanged, but the calling package arrives as
        // HOST.
        service.notifyChange(new Uri[] {uri}, uri, "com.example.cs");
        assertEquals(uri, seen[1]);
        assertEquals(HOST, seen[2]);

        // With the clone active, its URI is redirected to the stub authority, keeping path and
        // query and appending the original authority as __virtual_authority. Other URIs in the
        // array are untouched, and a package that is not the clone's is forwarded as given.
        VirtualPackageManagerProxy.setActiveClone(clone);
        Uri[] uris = {uri, other};
        service.notifyChange(uris, uri, "com.example.other");
        Uri stub = (Uri) seen[1];
        assertEquals("content://" + STUB + "/notes/1?q=a&__virtual_authority=com.example.cs.data", stub.toString());
        assertEquals(Arrays.asList(stub, other), Arrays.asList((Uri[]) seen[0]));
        // The caller's array is left unchanged; base received a new array.
        assertSame(uri, uris[0]);
        assertEquals("com.example.other", seen[2]);

        // Querying the stub with the rewritten URI reaches EchoProvider, which sees the original
        // URI: the stub restores the authority and drops the added parameter.
        VirtualStubProvider provider = Robolectric.setupContentProvider(VirtualStubProvider.class, STUB);
        try (Cursor cursor = provider.query(stub, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(uri.toString(), cursor.getString(0));
        }
    }

    @Test
    public void stubProviderRoutesByVirtualAuthority() throws Exception {
        // Built directly, not from an APK; preloadProviders registers providers from a
        // LoadedRuntime that has no Resources.
        CloneInfo clone = new CloneInfo("pre", "com.example.pre", "com.example.pre", "Pre", 0L);
        PackageInfo info = new PackageInfo();
        // One entry declares two authorities separated by ';', and the tests route to both.
        info.providers = new ProviderInfo[] {provider("com.example.pre.files;com.example.pre.alt", EchoProvider.class)};
        VirtualStubProvider.preloadProviders(app, clone, null,
                new VirtualApkRuntime.LoadedRuntime(info, null, getClass().getClassLoader(), ""), app);
        VirtualStubProvider stub = Robolectric.setupContentProvider(VirtualStubProvider.class, STUB);

        Uri uri = Uri.parse("content://" + STUB + "/f/a.txt?__virtual_authority=com.example.pre.alt&v=1");
        // The routing parameter is dropped while v=1 is kept.
        assertEquals("echo:content://com.example.pre.alt/f/a.txt?v=1", stub.getType(uri));
        Bundle extras = new Bundle();
        // call() takes its target authority from the extras key rather than from a URI.
        extras.putString(VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY, "com.example.pre.files");
        assertEquals("com.example.pre.files/sync", stub.call(STUB, "sync", null, extras).getString("to"));
        assertEquals("com.example.pre", VirtualStubProvider.resolveProviderInfo("com.example.pre.files").packageName);

        // For an unregistered authority, query, getType, call and resolveProviderInfo give null,
        // while openFile throws FileNotFoundException with the message prefix checked below.
        Uri unknown = Uri.parse("content://" + STUB + "/f?__virtual_authority=com.example.unknown");
        assertNull(stub.query(unknown, null, null, null, null));
        assertNull(stub.getType(unknown));
        assertNull(VirtualStubProvider.resolveProviderInfo("com.example.unknown"));
        extras.putString(VirtualProviderRegistry.PARAM_VIRTUAL_AUTHORITY, "com.example.unknown");
        assertNull(stub.call(STUB, "sync", null, extras));
        try {
            stub.openFile(unknown, "r");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("未找到分身 Provider"));
        }
    }

    @Test
    public void activityManagerRewritesIntentsReceiversAndProviders() throws Exception {
        CloneInfo clone = cloneOf("com.example.am");
        cacheRuntime(clone, provider("com.example.am.files", EchoProvider.class));
        Service am = (Service) VirtualActivityManagerProxy.create(app, base, Service.class);

        // Starting a clone activity is rewritten to VirtualProxyActivity, with the target class
        // carried in an extra.
        am.startActivity(HOST, new Intent().setClassName("com.example.am", "com.example.am.Detail"));
        Intent started = (Intent) seen[1];
        assertEquals(VirtualProxyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.am.Detail", started.getStringExtra(VirtualIntentResolver.EXTRA_TARGET_ACTIVITY));

        // Binding a clone service is rewritten to the virtual service class, with the target class
        // in an extra, and the caller package becomes HOST.
        am.bindService(new Intent().setClassName("com.example.am", "com.example.am.Sync"), "com.example.am");
        assertEquals(VirtualIntentResolver.VIRTUAL_SERVICE_CLASS, ((Intent) seen[0]).getComponent().getClassName());
        assertEquals("com.example.am.Sync", ((Intent) seen[0]).getStringExtra(VirtualIntentResolver.EXTRA_SERVICE_CLASS));
        assertEquals(HOST, seen[1]);

        // The package arrives as HOST, the feature id as null, and flags 0 as 4.
        am.registerReceiverWithFeature("com.example.am", "feature", new IntentFilter("a"), 0);
        assertEquals(Arrays.asList(HOST, null, 4), Arrays.asList(seen[0], seen[1], seen[3]));

        // An authority of no clone passes through unchanged.
        assertEquals("com.example.none", am.getContentProvider(HOST, "com.example.none").info.authority);
        // With the clone active, base is asked for the stub authority, but the returned info
        // reports the clone's authority and package.
        VirtualPackageManagerProxy.setActiveClone(clone);
        Holder holder = am.getContentProvider(HOST, "com.example.am.files");
        assertEquals(STUB, seen[1]);
        assertEquals("com.example.am.files", holder.info.authority);
        assertEquals("com.example.am", holder.info.packageName);
        assertEquals("uid1", am.getNameForUid(1));
    }

    @Test
    public void notificationManagerUsesHostPackageAndSoftensDenials() {
        // The active clone's package is com.example.n.
        VirtualPackageManagerProxy.setActiveClone(new CloneInfo("n", "com.example.n", "com.example.n", "N", 0L));
        Service nm = (Service) VirtualNotificationManagerProxy.create(app, base, Service.class);
        // The clone's package is sent as HOST, and base's denial comes back as true.
        assertTrue(nm.areNotificationsEnabled("com.example.n"));
        assertEquals(HOST, seen[0]);
        // Another package is forwarded as given, and its denial comes back as 3.
        assertEquals(3, nm.getPackageImportance("com.example.other"));
        assertEquals("com.example.other", seen[0]);
        // A denial from getNotificationChannel is passed on unchanged.
        try {
            nm.getNotificationChannel("com.example.n");
            fail();
        } catch (SecurityException expected) {
            assertEquals("denied", expected.getMessage());
        }
    }

    @Test
    public void classLoaderDelegationRule() throws Exception {
        // Traces of loadByRule: isolated loading tries boot, then own; host packages try parent
        // before own. Without isolation, boot is skipped and parent comes first. androidx.webkit
        // names fall through boot, own and parent to the webkit source, but other androidx names
        // never reach webkit, so they fail after parent.
        List<String> asked = new ArrayList<>();
        assertSame(Integer.class, load(asked, "com.x.Lib", true, "own"));
        assertEquals(Arrays.asList("boot", "own"), asked);
        assertSame(Integer.class, load(asked, "io.tallerex.model.CloneInfo", true, "own"));
        assertEquals(Arrays.asList("boot", "parent", "own"), asked);
        assertSame(Integer.class, load(asked, "com.x.Lib", false, "own"));
        assertEquals(Arrays.asList("parent", "own"), asked);
        assertSame(Integer.class, load(asked, "androidx.webkit.WebViewCompat", true, "webkit"));
        assertEquals(Arrays.asList("boot", "own", "parent", "webkit"), asked);
        try {
            load(asked, "androidx.core.Foo", true, "webkit");
            fail();
        } catch (ClassNotFoundException expected) {
            assertEquals(Arrays.asList("boot", "own", "parent"), asked);
        }
        asked.clear();
        // Null sources are skipped: with only own given, only own is asked.
        VirtualClassLoader.loadByRule("com.x.Lib", true, null, source(asked, "own", "own"), null, null);
        assertEquals(Arrays.asList("own"), asked);
    }

    /** Loads name with every source recording its turn; only the source named has the class. */
    private static Class<?> load(List<String> asked, String name, boolean isolate, String has) throws Exception {
        asked.clear();
        return VirtualClassLoader.loadByRule(name, isolate, source(asked, "boot", has), source(asked, "own", has),
                source(asked, "parent", has), source(asked, "webkit", has));
    }

    /**
     * Each source records its tag when asked, then throws unless it is the named one, which
     * returns Integer.class for assertSame to check.
     */
    private static VirtualClassLoader.ClassSource source(List<String> asked, String tag, String has) {
        return name -> {
            asked.add(tag);
            if (!tag.equals(has)) {
                throw new ClassNotFoundException(name);
            }
            return Integer.class;
        };
    }

    private static StackTraceElement[] stack(String... classes) {
        StackTraceElement[] stack = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            stack[i] = new StackTraceElement(classes[i], "run", null, 1);
        }
        return stack;
    }
}
