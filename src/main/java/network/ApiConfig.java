package network;

import android.content.Context;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class ApiConfig {
    /**
     * When set (for example to http://127.0.0.1:8080), every request keeps its path but goes to this
     * scheme, host and port instead of its own, with its own host in the Host header: the tests and the
     * start point it at the local stand-ins.
     */
    public static final String REDIRECT_PROPERTY = "hypervpn.api.redirect";

    private static OkHttpClient client;

    private ApiConfig() {
    }

    /**
     * Called by the application at start; the shared client is built up front.
     */
    public static void init(Context context) {
        okHttpClient();
    }

    public static synchronized OkHttpClient okHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
        }
        return client;
    }

    /**
     * A builder with the shared client's set-up, the redirect included, for a client of its own.
     */
    public static OkHttpClient.Builder newClientBuilder() {
        return okHttpClient().newBuilder();
    }

    /**
     * The address a plain URL connection or an image load goes to: the URL itself, or the same
     * path on the redirect target while the redirect is set.
     */
    public static String redirectUrl(String url) {
        HttpUrl from = HttpUrl.parse(url);
        return from == null ? url : redirect(new Request.Builder().url(from).build()).url().toString();
    }

    private static Request redirect(Request request) {
        String target = System.getProperty(REDIRECT_PROPERTY);
        HttpUrl to = target == null ? null : HttpUrl.parse(target);
        if (to == null) return request;
        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        // The host asked for goes along, so one stand-in can answer for several hosts.
        return request.newBuilder().url(url).header("Host", request.url().host()).build();
    }
}
