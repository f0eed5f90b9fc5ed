/*
 * Checks that ThreadHelper runs background work on a thread named DrateZa_worker. A background
 * call made from that thread runs inline, and work passed to runOnMainThread is queued on the main
 * looper.
 */
package app.drateza.core;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadHelperTest {

    @Test
    public void backgroundWorkRunsOnTheWorkerAndHandsBackToTheMainThread() throws Exception {
        // Synchronized because both the worker and the main thread add to it.
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(ThreadHelper.runInBackground(() -> {
            steps.add(Thread.currentThread().getName());
            ThreadHelper.runInBackground(() -> steps.add("inline on " + Thread.currentThread().getName()));
            ThreadHelper.runOnMainThread(() -> steps.add("main " + ThreadHelper.isMainThread()));
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The main-thread step sits in the Robolectric main looper until it is idled; without this
        // the third entry would be missing.
        shadowOf(getMainLooper()).idle();

        // The nested entry comes before the main one and names the worker, so it ran inline before
        // its call returned.
        assertEquals(asList("DrateZa_worker", "inline on DrateZa_worker", "main true"), steps);
    }
}
