/*
 * Tests how purchases are restored at start-up from the encrypted backup store and from the
 * backend check. Each test resets billing, counts finished purchase checks through a listener and
 * starts the backup store. Tests that start billing first set up the store's purchases and point
 * the backend at a local address through ApiConfig.REDIRECT_PROPERTY, because both must be in
 * place before initialize runs. startBilling then waits for a finished check and a settled state,
 * after which the test asserts premium or free.
 */
package com.syvano.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.webservice.AesCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import billing.PurchaseListener;
import network.ApiConfig;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestApp.class)
public class RestoreTest {
    private Application app;
    private int checksFinished;
    /**
     * Set only by the server test; tearDown stops it when present.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Billing.reset();
        app = RuntimeEnvironment.getApplication();
        // Only the finished-check callback is overridden; the others keep PurchaseListener's
        // defaults.
        PurchasesManager.addStateListener(new PurchaseListener() {
            @Override
            public void onPurchasesCheckFinished() {
                checksFinished++;
            }
        });
        Billing.startBackupStore(app);
    }

    @After
    public void tearDown() throws Exception {
        // stop(0) closes the server without waiting for open exchanges.
        if (server != null) server.stop(0);
        Billing.reset();
    }

    private void startBilling() throws InterruptedException {
        PurchaseModule.getInstance(app, "test_key").initialize();
        // A finished check alone is not enough, because the state may still be one of the UNKNOWN
        // states; the wait also needs its name to have moved on.
        Billing.waitFor("the purchase check", () -> checksFinished > 0 && !PurchasesManager.getCurrentState().name().startsWith("UNKNOWN"));
    }

    @Test
    public void theBackupStoreKeepsPurchasesEncryptedAndGivesThemBack() throws Exception {
        // The same purchase object is stored and later compared with what the backup store hands
        // back.
        Purchase purchase = PaidStore.addPaid("premium_monthly", "GPA.5");
        BGNBackupAgent.putSubscriptions(Collections.singletonList(purchase));
        // Writes reach the store asynchronously, so each step waits until the read side shows it.
        Billing.waitFor("the stored purchase", () -> !BGNBackupAgent.getSubscriptions().isEmpty());

        assertEquals(Collections.singletonList(purchase), BGNBackupAgent.getSubscriptions());
        // The backup lives in the "pref_subscription_data" preferences under key "a"; the order id
        // must be absent from the raw text but present once decrypted with AesCrypto.
        String stored = app.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE).getString("a", "");
        assertFalse(stored.contains("GPA.5"));
        assertTrue(AesCrypto.decrypt(stored).contains("GPA.5"));

        // Setting the state and removing the purchase go through the same store and are awaited
        // the same way.
        BGNBackupAgent.setState(AnalyticsTracker.ACCOUNT_HOLD);
        Billing.waitFor("the stored state", () -> BGNBackupAgent.getState() == AnalyticsTracker.ACCOUNT_HOLD);
        BGNBackupAgent.removeSubscriptions(Collections.singletonList(purchase));
        Billing.waitFor("the removal", () -> BGNBackupAgent.getSubscriptions().isEmpty());
    }

    @Test
    public void aNetworkErrorInTheAccountHoldCheckLeavesTheUserFree() throws Exception {
        // After the store is cleared, only the backed-up copy of the purchase remains for start-up
        // to check against the backend.
        BGNBackupAgent.putSubscriptions(Collections.singletonList(PaidStore.addPaid("premium_monthly", "GPA.6")));
        Billing.waitFor("the stored purchase", () -> !BGNBackupAgent.getSubscriptions().isEmpty());
        PaidStore.clear();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, "http://127.0.0.1:" + closedPort);

        startBilling();

        // The failed check leaves the state at AnalyticsTracker.SUBSCRIBED with premium off.
        assertEquals(AnalyticsTracker.SUBSCRIBED, PurchasesManager.getCurrentState());
        assertFalse(PurchasesManager.isPremiumActive());
    }

    @Test
    public void aPaidSubscriptionTheServerConfirmsIsRestoredAsPremium() throws Exception {
        // Here the store still holds the paid purchase when billing starts.
        PaidStore.addPaid("premium_monthly", "GPA.7");
        Instant now = Instant.now();
        // An expiry thirty days ahead and a purchase one day back put the current time inside the
        // entitlement's period.
        String expires = now.plus(30, ChronoUnit.DAYS).toString();
        String bought = now.minus(1, ChronoUnit.DAYS).toString();
        // The reply is JSON holding the request time in milliseconds, a "premium" entitlement for
        // premium_monthly, and the matching subscription record.
        byte[] body = ("{\"request_date_ms\":" + now.toEpochMilli() + ",\"subscriber\":{"
                + "\"entitlements\":{\"premium\":{\"expires_date\":\"" + expires + "\",\"product_identifier\":\"premium_monthly\",\"purchase_date\":\"" + bought + "\"}},"
                + "\"subscriptions\":{\"premium_monthly\":{\"expires_date\":\"" + expires + "\",\"purchase_date\":\"" + bought + "\",\"period_type\":\"normal\",\"store\":\"play_store\",\"is_sandbox\":false}}}}")
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so every request under /v1/subscribers/ gets this reply;
        // the exact body length is sent before the body.
        server.createContext("/v1/subscribers/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The backend base URL is redirected to the port the server actually bound.
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        startBilling();

        // The confirmed subscription ends in AnalyticsTracker.NO_SUBSCRIPTIONS with premium
        // active.
        assertEquals(AnalyticsTracker.NO_SUBSCRIPTIONS, PurchasesManager.getCurrentState());
        assertTrue(PurchasesManager.isPremiumActive());
    }
}
