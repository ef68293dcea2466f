/*
 * Stand-in for the app's server, which can't be had here. It is not that server: it answers the
 * GET requests the app sends to R.string.host on this machine's loopback, from stubs/data.txt.
 * - no "req": the licence check, which it always refuses (status 2);
 * - req=categories and req=channels: JSON arrays built from the data file;
 * - /icon/RRGGBB.png: a small plain PNG of that colour, for icons given as http URLs.
 * Run alone: java stubs/server/StubServer.java [port], from the project's root.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {
    /** The query of every app request, newest last. */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private static final String[] CATEGORY = {"id", "category_name", "category_icon", "view_order", "parent"};
    private static final String[] CHANNEL = {"id", "stream_display_name", "stream_icon", "view_order", "category_id"};

    public static HttpServer start(int port) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split("\\|"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/icon/")) {
                send(exchange, 200, "image/png", png(path.substring(6, 12)));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            requests.add(query);
            String req = query.get("req");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icon/";
            String body;
            if (req == null)
                body = "{\"status\":2,\"message\":\"This activation code is not valid\",\"username\":\"\",\"password\":\"\",\"expire\":\"\"}";
            else if (req.equals("categories"))
                body = array(rows, "category", CATEGORY, base);
            else if (req.equals("channels"))
                body = array(rows, "channel", CHANNEL, base);
            else {
                send(exchange, 404, "text/plain", "unknown req".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static String array(List<String[]> rows, String kind, String[] names, String iconBase) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : rows) {
            if (!row[0].equals(kind)) continue;
            if (json.length() > 1) json.append(',');
            json.append('{');
            for (int i = 0; i < names.length; i++) {
                String value = row[i + 1];
                if (i == 2) value = icon(value, iconBase);
                json.append('"').append(names[i]).append("\":");
                json.append(i == 1 || i == 2 ? '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : value);
                json.append(i < names.length - 1 ? "," : "}");
            }
        }
        return json.append(']').toString();
    }

    /** "url:RRGGBB" becomes the address of that icon here, "data:RRGGBB" the icon's PNG in Base64. */
    private static String icon(String value, String base) throws IOException {
        String colour = value.substring(value.indexOf(':') + 1);
        return value.startsWith("url:") ? base + colour + ".png" : Base64.getEncoder().encodeToString(png(colour));
    }

    private static byte[] png(String colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode("#" + colour).getRGB();
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }
}
