/*
 * Checks the AppUtils helpers on small inputs, with each expected result written out. The helpers
 * covered are list difference and deduplication, inclusive range and clamp, map get-or-create and
 * conditional removal, queue draining, and cancelling a delayed task. The tests are independent of
 * each other, and only the last one waits on real time.
 */
package com.syvano.utils;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import util.BoundedQueue;
import util.KeyValue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void splitDifferenceAndDeduplicateKeepFirstOccurrences() {
        // [1,2,2,3] against [2,4] gives key [1,3], the items found only in the first list with
        // both 2s dropped, and value [4], the items found only in the second.
        KeyValue<List<Integer>, List<Integer>> diff = AppUtils.splitDifference(asList(1, 2, 2, 3), asList(2, 4));
        assertEquals(asList(1, 3), diff.getKey());
        assertEquals(asList(4), diff.getValue());
        // A null first list counts as empty, so everything in the second list lands in the value.
        diff = AppUtils.splitDifference(null, asList(5));
        assertEquals(emptyList(), diff.getKey());
        assertEquals(asList(5), diff.getValue());

        List<String> values = new ArrayList<>(asList("b", "a", "b", "c", "a"));
        // Each item is compared with the items already kept, so "b","a","b","c","a" keeps the
        // first b and the first a, giving b, a, c.
        AppUtils.deduplicate(values, String::equals);
        assertEquals(asList("b", "a", "c"), values);
        List<String> distinctByRule = new ArrayList<>(asList("a", "a"));
        // A rule that never matches removes nothing, even equal strings; with equalsIgnoreCase,
        // "A" is dropped as a repeat of "a".
        AppUtils.deduplicate(distinctByRule, (x, y) -> false);
        assertEquals(asList("a", "a"), distinctByRule);
        List<String> sameIgnoringCase = new ArrayList<>(asList("a", "A", "b"));
        AppUtils.deduplicate(sameIgnoringCase, String::equalsIgnoreCase);
        assertEquals(asList("a", "b"), sameIgnoringCase);
    }

    @Test
    public void rangeAndClampIncludeTheirBounds() {
        // Both bounds are inside the range: 5 and 10 pass for 5..10 while 4 and 11 fail. Clamp
        // moves 3 up to 5 and 12 down to 10, and leaves 7 alone.
        assertTrue(AppUtils.isInRange(5, 5, 10));
        assertTrue(AppUtils.isInRange(10, 5, 10));
        assertFalse(AppUtils.isInRange(4, 5, 10));
        assertFalse(AppUtils.isInRange(11, 5, 10));
        assertEquals(5, AppUtils.clamp(3, 5, 10));
        assertEquals(10, AppUtils.clamp(12, 5, 10));
        assertEquals(7, AppUtils.clamp(7, 5, 10));
    }

    @Test
    public void getOrCreateAndRemoveMatchingChangeOnlyWhatTheyMust() {
        Map<String, String> map = new HashMap<>();
        map.put("kept", "old");
        map.put("nulled", null);
        // An existing non-null value is returned untouched, while a key mapped to null counts as
        // missing, so the supplier's value is stored and returned.
        assertEquals("old", AppUtils.getOrCreate(map, "kept", () -> "new"));
        assertEquals("new", AppUtils.getOrCreate(map, "nulled", () -> "new"));
        assertEquals("new", map.get("nulled"));
        // With a null map, the supplier's value is returned directly.
        assertEquals("made", AppUtils.getOrCreate(null, "any", () -> "made"));

        List<Integer> numbers = new ArrayList<>(asList(1, 2, 3, 4));
        // Returns true when something was removed: the even numbers leave 1..4. A predicate that
        // matches nothing returns false.
        assertTrue(AppUtils.removeMatchingSafely(numbers, n -> n % 2 == 0));
        assertEquals(asList(1, 3), numbers);
        assertFalse(AppUtils.removeMatchingSafely(numbers, n -> n > 5));
    }

    @Test
    public void drainQueueConsumesInOrderAndKeepsWhatIsQueuedMeanwhile() {
        Queue<String> queue = new BoundedQueue<>(5);
        queue.offer("a");
        queue.offer("b");
        List<String> seen = new ArrayList<>();
        // "later" is offered while "a" is being consumed, but the drain must not reach it; only
        // the items queued at the start are seen, in order, and "later" stays in the queue.
        AppUtils.drainQueue(queue, item -> {
            seen.add(item);
            if (item.equals("a")) queue.offer("later");
        });

        assertEquals(asList("a", "b"), seen);
        assertEquals(asList("later"), new ArrayList<>(queue));
    }

    @Test
    public void cancelledDelayedTaskNeverRuns() throws Exception {
        AtomicBoolean cancelledRan = new AtomicBoolean();
        Runnable cancelled = () -> cancelledRan.set(true);
        CountDownLatch laterRan = new CountDownLatch(1);
        // Both tasks are scheduled, then the 100 ms task is cancelled by passing the same Runnable
        // instance.
        AppUtils.runAfterDelay(100L, cancelled);
        AppUtils.runAfterDelay(300L, laterRan::countDown);
        AppUtils.cancelTask(cancelled);

        // By the time the 300 ms task has run, the earlier task's time has passed, so the
        // cancelled task had its chance and must not have run.
        assertTrue(laterRan.await(5, TimeUnit.SECONDS));
        assertFalse(cancelledRan.get());
    }
}
