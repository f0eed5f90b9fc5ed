package api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The balancer: takes the measured pings and answers with the server to use. */
public interface BalancerApi {
    @POST("pings")
    Call<BalancerResponse> postPings(@Body List<ServerPing> pings);
}
