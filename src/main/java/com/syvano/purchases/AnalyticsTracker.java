package com.syvano.purchases;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StringRes;

import com.android.billingclient.api.Purchase;
import com.syvano.webservice.responses.SubscriptionPurchase;

import billing.PurchaseState;
import util.TimeFormatter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The enum containing all possible purchase states.
 */
public enum AnalyticsTracker implements PurchaseState {
    /**
     * Declaration order matters: fromOrdinal maps stored ordinals back by position, and
     * resolveWith lets the lower ordinal win. Reordering or inserting constants changes both.
     * Argument order is description, detail, title, help, extra, purchase-info flag, features,
     * premium, subscription. 0 means no resource.
     */
    IN_APP_PURCHASE(R.string.k0, 0, R.string.Z, R.string.Y, 0, false, false, true, true),
    FREE_TRIAL(R.string.J, R.string.C0, R.string.V, R.string.S, 0, true, true, true, true),
    FREE_TRIAL_PAUSE_INITIATED(R.string.K, R.string.y0, R.string.U, R.string.T, 0, true, true, true, true),
    NO_SUBSCRIPTIONS(R.string.D0, 0, R.string.j0, R.string.g0, 0, false, true, true, true),
    SUBSCRIBED_PAUSE_INITIATED(R.string.E0, R.string.y0, R.string.i0, R.string.h0, 0, true, true, true, true),
    CANCELED(R.string.F, R.string.v0, R.string.f0, R.string.e0, 0, true, true, true, true),
    PAUSED(R.string.s0, R.string.A0, R.string.b0, R.string.a0, R.string.I, true, true, false, true),
    EXPIRED(R.string.G, R.string.w0, R.string.R, R.string.Q, 0, false, false, false, true),
    GRACE_PERIOD(R.string.L, 0, R.string.X, R.string.W, 0, false, true, true, true),
    REVOKED(R.string.t0, R.string.B0, R.string.d0, R.string.c0, 0, false, false, false, true),
    ACCOUNT_HOLD(R.string.D, R.string.v0, R.string.N, R.string.M, R.string.H, true, true, false, true),
    CANCELED_SYSTEM(R.string.E, R.string.u0, R.string.P, R.string.O, 0, false, false, false, true),
    SUBSCRIBED(R.string.l0, 0, 0, 0, 0, false, false, false, false),
    UNKNOWN(R.string.F0, R.string.z0, 0, 0, 0, false, false, false, false),
    UNKNOWN_PREMIUM(R.string.F0, R.string.z0, 0, 0, 0, false, false, true, false),
    UNKNOWN_FREE(R.string.F0, R.string.x0, 0, 0, 0, false, false, false, false);

    /**
     * 15 minutes, i.e. 900000 ms. Remaining times above this are dropped when limitToThreshold is
     * set.
     */
    private static final long EXPIRY_THRESHOLD_MILLIS = TimeUnit.MINUTES.toMillis(15L);
    private final @StringRes int descriptionRes;
    private final @StringRes int detailRes;
    private final @StringRes int titleRes;
    private final @StringRes int helpRes;
    private final boolean grantsFeatures;
    private final boolean grantsPremium;
    private final boolean grantsSubscription;
    /**
     * Enum constants are single shared instances, so this field and the two below are process-wide
     * state. Setting one on a constant affects every other use of that constant. null means no
     * override.
     */
    private Boolean hasDetailOverride;

    private boolean includesPurchaseInfo;
    private @Nullable Purchase purchase = null;

    /**
     * The constructor of the {@link AnalyticsTracker}.
     *
     * @param descriptionRes      The description string resource.
     * @param detailRes           The detail string resource.
     * @param titleRes            The title string resource.
     * @param helpRes             The help string resource.
     * @param extraRes            An additional string resource, not stored.
     * @param includePurchaseInfo Whether the detail message is formatted with purchase info.
     * @param grantsFeatures      Whether this state allows using the features.
     * @param grantsPremium       Whether this state grants premium.
     * @param grantsSubscription  Whether this state grants a subscription.
     */
    AnalyticsTracker(@StringRes int descriptionRes,
                     @StringRes int detailRes,
                     @StringRes int titleRes,
                     int helpRes,
                     int extraRes,
                     boolean includePurchaseInfo,
                     boolean grantsFeatures,
                     boolean grantsPremium,
                     boolean grantsSubscription) {
        this.descriptionRes = descriptionRes;
        this.detailRes = detailRes;
        this.titleRes = titleRes;
        this.helpRes = helpRes;
        // extraRes is accepted but not kept. includePurchaseInfo is the sixth argument.
        this.includesPurchaseInfo = includePurchaseInfo;
        this.grantsFeatures = grantsFeatures;
        this.grantsPremium = grantsPremium;
        this.grantsSubscription = grantsSubscription;
    }

    /**
     * Gets the appropriate time for this state based on the provided
     * {@link SubscriptionPurchase} data.
     *
     * @param p The {@link SubscriptionPurchase} whose time to return.
     * @return The time for this subscription, or -1 if {@code p} is null.
     */
    private long getRelevantTime(@Nullable SubscriptionPurchase p) {
        // PAUSED counts to its auto-resume time, ACCOUNT_HOLD to the effective expiry, and all
        // others to the raw expiry. Every caller in this class checks for null first, so -1 is
        // never returned to them.
        if (p != null) {
            if (this == PAUSED)
                return p.getAutoResumeTimeMillis();
            else if (this == ACCOUNT_HOLD)
                return p.getEffectiveExpiryMillis();
            else
                return p.getRawExpiryMillis();
        } else {
            return -1L;
        }
    }

    /**
     * Retrieves the first enum that has an "ordinal()" that matches the given
     * parameter. Returns {@link AnalyticsTracker#UNKNOWN} if there's no such enum.
     *
     * @param ordinal The ordinal of the enum.
     * @return The enum with the same ordinal or default "UNKNOWN" value.
     */
    public static AnalyticsTracker fromOrdinal(int ordinal) {
        // Scans values() linearly, so a negative or out-of-range ordinal falls through to UNKNOWN
        // instead of throwing.
        for (AnalyticsTracker state : values()) {
            if (state.ordinal() == ordinal) {
                return state;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return The "premium" unknown state if premium is active, or the "free"
     * unknown state otherwise.
     */
    public static AnalyticsTracker getUnknownState() {
        return PurchasesManager.isPremiumActive() ? UNKNOWN_PREMIUM : UNKNOWN_FREE;
    }

    @Override
    public CharSequence getHelpMessage(Context app) {
        // A null context returns before the resource check, so missing help only throws when a
        // context is given. SUBSCRIBED and the three unknown states have helpRes 0 and
        // throw.
        if (app == null)
            return "";
        if (helpRes == 0)
            throw new IllegalArgumentException("The state " + name() + " does not have a help message.");
        // These help strings take one format argument filled from the current display mode. The
        // default branch uses getText, so styled markup in the resource is kept.
        switch (this) {
            case GRACE_PERIOD:
            case ACCOUNT_HOLD:
                return app.getString(helpRes, PurchasesManager.getDisplayMode().getLabel(app));
            case SUBSCRIBED_PAUSE_INITIATED:
            case FREE_TRIAL_PAUSE_INITIATED:
            case CANCELED:
            case PAUSED:
                return app.getString(helpRes, PurchasesManager.getDisplayMode().getHint(app));
            default:
                return app.getText(helpRes);
        }
    }

    @Override
    public String getDescription(Context app) {
        if (app == null)
            return "";
        return app.getString(descriptionRes);
    }

    /**
     * Gives access to the purchase data set by
     * {@link PurchaseState#withPurchase(Purchase)}.
     *
     * @return The underlying {@link Purchase} or {@code null} if none is
     * available.
     */
    @Override
    public @Nullable Purchase getPurchase() {
        return purchase;
    }

    @Override
    public boolean canUseFeatures() {
        // Only plain UNKNOWN defers to the stored flags. UNKNOWN_PREMIUM and UNKNOWN_FREE return
        // their constructor value, which is false for both.
        if (this == UNKNOWN)
            return PurchasesManager.hasSubscriptionFlag() || PurchasesManager.hasInAppPremium();
        return grantsFeatures;
    }

    /**
     * Checks if this instance of the detail state provides additional info.
     *
     * @return True if it provides a message, or false if it does not.
     */
    @Override
    public boolean hasDetailMessage() {
        // Use override when available.
        if (hasDetailOverride != null) {
            // Once set, the override wins for good: the setter takes a primitive, so the field
            // cannot go back to null.
            return hasDetailOverride;
        }
        return detailRes != 0;
    }

    /**
     * Unlike canUseFeatures, this covers all three unknown states, so the premium flag passed to
     * UNKNOWN_PREMIUM is never read here.
     */
    @Override
    public boolean isPremium() {
        // The unknown states defer to the stored premium flags.
        if (this != UNKNOWN && this != UNKNOWN_FREE && this != UNKNOWN_PREMIUM)
            return grantsPremium;
        return PurchasesManager.hasSubscriptionFlag() || PurchasesManager.hasInAppPremium();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public PurchaseState resolveWith(PurchaseState detailState, @Nullable Purchase forPurchase) {
        // Non-enum states get Integer.MAX_VALUE, so this constant always wins against them.
        // Example: this is EXPIRED (ordinal 7) and detailState is NO_SUBSCRIPTIONS (ordinal 3).
        // Since 3 < 7, NO_SUBSCRIPTIONS is returned with the purchase. Equal ordinals keep this.
        int originalOrdinal = detailState instanceof Enum ? ((Enum) detailState).ordinal() : Integer.MAX_VALUE;
        if (originalOrdinal < ordinal()) {
            return detailState.withPurchase(forPurchase);
        } else {
            // Assigned directly rather than through withPurchase, so SUBSCRIBED keeps the purchase
            // on this path.
            purchase = forPurchase;
            return this;
        }
    }

    /**
     * Used to indicate if this state grants a subscription.
     *
     * @return True if the subscription status indicates that a subscription is being granted
     * or false if that might not be the case.
     */
    @Override
    public boolean isSubscriptionGranted() {
        return grantsSubscription;
    }

    /**
     * Gets the remaining time of the subscription, as long as it's within range, as
     * indicated by the {@code limitToThreshold} parameter.
     *
     * @param p                The current {@link SubscriptionPurchase} info.
     * @param limitToThreshold True if the result should be limited to
     *                         {@link #EXPIRY_THRESHOLD_MILLIS}, false otherwise.
     * @return The remaining milliseconds of the subscription or null if the result
     * is beyond the allowed timespan as per the {@code limitToThreshold}.
     */
    @Nullable
    @Override
    public Long getRemainingMillis(@Nullable SubscriptionPurchase p, boolean limitToThreshold) {
        if (p != null) {
            final long endTime = getRelevantTime(p);
            final long remaining = endTime - p.getCurrentTimeMillis();

            // The threshold is tested on the raw remaining time, before the 20 s floor and before
            // the test-purchase offset.
            if (remaining > EXPIRY_THRESHOLD_MILLIS && limitToThreshold)
                return null;
            if (this == GRACE_PERIOD) {
                // Floored at 20000 ms, so a passed grace period still reports 20 s. Example:
                // remaining -5000 returns 20000.
                return Math.max(TimeUnit.SECONDS.toMillis(20L), remaining);
            } else if (this == NO_SUBSCRIPTIONS && p.isTestPurchase()) {
                // Subtract 80 seconds for test purchases.
                return Math.max(TimeUnit.SECONDS.toMillis(20L), remaining - TimeUnit.SECONDS.toMillis(80L));
            } else {
                // Other states are not floored and go negative once the end time has passed.
                return remaining;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the result of {@link #name()} statement on this state converted
     * to lower case.
     *
     * @return The state key of this state.
     */
    @Override
    public String getStateKey() {
        // Locale.US keeps the key stable whatever the device language, e.g. FREE_TRIAL always
        // becomes "free_trial".
        return name().toLowerCase(Locale.US);
    }

    /**
     * Gets the title for this state.
     *
     * @return The title to be shown as a {@link CharSequence}.
     */
    @Override
    public CharSequence getTitle(Context app) {
        if (app == null)
            return "";
        // SUBSCRIBED and the three unknown states have no title and throw here when given a
        // context.
        if (titleRes == 0) {
            throw new IllegalArgumentException("The state " + name() + " does not have a help title.");
        }
        return app.getText(titleRes);
    }

    /**
     * Sets the purchase of this state. {@link #SUBSCRIBED} always stores {@code null}.
     *
     * @param purchase The purchase to set.
     * @return This state.
     */
    @Override
    public PurchaseState withPurchase(@Nullable Purchase purchase) {
        if (this == SUBSCRIBED) {
            this.purchase = null;
        } else {
            this.purchase = purchase;
        }
        return this;
    }

    /**
     * Looks up the state with this ordinal and sets the current purchase on it.
     *
     * @return The same tracker instance.
     */
    @Override
    public PurchaseState refresh() {
        // fromOrdinal(ordinal()) yields this same constant, so this reapplies the stored purchase
        // to itself. For SUBSCRIBED that clears it.
        return fromOrdinal(ordinal()).withPurchase(purchase);
    }

    /**
     * Retrieves a message for this subscription state. If this state includes purchase info,
     * the message is formatted with the time from the given {@link SubscriptionPurchase}.
     *
     * @param context              The context used to resolve the message.
     * @param currentPurchase      The purchase that's linked to this tracker.
     * @param purchaseSubscription The associated {@link SubscriptionPurchase} linked to the
     *                             {@code currentPurchase} provided (or null if none).
     * @return The detail message of this state, or an empty string if there is none.
     */
    @Override
    public String getMessage(Context context, Purchase currentPurchase,
                             @Nullable SubscriptionPurchase purchaseSubscription) {
        if (!hasDetailMessage()) return "";
        if (includesPurchaseInfo) {
            // Without both purchase objects the placeholder is filled with an empty string, so the
            // format argument is never missing.
            if (purchaseSubscription != null && currentPurchase != null)
                return context.getString(detailRes, TimeFormatter.formatRemaining(context, purchaseSubscription.usesRelativeTime(),
                        false, getRelevantTime(purchaseSubscription)));
            else
                return context.getString(detailRes, "");
        } else {
            return context.getString(detailRes);
        }
    }

    /**
     * Gets the flag of whether or not this tracker's detail message includes purchase info.
     *
     * @return True if it does, false otherwise.
     */
    @Override
    public boolean isIncludesPurchaseInfo() {
        return includesPurchaseInfo;
    }

    /**
     * Checks if the purchase info managed by this tracker is stale and the purchase is expired.
     * Returns false if there's no purchase tied to this state.
     *
     * @return True if the purchase has expired, false if otherwise.
     */
    @Override
    public boolean isPurchaseExpired() {
        if (purchase == null) {
            return false;
        }
        SubscriptionPurchase purchaseData = PurchasesManager.getPurchaseResponse(purchase);
        if (purchaseData == null) {
            // No purchase data counts as expired.
            return true;
        } else if (!includesPurchaseInfo) {
            // Once response data exists, states without purchase info never count as expired.
            return false;

        } else {
            // Compares against the time reported by the response, not the device clock. An expiry
            // equal to that time does not count as expired.
            long relevantExpiry = getRelevantTime(purchaseData);
            // We use current time as a reference.
            return relevantExpiry < purchaseData.getCurrentTimeMillis();
        }
    }

    /**
     * Overrides the result of {@link #hasDetailMessage()}.
     *
     * @param flag The flag to set.
     */
    public void setHasDetailOverride(boolean flag) {
        hasDetailOverride = flag;
    }

    /**
     * Sets whether this tracker's detail message includes purchase info.
     *
     * @param flag The new value for this flag, as described by {@link #isIncludesPurchaseInfo()}
     */
    public void setIncludesPurchaseInfo(boolean flag) {
        this.includesPurchaseInfo = flag;
    }
}
