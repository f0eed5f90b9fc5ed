package billing;

import androidx.annotation.NonNull;

import com.syvano.utils.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A model class holding the information gotten from the entitlement check.
 */
public class SubscriberInfo {
    /**
     * All fields are null, so every getter returns its fallback value.
     */
    public static final SubscriberInfo EMPTY = new SubscriberInfo();

    @Expose
    @SerializedName("subscriber")
    private SubscriberData subscriber;

    @Expose
    @SerializedName("request_date_ms")
    private Long requestDateMs;

    /**
     * The date when the request for entitlement check was made.
     * @return The requested date.
     */
    @NonNull
    public Long getRequestDateMs() {
        // A missing date is reported as 0, so the non-null contract always holds.
        return AppUtils.coalesceNullable(requestDateMs, 0L);
    }

    /**
     * The subscriber's details.
     * @return The strongly typed subscriber details.
     */
    @NonNull
    public SubscriberData getSubscriber() {
        // A missing subscriber yields the shared empty instance instead of null.
        return AppUtils.coalesceNullable(subscriber, SubscriberData.EMPTY);
    }
}
