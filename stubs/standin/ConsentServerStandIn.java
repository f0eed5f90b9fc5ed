/* Stand-in for the consent server (https://www.consent-site.example/consents/<package>/consentfile.json),
   which can't be had here: a local HTTP server on 127.0.0.1 that serves the consent file the app ships
   (res/raw/consentfile.json) under the app's package. start() points network.ApiConfig's redirect at it;
   stop() leaves the redirect on the closed port, so that no request leaves this machine. */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvano.consentmodule.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import network.ApiConfig;
import streams.StreamUtils;

public final class ConsentServerStandIn {
    private final HttpServer server;
    private final String path;
    private final byte[] consentFile;
    private final AtomicInteger requests = new AtomicInteger();

    private ConsentServerStandIn(Context context) throws IOException {
        consentFile = StreamUtils.readText(context.getResources().openRawResource(R.raw.consentfile))
                .getBytes(StandardCharsets.UTF_8);
        path = "/consents/" + context.getPackageName() + "/consentfile.json";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/consents/", this::serve);
    }

    public static ConsentServerStandIn start(Context context) throws IOException {
        ConsentServerStandIn standIn = new ConsentServerStandIn(context);
        standIn.server.start();
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests answered with the consent file. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean found = "GET".equals(exchange.getRequestMethod()) && path.equals(exchange.getRequestURI().getPath());
        byte[] body = found ? consentFile : "{}".getBytes(StandardCharsets.UTF_8);
        if (found) requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
