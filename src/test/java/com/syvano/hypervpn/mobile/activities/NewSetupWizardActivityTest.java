/*
 * Drives the setup wizard under Robolectric with the main looper paused. The first test steps from
 * the welcome page to the consent list and then taps Agree, checking that setup is stored as
 * complete, that analytics start and the result intent for the premium slides screen. The helpers
 * shownPage, awaitConsentList and personalisedAdsOption bring the wizard to its consent list and
 * open the Advertising item. npa reads the ad request's network extra, and restart builds a new
 * AdRequestHandler over the stored choice. The second test uses these to check that toggling the
 * switch changes later ad requests and that the choice survives a simulated restart.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.syvano.ads.AdRequestHandler;
import com.syvano.ads.DelegatingAdConfig;
import com.syvano.analytics.AnalyticsTracker;
import com.syvano.hypervpn.HyperVPN;
import com.syvano.hypervpn.R;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ads.AdManager;

import app.consent.SharedPrefsStore;
import consent.ui.ConsentAdapter;
import helpers.SetupState;
import network.ApiConfig;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestApp.class)
public class NewSetupWizardActivityTest {
    /**
     * Names the page by the simple class name of the fragment in the wizard's content container,
     * so a test can compare it with a plain string.
     */
    private static String shownPage(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.setupwizard_fragment_content)
                .getClass().getSimpleName();
    }

    /** Waits until the wizard's consent list is shown and read to its end (Agree enabled). */
    private static RecyclerView awaitConsentList(NewSetupWizardActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.consent_recyclerview);
        View button = activity.findViewById(R.id.setupwizard_button);
        // Uses a 30 s wall-clock deadline. On timeout the loop just ends and the list is still
        // returned, so the caller's next assertion is the one that fails.
        long end = System.currentTimeMillis() + 30_000L;
        // Both conditions are needed: a ConsentAdapter means the list has loaded, and an enabled
        // button means it has been read to its end.
        while (!(list.getAdapter() instanceof ConsentAdapter && button.isEnabled()) && System.currentTimeMillis() < end) {
            // The real sleep lets work on other threads progress, and idling the paused main
            // looper then runs up to 20 ms of posted tasks on the fake clock.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return list;
    }

    @Test
    public void welcomeThenConsentListThenAgreeCompletesTheSetup() throws Exception {
        // The consent preference store is set up before the activity is built, since SetupState
        // and the consent screen read it.
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        NewSetupWizardActivity activity = Robolectric.buildActivity(NewSetupWizardActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.setupwizard_button);
        assertEquals("SetupWizardWelcomeFragment", shownPage(activity));
        Spanned terms = (Spanned) ((TextView) activity.findViewById(R.id.tc_text)).getText();
        assertEquals(2, terms.getSpans(0, terms.length(), ClickableSpan.class).length);

        button.performClick();
        // The tap turns the button off at once. It only comes back on once awaitConsentList sees
        // the list read to its end.
        assertFalse(button.isEnabled());
        // With a paused looper the fragment change is only committed when the main looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals("ConsentFragment", shownPage(activity));
        awaitConsentList(activity);
        assertTrue(button.isEnabled());
        assertEquals("Agree and continue", button.getText().toString());
        // Reaching the consent list alone must not mark setup as done; only Agree does.
        assertFalse(SetupState.isSetupCompleted());

        button.performClick();
        assertTrue(SetupState.isSetupCompleted());
        assertTrue(AnalyticsTracker.isInitialized());
        assertTrue(activity.isFinishing());
        // Checks the intent the wizard hands back through setResult, not an activity it started.
        Intent next = shadowOf(activity).getResultIntent();
        assertEquals(PremiumSlidesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.syvano.hypervpn.FROM_CONSENT", next.getAction());
    }

    /** The wizard's consent list, the fallback file shown at once, with its Advertising item opened. */
    private static SwitchCompat personalisedAdsOption() throws Exception {
        NewSetupWizardActivity activity = Robolectric.buildActivity(NewSetupWizardActivity.class).setup().get();
        activity.findViewById(R.id.setupwizard_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = awaitConsentList(activity);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "Advertising", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // Idles so that the opened item's views are bound before they are searched.
        ShadowLooper.idleMainLooper();
        found.clear();
        list.findViewsWithText(found, "Show ads based on my interests", View.FIND_VIEWS_WITH_TEXT);
        return (SwitchCompat) found.get(0);
    }

    private static String npa() {
        // Builds a fresh ad request over the AdManager singleton each call. With no AdMobAdapter
        // extras bundle, or no npa key in it, the result is null.
        Bundle extras = new DelegatingAdConfig(AdManager.getInstance()).buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /** The next start's ads: a new process builds its own request handler over the stored choice. */
    private static void restart() {
        HyperVPN app = (HyperVPN) RuntimeEnvironment.getApplication();
        // Only the constructor's side effects matter here, since the new handler is not kept.
        new AdRequestHandler(app, app);
    }

    @Test
    @Config(application = HyperVPN.class)
    public void thePersonalisedAdsOptionReachesTheAdsAndShowsTheirChoiceAfterARestart() throws Exception {
        // The property is set before any screen reads ApiConfig and is cleared in finally, so
        // later tests never inherit it.
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, "http://127.0.0.1:1");
        try {
            SwitchCompat option = personalisedAdsOption();
            // The switch starts checked and the ad request carries no npa extra.
            assertTrue(option.isChecked());
            assertNull(npa());

            // Unchecking the switch makes the next request carry npa "1". After a restart the
            // switch still reads unchecked and the extra stays.
            option.performClick();
            assertEquals("1", npa());
            restart();
            assertFalse(personalisedAdsOption().isChecked());
            assertEquals("1", npa());

            // Checking it again removes the extra, and the checked state also survives the next
            // restart.
            personalisedAdsOption().performClick();
            assertNull(npa());
            restart();
            assertTrue(personalisedAdsOption().isChecked());
        } finally {
            System.clearProperty(ApiConfig.REDIRECT_PROPERTY);
        }
    }
}
