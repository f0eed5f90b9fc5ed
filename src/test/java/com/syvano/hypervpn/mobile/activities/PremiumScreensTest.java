/*
 * Runs the premium, referral, trial-slides and account-on-hold screens against the Billing and
 * PaidStore test helpers, mostly in the app's own application. screen loads a screen class by name
 * and waits until product details exist. buy taps a button and waits for the matching entry in the
 * PaidStore.launchedFlows list. tearDown resets Billing, clears the FirebaseAuth singleton and
 * turns the slides preference back on, so each test starts from the same state.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.PaidStore;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.syvano.hypervpn.R;
import com.syvano.purchases.AnalyticsTracker;
import com.syvano.purchases.Billing;
import com.syvano.purchases.Purchases;
import com.syvano.purchases.PurchasesManager;
import com.syvano.purchases.TestApp;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.consent.SharedPrefsStore;

/**
 * The premium, invite, trial-slides and account-hold screens in the app's own application. The
 * screens are named by their class names, so that this test compiles and is skipped while they
 * wait out of the build for their bases, the main screen and the application class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PremiumScreensTest {
    /**
     * Kept as a string because every check compares it with a component's class name.
     */
    private static final String MAIN = "com.syvano.hypervpn.mobile.activities.MainActivity";
    /**
     * Fetched when JUnit creates the instance for each test. buy only looks at the last entry, so
     * flows from earlier taps do not matter.
     */
    private final List<String> flows = PaidStore.launchedFlows();
    private final Application app = RuntimeEnvironment.getApplication();

    private Class<? extends Activity> screen(String name) throws InterruptedException {
        try {
            // asSubclass throws ClassCastException if the loaded class is not an Activity.
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            // Waits for the short-period product details, so the screen has prices to show once it
            // is built.
            Billing.waitFor("the products", () -> PurchasesManager.getSkuDetails(Purchases.getShortPeriodSku()) != null);
            return screen;
        } catch (ClassNotFoundException e) {
            // assumeNoException throws, which turns the test into a skip rather than a failure, so
            // the null below is never returned.
            Assume.assumeNoException(name + " is not in the build yet", e);
            return null;
        }
    }

    @After
    public void tearDown() throws Exception {
        Billing.reset();
        // Clears the static instance field by reflection, so the next getInstance builds a fresh
        // FirebaseAuth with no signed-in user. inviteSignsIn relies on this when it asserts there
        // is no current user.
        Field auth = FirebaseAuth.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        // Turns should_show_slides_screen back on, since the trial-slides test turns it off.
        SharedPrefsStore.Companion.putPref("should_show_slides_screen", true, true, null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a buy button (past the 3 s the buttons are off after a tap) and waits for its purchase flow. */
    private void buy(Activity activity, int id, String sku) throws InterruptedException {
        // Moves the paused looper's clock on 3 s, so the lock left by an earlier tap has run out
        // before this click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(id).performClick();
        // A flow only counts when the newest entry is this SKU, which tells repeated taps on
        // different buttons apart.
        Billing.waitFor("the purchase flow of " + sku, () -> !flows.isEmpty() && flows.get(flows.size() - 1).equals(sku));
    }

    @Test
    public void premiumScreenShowsThePlansOpensEachPurchaseAndClosesOncePremium() throws Exception {
        Class<? extends Activity> premiumScreen = screen("com.syvano.hypervpn.mobile.activities.PremiumActivity");
        Activity premium = Robolectric.buildActivity(premiumScreen).setup().get();
        // Prices come from the product details, so the test waits for the short price before
        // reading the others.
        Billing.waitFor("the prices", () -> "$9.99".equals(text(premium, R.id.shortPriceText)));
        assertEquals("$59.99", text(premium, R.id.longPriceText));
        assertEquals("$9.99 / month", text(premium, R.id.shortPeriodText));
        // Passes the discount text as the failure message, so a mismatch shows what was actually
        // shown.
        assertTrue(text(premium, R.id.discountText), text(premium, R.id.discountText).matches("Save \\d+%"));

        // All three flows are launched but none is paid, so the user stays non-premium and the
        // screen stays open.
        buy(premium, R.id.shortPeriodLayout, Purchases.getShortPeriodSku());
        buy(premium, R.id.longPeriodLayout, Purchases.getLongPeriodSku());
        buy(premium, R.id.trialButton, Purchases.getTrialSku());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Purchases.isPremium());
        assertFalse(premium.isFinishing());

        // Marks the long-period SKU as paid in the store helper. The next buy of it must make the
        // screen finish.
        PaidStore.addPaid(Purchases.getLongPeriodSku(), "GPA.7");
        buy(premium, R.id.longPeriodLayout, Purchases.getLongPeriodSku());
        Billing.waitFor("the screen to close", premium::isFinishing);

        // Opened with the notif_ended action, going back starts the main screen with
        // notif_tryfaster instead of only closing.
        Activity fromNotification = Robolectric.buildActivity(premiumScreen, new Intent("notif_ended")).setup().get();
        fromNotification.onBackPressed();
        Intent main = shadowOf(fromNotification).getNextStartedActivity();
        assertEquals(MAIN, main.getComponent().getClassName());
        assertEquals("notif_tryfaster", main.getAction());
    }

    @Test
    public void inviteSignsInAndOpensTheReferralScreenWithTheLink() throws Exception {
        Class<? extends Activity> premiumScreen = screen("com.syvano.hypervpn.mobile.activities.PremiumActivity");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Activity premium = Robolectric.buildActivity(premiumScreen).setup().get();
        premium.findViewById(R.id.inviteLayout).performClick();
        // Waits for any started activity, because the sign-in and link creation finish on their
        // own after the tap.
        Billing.waitFor("the referral screen", () -> shadowOf(premium).peekNextStartedActivity() != null);
        // The invite tap signs in anonymously when nobody is signed in.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        Intent open = shadowOf(premium).getNextStartedActivity();
        assertEquals(ReferralActivity.class.getName(), open.getComponent().getClassName());
        String link = open.getStringExtra("referralShortLink");
        // The link must be that host followed by exactly 17 word characters.
        assertTrue(link, link.matches("https://invite-links\\.example/\\w{17}"));
    }

    @Test
    @Config(application = TestApp.class)
    public void referralScreenShowsCopiesAndSharesTheInviteLink() {
        String link = "https://invite-links.example/AbCdEfGhIjKlMnOpQ";
        // Runs in TestApp and builds the screen straight from the intent extra, so it needs
        // neither products nor sign-in.
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class,
                new Intent().putExtra("referralShortLink", link)).setup().get();
        assertEquals(link, text(referral, R.id.tvInviteLink));
        referral.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Sharing wraps an ACTION_SEND intent carrying the link in a chooser. The inner intent is
        // read from EXTRA_INTENT.
        referral.findViewById(R.id.llShare).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trialSlidesOfferTheTrialRemindWhenLeftAndGoOnToTheMainScreen() throws Exception {
        Class<? extends Activity> slidesScreen = screen("com.syvano.hypervpn.mobile.activities.PremiumSlidesActivity");
        // Reaches TrialSkipHelper's Companion and setTrialSkipped by reflection and sets it to
        // false, so the slides start with the trial not skipped.
        Object trialSkip = Class.forName("app.consent.TrialSkipHelper").getField("Companion").get(null);
        trialSkip.getClass().getMethod("setTrialSkipped", boolean.class).invoke(trialSkip, false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(slidesScreen).setup();
        Activity slides = controller.get();
        ViewPager pager = slides.findViewById(R.id.n);
        // The pager and the tab layout must both have three entries.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) slides.findViewById(R.id.o)).getTabCount());

        buy(slides, R.id.l, Purchases.getTrialSku());

        // Pausing and stopping the screen must post notification 124. The controller is then
        // resumed so the test can carry on.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(124));
        controller.start().resume();

        // Jumps to the last of the three pages without animation, then idles so the page change is
        // applied before the click.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        slides.findViewById(R.id.m).performClick();
        // Leaving the slides turns the slides preference off, which tearDown restores.
        assertFalse(SharedPrefsStore.Companion.shouldShowSlidesScreen());
        assertEquals(MAIN, shadowOf(slides).getNextStartedActivity().getComponent().getClassName());

        // Takes the intent saved in notification 124's content PendingIntent, builds that activity
        // by class name and creates it. The main screen must then be started again.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(124).contentIntent).getSavedIntent();
        Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).create();
        assertEquals(MAIN, shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountOnHoldFixesPaymentContinuesFreeAndClosesWhenTheHoldEnds() throws Exception {
        Class<? extends Activity> holdScreen = screen("com.syvano.hypervpn.mobile.activities.AccountOnHoldActivity");
        // Puts the subscription into account hold with no purchase before any hold screen is
        // built.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.ACCOUNT_HOLD.withPurchase(null));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(PurchasesManager.getManageUrl(app)));
        // Registers an activity that resolves the manage-subscription VIEW intent, so the
        // fix-payment tap has something to open.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        // Started with the premium_monthly action, fix-payment opens the manage URL and closes the
        // screen.
        Activity fix = Robolectric.buildActivity(holdScreen, new Intent("premium_monthly")).setup().get();
        fix.findViewById(R.id.account_hold_fix_payment).performClick();
        Intent opened = shadowOf(fix).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store.getData(), opened.getData());
        assertTrue(fix.isFinishing());

        Activity free = Robolectric.buildActivity(holdScreen).setup().get();
        free.findViewById(R.id.account_hold_continue_free).performClick();
        assertTrue(free.isFinishing());

        // A screen left open must close by itself once the state changes to no subscriptions.
        Activity waiting = Robolectric.buildActivity(holdScreen).setup().get();
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.NO_SUBSCRIPTIONS);
        Billing.waitFor("the hold to end", waiting::isFinishing);
    }
}
