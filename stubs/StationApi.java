/*
 * Stand-in for the station's web API, an outside server that can't be had here. It keeps what it is
 * told: POST /NowPlaying with a title as the body puts that title on air and moves the one before to
 * the front of the history. GET /NowPlaying and GET /History answer in the API's JSON, and the logo
 * and each track's artwork are served as plain PNG squares (logo 24 px, artwork 40 px).
 * Run: java stubs/StationApi.java [port]   (port 8014 by default, loopback only)
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

public class StationApi {
    private final HttpServer server;
    // Each track is {title, artwork path}; history holds the latest first.
    private String[] onAir = {"", "/art/0.png"};
    private final List<String[]> history = new ArrayList<>();
    private int tracksAired = 0;

    public StationApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/NowPlaying", this::nowPlaying);
        server.createContext("/History", this::history);
        server.createContext("/logo.png", exchange -> image(exchange, 24, Color.ORANGE));
        server.createContext("/art/", exchange -> image(exchange, 40, new Color(exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF)));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void nowPlaying(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!onAir[0].isEmpty())
                history.add(0, onAir);
            String title = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().trim();
            onAir = new String[]{title, "/art/" + (++tracksAired) + ".png"};
        }
        send(exchange, "application/json", ("{\"current_track\": {\"title\": " + quote(onAir[0])
                + ", \"artwork_url_large\": " + quote(url(exchange, onAir[1])) + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void history(HttpExchange exchange) throws IOException {
        StringBuilder tracks = new StringBuilder();
        for (String[] track : history) {
            tracks.append(tracks.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(track[0]))
                    .append(", \"artwork_url\": ").append(quote(url(exchange, track[1]))).append("}");
        }
        send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange, int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, size, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static String url(HttpExchange exchange, String path) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8014;
        new StationApi(port);
        System.out.println("Station API stub on http://localhost:" + port + "/");
    }
}
