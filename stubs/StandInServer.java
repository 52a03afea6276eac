/*
 * Stand-in for the servers the MIDlets call, so that runs and tests on this machine have something to talk to.
 * It is not the real service; it answers from this file's rules alone:
 *   /licence   stands in for the licence server of the JAD property sony.motricity.url;
 *              as a licence-server stand-in it always refuses: FAILURE:EXPIRED:
 *   /purchase  stands in for the purchase page (Purchase-Game-WAP-URL): a plain page.
 *   /PuzzleServer/...  stands in for the word-puzzle MIDlet's game server (its fixed serverUrl host reaches it as
 *              an HTTP proxy): ?SN=serial (NULL for a new player, who is given one)&BKT=n hands out the next n
 *              puzzles of the set for that serial; &GOTD=1 the puzzle of the day, whose id is the day's number.
 *              Puzzles come from stubs/puzzle-server.txt. The answer: PUZZLES n, SN serial, [ID id, MSG text],
 *              then n lines CATEGORY:PHRASE.
 *   /subscription  stands in for the falling-blocks MIDlet's subscription server (Subscription_ServerUrl):
 *              GET ?sellId=..&subNo=..; an answer starting with '1' means subscribed. As a billing stand-in
 *              it answers not subscribed: 0
 * Requests may come straight (http://127.0.0.1:PORT/...) or through it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), which sends the absolute URL.
 * Run: java stubs/StandInServer.java [port]   (default 8765)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandInServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.startsWith("/licence")) {
            reply(exchange, 200, "FAILURE:EXPIRED:");
        } else if (path.startsWith("/PuzzleServer/")) {
            reply(exchange, 200, puzzles(exchange.getRequestURI().getQuery()));
        } else if (path.startsWith("/subscription")) {
            reply(exchange, 200, "0");
        } else if (path.startsWith("/purchase")) {
            reply(exchange, 200, "purchase page");
        } else {
            reply(exchange, 404, "not found");
        }
    }

    private final Map<String, Integer> handedOut = new HashMap<>();

    synchronized String puzzles(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : query.split("&"))
            q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        List<String> set = new ArrayList<>(), days = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/puzzle-server.txt")))
            (line.startsWith("DAY ") ? days : line.startsWith("SET ") ? set : new ArrayList<String>()).add(line.substring(4));
        String serial = "NULL".equals(q.get("SN")) ? UUID.randomUUID().toString().replace("-", "").toUpperCase() : q.get("SN");
        StringBuilder b = new StringBuilder();
        if ("1".equals(q.get("GOTD"))) {
            int day = (int) (System.currentTimeMillis() / 86400000L);
            String[] p = days.get(day % days.size()).split("\\|");
            b.append("PUZZLES 1\nSN ").append(serial).append("\nID ").append(day).append('\n');
            if (p.length > 1)
                b.append("MSG ").append(p[1]).append('\n');
            return b.append(p[0]).append('\n').toString();
        }
        int count = Integer.parseInt(q.get("BKT")), next = handedOut.getOrDefault(serial, 0);
        b.append("PUZZLES ").append(count).append("\nSN ").append(serial).append('\n');
        for (int i = 0; i < count; i++)
            b.append(set.get((next + i) % set.size())).append('\n');
        handedOut.put(serial, next + count);
        return b.toString();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
