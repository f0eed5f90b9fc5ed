/*
 * Represents one entitlement from the server's subscriber JSON and reports it through the purchase
 * fields and methods of its parent class. copyFrom turns the ISO dates, sandbox flag and offering
 * into the parent's millisecond strings and codes. The state predicates classify the entitlement
 * from the auto-renew flag, the billing-issue, grace-period and unsubscribe dates, and the
 * parent's normal expiry compared with the current time. getPaymentState picks a code from those
 * predicates in a fixed order, and during a billing issue getRawExpiryMillis returns the
 * expiration that updateExpiration computes.
 */
package billing;

import android.os.SystemClock;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;
import com.syvano.webservice.responses.SubscriptionPurchase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.revenuecat.purchases.PeriodType;
import com.revenuecat.purchases.utils.Iso8601Utils;

import config.FeatureFlags;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SubscriptionEntitlement extends SubscriptionPurchase {
    @Expose
    @SerializedName("expires_date")
    private String expiresDate;

    @Expose
    @SerializedName("grace_period_expires_date")
    private String gracePeriodExpiresDate;

    @Expose
    @SerializedName("is_sandbox")
    private Boolean sandbox;

    @Expose
    @SerializedName("original_purchase_date")
    private String originalPurchaseDate;

    @Expose
    @SerializedName("period_type")
    private String periodType;

    @Expose
    @SerializedName("purchase_date")
    private String purchaseDate;

    @Expose
    @SerializedName("store")
    private String store;

    @Expose
    @SerializedName("unsubscribe_detected_at")
    private String unsubscribeDetectedAt;

    @Expose
    @SerializedName("product_identifier")
    private String productIdentifier;

    @Expose
    @SerializedName("billing_issues_detected_at")
    private String billingIssuesDetectedAt;

    /**
     * Null until updateExpiration runs with a grace period date present; getRawExpiryMillis then
     * prefers it during a billing issue.
     */
    private Long expirationMillis;

    /**
     * Explicit auto-renew flag; null means isAutoRenewing2 derives the answer from the dates.
     */
    private Boolean autoRenew;
    /**
     * Added to the normal expiry to form the auto-resume time during a grace period.
     */
    private long serverClockOffset;
    private String offeringId;

    /**
     * Copied from the original in the copy constructor and subtracted in the relative-clock
     * expiration formulas.
     */
    private long localTimeBase;
    private long delayMillis;

    /**
     * copyFrom runs first and fills the parent fields from the original; the own fields are copied
     * afterwards, so expirationMillis ends as the original's value.
     */
    public SubscriptionEntitlement(SubscriptionEntitlement original, SkuDetails skuDetails) {
        copyFrom(original, skuDetails, true);

        this.billingIssuesDetectedAt = original.billingIssuesDetectedAt;

        this.expiresDate = original.expiresDate;
        this.gracePeriodExpiresDate = original.gracePeriodExpiresDate;
        this.sandbox = original.sandbox;
        this.originalPurchaseDate = original.originalPurchaseDate;
        this.periodType = original.periodType;
        this.purchaseDate = original.purchaseDate;
        this.store = original.store;
        this.unsubscribeDetectedAt = original.unsubscribeDetectedAt;
        this.productIdentifier = original.productIdentifier;

        this.autoRenew = original.autoRenew;
        this.serverClockOffset = original.serverClockOffset;
        this.offeringId = original.offeringId;
        this.expirationMillis = original.expirationMillis;
        this.localTimeBase = original.localTimeBase;
    }

    /**
     * Does nothing without a grace period date, leaving expirationMillis unchanged.
     */
    private void updateExpiration(long localRealTimeClock) {
        if (isNotEmpty(gracePeriodExpiresDate)) {
            if (isTestPurchase() && isNotEmpty(billingIssuesDetectedAt)) {
                // Sandbox purchase with a billing issue: expire three minutes after the issue was detected.
                if (FeatureFlags.isEnabled()) {
                    // Expressed on the local elapsed-realtime clock.
                    long timeSpanTillServer = parseDateMillis(billingIssuesDetectedAt) - System.currentTimeMillis();
                    long requestLatencyEstimate = TimeUnit.MINUTES.toMillis(3L);
                    // Example: an issue detected 60,000 ms before the wall clock, elapsed realtime
                    // 1,000,000 and base 0 give 1,000,000 − 60,000 + 180,000 = 1,120,000.
                    this.expirationMillis = localRealTimeClock + timeSpanTillServer + requestLatencyEstimate - localTimeBase;
                } else {
                    // Without the flag the result stays in epoch millis: detection time plus
                    // 180,000 ms.
                    this.expirationMillis = parseDateMillis(billingIssuesDetectedAt) + TimeUnit.MINUTES.toMillis(3L);
                }
            } else {
                // Otherwise the end of the grace period is the expiration.
                if (FeatureFlags.isEnabled()) {
                    this.expirationMillis = localRealTimeClock + parseDateMillis(gracePeriodExpiresDate) - localTimeBase;
                } else {
                    this.expirationMillis = parseDateMillis(gracePeriodExpiresDate);
                }
            }
        }
    }

    /**
     * Any exception from parsing yields 0, so a bad date reads as the epoch.
     */
    private long parseDateMillis(String dateIsoString) {
        try {
            return Iso8601Utils.parse(dateIsoString).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Keeps the current string only when updateTimes is true and it is non-empty; otherwise
     * returns the fallback ISO date converted to epoch millis as a decimal string, "0" if it
     * cannot be parsed.
     */
    private String resolveDate(String currentDateString, String fallbackDateString, boolean updateTimes) {
        return String.valueOf((!updateTimes || TextUtils.isEmpty(currentDateString))
                ? parseDateMillis(fallbackDateString)
                : currentDateString);
    }

    private boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    private boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Fills the parent's string and code fields from other's state; with updateTimes false every
     * date field is rebuilt from the ISO dates.
     */
    private void copyFrom(SubscriptionEntitlement other, SkuDetails details, boolean updateTimes) {
        this.startTimeMillis = resolveDate(other.startTimeMillis, other.purchaseDate, updateTimes);
        this.expiryTimeMillis = resolveDate(other.expiryTimeMillis, other.expiresDate, updateTimes);
        this.autoResumeTimeMillis = String.valueOf(other.getAutoResumeTimeMillis());
        this.autoRenewing = other.isAutoRenewing2();
        // Without SKU details the price fields keep whatever they already held.
        if (details != null) {
            this.priceAmountMicros = String.valueOf(details.getPriceAmountMicros());
            this.priceCurrencyCode = details.getPriceCurrencyCode();
        }
        this.paymentState = other.getPaymentState();
        // These codes are set only when their condition holds and are null otherwise: cancelReason
        // 0 for an expired entitlement, purchaseType 0 for a sandbox one.
        this.cancelReason = other.isExpired() ? 0 : null;
        this.userCancellationTimeMillis = resolveDate(other.userCancellationTimeMillis, other.unsubscribeDetectedAt, updateTimes);
        this.orderId = other.offeringId;

        this.purchaseType = other.isTestPurchase() ? 0 : null;
        this.acknowledgementState = 1;

        this.useRelativeTime = other.useRelativeTime;
        this.serverTimeMillis = other.serverTimeMillis;
        this.timestampMillis = other.timestampMillis;

        // If we do update the relative times then we need to refresh the expiration based on the new information.
        if (Boolean.TRUE.equals(this.useRelativeTime) && this.timestampMillis != null && updateTimes) {
            updateExpiration(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Past the normal expiry a window is added; example: normal expiry T and now T+1 give T +
     * 2,592,000,000 ms for a non-sandbox purchase or T + 600,000 ms for a sandbox one. Any
     * exception yields 0.
     */
    public long getEffectiveExpiry() {
        try {
            long normalExpiryMillis = getNormalExpiryMillis();
            long now = getCurrentTimeMillis();

            if (now > normalExpiryMillis) {
                long offset = isTestPurchase() ? TimeUnit.MINUTES.toMillis(10L) : TimeUnit.DAYS.toMillis(30L);
                return normalExpiryMillis + offset; // 10 minutes for sandbox purchases, 30 days otherwise.
            }

            return normalExpiryMillis;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Matching is exact and case-sensitive; null and unknown values map to NORMAL.
     */
    public PeriodType getPeriodType() {
        if (this.periodType == null)
            return PeriodType.NORMAL;

        switch (this.periodType) {
            case "intro":
                return PeriodType.INTRO;
            case "trial":
                return PeriodType.TRIAL;
            default:
                return PeriodType.NORMAL;
        }
    }

    public String getPurchaseDate() {
        return this.purchaseDate;
    }

    public String getUnsubscribeDetectedAt() {
        return this.unsubscribeDetectedAt;
    }

    public boolean isExpired() {
        return !isAutoRenewing2()
                && isEmpty(this.billingIssuesDetectedAt)
                && this.isEmpty(this.gracePeriodExpiresDate)
                && getNormalExpiryMillis() > getCurrentTimeMillis();
    }

    public boolean isTrial() {
        return isAutoRenewing2()
                && isEmpty(this.billingIssuesDetectedAt)
                && this.isEmpty(this.gracePeriodExpiresDate)
                && getNormalExpiryMillis() > getCurrentTimeMillis()
                && isEmpty(this.billingIssuesDetectedAt)
                && getPeriodType() == PeriodType.TRIAL;
    }

    /**
     * Billing issue present and not unsubscribed, with now between the normal expiry and the
     * extended effective expiry.
     */
    public boolean isInGracePeriod2() {
        return isNotEmpty(this.billingIssuesDetectedAt)
                && isEmpty(this.unsubscribeDetectedAt)
                && getNormalExpiryMillis() < getCurrentTimeMillis()
                && getEffectiveExpiry() > getCurrentTimeMillis();
    }

    /**
     * Billing issue and grace date both present on an auto-renewing entitlement whose normal
     * expiry is still ahead.
     */
    public boolean isInBillingIssue() {
        return isAutoRenewing2() && isNotEmpty(this.billingIssuesDetectedAt)
                && this.isNotEmpty(this.gracePeriodExpiresDate)
                && getNormalExpiryMillis() > getCurrentTimeMillis();
    }

    /**
     * Auto-renewing with no billing issue or grace date, expiry ahead, and period type NORMAL
     * rather than intro or trial.
     */
    public boolean isNormalPeriod() {
        return isAutoRenewing2() && isEmpty(this.billingIssuesDetectedAt)
                && this.isEmpty(this.gracePeriodExpiresDate)
                && getNormalExpiryMillis() > getCurrentTimeMillis()
                && isEmpty(this.billingIssuesDetectedAt)
                && getPeriodType() == PeriodType.NORMAL;
    }

    public boolean hasAutoRenewSet() {
        return this.autoRenew != null;
    }

    public void setOfferingId(String offeringId) {
        this.offeringId = offeringId;
    }

    public void setServerClockOffset(long serverClockOffset) {
        this.serverClockOffset = serverClockOffset;
    }

    /**
     * Re-runs copyFrom on this object with updateTimes false, so the start, expiry and
     * cancellation strings are rebuilt from the ISO dates and prices from skuDetails, without
     * refreshing the relative expiration.
     */
    public void setProductIdentifier(String productIdentifier, SkuDetails skuDetails) {
        this.productIdentifier = productIdentifier;
        copyFrom(this, skuDetails, false);
    }

    public String getIdentifier() {
        return productIdentifier;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Outside the grace period the resume time is 0, so this compares 0 with the current time.
     */
    public boolean isPaused() {
        return getAutoResumeTimeMillis() > getCurrentTimeMillis();
    }

    public void setAutoRenew(Boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    /**
     * Since && binds before ||, a null expiry date alone makes this true; otherwise it needs both
     * the unsubscribe and billing issue dates absent.
     */
    public boolean isAutoRenewing2() {
        // Without an explicit auto-renew flag, derive it from the expiry, unsubscribe and billing issue dates.
        return this.autoRenew != null ? this.autoRenew : expiresDate == null
                || unsubscribeDetectedAt == null && billingIssuesDetectedAt == null;
    }

    /**
     * Unlike isAutoRenewing2, fails with NullPointerException when no explicit flag was set.
     */
    public boolean requireAutoRenew() {
        return Objects.requireNonNull(this.autoRenew, "willAutoRenew null");
    }

    @Override
    public void syncWithServerTime(long serverTime, long localElapsedTime) {
        // The expiration override is recomputed after the parent sync, against the current elapsed
        // realtime.
        super.syncWithServerTime(serverTime, localElapsedTime);
        updateExpiration(SystemClock.elapsedRealtime());
    }

    @Override
    public long getAutoResumeTimeMillis() {
        return isInGracePeriod()
                ? getNormalExpiryMillis() + serverClockOffset
                : 0L;
    }

    /**
     * First match wins, so an entitlement satisfying several predicates gets the earliest code:
     * expired null, trial 2, normal or grace 1, grace with billing issue or billing issue 0,
     * anything else null.
     */
    @Override
    public Integer getPaymentState() {
        if (isExpired()) return null;
        if (isTrial()) return 2;
        if (isNormalPeriod() || isInGracePeriod()) return 1;
        if (isInGracePeriod2() || isInBillingIssue()) return 0;
        return null;
    }

    @Override
    public long getRawExpiryMillis() {
        if (isInBillingIssue()) {
            // Computed lazily on first read; without a grace date it stays null and the parent
            // value is used.
            if (this.expirationMillis == null) {
                updateExpiration(SystemClock.elapsedRealtime());
            }
            return expirationMillis != null ? expirationMillis : super.getRawExpiryMillis();
        }
        return super.getRawExpiryMillis();
    }

    /**
     * Unlike isInGracePeriod2, this requires the billing-issue date to be absent.
     */
    @Override
    public boolean isInGracePeriod() {
        // In grace period means we have a purchase that is still active (so auto-renew) but its expire time has passed.
        return isAutoRenewing2()
                && getNormalExpiryMillis() < getCurrentTimeMillis()
                && isEmpty(this.billingIssuesDetectedAt)
                && isEmpty(this.unsubscribeDetectedAt);
    }

    @Override
    public boolean isTestPurchase() {
        return sandbox != null ? sandbox : false;
    }
}
