/*
 * Shared fixtures for the Robolectric membership tests. One MembershipServer is started lazily per
 * JVM, and its base URL is published as a system property. Other helpers write user consent and
 * ANDROID_ID into the Robolectric application, format dates the way the app stores them, poll the
 * main looper until a condition holds, and log a phone in. Logging in runs MembershipApi's real
 * code and login calls against that server, then writes the local session keys directly.
 */
package io.tallerex.membership;

import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import io.tallerex.stubs.MembershipServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * One stand-in membership server per sandbox; MembershipApi reads its URL once, so the property
 * is set before any test reaches MembershipApi. Tests of other packages should call server() too.
 */
public final class MembershipTestSupport {
    private static MembershipServer server;

    private MembershipTestSupport() {
    }

    /**
     * synchronized so concurrent first calls cannot start two servers; the URL property is set
     * only after a successful start, and an IOException is rethrown unchecked so callers need not
     * declare it.
     */
    public static synchronized MembershipServer server() {
        if (server == null) {
            try {
                server = MembershipServer.start(0);
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            System.setProperty("tallerex.membership.url", server.baseUrl());
        }
        return server;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * commit() writes synchronously, so the consent value is in place before the next statement
     * reads the preferences.
     */
    static void setConsent(boolean accepted) {
        app().getSharedPreferences(ConsentHelper.CONSENT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(ConsentHelper.KEY_CONSENT_ACCEPTED, accepted).commit();
    }

    /** A fresh ANDROID_ID per test keeps server state apart. */
    public static String newDevice(String id) {
        // Stored through the application's content resolver, where Robolectric keeps secure
        // settings; the id is returned so callers can use it inline.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // Deadline of 10 s in nanoseconds; nanoTime is monotonic, so wall-clock changes cannot
        // shorten or stretch the wait.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Runs whatever has been posted to the main looper, so callbacks delivered there get
            // the chance to make the condition true before it is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause lets background threads progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored and polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the condition never held within 10 s.
        fail("timed out");
    }

    /** Logs the phone in on the server, as LoginActivity does, and stores the session. */
    static void logIn(String phone) {
        // Called first so the URL property exists before MembershipApi is touched.
        server();
        AtomicBoolean sent = new AtomicBoolean();
        MembershipApi.sendVerificationCode(phone, quiet(sent));
        waitFor(sent::get);
        AtomicBoolean loggedIn = new AtomicBoolean();
        // The code comes straight from the server for this phone; each step waits for its success
        // callback before the next starts.
        MembershipApi.login(phone, server().verificationCode(phone), "unknown-device", quiet(loggedIn));
        waitFor(loggedIn::get);
        // The local session uses the literal token "token" rather than anything the server
        // returned.
        app().getSharedPreferences(MembershipAuth.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MembershipAuth.KEY_PHONE, phone)
                .putString(MembershipAuth.KEY_TOKEN, "token")
                .putBoolean(MembershipAuth.KEY_TOKEN_ENABLED, true)
                .commit();
    }

    /**
     * Success only sets the flag that waitFor polls; a failure throws an AssertionError carrying
     * the error message.
     */
    private static MembershipApi.JsonCallback quiet(AtomicBoolean done) {
        return new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String responseBody) {
                done.set(true);
            }

            @Override
            public void onFailure(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
    }
}
