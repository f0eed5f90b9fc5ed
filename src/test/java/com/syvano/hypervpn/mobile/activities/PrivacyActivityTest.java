/*
 * Opens the privacy screen in TestApp and checks four things. Each switch holder's tap is stored:
 * the third-party SDK choice in ConsentPrefs, and the personalised-ads choice in AdManager and its
 * ad requests. The disclaimer's first link opens the privacy policy page, and the upgrade button
 * opens the premium screen.
 */
package com.syvano.hypervpn.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.syvano.ads.AdRequestHandler;
import com.syvano.ads.DelegatingAdConfig;
import com.syvano.hypervpn.R;
import com.syvano.purchases.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ads.AdManager;
import app.consent.ConsentPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PrivacyActivityTest {
    @Test
    public void switchesStoreTheChoicesAndThePolicyAndUpgradeOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a browser for https VIEW intents with the default category, so the policy link
        // resolves to an activity.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Builds the ad request handler with a null second argument before the screen, so the ads
        // switch has AdManager state to act on.
        new AdRequestHandler(app, null);
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();

        ViewGroup thirdParty = activity.findViewById(R.id.third_party_switch_holder);
        // The switch is the holder's first child, and the test taps the holder rather than the
        // switch itself.
        CompoundButton thirdPartySwitch = (CompoundButton) thirdParty.getChildAt(0);
        assertTrue(thirdPartySwitch.isChecked());
        thirdParty.performClick();
        assertFalse(thirdPartySwitch.isChecked());
        assertFalse(ConsentPrefs.isThirdPartySdksAllowed(app));

        activity.findViewById(R.id.personal_ads_switch_holder).performClick();
        assertFalse(AdManager.getInstance().isPersonalizedAdsEnabled());
        // Turning personalised ads off makes a freshly built request carry npa "1" in its
        // AdMobAdapter extras.
        assertEquals("1", new DelegatingAdConfig(AdManager.getInstance()).buildAdRequest()
                .getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        TextView disclaimer = activity.findViewById(R.id.privacy_disclaimer);
        ((Spanned) disclaimer.getText()).getSpans(0, disclaimer.length(), ClickableSpan.class)[0].onClick(disclaimer);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.vendor.example/privacy/"), policy.getData());

        activity.findViewById(R.id.upgrade).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
