package com.syvano.webservice.responses;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import config.FeatureFlags;
import com.syvano.utils.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"ConstantConditions", "unused"})
public class SubscriptionPurchase {
    private static final long renewalWindowMillis = TimeUnit.DAYS.toMillis(3)
            - TimeUnit.HOURS.toMillis(2);
    // Time correction mechanism fields.
    @Expose
    @SerializedName("currentTimeMillis")
    protected String currentTimeMillis;
    @Expose
    @SerializedName("expiryTimeMillis")
    protected String expiryTimeMillis;
    @Expose
    @SerializedName("autoResumeTimeMillis")
    protected String autoResumeTimeMillis;
    @Expose
    @SerializedName("useRelativeTime")
    protected Boolean useRelativeTime;
    @Expose
    @SerializedName("serverTimeMillis")
    protected String serverTimeMillis;
    protected Long timestampMillis;
    @SerializedName("autoRenewing")
    @Expose
    protected Boolean autoRenewing;
    @SerializedName("paymentState")
    @Expose
    protected Integer paymentState;
    @SerializedName("purchaseType")
    @Expose
    protected Integer purchaseType;
    @SerializedName("orderId")
    @Expose
    protected String orderId;
    @SerializedName("kind")
    @Expose
    protected String kind;
    @SerializedName("startTimeMillis")
    @Expose
    protected String startTimeMillis;
    @SerializedName("userCancellationTimeMillis")
    @Expose
    protected String userCancellationTimeMillis;
    @SerializedName("priceChange")
    @Expose
    protected PriceChange priceChange;
    @SerializedName("cancelReason")
    @Expose
    protected Integer cancelReason;
    @SerializedName("cancelSurveyResult")
    @Expose
    protected CancelSurveyResult cancelSurveyResult;
    @SerializedName("developerPayload")
    @Expose
    protected String developerPayload;
    @SerializedName("linkedPurchaseToken")
    @Expose
    protected String linkedPurchaseToken;
    @SerializedName("priceAmountMicros")
    @Expose
    protected String priceAmountMicros;
    @SerializedName("priceCurrencyCode")
    @Expose
    protected String priceCurrencyCode;
    @SerializedName("countryCode")
    @Expose
    protected String countryCode;
    @SerializedName("acknowledgementState")
    @Expose
    protected Integer acknowledgementState;
    @SerializedName("emailAddress")
    @Expose
    protected String emailAddress;
    @SerializedName("externalAccountId")
    @Expose
    protected String externalAccountId;
    @SerializedName("familyName")
    @Expose
    protected String familyName;
    @SerializedName("givenName")
    @Expose
    protected String givenName;
    @SerializedName("profileId")
    @Expose
    protected String profileId;
    @SerializedName("profileName")
    @Expose
    protected String profileName;
    @SerializedName("introductoryPriceInfo")
    @Expose
    protected IntroductoryPriceInfo introductoryPriceInfo;
    @SerializedName("obfuscatedExternalAccountId")
    @Expose
    protected String obfuscatedExternalAccountId;
    @SerializedName("obfuscatedExternalProfileId")
    @Expose
    protected String obfuscatedExternalProfileId;

    private long getNow(boolean forceWallClock) {
        if (forceWallClock || !Boolean.TRUE.equals(useRelativeTime)) return System.currentTimeMillis();
        else return SystemClock.elapsedRealtime();
    }

    private long getDelayMillis() {
        if (isTestPurchase()) return 100_000L;
        else return renewalWindowMillis;
    }

    /**
     * Correct time based on server time.
     *
     * @param reference   The local reference point.
     * @param serverNow   The server time.
     */
    public void syncWithServerTime(long reference, long serverNow) {
        if (FeatureFlags.isEnabled()) {
            // We use relative time flag to know how we should work with time.
            useRelativeTime = true;

            // Set the timestamps.
            timestampMillis = reference;
            serverTimeMillis = String.valueOf(serverNow);

            // Calculate the difference (in milliseconds)
            // between the expiry time and the server time, i.e. how long
            // remains until the subscription expires.
            long difference = getExpiryMillis(true) - serverNow;

            // Shift the timestamps from server time to the local reference point.
            setCurrentTimeMillis(getCurrentTimeMillis() - serverNow + reference);
            setStartTimeMillis(getStartTimeMillis() - serverNow + reference);
            // Given the difference between the expiry time and the server now,
            // we can calculate the new effective expiry time.
            setExpiryTimeMillis(difference + reference);

            // If auto-resume time is set, we do it.
            if (getAutoResumeTimeMillis() != 0L)
                setAutoResumeTimeMillis(getAutoResumeTimeMillis() - serverNow + reference);

            // If user cancellation time is set, we do it.
            if (getUserCancellationTimeMillis() != 0L)
                setUserCancellationTimeMillis((getUserCancellationTimeMillis() - serverNow) + reference);
        }
    }

    public long getCurrentTimeMillis() {
        return getNow(false);
    }

    public long getAutoResumeTimeMillis() {
        try {
            return Long.parseLong(autoResumeTimeMillis);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public void setAutoResumeTimeMillis(long autoResumeTimeMillis) {
        this.autoResumeTimeMillis = String.valueOf(autoResumeTimeMillis);
    }

    public void setCurrentTimeMillis(Long currentTimeMillis) {
        this.currentTimeMillis = String.valueOf(currentTimeMillis);
    }

    public void setExpiryTimeMillis(long expiryTimeMillis) {
        this.expiryTimeMillis = String.valueOf(expiryTimeMillis);
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = String.valueOf(startTimeMillis);
    }

    public void setUserCancellationTimeMillis(long userCancellationTimeMillis) {
        this.userCancellationTimeMillis = String.valueOf(userCancellationTimeMillis);
    }

    public long getEffectiveExpiryMillis() {
        // This is the real expiry time.
        return computeExpiryTimeMillis();
    }

    public long getNormalExpiryMillis() {
        return getExpiryMillis(false);
    }

    public long getExpiryMillis(boolean forceWallClock) {
        try {
            return Long.parseLong(expiryTimeMillis) - (!forceWallClock && isAutoRenewing() ? getDelayMillis() : 0L);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public long computeExpiryTimeMillis() {
        long expiryTimeMillis;

        if (isInGracePeriod()) {
            // If is in grace period, we use the auto-resume time as a new expiry time.
            expiryTimeMillis = getAutoResumeTimeMillis();
        } else {
            // If is not in grace period, we use the default expiry time to quickly check whether
            // we can add some aggressive time compensation.
            expiryTimeMillis = getNormalExpiryMillis();
        }

        // Calculate the how much longer to wait for next payment check.
        long nextCheckTime = isTestPurchase()
                ? TimeUnit.MINUTES.toMillis(10)  // 10 minute aggressive renewal checks.
                : TimeUnit.DAYS.toMillis(30);  // 30 days aggressive renewal check.

        if (isPaymentPending() && expiryTimeMillis < getCurrentTimeMillis()) {
            // If in-app purchase/subscription is sitting in pending state and it has already expired, we should apply aggressive
            // heuristic to check whether it has successfully renewed (or not cancelled).
            expiryTimeMillis += nextCheckTime;
        }

        return expiryTimeMillis;
    }

    public Integer getPaymentState() {
        return AppUtils.coalesce(paymentState, -1);
    }

    public long getRawExpiryMillis() {
        return getNormalExpiryMillis();
    }

    @Nullable
    public Integer getPurchaseType() {
        return purchaseType;
    }

    public long getStartTimeMillis() {
        try {
            return Long.parseLong(startTimeMillis);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public long getUserCancellationTimeMillis() {
        try {
            return Long.parseLong(userCancellationTimeMillis);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public boolean isAutoRenewing() {
        return AppUtils.coalesce(autoRenewing, false);
    }

    public boolean isPaymentReceived() {
        return Integer.valueOf(1).equals(getPaymentState());
    }

    public boolean isInGracePeriod() {
        return isPaymentReceived() && getCurrentTimeMillis() > getNormalExpiryMillis() && getAutoResumeTimeMillis() > getCurrentTimeMillis();
    }

    public boolean isPaymentPending() {
        return Integer.valueOf(0).equals(getPaymentState());
    }

    public boolean isTestPurchase() {
        return Integer.valueOf(0).equals(getPurchaseType());
    }

    public boolean isFreeTrial() {
        return Integer.valueOf(2).equals(getPaymentState());
    }

    /**
     * Returns whether this purchase information has been synced with the server and uses relative time.
     *
     * @return A {@link boolean} representing whether this purchase information uses relative time.
     */
    public boolean usesRelativeTime() {
        return Boolean.TRUE.equals(useRelativeTime);
    }
}
