/*
 * Holds the subscriber's entitlements, subscriptions and management URL as mapped from JSON by
 * Gson; the map getters substitute an empty map when the JSON lacked the field, so callers need no
 * null checks.
 */
package billing;

import com.syvano.utils.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

public class SubscriberData {

    /**
     * Shared fallback that SubscriberInfo returns when no subscriber object was parsed.
     */
    static final SubscriberData EMPTY = new SubscriberData();

    @Expose
    @SerializedName("entitlements")
    private Map<String, SubscriptionEntitlement> entitlements;

    @Expose
    @SerializedName("subscriptions")
    private Map<String, SubscriptionEntitlement> subscriptions;

    @Expose
    @SerializedName("managementUrl")
    private String managementUrl;

    public Map<String, SubscriptionEntitlement> getEntitlements() {
        return AppUtils.coalesceNullable(entitlements, Collections.<String,
                SubscriptionEntitlement>emptyMap());
    }

    public Map<String, SubscriptionEntitlement> getSubscriptions() {
        return AppUtils.coalesceNullable(subscriptions, Collections.<String,
                SubscriptionEntitlement>emptyMap());
    }
}
