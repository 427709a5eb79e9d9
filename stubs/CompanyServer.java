// Stand-in for the company server, which can't be had here. It takes the guests that
// DllMiscApi.saveGuest posts to /guests, keeps and prints each, and answers 201; a body
// that is not a guest gets 400 with a message. A call to any other path, which an app
// that is out of date would make, gets SERVER_DEMANDS_APP_RESTART.
// Run: java stubs/CompanyServer.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CompanyServer {

    static final int SERVER_DEMANDS_APP_RESTART = 426;
    static final List<String> guests = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, SERVER_DEMANDS_APP_RESTART, "The app is out of date: restart it."));
        server.createContext("/guests", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("{") || !body.contains("\"priimek\"")) {
                answer(exchange, 400, "Not a guest.");
                return;
            }
            synchronized (guests) {
                guests.add(body);
                System.out.println("Guest " + guests.size() + ": " + body);
                answer(exchange, 201, "Guest " + guests.size() + " saved.");
            }
        });
        server.start();
        System.out.println("Company server stand-in on port " + args[0]);
    }

    static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
