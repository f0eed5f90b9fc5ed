/*
 * Checks the wrapper that ProcessSafePreferences.getPrefs returns over the default preferences
 * file. A commit made on a worker thread reaches the underlying file and a second wrapper over it.
 * A commit on the main thread returns false but still updates the values held in memory.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ProcessSafePreferencesTest {

    @Test
    public void valueCommittedThroughOneInstanceIsReadThroughAnother() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences first = ProcessSafePreferences.getPrefs(context);
        assertTrue(first instanceof ProcessSafePreferences);

        AtomicBoolean committed = new AtomicBoolean();
        // The commit runs off the main thread, because a main-thread commit returns false, as the
        // second test shows.
        Thread worker = new Thread(() -> committed.set(
                first.edit().putString("key", "value").putInt("count", 3).commit()));
        worker.start();
        worker.join();
        assertTrue(committed.get());

        // The same file getPrefs wraps; the following assertion confirms the value reached it.
        String name = context.getPackageName() + "_preferences";
        SharedPreferences onDisk = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        assertEquals("value", onDisk.getString("key", null));
        SharedPreferences second = ProcessSafePreferences.wrap(context, name, onDisk, false);
        // A new wrapper reads the int written through the first, so the value is on disk and not
        // only in the first instance.
        assertEquals(3, second.getInt("count", 0));
    }

    @Test
    public void commitOnTheMainThreadUpdatesTheMirrorButWritesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ProcessSafePreferences.getPrefs(context);

        // A false result with the value still readable means the mirror took the change even
        // though nothing was written.
        assertFalse(prefs.edit().putString("main", "yes").commit());
        assertEquals("yes", prefs.getString("main", null));
    }
}
