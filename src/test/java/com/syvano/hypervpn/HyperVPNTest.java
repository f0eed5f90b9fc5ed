/*
 * Starts the real HyperVPN application and checks what its start-up does: notification channels,
 * preferences, consent, the purchase check, first_open analytics, the subscription broadcast and
 * interstitial pacing. setUp passes null for named static fields through Billing.set, empties
 * AnalyticsTracker's initQueue by reflection and calls freshProcess. start() only returns
 * RuntimeEnvironment.getApplication(), which under lazy loading is what creates the app. waitFor
 * polls a condition while moving the main looper on, because parts of the start-up finish on other
 * threads. tearDown calls Billing.reset again.
 */
package com.syvano.hypervpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.PaidStore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.purchases.Billing;
import com.syvano.purchases.PurchaseModule;
import com.syvano.purchases.PurchasesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ads.AdCallback;
import ads.AdManager;
import ads.AdRequests;
import app.consent.ConsentPrefs;
import app.consent.SharedPrefsStore;

/**
 * The real HyperVPN from the manifest. The application is created lazily, so each test first clears
 * the process-wide state a new process would not have, then starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HyperVPNTest {
    /**
     * Must match the action the app sends; subscriptionBroadcasts filters on it together with the
     * app's own package.
     */
    private static final String SUBSCRIPTION_ACTION = "com.syvano.hypervpn.SUBSCRIPTION_ACTION";

    @Before
    public void setUp() throws Exception {
        Billing.set(FirebaseAnalytics.class, "instance", null);
        // initQueue is read with get(null), so it is static and outlives a test; left over, its
        // events could be counted again by loggedCount.
        Field queue = AnalyticsTracker.class.getDeclaredField("initQueue");
        queue.setAccessible(true);
        ((Collection<?>) queue.get(null)).clear();
        freshProcess();
    }

    private static void freshProcess() throws Exception {
        // Null for three fields of SharedPrefsStore and for ConsentPrefs.prefs, then
        // Billing.reset, so the next start reads preferences again as a new process would.
        for (String name : new String[]{"prefs", "editor", "prefsName"}) Billing.set(SharedPrefsStore.class, name, null);
        Billing.set(ConsentPrefs.class, "prefs", null);
        Billing.reset();
    }

    @After
    public void tearDown() throws Exception {
        Billing.reset();
    }

    private static HyperVPN start() {
        return (HyperVPN) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and its clock until done holds; the app's work also runs on other threads. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The limit is 45 seconds of wall time, not looper time. Each round moves the looper clock
        // 50 ms, and the short sleep gives other threads time to post their results.
        long end = System.currentTimeMillis() + 45_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static long loggedCount(Context context, String event) {
        // Matches by suffix, so event names that carry a prefix, such as those from
        // createPrefixedEvent, are still counted.
        return FirebaseAnalytics.getInstance(context).getLoggedEvents().stream()
                .filter(e -> e.first.endsWith(event)).count();
    }

    @Test
    public void startUpInTheMainProcessSetsUpChannelsPrefsConsentFirstOpenAndBilling() throws Exception {
        HyperVPN app = start();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel("hypervpn_bg_2").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("hypervpn_newstat").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("hypervpn_userreq").getImportance());
        assertTrue(SharedPrefsStore.Companion.isPrefsReady());
        assertTrue("consent reads the app's preferences", ConsentPrefs.isConsentGranted());

        // SUBSCRIBED comes from com.syvano.purchases.AnalyticsTracker, a different class from the
        // analytics AnalyticsTracker imported above.
        waitFor("the purchase check", () -> PurchasesManager.getCurrentState() == com.syvano.purchases.AnalyticsTracker.SUBSCRIBED);
        assertTrue(PurchasesManager.getClient().isReadyForPurchase());
        assertFalse(PurchasesManager.isPremiumActive());

        // The privacy note is accepted: the events held back until then go out.
        ConsentPrefs.markPrivacyPolicyAgreed();
        AnalyticsTracker.setThirdPartyEnabled(app, true);
        waitFor("first_open", () -> loggedCount(app, "first_open") == 1);

        // A second HyperVPN is built by hand on the same base context, with the protected
        // attachBaseContext reached by reflection. first_open must still be counted once, so this
        // start must not log it again.
        freshProcess();
        HyperVPN second = new HyperVPN();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(second, app.getBaseContext());
        second.onCreate();
        AnalyticsTracker.createPrefixedEvent(second, "after_second_start").log();
        waitFor("the event after the second start", () -> loggedCount(app, "after_second_start") == 1);
        assertEquals(1, loggedCount(app, "first_open"));
    }

    private static List<Boolean> subscriptionBroadcasts(HyperVPN app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SUBSCRIPTION_ACTION.equals(i.getAction()) && app.getPackageName().equals(i.getPackage()))
                .map(i -> i.getBooleanExtra("com.syvano.hypervpn.SUBSCRIPTION_EXTRA", false))
                .collect(Collectors.toList());
    }

    @Test
    public void aChangeOfPremiumIsSentToTheVpnServiceAsTheSubscriptionBroadcast() throws Exception {
        HyperVPN app = start();
        waitFor("the purchase check", () -> PurchasesManager.getCurrentState() == com.syvano.purchases.AnalyticsTracker.SUBSCRIBED);

        Billing.Screen screen = Robolectric.buildActivity(Billing.Screen.class).setup().get();
        // Building the screen alone sends no subscription broadcast.
        assertEquals(List.of(), subscriptionBroadcasts(app));

        // The product is added to PaidStore before purchaseProduct runs. The wait then needs
        // exactly one subscription broadcast, carrying true, and no other.
        PaidStore.addPaid("premium_monthly", "GPA.1");
        PurchaseModule.getInstance(app, "").purchaseProduct(screen, 1);
        waitFor("premium sent", () -> subscriptionBroadcasts(app).equals(List.of(true)));
    }

    @Test
    public void interstitialsAreShownAtMostOncePerDelayAndTheCallerHearsTheClose() throws Exception {
        HyperVPN app = start();
        Billing.Screen screen = Robolectric.buildActivity(Billing.Screen.class).setup().get();
        // What the main screen does once the privacy note is accepted.
        ConsentPrefs.markPrivacyPolicyAgreed();
        AdManager.getInstance().loadAds(screen);
        waitFor("the ad SDK", AdManager.getInstance()::isInitialized);
        // The device has been up for longer than the delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        List<String> heard = new ArrayList<>();
        AdCallback caller = new AdCallback() {
            @Override
            public void onAdLoaded(String adUnit) {
                heard.add("loaded");
            }

            @Override
            public void onAdShown() {
                heard.add("opened");
            }

            @Override
            public void onAdClosed() {
                heard.add("closed");
            }
        };
        // Nothing is loaded yet, so the call returns true and starts a load; the caller hears
        // loaded once it arrives.
        assertTrue("nothing loaded yet: the call loads one", app.openInterstitial(screen, caller, "connect", true));
        waitFor("the interstitial", () -> AdRequests.hasInterstitial(screen, "connect"));
        // With the ad loaded, this call shows it, and the caller hears opened and then closed, in
        // that order.
        app.openInterstitial(screen, caller, "connect", true);
        waitFor("the close", () -> heard.contains("closed"));
        assertEquals(List.of("loaded", "opened", "closed"), heard);

        heard.clear();
        // Right after a shown ad the call returns false and reports only opened, so the caller
        // goes on. It neither loads nor holds an ad.
        assertFalse(app.openInterstitial(screen, caller, "connect", true));
        assertEquals("within the delay the caller goes on at once", List.of("opened"), heard);
        assertFalse(AdRequests.isInterstitialLoading(screen, "connect") || AdRequests.hasInterstitial(screen, "connect"));

        // Six seconds of looper time pass, more than the delay, so the next call returns true
        // again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue("after the delay the next one loads", app.openInterstitial(screen, caller, "connect", true));
    }
}
