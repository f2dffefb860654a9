// Stand-in for the game's server of race ghosts (RacingView.getRaceData and sendRaceData): an HTTP server on
// 127.0.0.1, port 80 or the one given as the first argument. It keeps each record POSTed to it and answers a GET
// with one of the records it holds, or with 404 while it holds none.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class RaceServer {
    private final HttpServer server;
    private final Random random = new Random();
    public final List<byte[]> records = new CopyOnWriteArrayList<>();

    public RaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("POST")) {
            records.add(body);
            System.out.println("race server: kept a record of " + body.length + " bytes");
            exchange.sendResponseHeaders(200, -1);
        } else if (records.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] record = records.get(random.nextInt(records.size()));
            exchange.sendResponseHeaders(200, record.length);
            exchange.getResponseBody().write(record);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new RaceServer(port);
        System.out.println("race server on 127.0.0.1:" + port);
    }
}
