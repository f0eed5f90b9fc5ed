package testing;

import android.app.Instrumentation;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Unbinding a service does not call the connection's onServiceDisconnected, as on Android
 * (Robolectric calls it by default). The VPN service answers a lost timer connection by unbinding
 * it, so with Robolectric's default a service left by one test would unbind forever in a later one.
 * Named in robolectric.properties, so every test runs with it.
 */
@Implements(Instrumentation.class)
public class AndroidUnbind extends ShadowInstrumentation {
    public AndroidUnbind() {
        setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
