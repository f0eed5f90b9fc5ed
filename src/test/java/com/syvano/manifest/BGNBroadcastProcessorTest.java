/*
 * Runs on the test application, which is not debuggable, and sends four debug command broadcasts
 * straight to BGNBroadcastProcessor. It checks that each one is answered only with the
 * release-build log line. None of them may change the purchase flags, the current purchase state
 * or the marker files in the files directory, and none may show a toast.
 */
package com.syvano.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.syvano.core.LaunchTest;
import com.syvano.purchases.PurchasesManager;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import billing.PurchaseState;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BGNBroadcastProcessorTest {

    /**
     * Counts the log lines under the processor's tag that begin with its release-build message,
     * one per broadcast handled.
     */
    private static long releaseAnswers() {
        return ShadowLog.getLogsForTag("BGNBroadcastProcessor").stream()
                .filter(l -> l.msg.startsWith("Broadcast received on release build")).count();
    }

    @Test
    public void onThisBuildTheDebugCommandsLeaveThePurchaseStateAsItIs() throws Exception {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        // The test relies on a non-debuggable app, so it first checks that the debuggable flag is
        // clear.
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        PurchaseState before = PurchasesManager.getCurrentState();

        for (String command : new String[]{"246362253", "246446673", "2463472253", "24686446673"}) {
            // An explicit component sends each broadcast to the processor, with the command
            // carried as the host part of a content URI.
            app.sendBroadcast(new Intent().setComponent(new ComponentName(app, BGNBroadcastProcessor.class))
                    .setData(Uri.parse("content://" + command)));
        }
        // Handling may finish later, so the test waits until all four answers are logged before
        // checking that nothing else changed.
        LaunchTest.waitFor(() -> releaseAnswers() == 4);

        assertEquals(4, releaseAnswers());
        assertFalse(PurchasesManager.forcePremium);
        assertFalse(PurchasesManager.ignorePurchases);
        assertFalse(PurchasesManager.isPremiumActive());
        // The same instance, not just an equal one, so the state object was never replaced.
        assertSame(before, PurchasesManager.getCurrentState());
        assertFalse(new File(app.getFilesDir(), "activatepurchasesforbgnapps").exists());
        assertFalse(new File(app.getFilesDir(), "ignorepurchases").exists());
        assertNull(ShadowToast.getLatestToast());
    }
}
