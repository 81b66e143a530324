/*
 * Stand-in for the weather server that the phone and tablet screens ask, which can't be had here.
 * It answers GET /cms/v1.0/weather?propertyId=N, asked directly or as an HTTP proxy (the request
 * line then holds the absolute URI of the screens' weather host), with the JSON that the screens
 * read: "location", "days" (today first) and "weather" (per day {key: {day, minTemp, maxTemp,
 * humidity, cloudType, icon}}). Dates come from today's; the readings from weather.txt beside it,
 * one line a property and day. An unknown property gets 404. JDK only:
 * java stubs/weather/WeatherServer.java PORT
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH);
    /** property id to its lines: location, day offset, min, max, humidity, cloud type, icon code */
    private final Map<String, List<String[]>> properties = new LinkedHashMap<>();
    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/weather/weather.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.split("\\|");
                properties.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cms/v1.0/weather", this::weather);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void weather(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query == null ? "" : query.replaceFirst("^(.*&)?propertyId=([^&]*).*$", "$2");
        List<String[]> days = properties.get(id);
        if (days == null) {
            send(exchange, 404, "{\"error\":\"unknown property " + quote(id) + "\"}");
            return;
        }
        StringBuilder keys = new StringBuilder();
        StringBuilder weather = new StringBuilder();
        for (String[] f : days) {
            LocalDate date = LocalDate.now().plusDays(Integer.parseInt(f[2]));
            String sep = keys.length() == 0 ? "" : ",";
            keys.append(sep).append('"').append(date).append('"');
            weather.append(sep).append("{\"").append(date).append("\":{\"day\":\"").append(DAY.format(date))
                    .append("\",\"minTemp\":\"").append(f[3]).append("\",\"maxTemp\":\"").append(f[4])
                    .append("\",\"humidity\":\"").append(f[5]).append("\",\"cloudType\":\"").append(quote(f[6]))
                    .append("\",\"icon\":\"").append(f[7]).append("\"}}");
        }
        send(exchange, 200, "{\"location\":\"" + quote(days.get(0)[1]) + "\",\"days\":[" + keys
                + "],\"weather\":[" + weather + "]}");
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(Integer.parseInt(args[0]));
        System.out.println("Weather stub on 127.0.0.1:" + server.getPort());
    }
}
