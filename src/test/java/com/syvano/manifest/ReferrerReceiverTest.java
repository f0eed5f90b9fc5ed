package com.syvano.manifest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syvano.core.LaunchTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.ProcessSafePreferences;

/**
 * The install referrer broadcast through the manifest's receiver, in the manifest's application.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    private static final String REFERRER = "com.example.analyticsmodule.UTM_DATA";
    private static final String PROCESSED = "com.example.analyticsmodule.REFERRER_PROCESSED_KEY";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The default preferences are kept for the process: each test's referrer is forgotten. */
    private final SharedPreferences kept = ProcessSafePreferences.getDefaultPrefs(app);

    @Before
    @After
    public void forgetTheReferrer() {
        kept.edit().remove(REFERRER).remove(PROCESSED).commit();
    }

    private void sendReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
    }

    /**
     * A new user's install: the receiver keeps the referrer it is given (its event waits for the
     * privacy note, as every event does) and marks it handled, so a later referrer is not taken.
     */
    @Test
    public void theReferrerGivenIsKeptAndALaterOneIsNotHandled() throws Exception {
        sendReferrer("utm_source=google&utm_medium=cpc");
        LaunchTest.waitFor(() -> kept.contains(PROCESSED));
        assertEquals("utm_source=google&utm_medium=cpc", kept.getString(REFERRER, null));

        sendReferrer("utm_source=newsletter&utm_medium=email");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals("utm_source=google&utm_medium=cpc", kept.getString(REFERRER, null));
    }
}
