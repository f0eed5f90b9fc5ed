/*
 * Checks the free-time arithmetic of the singleton VPN timer. Starting from five saved minutes, a
 * tick is expected to raise the allowed time to 15 minutes, and the initial grant to 45.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VpnTimerHandlerTest {

    @Test
    public void allowedFreeTimeGrowsByTheRewardStepAndTheBonus() {
        Application app = RuntimeEnvironment.getApplication();
        VpnTimerHandler timer = VpnTimerHandler.INSTANCE;
        timer.initPreferences(app);
        timer.saveAllowedFreeTime(TimeUnit.MINUTES.toMillis(5));
        // Lets delayed work posted on the main looper run before the reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        timer.tickFreeTime();
        // 5 + 10 = 15 minutes, so a tick adds ten minutes here.
        assertEquals(TimeUnit.MINUTES.toMillis(15), timer.getAllowedFreeTime(true));
        timer.grantInitialFreeTime();
        // 15 + 30 = 45 minutes, so the grant adds thirty.
        assertEquals(TimeUnit.MINUTES.toMillis(45), timer.getAllowedFreeTime(true));
    }
}
