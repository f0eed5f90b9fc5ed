/*
 * Drives the purchase module end to end under Robolectric with a paused main looper. Each test
 * resets billing and registers one listener that records every state, product list and finished
 * check. It then starts the module and waits on those records before asserting. startBilling has
 * to run before any check on products or the current state, because both arrive only after the
 * first purchase check finishes. The tests cover the product slots, the free user and its
 * background re-check, buying on a store that does not charge and on one that does, and status
 * views that follow dispatched states.
 */
package com.syvano.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import billing.PurchaseListener;
import billing.PurchaseState;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestApp.class)
public class PurchasesTest {
    /**
     * Every state passed to the listener, in arrival order; the status-text test counts entries to
     * know each dispatch got through.
     */
    private final List<PurchaseState> states = new ArrayList<>();
    /**
     * Each product list the module reported ready; start-up is expected to report exactly one.
     */
    private final List<List<SkuDetails>> ready = new ArrayList<>();
    /**
     * Counts finished purchase checks; startBilling waits for it to pass zero.
     */
    private int checksFinished;
    private Application app;

    /**
     * The listener only records what it is told; every check is made by the tests on these
     * records.
     */
    private final PurchaseListener listener = new PurchaseListener() {
        @Override
        public void onPurchaseStateChanged(PurchaseState state) {
            states.add(state);
        }

        @Override
        public void onPurchasesReady(List<SkuDetails> skuDetails) {
            ready.add(skuDetails);
        }

        @Override
        public void onPurchasesCheckFinished() {
            checksFinished++;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Billing is reset before the listener is added, and reset again in tearDown, so one
        // test's billing state does not carry into the next.
        Billing.reset();
        app = RuntimeEnvironment.getApplication();
        PurchasesManager.addStateListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        Billing.reset();
    }

    private PurchaseModule startBilling() throws InterruptedException {
        // The key "test_key" is given here; later calls in the tests fetch the module with an
        // empty key.
        PurchaseModule module = PurchaseModule.getInstance(app, "test_key");
        module.initialize();
        // Initialization finishes asynchronously, so the module is returned only after the
        // listener has seen a finished check.
        Billing.waitFor("the purchase check", () -> checksFinished > 0);
        return module;
    }

    @Test
    public void startUpLoadsTheProductsIntoTheirSlotsAndTellsTheScreens() throws Exception {
        PurchaseModule module = startBilling();

        // Product slots are numbered 1, 4, 8 and 16 rather than 0 to 3; slot 1 maps to
        // premium_monthly, the product the paid-store test buys through slot 1.
        assertEquals("premium_monthly", module.getSkuName(1));
        assertEquals("premium_annual", module.getSkuName(4));
        assertEquals("premium_lifetime", module.getSkuName(8));
        assertEquals("premium_annual_trial", module.getSkuName(16));
        // Start-up reports the product list once, holding five products even though only four
        // slots are checked here.
        assertEquals(1, ready.size());
        assertEquals(5, ready.get(0).size());
        // The short-period product resolves to the price $9.99 from the loaded details.
        assertEquals("$9.99", PurchasesManager.getSkuDetails(Purchases.getShortPeriodSku()).getPrice());
    }

    @Test
    public void withNoPurchaseTheUserIsFreeAndTheRecheckKeepsIt() throws Exception {
        startBilling();

        // With nothing bought the state is AnalyticsTracker.SUBSCRIBED and both premium and
        // ad-free are off.
        assertEquals(AnalyticsTracker.SUBSCRIBED, PurchasesManager.getCurrentState());
        assertFalse(PurchasesManager.isPremiumActive());
        assertFalse(Purchases.isAdFree());

        // The holder is final so the lambda can write into it; its volatile field makes the worker
        // thread's write visible to the test thread.
        final ListenableWorkerResult result = new ListenableWorkerResult();
        // doWork runs on its own thread with freshly built parameters, and its result's toString
        // is kept so a failing assertion shows it.
        Thread worker = new Thread(() -> result.value = new BGNPendingSubscriptionWorker(app, Workers.parameters()).doWork().toString());
        worker.start();
        // Waiting until the thread has ended ensures the re-check is done before its result and
        // the state are read.
        Billing.waitFor("the re-check", () -> !worker.isAlive());

        assertTrue(result.value, result.value.startsWith("Success"));
        assertEquals(AnalyticsTracker.SUBSCRIBED, PurchasesManager.getCurrentState());
        assertFalse(PurchasesManager.isPremiumActive());
    }

    @Test
    public void buyingOnTheUnpaidStoreEndsCancelledAndTheUserStaysFree() throws Exception {
        startBilling();
        Billing.Screen screen = Robolectric.buildActivity(Billing.Screen.class).setup().get();

        // Slot 1 is bought on a screen built for this test; a true return means the purchase flow
        // was started.
        assertTrue(PurchaseModule.getInstance(app, "").purchaseProduct(screen, 1));
        // The flow gets a second of idle time; afterwards no verify dialog may be showing and no
        // recorded state may be premium.
        Billing.idle(1_000L);

        assertFalse(screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BGNVerifyDialog));
        assertFalse(PurchasesManager.isPremiumActive());
        assertFalse(states.stream().anyMatch(PurchaseState::isPremium));
    }

    @Test
    public void buyingOnThePaidStoreVerifiesAndGrantsPremium() throws Exception {
        startBilling();
        Billing.Screen screen = Robolectric.buildActivity(Billing.Screen.class).setup().get();
        // Marking premium_monthly as paid, with an order id, lets the store complete the purchase
        // started for slot 1.
        PaidStore.addPaid("premium_monthly", "GPA.1");

        PurchaseModule.getInstance(app, "").purchaseProduct(screen, 1);
        // Premium is awaited first and then the verify dialog, since both appear asynchronously
        // after the purchase.
        Billing.waitFor("premium", PurchasesManager::isPremiumActive);
        Billing.waitFor("the verify dialog", () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BGNVerifyDialog));

        // The granted state carries the bought purchase, whose first sku is the product in slot 1.
        assertEquals(AnalyticsTracker.NO_SUBSCRIPTIONS, PurchasesManager.getCurrentState());
        assertEquals("premium_monthly", PurchasesManager.getCurrentState().getPurchase().getSkus().get(0));
        assertTrue(states.contains(AnalyticsTracker.NO_SUBSCRIPTIONS));
        // Exactly one entry of the pending-subscription worker's unique work exists after the
        // purchase; the lookup is bounded at ten seconds.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BGNPendingSubscriptionWorker.UNIQUE_WORK_NAME).get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
    }

    @Test
    public void theStatusTextFollowsTheState() throws Exception {
        // Billing is not started in this test; states are dispatched by hand.
        Billing.Screen screen = Robolectric.buildActivity(Billing.Screen.class).setup().get();
        TextView status = new TextView(screen);
        TextView detail = new TextView(screen);
        View manage = new View(screen);
        SubscriptionViewBinder binder = SubscriptionViewBinder.createBuilder(screen).setEnabledViews(false, false, manage).build();
        // The views are bound through Workers.Binder, which reports that it can restore and is
        // restoring.
        Purchases.setupSubscriptionStatus(new Workers.Binder(screen), binder, status, detail, true);

        // With no purchase attached, the free state shows "Not subscribed", hides the detail line
        // and leaves the manage view without a click listener.
        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.SUBSCRIBED.withPurchase(null));
        // Waiting for one recorded state confirms the dispatch was delivered before the views are
        // read; the second wait needs two.
        Billing.waitFor("the state", () -> !states.isEmpty());
        assertEquals("Not subscribed", status.getText().toString());
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(manage.hasOnClickListeners());

        PurchasesManager.dispatchSubscriptionState(AnalyticsTracker.ACCOUNT_HOLD.withPurchase(null));
        Billing.waitFor("the state", () -> states.size() > 1);
        assertEquals("On hold", status.getText().toString());
        assertEquals(View.VISIBLE, detail.getVisibility());
        // ACCOUNT_HOLD shows the detail line, but with no purchase nothing follows "Ends in"; the
        // manage view gets a click listener.
        assertEquals("(Ends in )", detail.getText().toString());
        assertTrue(manage.hasOnClickListeners());
        assertNotNull(AnalyticsTracker.ACCOUNT_HOLD.getHelpMessage(screen));
    }

    /**
     * Carries the worker thread's result string back to the test; it starts empty.
     */
    private static final class ListenableWorkerResult {
        volatile String value = "";
    }
}
