// Stand-in for the audio server that the app's remote tracks and live stream point at. It serves
// the tone files of stubs/server/files, the live stream (/stream, with icy headers) and the
// stream's SHOUTCAST v1 status page /7.html, on this machine only.
// Run: java -cp target/test-classes stubserver.AudioServer [port] [files-folder]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class AudioServer {
    public static final int DEFAULT_PORT = 47263;
    static final String STREAM_NAME = "Tone Radio";
    static final String STREAM_TITLE = "Tone Radio - A 440 Hz";
    static final int STREAM_BITRATE = 32;
    static final int MAX_LISTENERS = 100;

    private final File files;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private AudioServer(File files) {
        this.files = files;
    }

    public static HttpServer start(int port, File files) throws IOException {
        AudioServer audio = new AudioServer(files);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", audio::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // Status is fixed at 1 and the listener count only ever rises, unlike SHOUTCAST,
                // which reports live counts and whether a source is connected.
                body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + STREAM_BITRATE + "," + STREAM_TITLE + "</body></html>";
            }
            send(exchange, "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/stream")) {
            synchronized (this) {
                listeners++;
                peakListeners = Math.max(peakListeners, listeners);
                uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                        + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            exchange.getResponseHeaders().add("icy-name", STREAM_NAME);
            exchange.getResponseHeaders().add("icy-br", String.valueOf(STREAM_BITRATE));
            // Sends one finite file with a Content-Length after a plain HTTP status line, unlike a
            // SHOUTCAST v1 server, which answers ICY 200 OK and streams without end.
            send(exchange, "audio/mpeg", Files.readAllBytes(new File(files, "stream.mp3").toPath()));
        } else {
            File file = new File(files, path.substring(1));
            if (path.endsWith(".mp3") && !path.contains("..") && file.isFile()) {
                send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File files = new File(args.length > 1 ? args[1] : "stubs/server/files");
        start(port, files);
        System.out.println("Audio server on http://localhost:" + port + "/ serving " + files);
    }
}
