/*
 * Exercises the editor of the ProcessSafePreferences wrapper: per-key listeners, null puts acting
 * as removal, clear combined with puts, and reloads driven by broadcasts from another process.
 * Listeners are registered statically on ProcessSafePreferences and receive PrefWriteFailure
 * values that carry the key and the value. The broadcast test plays both sides:
 * MultiProcessBroadcastSender posts the change intent, and the test sends it again under another
 * process name so this process reloads the file.
 */
package app.prefs;

import static android.os.Looper.getMainLooper;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvano.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyListenerHearsValuesAppliedUntilRemoved() {
        SharedPreferences prefs = ProcessSafePreferences.getPrefs(app);
        List<String> heard = new ArrayList<>();
        // The change record's key and value are joined as "key=value", to compare with the
        // expected list.
        AppUtils.ItemAction<PrefWriteFailure> listener = change -> heard.add(change.getKey() + "=" + change.getValue());

        ProcessSafePreferences.addListener("free_time", listener);
        prefs.edit().putLong("free_time", 30L).apply();
        ProcessSafePreferences.removeListener("free_time", listener);
        // Applied after the listener is removed, so only the first value is heard; the stored
        // value still becomes 60.
        prefs.edit().putLong("free_time", 60L).apply();

        assertEquals(singletonList("free_time=30"), heard);
        assertEquals(60L, prefs.getLong("free_time", 0L));
    }

    @Test
    public void puttingNullRemovesTheKeyLikeRemove() {
        SharedPreferences prefs = ProcessSafePreferences.getPrefs(app);
        prefs.edit().putString("token", "abc").putString("name", "x").apply();
        // A null put and a remove in the same edit both leave the key absent.
        prefs.edit().putString("token", null).remove("name").apply();

        assertNull(prefs.getString("token", null));
        assertFalse(prefs.contains("name"));
    }

    @Test
    public void valuesPutAfterClearAreReadBack() {
        SharedPreferences prefs = ProcessSafePreferences.getPrefs(app);
        prefs.edit().putString("old", "x").apply();
        // As with SharedPreferences, clear runs before the puts of its edit whatever the call
        // order, so "token" survives and only "old" is gone.
        prefs.edit().clear().putString("token", "abc").apply();

        assertEquals("abc", prefs.getString("token", null));
        assertFalse(prefs.contains("old"));
    }

    @Test
    public void broadcastFromAnotherProcessReloadsTheFile() throws Exception {
        ProcessSafePreferences.init(app);
        MultiProcessBroadcastSender sender = new MultiProcessBroadcastSender(app);
        // The raw file, reached through the base context, so these writes bypass the wrapper.
        SharedPreferences disk = app.getBaseContext().getSharedPreferences("timer_prefs", Context.MODE_PRIVATE);
        SharedPreferences prefs = ProcessSafePreferences.wrap(app, "timer_prefs", disk, true);
        disk.edit().putLong("free_time", 90L).commit();
        // The wrapper still answers 0 because it has not reloaded since the direct commit.
        assertEquals(0L, prefs.getLong("free_time", 0L));

        sender.sendBroadcastNow("timer_prefs");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        // The sent intent names the preferences file and the sender's process.
        assertEquals("timer_prefs", broadcast.getStringExtra("BGNPrefsNameExtra"));
        assertEquals(AppUtils.getProcessName(app), broadcast.getStringExtra("BGNProcessNameExtra"));

        // Sent again with a ":vpn" process name, so it comes from a process other than this one
        // and should make the wrapper reload.
        app.sendBroadcast(new Intent(broadcast).putExtra("BGNProcessNameExtra", app.getPackageName() + ":vpn"));
        // Delivery happens on the main looper, but the reload may finish later, so the check polls
        // every 20 ms for up to 5 seconds.
        shadowOf(getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 5000;
        while (prefs.getLong("free_time", 0L) != 90L && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(90L, prefs.getLong("free_time", 0L));

        // The other process deletes the key; its broadcast marks the key as deleted (1).
        disk.edit().remove("free_time").commit();
        Bundle deleted = new Bundle();
        deleted.putInt("free_time", 1);
        app.sendBroadcast(new Intent(broadcast).putExtra("BGNProcessNameExtra", app.getPackageName() + ":vpn")
                .putExtra("BGNExtraPrefsIgnoredKeys", deleted));
        shadowOf(getMainLooper()).idle();
        // Polls again until the reload drops the key that the broadcast reported deleted.
        deadline = System.currentTimeMillis() + 5000;
        while (prefs.contains("free_time") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertFalse(prefs.contains("free_time"));
    }
}
