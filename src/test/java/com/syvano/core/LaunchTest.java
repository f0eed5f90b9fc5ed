/*
 * Covers launch-time work under the purchases TestApp: the update check BGNUpdateTracker makes on
 * a launcher start, its six-hour throttle, its kill switch in default preferences, and deep-link
 * delivery through DynamicLinkHandler. HostActivity collects the update answers from
 * onValueChanged. launcherIntent, waitFor and endEarlierLinkFetches are public so that other test
 * classes can reuse them. Robolectric keeps statics between tests, so tests reset the tracker and
 * the link handler before relying on a fresh launch.
 */
package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.ReferralInviteTest;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import util.Callback;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LaunchTest {

    /** A screen of the app; it records the update check's answers. */
    public static class HostActivity extends BgnBaseActivity {
        /**
         * The test reads this list in waitFor while answers are appended through onValueChanged.
         */
        final List<Boolean> updateAnswers = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onValueChanged(boolean updateAvailable) {
            updateAnswers.add(updateAvailable);
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Polls every 20 ms for at most 20 s, idling the main looper each time; reaching the deadline
     * does not fail, so the caller's assertions report it. A last idle runs posts queued by the
     * final check.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFreshLaunchChecksForAnUpdateFindsNoneAndRepeatsTheCheckOnlyAfterSixHours() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class, launcherIntent()).setup().get();
        // A launcher start triggers one check, which answers no update and starts no activity.
        waitFor(() -> host.updateAnswers.size() == 1);
        assertEquals(List.of(false), host.updateAnswers);
        assertTrue(BGNUpdateTracker.isRecentlyChecked());
        assertNull(shadowOf(host).getNextStartedActivity());

        // At five hours the throttle still holds, so this call is answered without asking again.
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        BGNUpdateTracker.checkForUpdateDeferred(host, 125, host);
        waitFor(() -> host.updateAnswers.size() == 2);
        // One hour and one second later, six hours and a second have passed since the first check.
        // The window must now have lapsed, which shows the five-hour call did not restart it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1).plusSeconds(1));
        assertFalse("the check at five hours was answered without asking again", BGNUpdateTracker.isRecentlyChecked());

        BGNUpdateTracker.checkForUpdateDeferred(host, 125, host);
        waitFor(() -> host.updateAnswers.size() == 3);
        // Past the window, the check asks again and restarts the throttle.
        assertTrue(BGNUpdateTracker.isRecentlyChecked());
        assertEquals(List.of(false, false, false), host.updateAnswers);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    @Config(application = HyperVPN.class)
    public void theLauncherChecksForAnUpdateOnAFreshLaunchAndWithNoneStartsNothing() {
        // Clears the throttle state left by other tests, so this launch counts as fresh.
        BGNUpdateTracker.reset();
        MainActivity main = ReferralInviteTest.openMainScreen(launcherIntent());
        assertTrue(BGNUpdateTracker.isRecentlyChecked());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Undoes the returning-user state this launch leaves, so later tests do not start as a
        // returning user.
        ReferralInviteTest.forgetReturningUser();
    }

    @Test
    public void theUpdateKillSwitchHoldsOnlyForThisAppWithATargetUrl() {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        assertTrue(BGNUpdateTracker.isUpdateAllowed(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.exampledev.analyticsmodule.NON_USED_APP", app.getPackageName()).commit();
        // The app's own package name alone under the kill-switch key does not block updates.
        assertTrue(BGNUpdateTracker.isUpdateAllowed(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.exampledev.analyticsmodule.NON_USED_TARGET_URL", "https://example.org/").commit();
        // Updates are blocked only when the target URL is also set.
        assertFalse(BGNUpdateTracker.isUpdateAllowed(app));
    }

    /**
     * Robolectric keeps statics between tests: a screen built in an earlier test may have left a
     * link fetch waiting for analytics. It is let end, and the handler's first result forgotten,
     * so that the launch below is the process's first.
     */
    public static void endEarlierLinkFetches(Application app) throws Exception {
        // Starting analytics with third-party SDKs on lets a fetch that was waiting for analytics
        // go ahead.
        AnalyticsTracker.createInitializer(app, "app", "HyperVPN").start();
        AnalyticsTracker.setThirdPartyEnabled(app, true);
        // Idles the main looper for a fixed 1.5 s, since there is no signal that the earlier
        // fetches have ended.
        long end = System.currentTimeMillis() + 1_500L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Resets four static fields: the listener set is emptied, fetchFailed goes back to false,
        // and the stored link data and error go back to null.
        for (String name : new String[]{"deepLinkData", "deepLinkError", "fetchFailed", "listeners"}) {
            Field field = DynamicLinkHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            if (name.equals("listeners")) ((java.util.Set<?>) field.get(null)).clear();
            else field.set(null, name.equals("fetchFailed") ? false : null);
        }
    }

    @Test
    public void aFreshLaunchWithAnInviteLinkHandsItsInviterToTheListener() throws Exception {
        Uri invite = Uri.parse("https://invite-links.example/referral?invitedby=user-42");
        // The invite URL is nested as the "link" query parameter of the outer URL.
        Uri link = Uri.parse("https://invite-links.example/").buildUpon()
                .appendQueryParameter("link", invite.toString()).build();
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        endEarlierLinkFetches(app);
        List<Uri> received = new CopyOnWriteArrayList<>();
        DynamicLinkHandler.addDeepLinkListener(new Callback<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData data) {
                received.add(data.getLink());
            }
        });

        // The launch carries the link. Analytics is started and enabled only afterwards, because
        // the link fetch waits for it.
        Robolectric.buildActivity(HostActivity.class, launcherIntent().setData(link)).setup();
        AnalyticsTracker.createInitializer(app, "app", "HyperVPN").start();
        AnalyticsTracker.setThirdPartyEnabled(app, true);
        waitFor(() -> !received.isEmpty());

        // Exactly one delivery, whose inner link still holds the inviter "user-42".
        assertEquals(1, received.size());
        assertEquals("user-42", received.get(0).getQueryParameter("invitedby"));
    }
}
