/*
 * Test helpers around the purchase code. reset writes default values into private static fields of
 * the billing, purchase, backup-agent and task classes by reflection and empties their listener
 * and id collections, so each test starts from the same state. waitFor and idle drive the
 * Robolectric main looper in 10 ms steps, so callbacks posted there run while the test thread
 * sleeps. Screen is a minimal PurchaseActivity that a test can launch.
 */
package com.syvano.purchases;

import static org.junit.Assert.fail;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.syvano.utils.BillingTask;
import com.syvano.manifest.backupagent.BGNBackupAgent;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import network.ApiConfig;

/**
 * Test helpers: a fresh billing state for each test, and waiting for the work that the stand-ins
 * answer on the main looper.
 */
public final class Billing {
    private Billing() {
    }

    /**
     * Must be called before a test touches billing: it clears the paid-store data, drops the
     * module instance, client and application so they are created again, puts the current state
     * back to UNKNOWN and empties the listener and running-id sets.
     */
    public static void reset() throws Exception {
        PaidStore.clear();
        set(PurchaseModule.class, "instance", null);
        set(PurchasesManager.class, "client", null);
        set(PurchasesManager.class, "application", null);
        set(PurchasesManager.class, "currentState", AnalyticsTracker.UNKNOWN);
        ((Collection<?>) get(PurchasesManager.class, "stateListeners")).clear();
        ((Collection<?>) get(PurchasesManager.class, "ackListeners")).clear();
        ((Collection<?>) get(BillingTask.class, "runningIds")).clear();
        PurchasesManager.ignorePurchases = false;
        PurchasesManager.clearTrackingEvents();
        // The API redirect system property is cleared so a redirect set by one test does not reach
        // the next.
        System.clearProperty(ApiConfig.REDIRECT_PROPERTY);
        // The backup agent's cached prefs, editor, application and keys are nulled and its init
        // flags cleared, so the next init starts from scratch.
        for (String name : new String[]{"prefs", "prefsEditor", "application", "cachedKeys"}) set(BGNBackupAgent.class, name, null);
        set(BGNBackupAgent.class, "initializing", false);
        set(BGNBackupAgent.class, "initialized", false);
        set(BGNBackupAgent.class, "packageName", "");
        set(BGNBackupAgent.class, "currentState", AnalyticsTracker.UNKNOWN);
        ((Collection<?>) get(BGNBackupAgent.class, "subscriptionKeys")).clear();
    }

    /**
     * Starts the backup store on the application and waits until it has loaded.
     */
    static void startBackupStore(android.app.Application app) throws Exception {
        BGNBackupAgent.init(app);
        // init can return before loading ends, so the initialized flag is polled.
        waitFor("the backup store", () -> {
            try {
                return (Boolean) get(BGNBackupAgent.class, "initialized");
            } catch (Exception e) {
                // Reflection throws checked exceptions, which a BooleanSupplier cannot, so they
                // are rethrown as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Idles the main looper until the condition holds, failing after the timeout.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 45 seconds away; each pass fails once it has passed, then runs what is
        // queued on the main looper and sleeps 10 ms, and a condition that already holds returns
        // at once without idling.
        long end = System.currentTimeMillis() + 45_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10L);
        }
    }

    /**
     * Runs the main looper for a fixed time with no condition to test; a millis of 0 or less
     * returns at once.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10L);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Allows private fields to be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A null receiver means these helpers work only on static fields.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * The smallest screen a purchase starts from.
     */
    public static class Screen extends PurchaseActivity {
        @Override
        protected void onCreate(@Nullable Bundle bundle) {
            super.onCreate(bundle);
            setContentView(new android.widget.FrameLayout(this));
        }

        @Override
        protected String getTargetEventName() {
            // The target event name is empty and the default is test_screen, and the purchase
            // callbacks below do nothing, so tests check results elsewhere, such as in
            // PurchasesManager.
            return "";
        }

        @Override
        protected String getDefaultEventName() {
            return "test_screen";
        }

        @Override
        protected void onPurchaseUpdated(@Nullable Purchase purchase) {
        }

        @Override
        protected void onPurchaseCancelled(@Nullable Purchase purchase) {
        }

        @Override
        protected void onPurchaseFailed(@Nullable Purchase purchase) {
        }
    }
}
