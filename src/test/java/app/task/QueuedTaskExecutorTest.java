/*
 * Checks QueuedTaskExecutor, which holds billing tasks until the AppState it was given reports the
 * needed readiness, then runs them once the main looper is idled. Billing answers AppState calls
 * through a dynamic proxy whose readiness flags the test flips, and task() builds tasks that
 * record a label when executed. The tests cover release in queue order once SKU names are ready, a
 * new task replacing a queued one with the same id, and tasks that wait for SKU details that the
 * executor itself requests through fetchSkuDetails.
 */
package app.task;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvano.utils.BillingTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class QueuedTaskExecutorTest {

    /**
     * Billing readiness as the purchase module reports it (state.AppState), switched here by the
     * test; the other members answer false or null.
     */
    private static class Billing implements InvocationHandler {
        /**
         * Volatile because the flags are written and read on different threads, including inside
         * onLoadSkuDetails.
         */
        volatile boolean fetchSkusReady, skuDetailsReady;
        /**
         * A no-op by default; the third test replaces it to mark the details as loaded.
         */
        Runnable onLoadSkuDetails = () -> { };
        /**
         * Every AppState call made on this proxy lands in invoke below.
         */
        final AppState state = (AppState) Proxy.newProxyInstance(AppState.class.getClassLoader(), new Class<?>[]{AppState.class}, this);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "isInitialized": return true;
                case "hasSkuNames": return fetchSkusReady;
                case "getSubscriptionSkuIds": return Collections.singletonList("monthly");
                case "getInAppSkuIds": return Collections.emptyList();
                case "hasSkuDetails": return skuDetailsReady;
                case "fetchSkuDetails": onLoadSkuDetails.run(); return null;
                // Methods returning boolean get false, because a null return for a primitive would
                // throw a NullPointerException when the proxy unboxes it.
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        }
    }

    private static BillingTask task(int id, String label, List<String> ran) {
        // The id given to BillingTask is the key used when a queued task is replaced.
        return new BillingTask(id) {
            @Override
            public void execute() {
                ran.add(label);
            }
        };
    }

    @Test
    public void queuedTasksRunInOrderOnceFetchSkusIsReady() {
        Billing billing = new Billing();
        QueuedTaskExecutor executor = new QueuedTaskExecutor(billing.state);
        List<String> ran = new ArrayList<>();
        executor.scheduleWithDefaults(true, task(201, "a", ran));
        executor.scheduleWithDefaults(true, task(202, "b", ran));
        executor.scheduleWithDefaults(true, task(203, "c", ran));
        shadowOf(getMainLooper()).idle();
        // Idling the looper runs nothing while hasSkuNames answers false.
        assertTrue(ran.isEmpty());

        billing.fetchSkusReady = true;
        executor.flushFetchSkusQueue();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("a", "b", "c"), ran);
        executor.shutdown();
    }

    @Test
    public void aTaskQueuedAgainUnderItsIdReplacesTheQueuedOne() {
        Billing billing = new Billing();
        QueuedTaskExecutor executor = new QueuedTaskExecutor(billing.state);
        List<String> ran = new ArrayList<>();
        executor.scheduleWithDefaults(true, task(301, "first", ran));
        executor.scheduleWithDefaults(true, task(302, "other", ran));
        executor.scheduleWithDefaults(true, task(301, "again", ran));

        billing.fetchSkusReady = true;
        executor.flushFetchSkusQueue();
        shadowOf(getMainLooper()).idle();
        // Queue [301 first, 302 other] plus 301 again gives [302 other, 301 again]: the old task
        // is dropped, and the new one joins at the back.
        assertEquals(asList("other", "again"), ran);
        executor.shutdown();
    }

    @Test
    public void skuTasksWaitForTheDetailsLoadTheExecutorStarts() throws Exception {
        Billing billing = new Billing();
        billing.fetchSkusReady = true;
        QueuedTaskExecutor executor = new QueuedTaskExecutor(billing.state);
        CountDownLatch loaded = new CountDownLatch(1);
        // Stands in for the details load: it marks the details ready, flushes the waiting tasks
        // and releases the latch.
        billing.onLoadSkuDetails = () -> {
            billing.skuDetailsReady = true;
            executor.flushSkuDetailsQueue();
            loaded.countDown();
        };
        List<String> ran = new ArrayList<>();

        executor.scheduleTask(true, task(401, "price", ran));
        // Waits on the latch because fetchSkuDetails may be called off the test thread.
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("price"), ran);
        executor.shutdown();
    }
}
