/* Stand-in for the promotion short links (https://*.links.example/..., which answer 302 with the store address of
   the promoted app) and the landing pages' host (https://www.landing-pages.example/landing/<package>/pagesize.txt
   and /<n>.jpg), which can't be had here: a local HTTP server on 127.0.0.1. A short link is known by the host it
   was asked for (the Host header the redirect keeps) and answers 302 to market://details?id=<package>; a landing
   page count is PAGE_COUNT for each promoted package, and each page is a plain one-colour PNG placeholder.
   start() points network.ApiConfig's redirect at it; stop() leaves the redirect on the closed port, so that no
   request leaves this machine. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import network.ApiConfig;

public final class PromoLinksStandIn {
    public static final int PAGE_COUNT = 3;

    /** The short links' hosts and the package each promotes. */
    private static final Map<String, String> LINKS = new LinkedHashMap<>();

    static {
        LINKS.put("gamingvpn.links.example", "mobi.bgn.gamingvpn");
        LINKS.put("app-links.example", "mobi.bgn.gamingvpn");
        LINKS.put("cyberguardvpn.links.example", "com.syvano.hypervpn");
        LINKS.put("nocrossprom.links.example", "com.valsalor.netoptimizer");
        LINKS.put("dnschanger.links.example", "com.valsalor.dnschanger");
        LINKS.put("gbcrossprom.links.example", "com.valsalor.gamebooster3");
        LINKS.put("applocker.links.example", "com.martianmode.applock");
        LINKS.put("launcher.links.example", "mobi.bgn.launcher");
    }

    private final HttpServer server;
    private final byte[] page = placeholderPng(24, 40, 0xDDE1E8);

    private PromoLinksStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
    }

    public static PromoLinksStandIn start() throws IOException {
        PromoLinksStandIn standIn = new PromoLinksStandIn();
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

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/landing/")) {
            serveLanding(exchange, path.substring("/landing/".length()).split("/"));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String packageName = host == null ? null : LINKS.get(host.replaceFirst(":\\d+$", ""));
        if (packageName == null) {
            answer(exchange, 404, "text/plain", "unknown link".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", "market://details?id=" + packageName
                + "&referrer=utm_campaign%3D" + path.substring(1));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void serveLanding(HttpExchange exchange, String[] parts) throws IOException {
        if (parts.length != 2 || !LINKS.containsValue(parts[0])) {
            answer(exchange, 404, "text/plain", "no landing page".getBytes(StandardCharsets.UTF_8));
        } else if (parts[1].equals("pagesize.txt")) {
            answer(exchange, 200, "text/plain", String.valueOf(PAGE_COUNT).getBytes(StandardCharsets.UTF_8));
        } else if (parts[1].matches("[1-9][0-9]*\\.jpg") && Integer.parseInt(parts[1].replace(".jpg", "")) <= PAGE_COUNT) {
            answer(exchange, 200, "image/png", page);
        } else {
            answer(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one colour: signature, header, the rows (filter byte 0 each), end. */
    private static byte[] placeholderPng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rows)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(0);
                    for (int x = 0; x < width; x++) {
                        deflater.write(rgb >> 16);
                        deflater.write(rgb >> 8);
                        deflater.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", rows.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
