// Stand-in for a supplier's fare search HTTP API: the outside server a provider calls. Not part of the library.
// Run: java stubs/FareSource.java <port> <schedule file>; it listens on 127.0.0.1 only.
// GET /fares?from=SIN&to=KUL&date=2026-12-20 answers that route's flights from the schedule file, placed on that
// date, as XML; a route with no flights gives an empty list, a missing parameter a 400.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FareSource {

    public static void main(String[] args) throws IOException {
        // airline,flight number,from,to,departure time of day,duration in minutes,price,currency
        List<String> schedule = Files.readAllLines(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/fares", exchange -> answer(exchange, schedule));
        server.start();
        System.out.println("Fare source listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, List<String> schedule) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = param.split("=", 2);
            if (pair.length == 2 && !pair[1].isEmpty()) {
                query.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        if (!query.keySet().containsAll(List.of("from", "to", "date"))) {
            send(exchange, 400, "<error>from, to and date are required</error>");
            return;
        }
        LocalDate date = LocalDate.parse(query.get("date"));
        StringBuilder xml = new StringBuilder("<fares>");
        for (String line : schedule) {
            String[] flight = line.split(",");
            if (flight.length < 8 || !flight[2].equals(query.get("from")) || !flight[3].equals(query.get("to"))) {
                continue;
            }
            LocalDateTime departure = LocalDateTime.of(date, LocalTime.parse(flight[4]));
            xml.append(String.format("<fare airline=\"%s\" flight=\"%s\" from=\"%s\" to=\"%s\" departure=\"%s\""
                    + " arrival=\"%s\" price=\"%s\" currency=\"%s\"/>", flight[0], flight[1], flight[2], flight[3],
                    departure, departure.plusMinutes(Long.parseLong(flight[5])), flight[6], flight[7]));
        }
        send(exchange, 200, xml.append("</fares>").toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
