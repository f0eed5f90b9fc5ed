/*
 * Exercises the ad loader end to end under Robolectric. Each test builds a loader through
 * AdLoaderBuilder, with the shared AdRequestHandler as its configuration and a native-ad factory.
 * It then starts the handler on a freshly resumed screen and waits until the handler reports
 * itself initialized. Interstitial, rewarded and native ads are then driven through AdRequests or
 * through the loader directly. Callbacks append short strings to one events list, so the
 * assertions check the exact order and count of callbacks. Main-looper time is pushed forward with
 * idleFor to cross cool-down and timeout windows.
 */
package com.syvano.ads;

import android.app.Application;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.syvano.hypervpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.AdCallback;
import ads.AdDisplayListener;
import ads.AdLoadCallback;
import ads.AdProvider;
import ads.AdRequests;
import ads.AdsTestApp;
import ads.NativeAdFactory;
import util.KeyValue;

import static ads.AdsTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The loaders are built as HyperVPN.initNativeAds builds them, and the ads are asked for through
 * AdRequests, the way the app's screens ask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdsTestApp.class)
public class AdmobAdLoaderTest {
    /**
     * Callbacks append to this list in the order they arrive. JUnit makes a new test instance per
     * test method, so each test starts with it empty.
     */
    private final List<String> events = new ArrayList<>();
    private AdsTestApp.Screen screen;
    private AdRequestHandler handler;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the ads below are
        // requested and shown from a resumed screen.
        screen = Robolectric.buildActivity(AdsTestApp.Screen.class).setup().get();
        // A new handler for each test; buildLoader passes it to the loader as its configuration
        // and then starts it against the screen.
        handler = new AdRequestHandler(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Maps each native-ad asset to a view id in the given layout. The native test looks up the
     * headline, advertiser, store, icon and AdChoices views by these ids, so both card layouts
     * must contain them.
     */
    private static NativeAdFactory<NativeAdView> buildNativeFactory(int layoutId) {
        return NativeAdBinderBuilder.create(layoutId, NativeAdView.class)
                .withMediaView(R.id.nativeAdMedia)
                .withHeadlineView(R.id.nativeAdHeadline)
                .withBodyView(R.id.nativeAdBody)
                .withCallToActionView(R.id.nativeAdCallToAction)
                .withIconView(R.id.nativeAdIcon)
                .withPriceView(R.id.nativeAdPrice)
                .withStoreView(R.id.nativeAdStore)
                .withAdvertiserView(R.id.nativeAdAdvertiser)
                .withStarRatingView(R.id.nativeAdStar)
                .withAdChoicesView(R.id.nativeAdChoices)
                .build();
    }

    /**
     * Raw types are used because build takes the AdmobAdLoader class and hands back an untyped
     * provider. The loader is built and configured first; only then is the handler started and
     * awaited, so the requests in each test begin against an initialized handler.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private AdProvider<NativeAdView, AdView, NativeAd> buildLoader(int layoutId) {
        AdProvider loader = com.syvano.ads.AdLoaderBuilder.newBuilder(RuntimeEnvironment.getApplication(), NativeAdView.class)
                .setAdConfig(handler)
                .setAdViewFactory(buildNativeFactory(layoutId))
                .build((Class) AdmobAdLoader.class);
        handler.loadAds(screen);
        await(handler::isInitialized);
        return loader;
    }

    /**
     * Records the load with its placement, then the show and the close, as plain event strings.
     */
    private final AdCallback interstitialCallback = new AdCallback() {
        @Override
        public void onAdLoaded(String placement) {
            events.add("loaded " + placement);
        }

        @Override
        public void onAdShown() {
            events.add("shown");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    };

    /**
     * Runs three rounds on the "connect" placement: a normal load and show, a show inside the
     * cool-down, and a show after six seconds of looper time. The listener is added again before
     * each round.
     */
    @Test
    public void interstitialShowsOncePerCooldownAndItsCloseReachesTheCaller() {
        buildLoader(R.layout.connect_ad_card);
        AdRequests.addInterstitialListener("connect", interstitialCallback);
        AdRequests.requestInterstitial(screen, "connect");
        await(() -> AdRequests.hasInterstitial(screen, "connect"));
        // Only the load is seen at this point: requesting an interstitial does not show it.
        assertEquals(List.of("loaded connect"), events);

        AdRequests.showInterstitial(screen, "connect");
        await(() -> events.contains("closed"));
        // The show reports shown before closed, after the one load event.
        assertEquals(List.of("loaded connect", "shown", "closed"), events);

        events.clear();
        AdRequests.addInterstitialListener("connect", interstitialCallback);
        AdRequests.requestInterstitial(screen, "connect");
        await(() -> AdRequests.hasInterstitial(screen, "connect"));
        AdRequests.showInterstitial(screen, "connect");
        await(() -> events.contains("closed"));
        // The caller still gets its close in this round, yet the ad was not shown and stays loaded
        // for later.
        assertTrue("within the cool-down the ad stays unshown", AdRequests.hasInterstitial(screen, "connect"));

        // Six seconds of main-looper time; the test relies on the cool-down ending within that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        events.clear();
        AdRequests.addInterstitialListener("connect", interstitialCallback);
        // No new request is made here, because the ad loaded in the second round is still held.
        AdRequests.showInterstitial(screen, "connect");
        await(() -> events.contains("closed"));
        assertEquals(List.of("shown", "closed"), events);
        // Once shown, the interstitial is used up, so nothing is held for the placement.
        assertFalse(AdRequests.hasInterstitial(screen, "connect"));
    }

    /**
     * Prefixes every event with the given name, so the events of listeners used one after another
     * can be told apart. onReward casts the reward to RewardItem, so the loader must pass one.
     */
    private AdDisplayListener rewardedListener(String name) {
        return new AdDisplayListener() {
            @Override
            public void onAdLoaded(String placement) {
                events.add(name + " loaded");
            }

            @Override
            public void onAdFailedToLoad(String error) {
                events.add(name + " failed " + error);
            }

            @Override
            public void onAdShown() {
                events.add(name + " shown");
            }

            @Override
            public void onReward(Object reward) {
                events.add(name + " reward " + ((RewardItem) reward).getAmount() + " " + ((RewardItem) reward).getType());
            }

            @Override
            public void onAdClosed() {
                events.add(name + " closed");
            }
        };
    }

    @Test
    public void rewardedAdGrantsItsRewardOnceAndAFailedLoadReachesTheFailurePath() {
        buildLoader(R.layout.connect_ad_card);
        // The "rewarded" placement loads successfully in this setup; "fail" is requested further
        // down to take the failure path.
        AdRequests.requestRewardedAd(screen, "rewarded", rewardedListener("first"), false);
        await(() -> AdRequests.hasRewardedAd(screen, "rewarded"));
        AdRequests.showRewardedAd(screen, "rewarded");
        await(() -> events.contains("first closed"));
        // The reward comes between shown and closed and arrives exactly once, carrying amount 1
        // and type "coins".
        assertEquals(List.of("first loaded", "first shown", "first reward 1 coins", "first closed"), events);

        // The next rewarded ad is asked for at once; the first one's show timeout must not reward it.
        AdRequests.requestRewardedAd(screen, "rewarded", rewardedListener("next"), false);
        // Four seconds of looper time lets any pending timeout from the first show fire while the
        // next listener is registered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The first four events belong to the first listener; after them only the next listener's
        // load may appear, with no reward or close.
        assertEquals(List.of("next loaded"), events.subList(4, events.size()));

        AdRequests.requestRewardedAd(screen, "fail", rewardedListener("failing"), false);
        // Waits for a sixth event, which sits at index 5 and is the failing listener's report.
        await(() -> events.size() > 5);
        // The event itself is the assertion message, so a mismatch shows the full failure text.
        assertTrue(events.get(5), events.get(5).startsWith("failing failed {\"Code\": 3"));
        assertFalse(AdRequests.hasRewardedAd(screen, "fail"));
    }

    @Test
    public void nativeAdsAreBoundIntoBothAdCards() {
        // Repeats the whole flow once for each card layout, building a fresh loader each time
        // against the same handler.
        for (int layoutId : new int[]{R.layout.connect_ad_card, R.layout.status_ad_card}) {
            AdProvider<NativeAdView, AdView, NativeAd> loader = buildLoader(layoutId);
            List<NativeAd> loaded = new ArrayList<>();
            loader.loadNativeAd(screen, "native", new AdLoadCallback<NativeAd>() {
                @Override
                public void onAdLoadStarted() {
                }

                @Override
                public void onAdLoaded(NativeAd nativeAd) {
                    loaded.add(nativeAd);
                }
            });
            await(() -> !loaded.isEmpty());
            // The loaded native ad stays held under its placement until it is bound.
            assertTrue(loader.hasNativeAd("native"));

            // bindNativeAdView yields an Optional whose value holds the view; mapping it to null
            // when empty lets assertNotNull report a failed bind.
            NativeAdView card = loader.bindNativeAdView(screen, loaded.get(0), "native").map(KeyValue::getValue).orElse(null);
            assertNotNull(card);
            // Binding takes the held ad, so the placement is empty afterwards.
            assertFalse(loader.hasNativeAd("native"));
            TextView headline = card.findViewById(R.id.nativeAdHeadline);
            assertEquals("Ad headline", headline.getText().toString());
            // The headline view registered with the NativeAdView must be the very view found in
            // the layout, not a copy.
            assertSame(headline, card.getHeadlineView());
            assertEquals("Advertiser", ((TextView) card.findViewById(R.id.nativeAdAdvertiser)).getText().toString());
            assertEquals("Store", ((TextView) card.findViewById(R.id.nativeAdStore)).getText().toString());
            // A drawable on the icon view shows that the icon asset was loaded into it.
            assertNotNull(((ImageView) card.findViewById(R.id.nativeAdIcon)).getDrawable());
            assertSame(card.findViewById(R.id.nativeAdChoices), card.getAdChoicesView());
        }
    }
}
