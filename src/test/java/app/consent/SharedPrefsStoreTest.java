/*
 * Checks that the process-wide consent preferences store starts unopened, answers defaults before
 * initPrefs, and after initPrefs keeps connection counters, flags and the popup state in the
 * default preferences XML file, where a restarted app would read them. freshProcess clears the
 * store's static fields by reflection before each test. onDiskAfterWrites polls that file until
 * the key written last shows up, so the test also passes when the writes land after the calls
 * return.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.internal.util.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsStoreTest {

    /** The store is process-wide: start each test as a fresh process does, with nothing opened yet. */
    @Before
    public void freshProcess() throws Exception {
        // These names must match the store's declared static fields; otherwise getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        for (String name : new String[]{"prefs", "editor", "prefsName"}) {
            Field field = SharedPrefsStore.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the fields are static.
            field.set(null, null);
        }
    }

    /** What a restarted app reads: the preferences file on disk, once the writes have reached it. */
    private static Map<String, ?> onDiskAfterWrites(Context context, String lastKey) throws Exception {
        // The default preferences file is named after the package, plus "_preferences.xml", under
        // shared_prefs in the data directory.
        File file = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        Map<String, ?> values = new HashMap<>();
        // Gives up after 10 seconds; with a 50 ms sleep per pass that is at most about 200 reads.
        long end = System.currentTimeMillis() + 10_000L;
        // The caller passes the key it wrote last, so its presence is taken to mean the earlier
        // writes are on disk too.
        while (!values.containsKey(lastKey) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            try (InputStream in = new FileInputStream(file)) {
                // A missing or half-written file makes the parse throw, and the loop simply tries
                // again.
                values = XmlUtils.readMapXml(in);
            } catch (Exception notWrittenYet) {
                // not there yet, or still being written
            }
        }
        // On timeout this returns whatever was last parsed, possibly an empty map, so the
        // assertions report the missing values.
        return values;
    }

    @Test
    public void flagsAndCountersTheMainScreenKeepsReachTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SharedPrefsStore.Companion.isPrefsReady());
        // Before initPrefs, getPrefIfReady hands back the default it was given.
        assertFalse(SharedPrefsStore.Companion.getPrefIfReady("FIRST_CONNECTION", false));
        SharedPrefsStore.Companion.initPrefs(context);
        assertTrue(SharedPrefsStore.Companion.isPrefsReady());
        assertFalse(SharedPrefsStore.Companion.shouldShowPopup());

        SharedPrefsStore.Companion.incrementConnectedCount();
        SharedPrefsStore.Companion.incrementConnectedCount();
        SharedPrefsStore.Companion.putPref("FIRST_CONNECTION", true, true, null);
        SharedPrefsStore.Companion.setStandardPeriod();
        // Two connections, FIRST_CONNECTION and the standard period together make the popup due.
        assertTrue(SharedPrefsStore.Companion.shouldShowPopup());
        SharedPrefsStore.Companion.markPopupShown();

        Map<String, ?> onDisk = onDiskAfterWrites(context, "popup_shown");
        // The count is compared with an Integer, so it must be stored as an int, not a long.
        assertEquals(2, onDisk.get("connected_count"));
        assertEquals(true, onDisk.get("FIRST_CONNECTION"));
        assertEquals(true, onDisk.get("STANDARD_PERIOD"));
        assertEquals(true, onDisk.get("popup_shown"));
        // markPopupShown stops the popup from being due again.
        assertFalse(SharedPrefsStore.Companion.shouldShowPopup());
        assertTrue(SharedPrefsStore.Companion.isStandardPeriod());
    }
}
