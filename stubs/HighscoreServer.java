/*
 * A plain stand-in for the game's highscore server, which can't be had here. It answers
 * /highscore/_send.php, also when asked as a proxy with the absolute URL: a pet with a name and
 * numbers where numbers belong gets "<id>,<rank>", anything else "-". A new player gets the next
 * free id, a known regUserID updates its entry; pets rank by happiness, then by age. It keeps the
 * entries in memory only. Run: java stubs/HighscoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HighscoreServer {
    /** id -> {happiness, age} */
    static final Map<Long, int[]> pets = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/highscore/_send.php", HighscoreServer::answer);
        server.start();
    }

    static synchronized void answer(HttpExchange exchange) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (query.getOrDefault("regName", "").isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            for (String name : new String[] {"regPetAge", "regCredits", "regGender", "regCountry"}) {
                Integer.parseInt(query.get(name));
            }
            int happiness = Integer.parseInt(query.get("regHappiness"));
            int age = Integer.parseInt(query.get("regPetAge"));
            long id = query.containsKey("regUserID") ? Long.parseLong(query.get("regUserID")) : -1;
            if (!pets.containsKey(id)) {
                id = pets.size() + 1;
            }
            pets.put(id, new int[] {happiness, age});
            int rank = 1;
            for (int[] other : pets.values()) {
                if (other[0] > happiness || other[0] == happiness && other[1] > age) {
                    rank++;
                }
            }
            reply = id + "," + rank;
        } catch (RuntimeException e) {
            reply = "-";
        }
        byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
