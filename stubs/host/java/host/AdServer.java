// Stand-in for the ad network that ADView's AdController asks (an ad service): an HTTP server on 127.0.0.1, port 8089
// or the first argument, serving the ads in a folder (the second argument): its files named banner* are the banner
// ads, a file named fullscreen.* is the full-screen ad, shown for the seconds given as the third argument (6 if not).
//   GET /ads?pid=ID          a JSON array of the banner images' URLs
//   GET /fullscreen?pid=ID   a JSON object {url, reporturl, showtime}, or 404 without a full-screen ad
//   GET /images/NAME         the image file
//   GET /report?...          counts a report
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class AdServer {
    private final HttpServer server;
    private final File folder;
    private final String base;
    private final String showtime;
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public AdServer(int port, File folder, String showtime) throws IOException {
        this.folder = folder;
        this.showtime = showtime;
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String> files(String prefix) {
        String[] names = folder.list();
        return names == null ? List.of() : Arrays.stream(names).filter(n -> n.startsWith(prefix)).sorted()
                .collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/ads")) {
            body = files("banner").stream().map(n -> "\"" + base + "/images/" + n + "\"")
                    .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/fullscreen") && !files("fullscreen").isEmpty()) {
            body = ("{\"url\":\"" + base + "/images/" + files("fullscreen").get(0) + "\",\"reporturl\":\"" + base
                    + "/report\",\"showtime\":\"" + showtime + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/images/") && new File(folder, path.substring(8)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(8)).toPath());
        } else if (path.equals("/report")) {
            reports.add(exchange.getRequestURI().getQuery());
            System.out.println("ad server: report " + exchange.getRequestURI().getQuery());
            body = new byte[0];
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/ads-demo");
        new AdServer(port, folder, args.length > 2 ? args[2] : "6");
        System.out.println("ad server on 127.0.0.1:" + port + ", serving " + folder);
    }
}
