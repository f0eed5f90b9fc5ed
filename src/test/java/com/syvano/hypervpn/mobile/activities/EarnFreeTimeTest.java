package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.PaidStore;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.core.IOpenVPNTimerService;
import com.syvano.hypervpn.base.core.OpenVPNTimerService;
import com.syvano.hypervpn.base.utils.alertdialog.YesNoDialogFragment;
import com.syvano.purchases.Billing;
import com.syvano.purchases.Purchases;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ads.AdDisplayListener;
import app.consent.VpnTimerHandler;
import app.popup.AdPopupFragment;

/**
 * The earn-time screen in the app's own application, with the ads, billing and VPN timer
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EarnFreeTimeTest {

    /** The timer's preferences outlive each test's application: every test starts from one step, as the main screen's tests do. */
    @Before
    public void setUp() {
        // 600000 ms is ten minutes of allowed free time.
        VpnTimerHandler.INSTANCE.saveAllowedFreeTime(TimeUnit.MINUTES.toMillis(10));
    }

    @After
    public void tearDown() throws Exception {
        // Clears billing and the timer service before the next test, then zeroes the timer step.
        Billing.reset();
        OpenVPNTimerService.reset();
        resetTimerStep();
    }

    /** The device's clock starts over in each test; the timer's last step must too. */
    public static void resetTimerStep() throws Exception {
        Field lastStep = VpnTimerHandler.class.getDeclaredField("lastUpdateElapsed");
        // setAccessible opens the field, and setLong works with a null target because the field is
        // static.
        lastStep.setAccessible(true);
        lastStep.setLong(null, 0L);
    }

    /** The user takes the privacy note's first button, which lets the ads load. */
    public static void acceptPrivacyNote(FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so the note's show has committed before it is looked up
        // by its class-name tag.
        DialogFragment note = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(YesNoDialogFragment.class.getName());
        note.getDialog().findViewById(R.id.positiveParent).performClick();
        // The timer takes a step a second at most, counted from the device's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper and its clock until done holds; the ad loads answer on other threads too. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The limit is 15 seconds of real time. Each round advances the looper's clock by 50 ms
        // and sleeps 5 ms of real time so that other threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The screen's loading dialog: the last plain Dialog shown (the privacy note is an AlertDialog). */
    static Dialog loadingDialog() {
        Dialog loading = null;
        // An exact class match skips subclasses such as AlertDialog, and the loop keeps the last
        // match it finds.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.getClass() == Dialog.class) loading = dialog;
        return loading;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void install(String packageName) {
        // Registers a launcher activity for the package with the shadow package manager, so a
        // launcher query for that package finds it installed.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), app);
    }

    @Test
    public void aFailedAdClosesTheDialogWithoutTimeAndAReadyAdAddsTheRewardStep() throws Exception {
        EarnFreeTimeActivity screen = Robolectric.buildActivity(EarnFreeTimeActivity.class).setup().get();
        acceptPrivacyNote(screen);
        VpnTimerHandler timer = VpnTimerHandler.INSTANCE;
        long before = timer.getAllowedFreeTime(true);
        Field field = EarnFreeTimeActivity.class.getDeclaredField("rewardedAdCallback");
        field.setAccessible(true);
        // The screen's rewarded-ad listener is read by reflection so the test can report a failed
        // load to it directly.
        AdDisplayListener screenListener = (AdDisplayListener) field.get(screen);

        // No ad is ready: the loading dialog waits for the load, which here fails.
        screen.findViewById(R.id.watch_ad_layout).performClick();
        Dialog loading = loadingDialog();
        // The dialog's window attaches first; the load's answer is queued after it.
        while (!loading.getWindow().getDecorView().isAttachedToWindow()) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(loading.isShowing());
        screenListener.onAdFailedToLoad("No fill");
        assertFalse(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A failed load closes the dialog, and two seconds later no time has been added.
        assertEquals(before, timer.getAllowedFreeTime(true));

        // The ad loaded meanwhile is shown at once, and its reward adds one step.
        screen.findViewById(R.id.watch_ad_layout).performClick();
        // The second tap finds an ad that loaded meanwhile, and await runs the looper until the
        // reward raises the allowed time.
        await(() -> timer.getAllowedFreeTime(true) > before);
        // No new plain dialog was shown: the last one is still the loading dialog from the first
        // tap.
        assertTrue(loading == loadingDialog());
        // One reward adds ten minutes. If before is 10 minutes, earned is 20 and the label reads
        // 20:00; the format assumes earned is a whole number of minutes.
        long earned = before + TimeUnit.MINUTES.toMillis(10);
        assertEquals(earned, timer.getAllowedFreeTime(true));
        assertEquals(String.format("%02d:00", TimeUnit.MILLISECONDS.toMinutes(earned)), text(screen.getWindow().getDecorView(), R.id.remaining_time_text));
    }

    @Test
    public void thePlanButtonsOpenTheirPurchaseAndTheScreenClosesOncePremium() throws Exception {
        List<String> flows = PaidStore.launchedFlows();
        EarnFreeTimeActivity screen = Robolectric.buildActivity(EarnFreeTimeActivity.class).setup().get();
        // Product details must be loaded before any plan button can start a purchase.
        Billing.waitFor("the products", () -> PurchasesManager.getSkuDetails(Purchases.getShortPeriodSku()) != null);

        screen.findViewById(R.id.rbtn_oneTime_general).performClick();
        // The general one-time button starts the long-period plan's flow. Without a completed
        // purchase the user stays free and the screen stays open.
        Billing.waitFor("the long plan's purchase", () -> flows.contains(Purchases.getLongPeriodSku()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Purchases.isPremium());
        assertFalse(screen.isFinishing());

        // Once a short-period purchase is held as paid, the next plan tap makes the screen finish.
        PaidStore.addPaid(Purchases.getShortPeriodSku(), "GPA.11");
        screen.findViewById(R.id.rbtn_oneTime_youtube).performClick();
        Billing.waitFor("the screen to close", screen::isFinishing);
    }

    @Test
    public void thePromotionRowShowsTheFirstAppNotInstalledAndHidesWhenBothAre() {
        ActivityController<EarnFreeTimeActivity> controller = Robolectric.buildActivity(EarnFreeTimeActivity.class).setup();
        EarnFreeTimeActivity screen = controller.get();
        View root = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.text_gaming_vpn), text(root, R.id.promo_app_title));
        screen.findViewById(R.id.promo_app_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With neither app installed, the row offers the first one, and tapping it opens the
        // AdPopupFragment.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(AdPopupFragment.class.getSimpleName()));

        install("mobi.bgn.gamingvpn");
        // The row is refreshed through a pause and resume after each install. Once both apps are
        // installed it is hidden.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.title_dns_changer), text(root, R.id.promo_app_title));

        install("com.example.dnschanger");
        controller.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.promo_app_layout).getVisibility());
    }

    @Test
    public void theRemainingTimeFollowsTheTimerAndAFreeUserSeesTheNativeAd() throws Exception {
        ActivityController<EarnFreeTimeActivity> controller = Robolectric.buildActivity(EarnFreeTimeActivity.class).setup();
        EarnFreeTimeActivity screen = controller.get();
        acceptPrivacyNote(screen);
        OpenVPNTimerService service = Robolectric.setupService(OpenVPNTimerService.class);
        // Binds the timer service as a client would and pushes a remaining time through its binder
        // interface.
        IOpenVPNTimerService timer = IOpenVPNTimerService.Stub.asInterface(service.onBind(null));

        // 25 minutes plus 7000 ms is 1,507,000 ms, which the label shows as 25:07.
        timer.sendRemainingTime(5000L, TimeUnit.MINUTES.toMillis(25) + 7000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25:07", text(screen.getWindow().getDecorView(), R.id.remaining_time_text));

        controller.pause().resume();
        ViewGroup adFrame = screen.findViewById(R.id.native_add_frame);
        // After the resume, a free user's native ad frame fills with exactly one child and is
        // shown.
        Billing.waitFor("the native ad", () -> adFrame.getChildCount() == 1);
        assertEquals(View.VISIBLE, adFrame.getVisibility());
    }
}
