/*
 * Checks that calls on the timer service's AIDL interface reach registered TimerCallback objects
 * in the order they were made. inOtherProcess wraps a local binder in a new Binder whose
 * onTransact forwards to transact. Stub.asInterface therefore finds no local interface and returns
 * a proxy, and every call is marshalled through Parcels. The main looper is idled before the check
 * because the events reach the callbacks on the main thread.
 */
package com.syvano.hypervpn.base.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OpenVPNTimerServiceTest {

    /**
     * The VPN service runs in its own process: it reaches the timer service through the binder's
     * proxy.
     */
    public static IBinder inOtherProcess(IBinder local) {
        // Only onTransact is overridden, and the forwarded call writes into the same reply Parcel
        // that the proxy then reads.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void timerEventsFromTheVpnServiceReachTheScreensOnTheMainThread() throws Exception {
        OpenVPNTimerService service = Robolectric.setupService(OpenVPNTimerService.class);
        IOpenVPNTimerService timer = IOpenVPNTimerService.Stub.asInterface(inOtherProcess(service.onBind(null)));
        List<String> shown = new ArrayList<>();
        TimerCallback screen = new TimerCallback() {
            @Override
            public void onTimerTick(long elapsed, long remaining) {
                shown.add(elapsed + "/" + remaining);
            }

            @Override
            public void onTimerUpdated() {
                shown.add("started");
            }

            @Override
            public void onTimerFinished() {
                shown.add("finished");
            }
        };
        OpenVPNTimerService.addCallback(screen);

        // Three calls in sequence. The expected list joins elapsed 5000 and remaining 60000 as
        // 5000/60000, between started and finished.
        timer.sendTimerStarted();
        timer.sendRemainingTime(5000L, 60000L);
        timer.sendTimerFinished();
        shadowOf(Looper.getMainLooper()).idle();
        OpenVPNTimerService.removeCallback(screen);

        assertEquals(Arrays.asList("started", "5000/60000", "finished"), shown);
        // The service keeps the last remaining value sent, 60000, after the callback is removed.
        assertEquals(60000L, OpenVPNTimerService.getRemainingTime());
    }
}
