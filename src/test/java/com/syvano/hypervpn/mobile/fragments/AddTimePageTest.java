/*
 * Opens the add-time page from a returning user's main screen and checks its actions in one flow.
 * The premium button starts PremiumActivity and the close button removes the page. After
 * popup_shown is reset, the rewarded-ad button adds ten minutes of free time and the page then
 * closes itself. The looper is paused, so every click is followed by an idle or a polling wait
 * before results are read. tearDown resets billing and the timer step shared with EarnFreeTimeTest
 * for the next test.
 */
package com.syvano.hypervpn.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvano.hypervpn.R;
import com.syvano.hypervpn.mobile.activities.EarnFreeTimeTest;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;
import com.syvano.purchases.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.TimeUnit;

import app.consent.SharedPrefsStore;
import app.consent.VpnTimerHandler;
import helpers.SetupState;

/**
 * The add-time page as the main screen's add-time button opens it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddTimePageTest {

    @After
    public void tearDown() throws Exception {
        Billing.reset();
        EarnFreeTimeTest.resetTimerStep();
    }

    /**
     * The page is looked up by its class name, which serves as the fragment tag. A null result
     * means the click did not add the page.
     */
    private static AddTimeFragment openAddTimePage(MainActivity main) {
        main.findViewById(R.id.addTimeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AddTimeFragment) main.getSupportFragmentManager().findFragmentByTag(AddTimeFragment.class.getName());
    }

    @Test
    public void addTimePageEarnsTimeOpensPremiumAndCloses() throws Exception {
        // A returning user: set up, past the slides, connected once.
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        SetupState.INSTANCE.markComplete();
        SharedPrefsStore.Companion.setSlidesScreenHidden();
        SharedPrefsStore.Companion.incrementConnectedCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user has accepted the ads (what the privacy note's button does).
        ads.AdManager.getInstance().loadAds(main);
        // Advances the paused looper by two seconds so the ads requested by loadAds can arrive
        // before the page asks for one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        AddTimeFragment page = openAddTimePage(main);
        page.requireView().findViewById(R.id.get_premium_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // only once.
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        page.requireView().findViewById(R.id.close_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button removes the fragment from the manager, so the lookup by tag now returns
        // null.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AddTimeFragment.class.getName()));

        // The page is offered once; for a user who has not seen it yet, the reward closes it.
        SharedPrefsStore.Companion.putPref("popup_shown", false, true, null);
        page = openAddTimePage(main);
        VpnTimerHandler timer = VpnTimerHandler.INSTANCE;
        // Free time is read before the click. The await then polls until it grows, and the
        // increase must be exactly ten minutes, 600,000 ms.
        long before = timer.getAllowedFreeTime(true);
        page.requireView().findViewById(R.id.watch_ad_button).performClick();
        EarnFreeTimeTest.await(() -> timer.getAllowedFreeTime(true) > before);
        assertEquals(before + TimeUnit.MINUTES.toMillis(10), timer.getAllowedFreeTime(true));
        // After the reward the page closes itself, while the main activity stays open.
        EarnFreeTimeTest.await(() -> main.getSupportFragmentManager().findFragmentByTag(AddTimeFragment.class.getName()) == null);
        assertFalse(main.isFinishing());
    }
}
