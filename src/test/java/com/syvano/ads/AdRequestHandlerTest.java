/*
 * Checks AdRequestHandler, which registers itself as AdManager's instance, starts the ads SDK only
 * when allowed, and stores the personalised-ads choice. The consent listener records each setShown
 * call, and the tests read these as the personalised flag passed on at startup. The tests cover a
 * first start through loadAds, an already accepted user started by the next activity resume, the
 * NO_SUBSCRIPTIONS state dispatched as premium where nothing starts, and moving the old
 * default-preferences flag into the ad_preferences file.
 */
package com.syvano.ads;

import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.purchases.PurchasesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ads.AdManager;
import ads.AdVisibilityListener;
import ads.AdsTestApp;

import static ads.AdsTestApp.await;
import static ads.AdsTestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApp.class)
public class AdRequestHandlerTest {
    private final List<Boolean> personalised = new ArrayList<>();
    /**
     * isShown always answers false; setShown only records its argument.
     */
    private final AdVisibilityListener consent = new AdVisibilityListener() {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void setShown(boolean isShown) {
            personalised.add(isShown);
        }
    };

    @Test
    public void startsTheSdkOnceAcceptedAndKeepsThePersonalisedChoice() {
        Application app = RuntimeEnvironment.getApplication();
        AdRequestHandler handler = new AdRequestHandler(app, consent);
        // Building the handler installs it as AdManager's instance.
        assertSame(handler, AdManager.getInstance());
        ActivityController<AdsTestApp.Screen> screen = Robolectric.buildActivity(AdsTestApp.Screen.class).setup();
        settle();
        // Setting up an activity alone does not start the SDK while the permission has not been
        // accepted.
        assertFalse(handler.isInitialized());

        handler.loadAds(screen.get());
        await(handler::isInitialized);
        // Starting the SDK passed the personalised flag on exactly once, as true.
        assertEquals(List.of(true), personalised);

        handler.setPersonalizedAds(screen.get(), false);
        assertFalse(handler.isPersonalizedAdsEnabled());
        // The choice is stored as "personalized_ads" in the ad_preferences file.
        assertFalse(app.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE).getBoolean("personalized_ads", true));
        // With personalised ads off, built requests carry "npa" = "1" in the AdMob extras.
        assertEquals("1", new DelegatingAdConfig(handler).buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void anAcceptedUserGetsTheSdkOnTheNextResume() {
        Application app = RuntimeEnvironment.getApplication();
        // Committed synchronously before the handler is built, so its constructor sees the
        // acceptance.
        app.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE).edit().putBoolean("permission_accepted", true).commit();
        AdRequestHandler handler = new AdRequestHandler(app, consent);

        // Only an activity resume happens here; loadAds is never called.
        Robolectric.buildActivity(AdsTestApp.Screen.class).setup();
        await(handler::isInitialized);
        // With the default choice, requests carry no AdMob extras bundle at all.
        assertNull(new DelegatingAdConfig(handler).buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void aPremiumUserGetsNeitherTheSdkNorAds() {
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.NO_SUBSCRIPTIONS);
        try {
            AdRequestHandler handler = new AdRequestHandler(RuntimeEnvironment.getApplication(), consent);
            List<String> ran = new ArrayList<>();
            handler.loadAds(Robolectric.buildActivity(AdsTestApp.Screen.class).setup().get());
            // Work passed to runWhenAllowed never runs in this state.
            handler.runWhenAllowed(() -> ran.add("ad work"));
            settle();

            assertFalse(handler.isInitialized());
            assertTrue(ran.isEmpty());
            assertTrue(personalised.isEmpty());
        } finally {
            // Reset in finally, so the dispatched state does not leak into other tests when an
            // assertion fails.
            PurchasesManager.resetState();
        }
    }

    @Test
    public void theOldPersonalisedAdsChoiceMovesToTheAdPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // The old flag key is the package name plus "_PERSONALIZED_ADS", in the default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getPackageName() + "_PERSONALIZED_ADS", false).commit();
        AdRequestHandler handler = new AdRequestHandler(app, null);

        assertFalse(handler.isPersonalizedAdsEnabled());
        assertTrue(handler.canShowAds());
        // The old key is removed after the move, so it is read only once.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getPackageName() + "_PERSONALIZED_ADS"));
    }
}
