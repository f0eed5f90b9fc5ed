/*
 * Checks the locations screen opened from the main screen, with a local server-list service
 * started before each test and stopped after it. Each test first calls startMain, which resets
 * BestPingFinder's static fetch state and waits until the main screen's own fetch ends in the
 * expected state. Helpers open the screen by clicking the locations row and read the RecyclerView
 * one position at a time, forcing a layout at a fixed size so every position gets a view holder.
 * Rows are compared as "viewType:text" strings, which pins both the row types and their order. The
 * looper is paused, so all waiting goes through await.
 */
package com.syvano.hypervpn.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.utils.BestPingFinder;
import com.syvano.hypervpn.base.utils.ServerRepository;
import com.syvano.hypervpn.mobile.activities.AccountOnHoldActivity;
import com.syvano.hypervpn.mobile.activities.EarnFreeTimeTest;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;
import com.syvano.hypervpn.mobile.activities.ReferralInviteTest;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.purchases.Billing;
import com.syvano.purchases.PurchasesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.consent.SharedPrefsStore;
import app.countries.CountriesAdapter;
import helpers.SetupState;
import models.LocationItem;
import standin.VpnServersStandIn;

/**
 * The locations screen as the main screen's locations row opens it, in the app's own application,
 * with the server-list, ads and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CountriesFragmentTest {
    private VpnServersStandIn api;
    /**
     * Kept so tearDown can close the main screen; main is the activity it built.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started before any activity so the main screen's first fetch finds the service. The
        // failing-API test stops it again.
        api = VpnServersStandIn.start();
        // A device creates the manifest's providers as the app starts; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(FacebookInitProvider.class).create("com.syvano.hypervpn.FacebookInitProvider");
        // A returning user: set up, past the slides.
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        SetupState.INSTANCE.markComplete();
        SharedPrefsStore.Companion.setSlidesScreenHidden();
    }

    @After
    public void tearDown() throws Exception {
        // Closed, so that the main screen hears no timer ticks of later tests.
        if (screen != null) screen.pause().stop().destroy();
        // Stops whichever instance api holds at the end; the retry test replaces it with a new
        // one.
        api.stop();
        Billing.reset();
        EarnFreeTimeTest.resetTimerStep();
        // Undoes the returning-user flags that setUp wrote.
        ReferralInviteTest.forgetReturningUser();
    }

    /**
     * Polls the condition, advancing the paused main looper by 50 ms and sleeping 5 ms of real
     * time between checks so background work such as the network fetch can progress. After 45 s of
     * wall-clock time it fails, naming what it waited for.
     */
    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 45_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the main screen and waits for its own fetch of the server list to end in the given state. */
    private void startMain(BestPingFinder.ConnectionState fetched) throws Exception {
        // A new process starts with no fetch state.
        java.lang.reflect.Field state = BestPingFinder.class.getDeclaredField("state");
        // The field is static, so it keeps the previous test's result. Without this reset, an
        // earlier FINISHED could satisfy the wait before this main screen's own fetch has run.
        state.setAccessible(true);
        state.set(null, BestPingFinder.ConnectionState.UNKNOWN);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Both conditions must hold: the fetch state matches, and ServerStore has no task running,
        // so no fetch is still in flight when the test opens the screen.
        await("the main screen's server fetch", () -> BestPingFinder.Companion.currentState() == fetched
                && !ServerRepository.ServerStore.isTaskRunning());
    }

    /** The user taps the main screen's locations row. */
    private CountriesFragment open() {
        // Idling the looper commits the fragment transaction. shown() returns null if the click
        // added nothing.
        main.findViewById(R.id.locationsLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private CountriesFragment shown() {
        return (CountriesFragment) main.getSupportFragmentManager().findFragmentByTag(CountriesFragment.class.getName());
    }

    private static RecyclerView list(CountriesFragment fragment) {
        return list((RecyclerView) fragment.requireView().findViewById(R.id.serverList));
    }

    /**
     * The list counts as ready only when it has an adapter and at least one laid-out child;
     * otherwise await fails after 45 s. This overload also serves a list the test builds itself.
     */
    private static RecyclerView list(RecyclerView list) {
        await("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The row at an adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition takes effect only on the next layout. Measuring at 1080×1920 and laying
        // out at once creates the view holder for the position, so the lookup below does not
        // return null for rows that were off screen.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A row as "type:name badge". */
    private static String text(RecyclerView list, int position) {
        View row = row(list, position);
        TextView name = row.findViewById(R.id.name_view);
        TextView badge = row.findViewById(R.id.badge_view);
        TextView simple = row.findViewById(R.id.simple_text);
        // name_view is read first and simple_text is the fallback. A row with neither yields just
        // its type, as with "8:" and "7:" in the expected list.
        String text = name != null ? name.getText().toString() : simple != null ? simple.getText().toString() : "";
        // The badge is appended only while it is visible.
        if (badge != null && badge.getVisibility() == View.VISIBLE) text += " " + badge.getText();
        // Example: view type 6 named Germany with a visible FREE badge gives "6:Germany FREE".
        // trim drops the leading space when a row has a badge but no text.
        return list.getAdapter().getItemViewType(position) + ":" + text.trim();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Lays out every adapter position in turn, so the whole list is read and not just the rows
        // on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(text(list, i));
        return rows;
    }

    private static View rowNamed(RecyclerView list, String name) {
        // Returns the first row with the matching name, and names can repeat. For example, Germany
        // sits at position 2 under quick access and again at 9 under all servers, and position 2
        // is the one returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView view = row(list, i).findViewById(R.id.name_view);
            if (view != null && name.contentEquals(view.getText())) return row(list, i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void failingApiShowsErrorAndRetryLoadsTheGroupedList() throws Exception {
        // With the service stopped before startMain, the main screen's fetch ends in ERROR and the
        // locations screen opens on its error state.
        api.stop();
        startMain(BestPingFinder.ConnectionState.ERROR);
        CountriesFragment fragment = open();
        View view = fragment.requireView();
        await("the error", () -> view.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.serverListError).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.serverListProgress).getVisibility());
        assertEquals("Could not load the server list",
                ((TextView) view.findViewById(R.id.serverListStatus)).getText().toString());

        // A new service is stored in api before the retry, so tearDown stops this one.
        api = VpnServersStandIn.start();
        view.findViewById(R.id.retryButton).performClick();
        // The retry first shows the loading state: retry button gone, progress visible, error
        // gone.
        await("the loading state", () -> view.findViewById(R.id.retryButton).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.serverListProgress).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.serverListError).getVisibility());

        RecyclerView list = list(fragment);
        assertEquals(View.GONE, view.findViewById(R.id.serverListProgress).getVisibility());
        // The last position, type 7, is the footer. Position 7, type 8, is the in-list ad slot,
        // empty here because no ads were loaded. The servers appear once under quick access (free
        // ones only) and all of them again under All Servers.
        assertEquals(List.of("1:Best Location", "2:Quick Access", "6:Germany FREE", "4:Streaming", "4:Social Networks & Chat",
                "9:Gaming", "6:Netherlands FREE", "8:", "5:All Servers", "6:Germany FREE", "6:Netherlands FREE",
                "6:USA - New York PREMIUM", "6:USA - New York Streaming PREMIUM", "7:"), rows(list));
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.icon_view)).getDrawable());
        // Locked servers label their price button Go Premium; free ones label it Connect.
        assertEquals("Go Premium", ((TextView) rowNamed(list, "USA - New York").findViewById(R.id.price_view)).getText().toString());
        assertEquals("Connect", ((TextView) rowNamed(list, "Germany").findViewById(R.id.price_view)).getText().toString());
    }

    @Test
    public void freeServerGoesToTheMainScreenAndTheListCloses() throws Exception {
        startMain(BestPingFinder.ConnectionState.FINISHED);
        RecyclerView list = list(open());
        // Clicking a free row's price button selects that location on the main screen and removes
        // the locations screen.
        rowNamed(list, "Netherlands").findViewById(R.id.price_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Netherlands", ((TextView) main.findViewById(R.id.selectedLocationText)).getText().toString());
        assertNull(shown());
    }

    @Test
    public void lockedServerOpensPremiumOrTheAccountHoldScreen() throws Exception {
        startMain(BestPingFinder.ConnectionState.FINISHED);
        RecyclerView list = list(open());
        rowNamed(list, "USA - New York").findViewById(R.id.price_view).performClick();
        // Consumes the started PremiumActivity intent, so the next getNextStartedActivity returns
        // only what the second click starts.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vipserver", started.getStringExtra("com.syvano.hypervpn.REDIRECT_EXTRA"));

        // Once the subscription state is ACCOUNT_HOLD, the row's price button opens
        // AccountOnHoldActivity instead, and the locations screen stays open.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.ACCOUNT_HOLD);
        rowNamed(list, "Streaming").findViewById(R.id.price_view).performClick();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountOnHoldActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(shown());
    }

    @Test
    public void freeUserGetsThePurchaseRowAndNativeAdsPremiumNeither() throws Exception {
        startMain(BestPingFinder.ConnectionState.FINISHED);
        // The user has accepted the ads (what the privacy note's button does).
        ads.AdManager.getInstance().loadAds(main);
        CountriesFragment fragment = open();
        RecyclerView list = list(fragment);
        ViewGroup screenAd = fragment.requireView().findViewById(R.id.nativeAdContainer);
        // Waits until both ad places are visible: the container above the list and the row at
        // position 7.
        await("the ads", () -> screenAd.getVisibility() == View.VISIBLE && row(list, 7).getVisibility() == View.VISIBLE);
        assertTrue(screenAd.getChildAt(0) instanceof NativeAdView);
        NativeAdView card = (NativeAdView) screenAd.getChildAt(0);
        assertEquals("Ad body", ((TextView) card.getBodyView()).getText().toString());
        assertEquals("Install", ((TextView) card.getCallToActionView()).getText().toString());
        assertTrue(((ViewGroup) row(list, 7)).getChildAt(0) instanceof NativeAdView);
        // The last position is the footer. For a free user its ll_premium_free and tv_tier views
        // are visible.
        View footer = row(list, list.getAdapter().getItemCount() - 1);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.ll_premium_free).getVisibility());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_tier).getVisibility());
        fragment.requireView().findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shown());

        // After an in-app purchase state is dispatched, the reopened screen has no footer (its
        // last row is a server), hides the row at position 7 and hides the ad container.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.IN_APP_PURCHASE);
        CountriesFragment premium = open();
        RecyclerView premiumList = list(premium);
        // Gives any late ad callbacks two seconds to run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> rows = rows(premiumList);
        assertEquals("6:USA - New York Streaming PREMIUM", rows.get(rows.size() - 1));
        assertEquals(View.GONE, row(premiumList, 7).getVisibility());
        assertEquals(View.GONE, premium.requireView().findViewById(R.id.nativeAdContainer).getVisibility());
    }

    @Test
    public void hiddenRowsShiftBothTheRowTypeAndItsData() throws Exception {
        startMain(BestPingFinder.ConnectionState.FINISHED);
        // Four items go in. The adapter reports 3 and the Japan item does not appear, so the
        // remaining items must keep their own type and data. Germany still renders as type 6 with
        // its FREE badge, and the Quick Access item, whose name is empty, shows the adapter's own
        // label.
        List<LocationItem> items = new ArrayList<>(List.of(
                new LocationItem(1, "", "", null, "Best Location", 1, 0, false),
                new LocationItem(6, "", "", null, "Japan", -1, 1, false),
                new LocationItem(2, "", "", "", "", 1, null, false),
                new LocationItem(6, "", "", null, "Germany", 3, 2, false)));
        // The adapter runs in a RecyclerView the test builds and sets as the activity's content,
        // apart from the locations fragment.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new CountriesAdapter(items, main));
        main.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of("1:Best Location", "2:Quick Access", "6:Germany FREE"), rows(list(list)));
    }
}
