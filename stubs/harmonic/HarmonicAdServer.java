package harmonic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Harmonic ad server, on this machine's loopback at a free port. It answers
 * ".../metadata?sessid=..." with the ad metadata JSON that it was given (404 while it has none,
 * 400 without a session id), a DASH manifest path (".mpd") with the MPD that it was given, and
 * any other path, such as a tracking beacon, with an empty 200. It keeps each request that it
 * served, in order.
 */
public class HarmonicAdServer {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile String metadata;
    private volatile String manifest;

    public HarmonicAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setMetadata(String json) {
        metadata = json;
    }

    public void setManifest(String mpd) {
        manifest = mpd;
    }

    /** Each request served so far, as its path and query. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        int status = 200;
        String body = "";
        if (path.endsWith("/metadata")) {
            if (!query.matches("(.*&)?sessid=[^&]+.*")) status = 400;
            else if (metadata == null) status = 404;
            else body = metadata;
        } else if (path.endsWith(".mpd")) {
            if (manifest == null) status = 404;
            else body = manifest;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
