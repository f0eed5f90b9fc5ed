/*
 * Shows the privacy settings screen: a disclaimer with an embedded privacy policy link, two
 * switches for third-party data sharing and personalized ads, and an upgrade row shown only to
 * non-premium users. onCreate inflates the layout and pads it for the status bar. It then wires
 * each switch holder to a handler that toggles the switch, stores or applies the choice and logs
 * an analytics event, and finally calls refreshPremiumViews. When the inherited purchase flow
 * reports a change through onPurchasesUpdated, refreshPremiumViews runs again so the upgrade and
 * remove-ads rows match the current state.
 */
package com.syvano.hypervpn.mobile.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.hypervpn.R;
import com.syvano.hypervpn.base.utils.alertdialog.SpanFormatter;
import com.syvano.purchases.PurchaseActivity;
import com.syvano.purchases.Purchases;
import com.syvano.analytics.AnalyticsTracker;

import app.consent.ConsentPrefs;

import java.util.List;

import ads.AdManager;

public class PrivacyActivity extends PurchaseActivity {
    /**
     * Looked up once in onCreate; refreshPremiumViews dereferences it, so it must not run before
     * that lookup.
     */
    private View upgradeView;

    /**
     * The upgrade rows follow premium status, while the remove-ads row follows
     * isRemoveAdsAvailable on its own, so a premium user can still see it; the upgrade click
     * listener is set only while the row is shown.
     */
    private void refreshPremiumViews() {
        // Refresh premium views.
        if (!Purchases.isPremium()) {
            com.syvano.utils.ViewUtils.setVisible(upgradeView);
            com.syvano.utils.ViewUtils.setVisible(findViewById(R.id.upgrade_details));
            upgradeView.setOnClickListener(this::openPremium);
        } else {
            upgradeView.setOnClickListener(null);
            com.syvano.utils.ViewUtils.setGone(upgradeView);
            com.syvano.utils.ViewUtils.setGone(findViewById(R.id.upgrade_details));
        }

        if (Purchases.isRemoveAdsAvailable()) {
            findViewById(R.id.removeAdsLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.removeAdsLayout).setVisibility(View.GONE);
        }
    }

    private void openPremium(View view) {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    /**
     * The switch holds the state: it is toggled first, then its new isChecked value is both stored
     * and logged, so all three agree. Example: switch off, tap the holder, the switch turns on,
     * and true is stored and sent as user_choice.
     */
    private void onThirdPartySwitchClicked(SwitchCompat thirdPartySwitch, View v) {
        thirdPartySwitch.toggle();
        ConsentPrefs.setThirdPartySharingEnabled(this, thirdPartySwitch.isChecked());

        AnalyticsTracker.createPrefixedEvent(getApplicationContext(), "Privacy_screen_third_party_switch")
                .addParam("user_choice", thirdPartySwitch.isChecked())
                .log();
    }

    /**
     * Reads the switch's current checked state, so it must run after the toggle.
     */
    private void applyPersonalAdsConsent(SwitchCompat personalAdsSwitch, AdManager config) {
        config.setPersonalizedAds(this, personalAdsSwitch.isChecked());
    }

    /**
     * With no AdManager instance the switch still flips and the event is still logged, but the
     * choice is not passed to any config.
     */
    private void onPersonalAdsClicked(SwitchCompat personalAdsSwitch, View v) {
        personalAdsSwitch.toggle();
        AdManager.wrappedInstance().ifPresent(config -> applyPersonalAdsConsent(personalAdsSwitch, config));

        AnalyticsTracker.createPrefixedEvent(getApplication(), "Privacy_screen_personal_ads_switch")
                .addParam("user_choice", personalAdsSwitch.isChecked())
                .log();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.activity_privacy, null);
        setContentView(view);

        // From API 23 the layout draws under the status bar, and the listener below pads the root
        // by the top inset instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setFitsSystemWindows(true);
            com.syvano.utils.ViewUtils.addSystemUiFlags(view, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                // Ensures the top padding is added only once; without it, each later inset pass
                // would stack more padding.
                private boolean insetApplied = false;

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // A zero top inset is skipped without setting the flag, so padding waits for
                    // the first real value. Example: a first call with top 0 does nothing, and a
                    // later call with top 63 adds 63 px once.
                    if (!insetApplied && insets.getSystemWindowInsetTop() != 0) {
                        com.syvano.utils.ViewUtils.addPaddingTop(view, insets.getSystemWindowInsetTop());
                        insetApplied = true;
                    }
                    // Returns the insets with the top set to 0 so children do not apply the status
                    // bar offset a second time; left, right and bottom pass through unchanged.
                    return insets.replaceSystemWindowInsets(
                            insets.getSystemWindowInsetLeft(),
                            0,
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                }
            });
        }

        upgradeView = findViewById(R.id.upgrade);

        // Both the support and the platform action bars are hidden, whichever one the theme
        // provides.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (getActionBar() != null)
            getActionBar().hide();

        //Get string resource and fill it
        int iconPurpleColor = Color.parseColor("#C08FFF");
        TextView disclaimerTv = findViewById(R.id.privacy_disclaimer);
        ViewGroup thirdPartySwitchButtonHolder = findViewById(R.id.third_party_switch_holder);
        ViewGroup personalAdsSwitchButtonHolder = findViewById(R.id.personal_ads_switch_holder);
        CharSequence disclaimerTextSpanned = SpanFormatter.format(this,
                R.string.privacy_screen_disclaimer_message,
                new int[]{R.string.privacy_policy_link},
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        //Open url
                        Intent privacyPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy/"));
                        // Starts an activity only when some app can handle the intent; the click
                        // event is logged either way.
                        if (privacyPolicy.resolveActivity(widget.getContext().getPackageManager()) != null) {
                            startActivity(privacyPolicy);
                        }

                        AnalyticsTracker.createPrefixedEvent(widget.getContext(), "Privacy_screen_privacy_policy_click").log();
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Keeps the link text free of an underline.
                        ds.setUnderlineText(false);
                    }
                },
                new ForegroundColorSpan(iconPurpleColor));

        //Set text and also color link
        disclaimerTv.setText(disclaimerTextSpanned);

        //Make link clickable
        disclaimerTv.setMovementMethod(LinkMovementMethod.getInstance());

        //Get switch button and initialize it
        SwitchCompat thirdPartySwitchButton = (SwitchCompat) thirdPartySwitchButtonHolder.getChildAt(0);
        // Starts from the stored consent. The holder, not the switch, receives the clicks, and the
        // switch is taken to be the holder's first child.
        thirdPartySwitchButton.setChecked(ConsentPrefs.isThirdPartySdksAllowed(this));
        thirdPartySwitchButtonHolder.setOnClickListener(v -> onThirdPartySwitchClicked(thirdPartySwitchButton, v));

        SwitchCompat personalAdsSwitchButton = (SwitchCompat) personalAdsSwitchButtonHolder.getChildAt(0);
        // Shows checked when no AdManager instance exists.
        personalAdsSwitchButton.setChecked((Boolean) AdManager.wrappedInstance().map(AdManager::isPersonalizedAdsEnabled).orElse(Boolean.TRUE));
        // Same pattern as the third-party switch, but the choice is applied through AdManager only
        // when an instance exists.
        personalAdsSwitchButtonHolder.setOnClickListener(v -> onPersonalAdsClicked(personalAdsSwitchButton, v));

        // Update premium views.
        refreshPremiumViews();
    }

    /**
     * Both event-name getters return null, and the purchase callbacks below are empty. Only
     * onPurchasesUpdated reacts here.
     */
    @Override
    protected String getTargetEventName() {
        return null;
    }

    @Override
    protected String getDefaultEventName() {
        return null;
    }

    @Override
    public void onPurchaseUpdated(@Nullable Purchase purchase) {

    }

    @Override
    public void onPurchaseFailed(@Nullable Purchase purchase) {

    }

    @Override
    public void onPurchaseCancelled(@Nullable Purchase purchase) {

    }

    @Override
    public void onPurchasesReady(List<SkuDetails> list) {

    }

    /**
     * Both flags are ignored; the views are refreshed on every update.
     */
    @Override
    public void onPurchasesUpdated(boolean removeAdsChanged, boolean premiumChanged) {
        // Update premium views.
        refreshPremiumViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on each resume, so returning from the premium screen or the browser logs another
        // view.
        AnalyticsTracker.createPrefixedEvent(this, "Privacy_screen_view").log();
    }
}
