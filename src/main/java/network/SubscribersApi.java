package network;

import billing.SubscriberInfo;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The subscriber endpoint of the RevenueCat REST API.
 */
public interface SubscribersApi {
    @GET("{app_user_id}")
    Call<SubscriberInfo> getSubscriber(@Path("app_user_id") String appUserId);
}
