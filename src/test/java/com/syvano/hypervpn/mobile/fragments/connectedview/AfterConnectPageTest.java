/*
 * Drives the after-connect page that the main screen shows in ConnectedFragment's rv_apps list. It
 * starts OpenVPNService with a profile parsed from a fixed config and binds both it and
 * OpenVPNTimerService to the application as remote binders. Tests find parts of the page by
 * adapter view type and wait through EarnFreeTimeTest.await. setUp stores a returning user with
 * consent, ten minutes of free time and FIRST_CONNECTION set. tearDown destroys the service, stops
 * the local promotion-link server and resets billing, the timer service and the timer step. A few
 * tests call RatingPrompt or CrossPromotion directly on a bare activity.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.crosspromotions.CrossPromotion;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.core.ConfigParser;
import com.syvano.hypervpn.base.core.OpenVPNService;
import com.syvano.hypervpn.base.core.OpenVPNTimerService;
import com.syvano.hypervpn.base.core.OpenVPNTimerServiceTest;
import com.syvano.hypervpn.base.core.ShadowVpnBuilder;
import com.syvano.hypervpn.base.core.VpnProfile;
import com.syvano.hypervpn.mobile.activities.EarnFreeTimeTest;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumActivity;
import com.syvano.purchases.Billing;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.consent.ConsentPrefs;
import app.consent.SharedPrefsStore;
import app.consent.VpnTimerHandler;
import app.drateza.core.PromoLinks;
import app.drateza.core.RatingPrompt;
import app.popup.AdPopupFragment;
import helpers.SetupState;
import standin.PromoLinksStandIn;
import util.Callback;

/**
 * The after-connect page as the main screen opens it when the VPN service reports it started or
 * stopped, with the promotion links' stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class AfterConnectPageTest {
    /**
     * Adapter view types of the page's sections. section() finds the first position holding a
     * given type.
     */
    private static final int HEADER = 1, INFO = 2, TIME_LEFT = 3, RATING = 4, TRIAL = 5, CARD = 8;

    /**
     * An empty BgnBaseActivity subclass, for tests that need the base activity without the main
     * screen's start-up.
     */
    public static class Screen extends BgnBaseActivity {
    }

    private Application app;
    private PromoLinksStandIn links;
    /**
     * Built lazily by home(), so pageAfterConnect can register the service bindings before the
     * main screen starts.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set only by pageAfterConnect, which is why tearDown checks it for null.
     */
    private ServiceController<OpenVPNService> vpn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        links = PromoLinksStandIn.start();
        SharedPrefsStore.Companion.initPrefs(app);
        ConsentPrefs.markPrivacyPolicyAgreed();
        SetupState.markComplete();
        SharedPrefsStore.Companion.setSlidesScreenHidden();
        // 600,000 ms is ten minutes of allowed free time.
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(600_000L);
        // Past the first connection, the main screen opens the page after each connect and disconnect.
        SharedPrefsStore.Companion.putPref("FIRST_CONNECTION", true, true, null);
    }

    @After
    public void tearDown() throws Exception {
        if (vpn != null) vpn.destroy();
        links.stop();
        Billing.reset();
        OpenVPNTimerService.reset();
        EarnFreeTimeTest.resetTimerStep();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private MainActivity home() {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * list() is evaluated again on each poll because ConnectedFragment is added asynchronously.
     * The page counts as ready once its list has an adapter.
     */
    private RecyclerView page() throws InterruptedException {
        EarnFreeTimeTest.await(() -> list() != null && list().getAdapter() != null);
        return list();
    }

    /**
     * Returns null when no ConnectedFragment with a view is attached. The tests rely on this to
     * check that the page closed.
     */
    private RecyclerView list() {
        for (Fragment fragment : home().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConnectedFragment && fragment.getView() != null) return fragment.getView().findViewById(R.id.rv_apps);
        }
        return null;
    }

    /**
     * Lists the view type at every position. For example, the card test counts CARD in this list
     * and expects five.
     */
    private static List<Integer> sections(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        return types;
    }

    /** The first item of the given section, scrolled into sight. */
    private static View section(RecyclerView list, int viewType) throws InterruptedException {
        // indexOf gives -1 when the section is absent, and then the await's condition never holds.
        // scrollToPosition acts on a later layout pass, which is why the holder is awaited.
        int position = sections(list).indexOf(viewType);
        list.scrollToPosition(position);
        EarnFreeTimeTest.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Makes a package look installed by registering a launcher activity named <package>.Main for
     * it, so a launcher intent limited to that package resolves.
     */
    private static void install(String packageName) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /**
     * The page the main screen opens when the VPN service, bound in its own process, reports that
     * it connected to a tunnel on this machine.
     */
    private RecyclerView pageAfterConnect() throws Exception {
        // The timer service is created and its binder passed through inOtherProcess, so the main
        // screen binds to it as if it were in another process.
        OpenVPNTimerService timer = Robolectric.setupService(OpenVPNTimerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenVPNTimerService.class),
                new ComponentName(app, OpenVPNTimerService.class), OpenVPNTimerServiceTest.inOtherProcess(timer.onBind(null)));
        ConfigParser parser = new ConfigParser();
        // A minimal config: client mode, a tun device, one remote on a loopback address, a fixed
        // interface address, subnet topology and an inline CA block. buildProfile turns it into
        // the profile whose start intent launches the service.
        parser.parseLines(Arrays.asList("client", "dev tun", "remote 127.0.0.2 1194", "ifconfig 10.8.0.6 255.255.255.0",
                "topology subnet", "<ca>", "-----BEGIN CERTIFICATE-----", "MIIB", "-----END CERTIFICATE-----", "</ca>"));
        VpnProfile profile = parser.buildProfile();
        // The profile and location name travel as extras on the start intent. create() runs only
        // onCreate; the start command comes later.
        vpn = Robolectric.buildService(OpenVPNService.class, profile.getStartServiceIntent(app)
                .putExtra("com.syvano.hypervpn.PROFILE_EXTRA", profile)
                .putExtra("com.syvano.hypervpn.LOCATION_EXTRA", "Germany")).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                OpenVPNTimerServiceTest.inOtherProcess(vpn.get().onBind(null)));
        // The shadow ActivityManager now reports OpenVPNService as a running service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OpenVPNService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The location the application keeps of the connection; the main screen reads it on start.
        ((HyperVPN) app).setConnectedLocation("Germany");
        // home() runs before startCommand, so the main screen is already up and bound when the
        // service reports its start and opens the page.
        home();
        vpn.startCommand(0, 1);
        return page();
    }

    /** The page the main screen opens once the user's disconnect has stopped the VPN service. */
    private RecyclerView pageAfterDisconnect() throws InterruptedException {
        // On a connected main screen, the connect button disconnects, and the page opens again
        // with its after-disconnect content.
        home().findViewById(R.id.connectButton).performClick();
        return page();
    }

    /** After a connect the header, the country and the running uptime; closed, and after the disconnect its own header. */
    @Test
    public void afterConnectTheCountryAndUptimeAfterDisconnectItsHeader() throws Exception {
        RecyclerView list = pageAfterConnect();
        // The header title depends on direction: after_connect_title here, after_disconnect_title
        // after pageAfterDisconnect.
        assertEquals(app.getString(R.string.after_connect_title), text(section(list, HEADER), R.id.connectedToolbarText));
        View info = section(list, INFO);
        assertEquals(app.getString(R.string.connected_country_text, "Germany"),
                text(info, R.id.connectedCountryText));
        // The pattern accepts 00:00:01 through 00:00:09, so the wait ends at the first tick and
        // would stop matching past nine seconds.
        EarnFreeTimeTest.await(() -> text(info, R.id.connectedTimeText).matches("00:00:0[1-9]"));

        // Back on the header removes ConnectedFragment, so list() returns null.
        section(list, HEADER).findViewById(R.id.connectedBackButton).performClick();
        idle();
        assertNull(list());
        list = pageAfterDisconnect();
        assertEquals(app.getString(R.string.after_disconnect_title), text(section(list, HEADER), R.id.connectedToolbarText));
    }

    /** A free user sees the time left and earns a step of it with the rewarded ad, which closes the page. */
    @Test
    public void timeLeftAndItsRewardedAdForAFreeUser() throws Exception {
        RecyclerView list = pageAfterConnect();
        // Ads are loaded after the page opens, and the idle lets them arrive before the add-time
        // button is clicked.
        ads.AdManager.getInstance().loadAds(home());
        idle();
        View timeLeft = section(list, TIME_LEFT);
        // Passing "\\d\\d:\\d\\d" as the format argument turns the expected text into a pattern
        // for any two-digit mm:ss value.
        assertTrue(text(timeLeft, R.id.ac_connected_time_text).matches(app.getString(R.string.remaining_time_format, "\\d\\d:\\d\\d")));
        long before = VpnTimerHandler.INSTANCE.getAllowedFreeTime(true);
        timeLeft.findViewById(R.id.ac_add_connected_time).performClick();
        EarnFreeTimeTest.await(() -> VpnTimerHandler.INSTANCE.getAllowedFreeTime(true) > before);
        // The check accepts up to 5,000 ms either side of before plus ten minutes. The reward also
        // closes the page.
        assertEquals(before + TimeUnit.MINUTES.toMillis(10), VpnTimerHandler.INSTANCE.getAllowedFreeTime(true), 5000);
        assertNull(list());
    }

    /** Fewer than four stars open the feedback e-mail; the bar leaves the page and is not offered again. */
    @Test
    public void aLowRatingOpensTheFeedbackEmailAndTheBarIsNotOfferedAgain() throws Exception {
        // Set before the page opens so the RATING section is part of it.
        SharedPrefsStore.Companion.putPref("SHOULD_SHOW_CONNECTED_RATING_BAR", true, true, null);
        RecyclerView list = pageAfterConnect();
        ((RatingBar) section(list, RATING).findViewById(R.id.ratingBar)).setRating(2f);
        // Two stars open a form dialog; its positive button leads to the e-mail.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The e-mail intent sits inside the started intent's EXTRA_INTENT.
        Intent email = started(home()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("feedback@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The rating section leaves the open page at once. After back and a disconnect, the next
        // page does not offer it either.
        assertFalse(sections(list).contains(RATING));

        home().onBackPressed();
        idle();
        assertFalse(sections(pageAfterDisconnect()).contains(RATING));
    }

    /** Four or five stars open the store page of this app. */
    @Test
    public void aHighRatingOpensTheStore() throws InterruptedException {
        // The prompt runs on the bare Screen with a RatingBar that belongs to no layout. The
        // listener records the store flag and the rating as "store rating".
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        List<String> results = new ArrayList<>();
        RatingBar bar = new RatingBar(screen);
        RatingPrompt.showRatingDialog(bar, screen, null, null, (store, rating) -> results.add(store + " " + rating));
        // Five stars start ACTION_VIEW on this package's store details URI, turn
        // shouldShowRatingBar off, and report true with 5.0.
        bar.setRating(5f);
        Intent store = started(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + screen.getPackageName()), store.getData());
        assertFalse(SharedPrefsStore.Companion.shouldShowRatingBar());
        assertEquals("[true 5.0]", results.toString());
    }

    /** While the trial is unused, its card opens the premium screen's trial purchase. */
    @Test
    public void theTrialCardOpensThePremiumScreen() throws Exception {
        section(pageAfterConnect(), TRIAL).findViewById(R.id.trial_card).performClick();
        assertEquals(PremiumActivity.class.getName(), started(home()).getComponent().getClassName());
    }

    /**
     * An installed app gets no card; a card opens the popup with the app's landing pages,
     * whose button follows the promotion link to the store, and the app once installed grants the
     * free time on the screen's next resume.
     */
    @Test
    public void cardsPopupLandingPagesPromotionLinkAndTheInstallsFreeTime() throws Exception {
        // The package is installed before the page opens. The page still shows five cards, and the
        // first card is not for that package.
        install("mobi.bgn.launcher");
        RecyclerView list = pageAfterConnect();
        assertEquals(5, Collections.frequency(sections(list), CARD));
        DataLayout card = (DataLayout) section(list, CARD);
        assertTrue(!card.getPackageName().equals("mobi.bgn.launcher"));
        // The card's action button opens AdPopupFragment, found by its simple class name. Its
        // pages list has one item per landing page the local promotion server returns.
        card.findViewById(R.id.action_button).performClick();
        idle();
        DialogFragment popup = (DialogFragment) home().getSupportFragmentManager().findFragmentByTag(AdPopupFragment.class.getSimpleName());
        RecyclerView pages = popup.getDialog().findViewById(R.id.pages);
        EarnFreeTimeTest.await(() -> pages.getAdapter() != null);
        assertEquals(PromoLinksStandIn.PAGE_COUNT, pages.getAdapter().getItemCount());

        long before = VpnTimerHandler.INSTANCE.getAllowedFreeTime(true);
        popup.getDialog().findViewById(R.id.action).performClick();
        Intent[] store = new Intent[1];
        EarnFreeTimeTest.await(() -> (store[0] = started(home())) != null);
        // The promotion link ends at the store page of the card's package, with a URL-encoded
        // referrer for the campaign.
        assertEquals("market://details?id=" + card.getPackageName() + "&referrer=utm_campaign%3Dcgvpn_earn_free_time",
                store[0].getDataString());
        // Installing the card's package and cycling pause and resume lets the screen see the
        // install and add 30 minutes (1,800,000 ms), within 5,000 ms.
        install(card.getPackageName());
        main.pause().resume();
        idle();
        assertEquals(before + TimeUnit.MINUTES.toMillis(30), VpnTimerHandler.INSTANCE.getAllowedFreeTime(true), 5000);
    }

    /** An install seen while the screen is paused fades the card in once the screen resumes. */
    @Test
    public void anInstallSeenWhilePausedChangesTheCardOnResume() throws Exception {
        DataLayout card = (DataLayout) section(pageAfterConnect(), CARD);
        // Pausing first means setInstalled(true) arrives while the screen is paused, so no
        // animation starts on state_two yet.
        main.pause();
        idle();
        card.setInstalled(true);
        assertNull(card.findViewById(R.id.state_two).getAnimation());

        // On resume the card switches states: state_two becomes visible and state_one gone.
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.state_two).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.state_one).getVisibility());
    }

    /**
     * Runs CrossPromotion on the given screen and returns the first outcome: "success", the
     * failure message, or "nothing" if no callback arrives within 15 s of wall time. Meanwhile the
     * looper advances in 50 ms steps.
     */
    private String open(BgnBaseActivity screen, String link) {
        List<String> outcome = new ArrayList<>();
        CrossPromotion.openCrossPromotion(screen, link, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                outcome.add("success");
            }

            @Override
            public void onFailure(String message, Exception e) {
                outcome.add(message);
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (outcome.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return outcome.isEmpty() ? "nothing" : outcome.get(0);
    }

    /** A link the link service doesn't know (no 302) fails and opens nothing. */
    @Test
    public void unknownPromotionLinkOpensNothing() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The failure message carries the 404 status from the link server, and no activity is
        // started.
        assertTrue(open(screen, "https://unknown.links.example/cgvpn_after_connect").startsWith("Location not found. Code: 404"));
        assertNull(started(screen));
    }
}
