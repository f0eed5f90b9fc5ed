/*
 * Runs MainActivity through the application named in the manifest. OpenVPNService and
 * OpenVPNTimerService are reached through binders wrapped by
 * OpenVPNTimerServiceTest.inOtherProcess, VPN building is shadowed by ShadowVpnBuilder, and
 * VpnServersStandIn serves the server list. Connect flows keep a fixed order: serveVpn registers
 * the services, start builds the screen, the test taps, and runStartedService hands the
 * application's kept start intent to the VPN service by hand. setUp puts every test on a returning
 * user with setup done and ten minutes left. tearDown destroys screens and services and clears the
 * static billing, timer and server-list state.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.app.Dialog;

import com.facebook.internal.FacebookInitProvider;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.purchases.Billing;
import com.syvano.purchases.PurchaseModule;
import com.syvano.purchases.PurchasesManager;
import com.syvano.utils.BillingTask;
import com.google.gson.Gson;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import com.syvano.hypervpn.base.core.OpenVPNService;
import com.syvano.hypervpn.base.core.OpenVPNTimerService;
import com.syvano.hypervpn.base.core.OpenVPNTimerServiceTest;
import com.syvano.hypervpn.base.core.ShadowVpnBuilder;
import com.syvano.hypervpn.base.core.VpnLogger;
import com.syvano.hypervpn.base.utils.ServerRepository;
import com.syvano.hypervpn.mobile.fragments.connectedview.ConnectedFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.DialogFragment;

import com.syvano.core.LaunchTest;
import com.syvano.hypervpn.base.utils.alertdialog.YesNoDialogFragment;

import ads.AdManager;
import app.consent.ConsentPrefs;
import app.prefs.ProcessSafePreferences;
import billing.SubscriptionEntitlement;
import standin.VpnServersStandIn;
import app.consent.SharedPrefsStore;
import app.consent.VpnTimerHandler;
import helpers.SetupState;

/**
 * The main screen's jobs, through the application named in the manifest, the VPN service and the
 * server-list stand-in (mainscreen/servers.json: configs carrying the tunnel address the VPN
 * stand-in hands on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class MainActivityTest {
    private Application app;
    private VpnServersStandIn servers;
    private ServiceController<OpenVPNService> vpn;
    /**
     * The start intent last handed to the VPN service, so that runStartedService waits for a new
     * one instead of replaying it.
     */
    private Intent lastStarted;
    /**
     * Every screen started, kept so that tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lets anything posted by the application's start run before the stored state below is
        // reset.
        idle();
        VpnLogger.clearState(app);
        OpenVPNTimerService.reset();
        EarnFreeTimeTest.resetTimerStep();
        // The fetched server list lives in ServerRepository.ServerStore across tests, so it is
        // cleared here and each test fetches anew.
        ServerRepository.ServerStore.getServers().clear();
        ConsentPrefs.markPrivacyPolicyAgreed();
        SetupState.markComplete();
        SharedPrefsStore.Companion.setSlidesScreenHidden();
        // 600000 ms is ten minutes, which is the "Time left: 10:00" that later checks expect.
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(600000L);
        // Starts each test from the EXPIRED subscription state.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.EXPIRED);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Screens go through pause, stop and destroy before the services they bind to are
        // destroyed.
        for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
        if (vpn != null) vpn.destroy();
        if (servers != null) servers.stop();
        idle();
        Billing.reset();
        // GRACE_PERIOD and ACCOUNT_HOLD keep the purchase given to withPurchase, so it is cleared
        // for the next test.
        AnalyticsTracker.GRACE_PERIOD.withPurchase(null);
        AnalyticsTracker.ACCOUNT_HOLD.withPurchase(null);
        OpenVPNTimerService.reset();
        ServerRepository.ServerStore.getServers().clear();
        ReferralInviteTest.forgetReturningUser();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits on the real clock, well past what the code waits for there: a broken server ends only on
     * the VPN service's 15-second watchdog, after the balancer and the pings.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 seconds of real time and returns the condition's last value instead of
        // throwing, so each caller asserts with its own message. Each round advances the looper by
        // 200 ms and sleeps 50 ms so that other threads can make progress.
        long end = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * The VPN and timer services run in processes of their own: the screen reaches them through
     * their binders' proxies. The server list and the balancer are the local stand-in.
     */
    private void serveVpn(String serverData) throws Exception {
        // The server API answers with the given data file. The timer service is fully set up and
        // bound by intent, while the VPN service is only created here, because its start command
        // is sent later by runStartedService.
        servers = VpnServersStandIn.start(serverData);
        OpenVPNTimerService timer = Robolectric.setupService(OpenVPNTimerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenVPNTimerService.class),
                new ComponentName(app, OpenVPNTimerService.class), OpenVPNTimerServiceTest.inOtherProcess(timer.onBind(null)));
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                OpenVPNTimerServiceTest.inOtherProcess(vpn.get().onBind(null)));
    }

    /**
     * Starts the VPN service with the intent the screen starts it with (the profile's start intent,
     * which the application keeps while the screen is bound).
     */
    private boolean runStartedService() throws InterruptedException {
        HyperVPN hyper = (HyperVPN) app;
        // Comparing by reference against lastStarted means the same intent object is never started
        // twice, so a reconnect must produce a new one.
        boolean found = waitUntil(() -> hyper.getVpnIntent() != null && hyper.getVpnIntent() != lastStarted);
        if (found) {
            lastStarted = hyper.getVpnIntent();
            // Starts the service with no flags and start id 1.
            vpn.withIntent(lastStarted).startCommand(0, 1);
            // Lists the VPN service as running in the ActivityManager shadow, so code that asks
            // whether it runs sees it.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, OpenVPNService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(java.util.Collections.singletonList(running));
        }
        return found;
    }

    private MainActivity start() {
        return start(null);
    }

    private MainActivity start(Intent intent) {
        // Clears earlier launches so that nextScreen reports only what this screen starts.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Class<?> nextScreen() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Null when the screen started nothing.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /**
     * Taps connect with the given server list served and runs the VPN service the screen starts.
     */
    private MainActivity tapConnect(String serverData) throws Exception {
        serveVpn(serverData);
        // A null prepare result means the VPN permission counts as already granted, so no consent
        // screen interrupts the connect.
        ShadowVpnService.setPrepareResult(null);
        SharedPrefsStore.Companion.hideRatingBar();
        MainActivity home = start();
        // The filtered list starts with the Best Location entry, so more than one entry means the
        // fetched servers have arrived.
        assertTrue("best server", waitUntil(() -> ServerRepository.ServerStore.getFilteredServers(false).size() > 1));
        home.findViewById(R.id.connectButton).performClick();
        // The button switches to the connecting text at once, before the service is started.
        assertEquals(home.getString(R.string.connect_button_connecting), text(home, R.id.connectButtonText));
        assertTrue("service started", runStartedService());
        return home;
    }

    private MainActivity connected() throws Exception {
        MainActivity home = tapConnect("mainscreen/servers.json");
        String connected = home.getString(R.string.connect_button_connected);
        assertTrue("connected", waitUntil(() -> connected.equals(text(home, R.id.connectButtonText))));
        return home;
    }

    private boolean disconnected(MainActivity home) throws InterruptedException {
        String tapToConnect = home.getString(R.string.connect_button_tap_to_connect);
        // Returns false instead of throwing if the label has not gone back within waitUntil's
        // minute.
        return waitUntil(() -> tapToConnect.equals(text(home, R.id.connectButtonText)));
    }

    @Test
    public void connectTakesTheBestServerShowsConnectedWithLocationAndTimeThenDisconnects() throws Exception {
        MainActivity home = connected();
        assertEquals(View.VISIBLE, home.findViewById(R.id.connectedLocationText).getVisibility());
        assertEquals(MainActivity.Companion.getConnectedLocation(), text(home, R.id.connectedLocationText));
        assertTrue(text(home, R.id.connectionTimeText).startsWith("00:00:"));
        // The remaining time must move off its starting 10:00 while the VPN is connected.
        assertTrue(waitUntil(() -> !"Time left: 10:00".equals(text(home, R.id.remainingTimeText))));

        home.findViewById(R.id.connectButton).performClick();
        assertTrue("disconnected", disconnected(home));
        // After the disconnect, the location label turns INVISIBLE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.connectedLocationText).getVisibility());
    }

    @Test
    public void aBrokenConnectionTriesTheNextServerAndEndsDisconnectedWhenNoneIsLeft() throws Exception {
        // DEFAULT_DATA's servers break the connection. After the first one, the screen toasts that
        // it is trying the next and starts the service again with another location. With none left
        // it ends disconnected.
        MainActivity home = tapConnect(VpnServersStandIn.DEFAULT_DATA);
        String first = MainActivity.Companion.getConnectedLocation();
        assertTrue("next server", waitUntil(() -> home.getString(R.string.server_busy_trying_next, first)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue("service started again", runStartedService());
        assertTrue(!first.equals(MainActivity.Companion.getConnectedLocation()));
        assertTrue("disconnected", disconnected(home));
    }

    @Test
    public void theNotificationsDisconnectActionAndALostNetworkDisconnect() throws Exception {
        MainActivity home = connected();
        // The disconnect action reaches the running screen through onNewIntent, as it would from
        // the notification.
        home.onNewIntent(new Intent(app, MainActivity.class).setAction("com.syvano.hypervpn.DISCONNECT_VPN"));
        assertTrue("disconnected by the notification", disconnected(home));

        home.findViewById(R.id.connectButton).performClick();
        // The services registered earlier are still in place, so only the new start intent has to
        // be run.
        assertTrue("service started", runStartedService());
        String connected = home.getString(R.string.connect_button_connected);
        assertTrue("connected", waitUntil(() -> connected.equals(text(home, R.id.connectButtonText))));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus a connectivity-change broadcast makes the screen disconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue("disconnected by the network loss", disconnected(home));
    }

    @Test
    public void startUpGoesToTheWizardThenHomeTheHoldScreenOrTheSlides() throws Exception {
        // With setup not completed, the screen opens the setup wizard and keeps its drawer layout
        // hidden at alpha 0.
        SharedPrefsStore.Companion.putPref("setup_completed", false, true, null);
        MainActivity hidden = start();
        assertEquals(NewSetupWizardActivity.class, nextScreen());
        assertEquals(0f, ((View) hidden.findViewById(R.id.drawerLayout)).getAlpha(), 0f);

        SetupState.markComplete();
        MainActivity home = start();
        assertNull(nextScreen());
        assertEquals(1f, ((View) home.findViewById(R.id.drawerLayout)).getAlpha(), 0f);
        assertEquals(home.getString(R.string.connect_button_tap_to_connect), text(home, R.id.connectButtonText));
        assertEquals("Time left: 10:00", text(home, R.id.remainingTimeText));

        // The start-up purchase check must end first, so that its answer cannot overwrite the
        // ACCOUNT_HOLD state set next.
        letTheStartUpPurchaseCheckEnd();
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.ACCOUNT_HOLD);
        start();
        assertEquals(AccountOnHoldActivity.class, nextScreen());

        // Back in EXPIRED, the slides flag alone sends the screen to PremiumSlidesActivity.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.EXPIRED);
        SharedPrefsStore.Companion.putPref("should_show_slides_screen", true, true, null);
        start();
        assertEquals(PremiumSlidesActivity.class, nextScreen());
    }

    /** The Connect button of the list's row that shows the text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> views = new ArrayList<>();
            // Scans each row of the list for a view showing the text.
            list.getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            if (views.isEmpty()) continue;
            // Adds the row's Connect matches after the text match and returns the last item found
            // as the row's Connect button.
            list.getChildAt(i).findViewsWithText(views, "Connect", View.FIND_VIEWS_WITH_TEXT);
            return views.get(views.size() - 1);
        }
        return null;
    }

    @Test
    public void aPickedLocationShowsItsNameAndSwitchesTheConnection() throws Exception {
        // The Facebook SDK starts from its provider as the app starts on a device (Robolectric creates none).
        Robolectric.buildContentProvider(FacebookInitProvider.class).create("com.syvano.hypervpn.FacebookInitProvider");
        MainActivity home = connected();
        // After connecting, the ConnectedFragment page fills the overlay container. Back closes
        // it, and a one-second idle lets that settle before the locations list opens.
        assertTrue("the after-connect page", waitUntil(() ->
                home.getSupportFragmentManager().findFragmentById(R.id.overlayContainer) instanceof ConnectedFragment));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.locationsLayout).performClick();
        idle();
        ViewGroup list = home.getSupportFragmentManager().findFragmentById(R.id.overlayContainer).requireView().findViewById(R.id.serverList);
        // Rows appear once the list has its servers. Tapping Germany's Connect sets it as the
        // selected location and starts a new connection to it.
        assertTrue("the list", waitUntil(() -> row(list, "Germany") != null));
        row(list, "Germany").performClick();
        idle();
        assertEquals("Germany", text(home, R.id.selectedLocationText));
        assertTrue("switched", runStartedService());
        assertEquals("Germany", MainActivity.Companion.getConnectedLocation());
    }

    @Test
    public void withNoTimeLeftConnectOpensTheEarnTimeScreen() throws Exception {
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(0L);
        MainActivity home = start();
        // Zero allowed time shows 00:00, and connect then opens EarnFreeTimeActivity instead of
        // connecting.
        assertEquals("Time left: 00:00", text(home, R.id.remainingTimeText));
        home.findViewById(R.id.connectButton).performClick();
        assertEquals(EarnFreeTimeActivity.class, nextScreen());
    }

    @Test
    public void upgradeRowsOpenThePremiumScreenAndAPremiumUserGetsTheMessage() throws Exception {
        MainActivity home = start();
        home.findViewById(R.id.fasterConnectionLayout).performClick();
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // The redirect extra names where the premium screen was opened from: home for the
        // connection row, nav_view for the drawer item.
        assertEquals("home", premium.getStringExtra("com.syvano.hypervpn.REDIRECT_EXTRA"));
        home.findViewById(R.id.drawerGetPremiumLayout).performClick();
        assertEquals("nav_view", shadowOf(app).getNextStartedActivity().getStringExtra("com.syvano.hypervpn.REDIRECT_EXTRA"));

        letTheStartUpPurchaseCheckEnd();
        // Once the start-up check is done, a FREE_TRIAL state with a paid purchase makes the same
        // row open nothing and show only the not-available toast.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.FREE_TRIAL.withPurchase(PaidStore.addPaid("premium_weekly_trial", "order-2")));
        idle();
        home.findViewById(R.id.fasterConnectionLayout).performClick();
        assertNull(nextScreen());
        assertEquals(home.getString(R.string.not_available_message), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void drawerAboutSettingsFeedbackAndRate() throws Exception {
        MainActivity home = start();
        home.findViewById(R.id.drawerAboutText).performClick();
        idle();
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the app's version text and the privacy policy label.
        assertEquals("1328r", ((TextView) about.findViewById(R.id.aboutVersionText)).getText().toString());
        assertEquals(home.getString(R.string.privacy_policy),
                ((TextView) about.findViewById(R.id.privacyPolicyTextView)).getText().toString());
        about.dismiss();

        home.findViewById(R.id.drawerSettingsText).performClick();
        assertEquals(PrivacyActivity.class, nextScreen());

        home.findViewById(R.id.drawerRateUsText).performClick();
        // 300 ms of looper time lets the rate dialog open before its rating bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((android.widget.RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rateBar)).setRating(5f);
        // Five stars open the store's details page for this app's package with ACTION_VIEW.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));

        home.findViewById(R.id.drawerRateUsText).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((android.widget.RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rateBar)).setRating(2f);
        idle();
        // Two stars open a feedback dialog instead. Sending it starts a chooser that wraps an
        // email whose body begins with the typed text.
        android.app.Dialog feedback = ShadowDialog.getLatestDialog();
        ((TextView) feedback.findViewById(R.id.feedbackMessage)).setText("Slow");
        ((androidx.appcompat.app.AlertDialog) feedback).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@vpnapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Slow"));
    }

    /** A returning user who has not answered the privacy note yet, from the launcher. */
    @Test
    public void aReturningUserSeesThePrivacyNoteOnTheFirstResumeAndAcceptingItStartsTheAds() throws Exception {
        // commit writes at once, so the screen started below reads the unanswered consent.
        ProcessSafePreferences.getPrefs(app).edit().putBoolean("consent_privacy_policy_agreed", false).commit();
        MainActivity home = start(LaunchTest.launcherIntent());
        DialogFragment note = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(YesNoDialogFragment.class.getName());
        assertTrue("the privacy note", note != null && note.getDialog().isShowing());
        View content = (View) note.getDialog().findViewById(R.id.buttonGroup).getParent();
        assertEquals(home.getString(R.string.privacy_note_title), ((TextView) content.findViewById(R.id.alertTitle)).getText().toString());
        // Until the note is accepted, ads stay off both in the consent store and in AdManager.
        assertFalse(ConsentPrefs.shouldLoadAds());
        assertFalse(AdManager.getInstance().canShowAds());

        note.getDialog().findViewById(R.id.positiveParent).performClick();
        idle();
        assertTrue(ConsentPrefs.shouldLoadAds());
        assertTrue(AdManager.getInstance().canShowAds());
        List<String> ran = new ArrayList<>();
        AdManager.getInstance().runWhenAllowed(() -> ran.add("native ads"));
        // The task is queued through runWhenAllowed and checked with waitUntil, because it may run
        // later rather than at once.
        assertTrue("the ads started", waitUntil(() -> !ran.isEmpty()));
    }

    /**
     * Lets the purchase check that the application's start began give its answer (for a user with
     * no purchase, the account-hold check after the billing query): a state that a test sets then
     * comes after it. The purchase a test sets the state with is in the billing client, so the
     * re-check that a premium change starts agrees with it.
     */
    private static void letTheStartUpPurchaseCheckEnd() throws Exception {
        Field queried = PurchaseModule.class.getDeclaredField("purchasesQueried");
        queried.setAccessible(true);
        // Reads the client's purchasesQueried flag by reflection. The wait also covers the
        // BillingTask with id 1002, which must no longer be running.
        AtomicBoolean done = (AtomicBoolean) queried.get(PurchasesManager.getClient());
        assertTrue("the start-up purchase check", waitUntil(() -> done.get() && !BillingTask.isIdRunning(1002)));
    }

    /**
     * A subscription in the billing client whose renewal payment failed (payment state 0) and that
     * ends in a day, as the purchase server answers for it; the billing client keeps that answer.
     */
    private static Purchase unpaidSubscription() throws Exception {
        letTheStartUpPurchaseCheckEnd();
        Purchase purchase = PaidStore.addPaid("monthly", "order-1");
        SubscriptionEntitlement answer = new Gson().fromJson("{\"paymentState\":0,\"autoRenewing\":false,\"expiryTimeMillis\":\""
                + (System.currentTimeMillis() + 86_400_000L) + "\"}", SubscriptionEntitlement.class);
        Field verifier = PurchaseModule.class.getDeclaredField("purchaseVerifier");
        verifier.setAccessible(true);
        Object tracker = verifier.get(PurchasesManager.getClient());
        Method cache = tracker.getClass().getDeclaredMethod("cacheSubscription", Purchase.class, SubscriptionEntitlement.class);
        cache.setAccessible(true);
        // cacheSubscription is called by reflection on the verifier, so the billing client already
        // holds this entitlement when the state is dispatched.
        cache.invoke(tracker, purchase, answer);
        return purchase;
    }

    @Test
    public void aGracePeriodShowsItsDialogAndAnAccountHoldItsScreenWarningRowAndStatus() throws Exception {
        MainActivity home = start();
        Purchase purchase = unpaidSubscription();
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.GRACE_PERIOD.withPurchase(purchase));
        idle();
        Dialog grace = ShadowDialog.getLatestDialog();
        assertTrue(grace.isShowing());
        // The grace-period state opens a dialog with its fix button and sets the status text to
        // the state's description.
        assertNotNull(grace.findViewById(R.id.gracePeriodFixButton));
        assertEquals(AnalyticsTracker.GRACE_PERIOD.getDescription(home), text(home, R.id.subscriptionStatusText));
        grace.dismiss();

        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.ACCOUNT_HOLD.withPurchase(purchase));
        // Takes the first screen through a full stop and restart, so its resume runs again under
        // ACCOUNT_HOLD.
        screens.get(0).pause().stop().restart().start().resume();
        idle();
        Intent hold = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountOnHoldActivity.class.getName(), hold.getComponent().getClassName());
        // The hold screen's intent carries the purchase's product, monthly, as its action, and the
        // main screen shows its warning row.
        assertEquals("monthly", hold.getAction());
        assertEquals(View.VISIBLE, home.findViewById(R.id.accountHoldWarningLayout).getVisibility());
    }
}
