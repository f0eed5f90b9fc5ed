/*
 * Retrofit interface of the server list: both calls fetch a list of RemoteServerData, one from the
 * normal path and one from the debug path.
 */
package api;

import com.syvano.hypervpn.base.data.RemoteServerData;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/** The server-list API (base https://api.example/vpn/). */
public interface VpnApi {
    @GET("servers")
    Call<List<RemoteServerData>> servers();

    @GET("debug/servers")
    Call<List<RemoteServerData>> debugServers();
}
