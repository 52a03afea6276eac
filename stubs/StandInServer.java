/*
 * Stand-in for the servers the MIDlets call, so that runs and tests on this machine have something to talk to.
 * It is not the real service; it answers from this file's rules alone:
 *   /licence   stands in for the licence server of the JAD property sony.motricity.url;
 *              as a licence-server stand-in it always refuses: FAILURE:EXPIRED:
 *   /purchase  stands in for the purchase page (Purchase-Game-WAP-URL): a plain page.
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
        } else if (path.startsWith("/subscription")) {
            reply(exchange, 200, "0");
        } else if (path.startsWith("/purchase")) {
            reply(exchange, 200, "purchase page");
        } else {
            reply(exchange, 404, "not found");
        }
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
