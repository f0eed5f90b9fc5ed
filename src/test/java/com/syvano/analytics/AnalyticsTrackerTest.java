/*
 * Checks consent gating of analytics events, crash reporting, install-referrer handling and
 * cross-promotion intents, reading what reached Firebase Analytics, Flurry and Crashlytics through
 * their getLoggedEvents and getRecordedExceptions lists. Before each test the shared worker pool
 * and the tracker's own executor are drained, and the tracker's static init queue is cleared by
 * reflection. Analytics is then started with consent not yet loaded and third-party SDKs switched
 * off. Tests grant consent through giveConsent, which flips CoreTestApp.consentLoaded and the
 * third-party switch. They then count events by name after waiting for background work, asserting
 * exactly one where a duplicate could slip through.
 */
package com.syvano.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvano.core.BgnBaseActivityTest;
import com.syvano.core.CoreTestApp;
import com.syvano.core.LaunchTest;

import com.syvano.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class AnalyticsTrackerTest {
    private CoreTestApp app;

    /**
     * The app starts analytics before the user has answered the consent question. Robolectric keeps
     * statics between tests: earlier tests' applications may still be finishing their analytics
     * start-up on the shared workers, and what their screens left in the init queue is theirs; both
     * are let go first. The third-party switch runs on those workers too, so it is let end before
     * a test turns it on again.
     */
    @Before
    public void startAnalyticsWithoutConsent() throws Exception {
        app = (CoreTestApp) RuntimeEnvironment.getApplication();
        // Drains work left by earlier tests before the static queue is cleared, so nothing refills
        // it afterwards.
        letWorkersEnd();
        // initQueue is a private static field, so it is reached by reflection and emptied.
        Field initQueue = AnalyticsTracker.class.getDeclaredField("initQueue");
        initQueue.setAccessible(true);
        ((java.util.Queue<?>) initQueue.get(null)).clear();
        CoreTestApp.consentLoaded = false;
        // With prefix "app", createPrefixedEvent(app, "held") is logged as "app_held", the name
        // the counts below look for.
        AnalyticsTracker.createInitializer(app, "app", "HyperVPN").enableFlurry("flurry-key").start();
        AnalyticsTracker.setThirdPartyEnabled(app, false);
        // Waits for the switch-off to finish, so a test that turns it on does not race with it.
        letWorkersEnd();
    }

    /**
     * Polls every 20 ms for at most 20 s while the pool has running threads or queued tasks that
     * are already due, idling the main looper each time. Delayed tasks that are not yet due do not
     * hold up the wait. The cast to Delayed relies on the pool's queue holding scheduled tasks.
     */
    private static void letWorkersEnd() throws Exception {
        Field workers = AppUtils.class.getDeclaredField("scheduler");
        workers.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) workers.get(null);
        long end = System.currentTimeMillis() + 20_000L;
        // The loop stops at the deadline without failing; a test that still has work pending fails
        // later, at its own assertions.
        while ((pool.getActiveCount() > 0 || pool.getQueue().stream()
                .anyMatch(task -> ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) <= 0)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The tracker has its own static "scheduler" executor. A no-op submitted to it is awaited,
        // and get throws if the no-op has not run within ten seconds.
        Field events = AnalyticsTracker.class.getDeclaredField("scheduler");
        events.setAccessible(true);
        ((ExecutorService) events.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The user's yes, and the SDK switch it starts let end (checkConsent passes while the switch
     * still runs, so an event logged at once could reach a component not yet on).
     */
    private void giveConsent() throws Exception {
        CoreTestApp.consentLoaded = true;
        AnalyticsTracker.setThirdPartyEnabled(app, true);
        letWorkersEnd();
    }

    /**
     * Counts the logged events whose name, the pair's first element, equals the given one.
     */
    private int firebaseCount(String name) {
        return (int) FirebaseAnalytics.getInstance(app).getLoggedEvents().stream()
                .filter(e -> e.first.equals(name)).count();
    }

    private static int flurryCount(String name) {
        return (int) FlurryAgent.getLoggedEvents().stream().filter(e -> e.first.equals(name)).count();
    }

    /**
     * After the condition holds, or 20 s pass, settle still runs, so a late duplicate would be
     * counted by the assertions that follow.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        LaunchTest.waitFor(done);
        settle();
    }

    /** Gives the analytics threads time to send anything that was going to be sent. */
    private static void settle() throws InterruptedException {
        // A fixed half-second sleep, followed by one idle so main-thread posts from the analytics
        // threads run too.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsBeforeConsentAreHeldThenReachEachEnabledComponentOnce() throws Exception {
        // Logged before consent, so it must be held rather than dropped or sent.
        AnalyticsTracker.createPrefixedEvent(app, "held").addParam("step", 1).log();
        settle();
        assertEquals(0, firebaseCount("app_held"));
        assertEquals(0, flurryCount("app_held"));

        giveConsent();
        waitFor(() -> firebaseCount("app_held") > 0 && flurryCount("app_held") > 0);
        // One copy in each component shows the held event was replayed once and not also sent at
        // logging time.
        assertEquals(1, firebaseCount("app_held"));
        assertEquals(1, flurryCount("app_held"));
    }

    @Test
    public void withConsentRefusedEventsNeverLeave() throws Exception {
        // Consent counts as loaded, but the third-party switch stays off from setup, which stands
        // for a refusal; the event must not reach either component.
        CoreTestApp.consentLoaded = true;
        AnalyticsTracker.createPrefixedEvent(app, "refused").log();
        settle();

        assertEquals(0, firebaseCount("app_refused"));
        assertEquals(0, flurryCount("app_refused"));
    }

    @Test
    public void reportedExceptionReachesCrashReportingOnlyWhileAnalyticsRuns() throws Exception {
        Exception whileOff = new IllegalStateException("off");
        // Recorded while third-party SDKs are off.
        CrashReporter.recordException(whileOff);
        giveConsent();
        Exception reported = new IllegalStateException("on");
        CrashReporter.recordException(reported);

        waitFor(() -> FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(reported));
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(reported));
        // Exceptions recorded while off are not replayed once the switch turns on.
        assertFalse(FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(whileOff));
    }

    @Test
    public void installReferrerBroadcastStartsAnalyticsAndLogsTheInstallSourceOnce() throws Exception {
        giveConsent();
        // The prefix is emptied by reflection, so the install event carries no "app" prefix.
        Field prefix = AnalyticsTracker.class.getDeclaredField("eventPrefix");
        prefix.setAccessible(true);
        prefix.set(null, "");
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=google&utm_medium=cpc");

        // With utm_source "google" and utm_medium "cpc", the install event is named
        // "CGVPN_google_to_CGVPN_cpc_install".
        app.sendBroadcast(referrer);
        waitFor(() -> firebaseCount("CGVPN_google_to_CGVPN_cpc_install") > 0);
        // Receiving the broadcast sets the tracker's prefix.
        assertTrue(AnalyticsTracker.isPrefixSet());
        app.sendBroadcast(referrer);
        settle();

        // The second, identical broadcast does not log the install event again.
        assertEquals(1, firebaseCount("CGVPN_google_to_CGVPN_cpc_install"));
    }

    @Test
    public void crossPromotionOpensTheOtherAppAndItsRedirectIsLogged() throws Exception {
        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        // Registering a launcher activity for the other package makes it show up as installed to
        // the package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        giveConsent();

        // The intent targets the other app's launcher, and its extra carries the event name with
        // the "app_" prefix.
        Intent open = AnalyticsTracker.createReferrerIntent(app, "LeftScreen_UseIt_Click", "com.other.app");
        assertEquals("com.other.app", open.getComponent().getPackageName());
        assertEquals("app_LeftScreen_UseIt_Click", open.getStringExtra("com.example.referrer_extra"));
        // Both a package that is not installed and a null package yield null instead of an intent.
        assertNull(AnalyticsTracker.createReferrerIntent(app, "LeftScreen_UseIt_Click", "com.not.installed"));
        assertNull(AnalyticsTracker.createReferrerIntent(app, "LeftScreen_UseIt_Click", null));

        // Stands for the other app opening this one, with "other_promo" in the referrer extra.
        Intent arrival = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, BgnBaseActivityTest.HostActivity.class)
                .putExtra("com.example.referrer_extra", "other_promo");
        Robolectric.buildActivity(BgnBaseActivityTest.HostActivity.class, arrival).setup();
        // The arrival is logged as "app_" + "to_" + the extra value + "_open".
        waitFor(() -> firebaseCount("app_to_other_promo_open") > 0);
        assertEquals(1, firebaseCount("app_to_other_promo_open"));
    }
}
