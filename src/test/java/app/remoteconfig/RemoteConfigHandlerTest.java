/*
 * Checks RemoteConfigHandler against server values and fetch failures that the tests set through
 * static fields on FirebaseRemoteConfig. A handler starts its fetch when built. fetchWithListener
 * registers the callback and idles the main looper, so the fetch result and the callback arrive
 * before the assertions. resetServer clears both static fields after each test, because they
 * outlive the test instance.
 */
package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigHandlerTest {

    /**
     * Callback names in the order they arrive.
     */
    private final List<String> heard = new ArrayList<>();

    private final ConfigCallback listener = new ConfigCallback() {
        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onFailure() {
            heard.add("failure");
        }
    };

    @After
    public void resetServer() {
        FirebaseRemoteConfig.SERVER_VALUES.clear();
        FirebaseRemoteConfig.FAILING_FETCHES.set(0);
    }

    private RemoteConfigHandler fetchWithListener() {
        RemoteConfigHandler handler = new RemoteConfigHandler(RuntimeEnvironment.getApplication());
        handler.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void fetchedValuesOverTheDefaultsReachTheListener() {
        // Only the trial-screen key comes from the server.
        FirebaseRemoteConfig.SERVER_VALUES.put(RemoteConfigKeys.getTrialScreenEnabledKey(), 1);

        RemoteConfigHandler handler = fetchWithListener();

        assertEquals(List.of("success"), heard);
        assertTrue(handler.isActivated());
        assertEquals(1, (int) handler.getValue(RemoteConfigKeys.getTrialScreenEnabledKey()));
        // Keys the server does not send fall back to the defaults, 3 for the splash-ad period and
        // 0 for splash ads.
        assertEquals(3, (int) handler.getValue(RemoteConfigKeys.getSplashAdPeriodKey()));
        assertEquals(0, (int) handler.getValue(RemoteConfigKeys.getSplashAdsKey()));
    }

    @Test
    public void failedFetchesAreRetriedFourTimesInAllThenGivenUpUntilRefresh() {
        // Three failing fetches still end activated, while four end failed, so the handler makes
        // at most four attempts.
        FirebaseRemoteConfig.FAILING_FETCHES.set(3);
        assertTrue(fetchWithListener().isActivated());

        heard.clear();
        FirebaseRemoteConfig.FAILING_FETCHES.set(4);
        RemoteConfigHandler handler = fetchWithListener();
        // The listener hears one failure after all attempts, not one per attempt.
        assertEquals(List.of("failure"), heard);
        assertTrue(handler.isFailed());
        assertFalse(handler.isActivated());

        // refresh starts over: it fetches again, clears the failed state, and this time activates.
        handler.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.isActivated());
        assertFalse(handler.isFailed());
    }
}
