package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.AnalyticsTracker;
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

import java.util.concurrent.TimeUnit;

import app.consent.SharedPrefsStore;
import consent.ui.ConsentAdapter;
import helpers.SetupState;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = TestApp.class)
public class NewSetupWizardActivityTest {
    private static String shownPage(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.setupwizard_fragment_content)
                .getClass().getSimpleName();
    }

    @Test
    public void welcomeThenConsentListThenAgreeCompletesTheSetup() throws Exception {
        SharedPrefsStore.Companion.initPrefs(RuntimeEnvironment.getApplication());
        NewSetupWizardActivity activity = Robolectric.buildActivity(NewSetupWizardActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.setupwizard_button);
        assertEquals("SetupWizardWelcomeFragment", shownPage(activity));
        Spanned terms = (Spanned) ((TextView) activity.findViewById(R.id.tc_text)).getText();
        assertEquals(2, terms.getSpans(0, terms.length(), ClickableSpan.class).length);

        button.performClick();
        assertFalse(button.isEnabled());
        ShadowLooper.idleMainLooper();
        assertEquals("ConsentFragment", shownPage(activity));
        RecyclerView list = activity.findViewById(R.id.consent_recyclerview);
        for (int i = 0; i < 500 && !(list.getAdapter() instanceof ConsentAdapter && button.isEnabled()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(button.isEnabled());
        assertEquals("Agree and continue", button.getText().toString());
        assertFalse(SetupState.isSetupCompleted());

        button.performClick();
        assertTrue(SetupState.isSetupCompleted());
        assertTrue(AnalyticsTracker.isInitialized());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getResultIntent();
        assertEquals(PremiumSlidesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.syvano.hypervpn.FROM_CONSENT", next.getAction());
    }
}
