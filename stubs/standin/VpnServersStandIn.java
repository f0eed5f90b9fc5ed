/* Stand-in for the server-list API (https://api.example/vpn/) and the balancer (https://balancer.example:8443),
   which can't be had here: a local HTTP server on 127.0.0.1 that serves the server list from a data file on the
   classpath and, as balancer, answers the posted pings with the usable server that has the fewest connections.
   start() points network.ApiConfig's redirect at it; stop() leaves the redirect on the closed port, so that no
   request leaves this machine. */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import network.ApiConfig;

public final class VpnServersStandIn {
    public static final String DEFAULT_DATA = "standin/servers.json";

    private final HttpServer server;
    private final String list;
    private final JsonArray servers;

    private VpnServersStandIn(String dataResource) throws IOException {
        InputStream in = VpnServersStandIn.class.getClassLoader().getResourceAsStream(dataResource);
        if (in == null) throw new IOException("no data file " + dataResource);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            servers = JsonParser.parseReader(reader).getAsJsonArray();
        }
        list = new Gson().toJson(servers);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/vpn/servers", this::serveList);
        server.createContext("/vpn/debug/servers", this::serveList);
        server.createContext("/pings", this::balance);
    }

    public static VpnServersStandIn start() throws IOException {
        return start(DEFAULT_DATA);
    }

    public static VpnServersStandIn start(String dataResource) throws IOException {
        VpnServersStandIn standIn = new VpnServersStandIn(dataResource);
        standIn.server.start();
        System.setProperty(ApiConfig.REDIRECT_PROPERTY, standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveList(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{}");
        } else {
            answer(exchange, 200, list);
        }
    }

    /** Of the posted servers that answered a ping and are in the list: the fewest connections, then the lowest ping. */
    private void balance(HttpExchange exchange) throws IOException {
        JsonArray pings;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            pings = JsonParser.parseReader(reader).getAsJsonArray();
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        String chosen = null;
        int fewest = Integer.MAX_VALUE;
        float lowest = Float.MAX_VALUE;
        for (JsonElement element : pings) {
            JsonObject posted = element.getAsJsonObject();
            String ip = posted.get("ip").getAsString();
            float ping = posted.get("ping").getAsFloat();
            JsonObject known = find(ip);
            if (known == null || ping < 0) continue;
            int connections = known.has("connections") ? known.get("connections").getAsInt() : 0;
            if (connections < fewest || (connections == fewest && ping < lowest)) {
                chosen = ip;
                fewest = connections;
                lowest = ping;
            }
        }
        if (chosen == null) {
            answer(exchange, 503, "{\"error\":\"no usable server\"}");
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("ip", chosen);
            answer(exchange, 200, body.toString());
        }
    }

    private JsonObject find(String ip) {
        for (JsonElement element : servers) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has("ip") && entry.get("ip").getAsString().equals(ip)) return entry;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
