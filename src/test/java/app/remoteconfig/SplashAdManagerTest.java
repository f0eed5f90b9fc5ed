/*
 * Checks the app-open splash for a returning user who accepted the privacy note, with remote
 * values that enable it on every opening. setUp stores those values, records one main-screen
 * opening, builds an AdRequestHandler and a native ad loader bound to it, and gives a test
 * activity a root that holds the splash container. One test starts the ads SDK, so an app-open ad
 * arrives and is shown. The other never starts it, so the splash times out. Both expect the result
 * callback to fire and the container to be taken off its parent.
 */
package app.remoteconfig;

import android.app.Application;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syvano.ads.AdLoaderBuilder;
import com.syvano.ads.AdRequestHandler;
import com.syvano.ads.AdmobAdLoader;
import com.syvano.ads.NativeAdBinderBuilder;
import com.syvano.hypervpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdRequests;
import ads.AdsTestApp;
import adunits.AdUnits;
import app.consent.ConsentPrefs;

import static ads.AdsTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A returning user who accepted the privacy note, on a config that turns the app-open splash ad on
 * for every opening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApp.class)
public class SplashAdManagerTest {
    /**
     * Results passed to the splash's callback, in the order they arrive.
     */
    private final List<Boolean> results = new ArrayList<>();
    private AdsTestApp.Screen screen;
    private FrameLayout container;
    private AdRequestHandler handler;

    @Before
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setUp() {
        // Set before ConsentPrefs and SplashAdManager are initialised, so the values are already
        // in place when they start.
        FirebaseRemoteConfig.SERVER_VALUES.put("app_open_ads", 1);
        FirebaseRemoteConfig.SERVER_VALUES.put("app_open_ad_period", 1);
        Application app = RuntimeEnvironment.getApplication();
        ConsentPrefs.init(app);
        ConsentPrefs.markPrivacyPolicyAgreed();
        SplashAdManager.init(app);
        // One recorded opening makes this the returning user the class note describes.
        SplashAdManager.recordMainScreenOpened(app);

        handler = new AdRequestHandler(app, null);
        // The raw Class cast is why setUp suppresses the unchecked and rawtypes warnings.
        AdLoaderBuilder.newBuilder(app, NativeAdView.class)
                .setAdConfig(handler)
                .setAdViewFactory(NativeAdBinderBuilder.create(R.layout.status_ad_card, NativeAdView.class).build())
                .build((Class) AdmobAdLoader.class);

        screen = Robolectric.buildActivity(AdsTestApp.Screen.class).setup().get();
        FrameLayout root = new FrameLayout(screen);
        container = new FrameLayout(screen);
        root.addView(container);
        // The container is given a parent, so the tests can later check that the splash removed
        // it.
        screen.setContentView(root);
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.SERVER_VALUES.clear();
        // Fetches again with the values cleared, so the shared config instance no longer carries
        // them into later tests.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    @Test
    public void waitsForTheConfigAndTheAppOpenAdThenShowsItAndLetsTheAppGoOn() {
        handler.loadAds(screen);
        // The SDK must be initialised before the splash asks for an ad.
        await(handler::isInitialized);
        SplashAdManager splash = new SplashAdManager(screen, container);
        splash.addResultCallback(results::add);

        assertTrue(splash.tryShowSplash());
        // The splash view is placed inside the container.
        assertEquals(1, container.getChildCount());
        AtomicBoolean adLoaded = new AtomicBoolean();
        // Records whether an app-open ad was ever available while waiting; compareAndSet keeps the
        // first true, even after showing the ad removes it.
        await(() -> {
            adLoaded.compareAndSet(false, AdRequests.hasAppOpenAd(screen, AdUnits.DEFAULT.fullscreenId()));
            return !results.isEmpty();
        });
        assertTrue(adLoaded.get());
        // Showing the ad removes it from the cache.
        assertFalse("the ad was shown", AdRequests.hasAppOpenAd(screen, AdUnits.DEFAULT.fullscreenId()));
        assertNull("the splash is gone", container.getParent());
    }

    @Test
    public void withNoAdInTimeTheSplashGivesUpAndLetsTheAppGoOn() {
        SplashAdManager splash = new SplashAdManager(screen, container);
        splash.addResultCallback(results::add);

        assertTrue(splash.tryShowSplash());
        long start = System.currentTimeMillis();
        await(() -> !results.isEmpty());
        // The splash waits at least 3.5 seconds before it gives up.
        assertTrue(System.currentTimeMillis() - start >= 3500);
        // One false result: no ad was shown.
        assertEquals(List.of(false), results);
        assertNull(container.getParent());
    }
}
