/*
 * Checks two notification actions against TestApp instead of the full app. The payment receiver
 * opens the subscription management page with ACTION_VIEW. TrialSkipActivity passes its action on
 * to MainActivity, unless PremiumSlidesActivity has already marked the broadcast as received.
 */
package com.syvano.hypervpn.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syvano.hypervpn.base.utils.TrialSkipActivity;
import com.syvano.hypervpn.mobile.activities.MainActivity;
import com.syvano.hypervpn.mobile.activities.PremiumSlidesActivity;
import com.syvano.purchases.PurchasesManager;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.consent.TrialSkipHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class NotificationActionsTest {

    @Test
    public void fixPaymentActionOpensTheSubscriptionPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the application as context, so the started activity
        // is read from the application's shadow.
        new ConnectionFixPaymentReceiver().onReceive(app, new Intent("com.syvano.hypervpn.FIX_PAYMENT_BROADCAST_ACTION"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(PurchasesManager.getManageUrl(app), opened.getDataString());
    }

    @Test
    public void trialSkipActionOpensTheMainScreenUnlessTheSlidesTookIt() {
        Application app = RuntimeEnvironment.getApplication();
        String action = TrialSkipHelper.Companion.getTrialSkipAction();
        Robolectric.buildActivity(TrialSkipActivity.class, new Intent(app, TrialSkipActivity.class).setAction(action)).create();

        // The forwarded intent keeps the trial-skip action, so MainActivity can tell why it was
        // opened.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(action, opened.getAction());

        // With the flag set, a second identical launch must start nothing. getNextStartedActivity
        // returns null because the first launch's intent was already taken above.
        PremiumSlidesActivity.Companion.setBroadcastReceived(true);
        Robolectric.buildActivity(TrialSkipActivity.class, new Intent(app, TrialSkipActivity.class).setAction(action)).create();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
