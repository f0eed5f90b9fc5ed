/*
 * Fills up to four optional TextViews with subscription offer texts once the SKU details for
 * PurchasesManager.getLabelType16() are loaded. Callers set views and formatting through
 * PriceTextBuilder, may show a placeholder with showPlaceholder, then call refresh until it
 * succeeds. The first successful refresh writes a period text, a price text, a times-discount text
 * and a discount text, marks the holder applied and notifies the listener. A Context is taken from
 * whichever view is set, so at least one view must be non-null for any text to appear.
 * PurchasesManager's weekly flag is forced on during formatting and put back afterwards.
 */
package com.syvano.purchases;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.utils.AppUtils;

import java.util.Locale;

import t0.PriceTextHolder;

public class PriceTextViews implements PriceTextHolder {
    private final TextView firstView;
    private final TextView secondView;
    private final TextView thirdView;
    private final TextView fourthView;
    /**
     * Each uppercase flag targets one slot: first upper-cases the period text, second the price
     * text, third the times-discount text; the fourth view's text is never upper-cased.
     */
    private final boolean uppercaseFirst;
    private final boolean uppercaseSecond;
    private final boolean uppercaseThird;
    /**
     * True picks a discount string formatted with the trial day count; false picks a fixed string
     * with no argument.
     */
    private final boolean withCount;
    /**
     * True wraps the price in a format string that takes the price as its argument; false shows
     * the bare price.
     */
    private final boolean withPrefix;
    private Refreshable.RefreshListener<PriceTextHolder> listener = null;
    /**
     * Once true, refresh returns at once; nothing resets it, so each holder writes loaded texts at
     * most one time.
     */
    private boolean applied = false;

    private PriceTextViews(@Nullable TextView firstView,
                           @Nullable TextView secondView,
                           @Nullable TextView thirdView,
                           @Nullable TextView fourthView,
                           boolean uppercaseFirst,
                           boolean uppercaseSecond,
                           boolean uppercaseThird,
                           boolean withCount,
                           boolean withPrefix,
                           boolean withMonthCount) {
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
        this.uppercaseFirst = uppercaseFirst;
        this.uppercaseSecond = uppercaseSecond;
        this.uppercaseThird = uppercaseThird;
        this.withCount = withCount;
        this.withPrefix = withPrefix;
    }

    /**
     * Returns the Context of the first non-null view in argument order, or null when every view is
     * null, in which case callers write nothing.
     */
    private Context findContext(View... views) {
        for (View v : views) {
            if (v != null) {
                return v.getContext();
            }
        }

        return null;
    }

    private Context resolveContext() {
        return findContext(firstView, secondView, thirdView, fourthView);
    }

    @CheckResult(suggest = "Builder#build")
    public static PriceTextBuilder builder() {
        return new PriceTextBuilder();
    }

    private static boolean isPresent(TextView tv) {
        return tv != null;
    }

    private static void applyText(String text, TextView tv) {
        tv.setText(text);
    }

    /**
     * Writes one placeholder string into each non-null view; with no views or no Context it does
     * nothing.
     */
    private void resetEmptyText(TextView... views) {
        if (views != null && views.length > 0) {
            final Context context = resolveContext();
            if (context == null) return;
            final String text = context.getString(R.string.u);
            AppUtils.forEachMatching(views, PriceTextViews::isPresent, tv -> applyText(text, tv));
        }
    }

    private void setTextIfPresent(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    @MainThread
    @Override
    public void refresh() {
        // Until these SKU details are loaded the call has no effect and leaves applied false, so
        // refresh can be called again later.
        final SkuDetails skuDetails = PurchasesManager.getSkuDetails(PurchasesManager.getLabelType16());
        if (skuDetails != null && !applied) {
            final Context context = resolveContext();
            if (context == null) return;

            // The weekly flag is saved, forced on for the formatting calls below and restored
            // after the texts are set.
            boolean priorEnabled = PurchasesManager.isWeeklyEnabled();
            PurchasesManager.setWeeklyEnabled(true);
            // Day count of the free trial period. A count of 1 selects the B and G0 strings; any
            // other count, say 7, selects C and H0; the count is the format argument either way.
            final int periodDays = PurchasesManager.getPeriodDaysFromSku(skuDetails.getFreeTrialPeriod());
            final boolean monthEnabled = periodDays == 1;

            final String priceText = PurchasesManager.getSubscriptionPriceText(context, skuDetails);
            String priceTextStr = withPrefix ? context.getString(R.string.L0, priceText) : priceText;
            String periodStr = context.getString(monthEnabled ? R.string.B : R.string.C, periodDays);
            String timesDiscountText = context.getString(monthEnabled ? R.string.G0 : R.string.H0, periodDays);
            String discountText = withCount
                    ? context.getString(R.string.J0, periodDays)
                    : context.getString(R.string.I0);
            // Upper-casing uses the device's default locale, so the result follows that language's
            // case rules.
            Locale locale = Locale.getDefault();
            if (uppercaseFirst) {
                periodStr = periodStr.toUpperCase(locale);
            }

            if (uppercaseThird) {
                timesDiscountText = timesDiscountText.toUpperCase(locale);
            }

            if (uppercaseSecond) {
                priceTextStr = priceTextStr.toUpperCase(locale);
            }

            // Null views are skipped, so a holder built with only some slots still fills those.
            setTextIfPresent(firstView, periodStr);
            setTextIfPresent(secondView, priceTextStr);
            setTextIfPresent(thirdView, timesDiscountText);
            setTextIfPresent(fourthView, discountText);

            PurchasesManager.setWeeklyEnabled(priorEnabled);
            // applied is set before the listener runs, so a refresh triggered from onRefreshed
            // returns at once.
            applied = true;

            if (listener != null) {
                listener.onRefreshed(this);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        listener = null;
        super.finalize();
    }

    @Override
    public void showPlaceholder() {
        resetEmptyText(firstView, secondView, thirdView, fourthView);
    }

    /**
     * Defaults are no views, no upper-casing, and withCount and withPrefix on; the private
     * constructor means builders come only from PriceTextViews.builder().
     */
    public static class PriceTextBuilder {
        @Nullable
        private TextView firstView = null;
        @Nullable
        private TextView secondView = null;
        @Nullable
        private TextView thirdView = null;
        @Nullable
        private TextView fourthView = null;
        private boolean uppercaseFirst = false;
        private boolean uppercaseSecond = false;
        private boolean uppercaseThird = false;
        private boolean withCount = true;
        private boolean reserved = true;
        private boolean withPrefix = true;

        private PriceTextBuilder() {
        }

        /**
         * Uses the values set so far; setter calls after build do not change the returned holder.
         */
        public PriceTextHolder build() {
            return new PriceTextViews(firstView, secondView, thirdView,
                    fourthView, uppercaseFirst, uppercaseSecond, uppercaseThird,
                    withCount, withPrefix, reserved);
        }

        /**
         * Every setter stores one value and returns this, so calls chain up to build.
         */
        @CheckResult(suggest = "#build")
        public PriceTextBuilder setUppercaseThird(boolean uppercaseThird) {
            this.uppercaseThird = uppercaseThird;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setThirdView(@Nullable TextView thirdView) {
            this.thirdView = thirdView;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setUppercaseFirst(boolean uppercaseFirst) {
            this.uppercaseFirst = uppercaseFirst;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setFourthView(@Nullable TextView fourthView) {
            this.fourthView = fourthView;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setFirstView(@Nullable TextView firstView) {
            this.firstView = firstView;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setWithCount(boolean withCount) {
            this.withCount = withCount;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setSecondView(@Nullable TextView secondView) {
            this.secondView = secondView;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setUppercaseSecond(boolean uppercaseSecond) {
            this.uppercaseSecond = uppercaseSecond;
            return this;
        }

        @CheckResult(suggest = "#build")
        public PriceTextBuilder setWithPrefix(boolean withPrefix) {
            this.withPrefix = withPrefix;
            return this;
        }
    }
}
