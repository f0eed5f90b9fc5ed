package ads;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.syvano.core.BaseApplication;
import com.syvano.core.BgnBaseActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.remoteconfig.ConfigCallback;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigHandler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application of the ad tests: a BaseApplication that serves the remote config the way
 * HyperVPN does, through a RemoteConfigHandler.
 */
public class AdsTestApp extends BaseApplication implements RemoteConfig {
    private RemoteConfigHandler remoteConfigHandler;

    /** Made on first use, so that a test can fill the config "server" before the fetch. */
    private RemoteConfigHandler remoteConfig() {
        if (remoteConfigHandler == null) remoteConfigHandler = new RemoteConfigHandler(this);
        return remoteConfigHandler;
    }

    @Override
    public String getAppName() {
        return "HyperVPN";
    }

    @Override
    public boolean shouldWrapContext() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean isFailed() {
        return remoteConfig().isFailed();
    }

    @Override
    public boolean isActivated() {
        return remoteConfig().isActivated();
    }

    @Override
    public void addListener(ConfigCallback listener) {
        remoteConfig().addListener(listener);
    }

    @Nullable
    @Override
    public FirebaseRemoteConfigValue getConfigValue(String key) {
        return remoteConfig().getConfigValue(key);
    }

    /** A screen of the app. */
    public static class Screen extends BgnBaseActivity {
    }

    /** Gives the ad threads and the main looper half a second, for checking that nothing happens. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper (and its clock) until done holds; ad work also runs on other threads. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
