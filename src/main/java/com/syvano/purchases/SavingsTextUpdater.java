/*
 * Writes one TextView with the primary SKU's price and/or the percentage saved against the tracked
 * SKU with the highest price per day. The builder fixes the SKUs and display flags, and
 * construction registers the object as lifecycle callbacks on the host when the host is alive.
 * refresh computes and writes the text at most once and notifies the listener; until both SKU
 * details are loaded it does nothing, so callers show the placeholder first and repeat refresh.
 * Most lifecycle callbacks forward to LifecycleCallbackDefaults; onHostDestroy drops the listener.
 */
package com.syvano.purchases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.LifecycleCallbackDefaults;
import com.syvano.core.LifecycleCallbacks;
import com.syvano.core.LifecycleHost;

import java.util.Locale;

public class SavingsTextUpdater implements Refreshable<SavingsTextUpdater>, LifecycleCallbacks {
    /**
     * skuPrimary is the SKU priced and compared; skuCompare is only the fallback when no tracked
     * SKU has a positive per-day price.
     */
    private final String skuPrimary;
    private final String skuCompare;
    /**
     * showPrice and showPriceAmount pick the price source, showSuffix appends a fixed suffix
     * string, parenthesized picks bracketed format strings or wraps the result, and allCaps
     * upper-cases before wrapping.
     */
    private final boolean showPrice;
    private final boolean allCaps;
    private final boolean forceRefresh;
    private final boolean showPriceAmount;
    private final boolean showSuffix;
    private final boolean parenthesized;
    private final TextView textView;
    private final LifecycleHost<?> host;
    /**
     * Once true, refresh returns at once; nothing resets it.
     */
    private boolean applied = false;
    private Refreshable.RefreshListener<SavingsTextUpdater> listener;

    private SavingsTextUpdater(TextView textView,
                              LifecycleHost<?> host, String skuPrimary,
                              String skuCompare, boolean showPrice,
                              boolean allCaps, boolean forceRefresh,
                              boolean showPriceAmount, boolean showSuffix, boolean parenthesized) {
        this.textView = textView;
        this.host = host;
        this.skuPrimary = skuPrimary;
        this.skuCompare = skuCompare;
        this.showPrice = showPrice;
        this.allCaps = allCaps;
        this.forceRefresh = forceRefresh;
        this.showPriceAmount = showPriceAmount;
        this.showSuffix = showSuffix;
        this.parenthesized = parenthesized;
        // A host that is not alive is skipped, so the object is not registered with it here.
        if (host.isAlive()) {
            host.addLifecycleCallbacks(this);
        }
    }

    @CheckResult(suggest = "Builder#build")
    public static SavingsTextBuilder builder(LifecycleHost<?> host, TextView textView, String skuPrimary,
                                             String skuCompare) {
        return new SavingsTextBuilder(host, textView, skuPrimary, skuCompare);
    }

    /**
     * getPriceAmountMicros() divided by the period in days of getSubscriptionPeriod(). A zero period gives Infinity or NaN in double
     * arithmetic, not an exception.
     */
    private double priceRatio(SkuDetails details) {
        return ((double) details.getPriceAmountMicros())
                / ((double) PurchasesManager.getPeriodDaysFromSku(details.getSubscriptionPeriod()));
    }

    private String findBestSku() {
        // Starts at 0 so only positive ratios count; NaN never compares greater, while a zero-day
        // period with a positive price gives Infinity and wins. Ties keep the earlier SKU, and
        // skuCompare is returned when nothing qualifies.
        double maxRatio = 0.0;
        String bestSku = skuCompare;
        for (String sku : PurchasesManager.getTrackingList()) {
            SkuDetails skuDetails = PurchasesManager.getSkuDetails(sku);
            if (skuDetails == null) continue;
            double ratio = priceRatio(skuDetails);
            if (ratio > maxRatio) {
                maxRatio = ratio;
                bestSku = sku;
            }
        }

        return bestSku;
    }

    /**
     * These callbacks forward to LifecycleCallbackDefaults with this object; only onHostDestroy
     * differs.
     */
    public void onAttach(LifecycleHost host) {
        LifecycleCallbackDefaults.onAttach(this, host);
    }

    public void onDetach(LifecycleHost host) {
        LifecycleCallbackDefaults.onDetach(this, host);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost host, int requestCode, String[] permissions, int[] grantResults) {
        LifecycleCallbackDefaults.onRequestPermissionsResult(this, host, requestCode, permissions, grantResults);
    }

    @Override
    public void onHostCreate(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onCreate(this, host, savedInstanceState);
    }

    @Override
    public void onHostDestroy(@NonNull LifecycleHost host) {
        // After host destroy a later refresh still writes the text but notifies no one.
        listener = null;
    }

    @MainThread
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void refresh() {
        // A null view or an earlier success makes every call a no-op.
        if (applied || textView == null) return;
        final SkuDetails primaryDetails = PurchasesManager.getSkuDetails(skuPrimary);
        final SkuDetails compareDetails = PurchasesManager.getSkuDetails(findBestSku());

        // Either SKU missing leaves applied false, so a later call can still fill the text.
        if (primaryDetails == null || compareDetails == null) {
            return;
        }

        // Ratios are computed with the weekly flag off, forceRefresh turns it on for the text
        // formatting below, and the saved value is restored after the text is set.
        boolean priorEnabled = PurchasesManager.isWeeklyEnabled();
        PurchasesManager.setWeeklyEnabled(false);
        final double mainRatio = priceRatio(primaryDetails);
        // Per-day price ratio turned into a rounded percent. Example: primary 50,000,000 micros
        // over 365 days is about 136,986 per day and compare 10,000,000 over 30 days about
        // 333,333; 1 - 0.411 = 0.589, so savingsCount is 59. Equal per-day prices give 0 and a
        // pricier primary gives a negative count; both take the no-savings branches.
        final int savingsCount = (int) Math.round((1.0 - (mainRatio / priceRatio(compareDetails))) * 100.0);
        if (forceRefresh) {
            PurchasesManager.setWeeklyEnabled(true);
        }

        String text;
        // True when the chosen format string already carries the savings; the final wrapping step
        // skips such texts.
        boolean parenthesize = false;
        Locale locale = Locale.getDefault();
        Context c = textView.getContext();
        // With showPrice the text starts from a price: showPriceAmount uses the subscription price
        // text, otherwise the plain price text; a positive savings count formats that price with
        // the count, using d when parenthesized and c otherwise.
        if (showPrice) {
            if (showPriceAmount) {
                if (savingsCount <= 0) {
                    text = PurchasesManager.getSubscriptionPriceText(c, primaryDetails);
                } else {
                    text = parenthesized
                            ? c.getString(R.string.d, PurchasesManager.getSubscriptionPriceText(c, primaryDetails), savingsCount)
                            : c.getString(R.string.c, PurchasesManager.getSubscriptionPriceText(c, primaryDetails), savingsCount);
                    parenthesize = true;
                }
            } else {
                if (savingsCount <= 0) {
                    text = PurchasesManager.getPriceText(c, primaryDetails);
                } else {
                    text = parenthesized
                            ? c.getString(R.string.d, PurchasesManager.getPriceText(c, primaryDetails), savingsCount)
                            : c.getString(R.string.c, PurchasesManager.getPriceText(c, primaryDetails), savingsCount);
                    parenthesize = true;
                }
            }

            // The suffix string follows the price after a spaced dash.
            if (showSuffix) {
                text += " - " + c.getString(R.string.b);
            }
        } else {
            // Without a price: the suffix alone when nothing is saved, the savings string then the
            // suffix when something is, or with no suffix the plain savings string or empty text.
            if (showSuffix) {
                if (savingsCount > 0) {
                    text = String.format("%1$s - %2$s", parenthesized
                                    ? c.getString(R.string.A, savingsCount)
                                    : c.getString(R.string.z, savingsCount),
                            c.getString(R.string.b));
                    parenthesize = true;
                } else {
                    text = c.getString(R.string.b);
                }
            } else {
                // This branch uses z even when parenthesized, leaving parenthesize false so the
                // whole text is wrapped below.
                if (savingsCount > 0) {
                    text = c.getString(R.string.z, savingsCount);
                } else {
                    text = "";
                }
            }
        }

        // Upper-casing uses the default locale and runs before the parentheses are added.
        if (allCaps) {
            text = text.toUpperCase(locale);
        }

        // Texts not built from a bracketed savings format are wrapped here when parenthesized is
        // set; a non-positive savings count with showPrice gives "(price)".
        if (!parenthesize && parenthesized) {
            text = "(" + text + ")";
        }

        textView.setText(text);
        // applied is set before the listener runs, so a refresh from onRefreshed returns at once.
        applied = true;
        PurchasesManager.setWeeklyEnabled(priorEnabled);
        if (listener != null) {
            listener.onRefreshed(this);
        }
    }

    @Override
    public boolean onKeyEvent(LifecycleHost host, KeyEvent event) {
        return LifecycleCallbackDefaults.onKeyDown(this, host, event);
    }

    @Override
    public void onHostRestoreState(LifecycleHost host, Bundle outState) {
        LifecycleCallbackDefaults.onSaveState(this, host, outState);
    }

    @Override
    public void onHostStart(LifecycleHost host) {
        LifecycleCallbackDefaults.onStart(this, host);
    }

    public void onRestoreState(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onRestoreState(this, host, savedInstanceState);
    }

    @Override
    public void onHostResume(LifecycleHost host) {
        LifecycleCallbackDefaults.onResume(this, host);
    }

    @Override
    public void onHostPause(LifecycleHost host) {
        LifecycleCallbackDefaults.onPause(this, host);
    }

    @Override
    public void onHostStop(LifecycleHost host) {
        LifecycleCallbackDefaults.onStop(this, host);
    }

    public void onMultiWindowChanged(LifecycleHost host, boolean isInMultiWindowMode) {
        LifecycleCallbackDefaults.onMultiWindowChanged(this, host, isInMultiWindowMode);
    }

    @Override
    public void onHostBackPressed(LifecycleHost host) {
        LifecycleCallbackDefaults.onHostBackPressed(this, host);
    }

    public void onLowMemory(LifecycleHost host) {
        LifecycleCallbackDefaults.onLowMemory(this, host);
    }

    @Override
    public void onPostActivityResult(LifecycleHost host, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, host, requestCode, resultCode, data);
    }

    public void onPostCreate(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onPostCreate(this, host, savedInstanceState);
    }

    public void onNewIntent(LifecycleHost host) {
        LifecycleCallbackDefaults.onNewIntent(this, host);
    }

    @Override
    public void showPlaceholder() {
        // Uses the host's Context, not the view's, and does not check applied, so calling it after
        // refresh replaces the loaded text for good.
        final String text = host.asContext().getString(R.string.u);
        textView.setText(text);
    }

    public void onUserLeaveHint(LifecycleHost host) {
        LifecycleCallbackDefaults.onUserLeaveHint(this, host);
    }

    /**
     * Defaults: price shown, forceRefresh on, every other flag off; SKUs, host and view are fixed
     * when SavingsTextUpdater.builder creates it.
     */
    public static class SavingsTextBuilder {
        private final String skuPrimary;
        private final String skuCompare;
        private final TextView textView;
        private final LifecycleHost<?> host;
        private boolean showPrice = true;
        private boolean allCaps = false;
        private boolean forceRefresh = true;
        private boolean showPriceAmount = false;
        private boolean showSuffix = false;
        private boolean parenthesized = false;

        private SavingsTextBuilder(LifecycleHost<?> host, TextView textView, String skuPrimary,
                                   String skuCompare) {
            this.textView = textView;
            this.host = host;
            this.skuPrimary = skuPrimary;
            this.skuCompare = skuCompare;
        }

        /**
         * Each build creates a new updater, and each one registers itself with the host if the
         * host is alive.
         */
        public SavingsTextUpdater build() {
            return new SavingsTextUpdater(textView, host, skuPrimary, skuCompare,
                    showPrice, allCaps, forceRefresh, showPriceAmount, showSuffix, parenthesized);
        }

        @CheckResult(suggest = "#build")
        public SavingsTextBuilder setAllCaps(boolean allCaps) {
            this.allCaps = allCaps;
            return this;
        }

        @CheckResult(suggest = "#build")
        public SavingsTextBuilder setShowSuffix(boolean showSuffix) {
            this.showSuffix = showSuffix;
            return this;
        }

        @CheckResult(suggest = "#build")
        public SavingsTextBuilder setShowPrice(boolean showPrice) {
            this.showPrice = showPrice;
            return this;
        }

        @CheckResult(suggest = "#build")
        public SavingsTextBuilder setParenthesized(boolean parenthesized) {
            this.parenthesized = parenthesized;
            return this;
        }

        @CheckResult(suggest = "#build")
        public SavingsTextBuilder setShowPriceAmount(boolean showPriceAmount) {
            this.showPriceAmount = showPriceAmount;
            return this;
        }
    }
}
