package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for every server the app talks to, which can't be had here: the SDK's API and its
 * files, the app's adv pages and the Wi-Fi hotspot portal. One HTTP server on this machine
 * (localhost, port 8089, the port the app's settings name); tests and the start command run it
 * in-process, and {@link #main} runs it alone.
 */
public final class StubServer {

    public static final int PORT = 8089;

    private static StubServer running;

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/api/", new SdkApiHandler());
            server.createContext("/files/", new SdkFilesHandler());
            server.createContext("/adv/", new AdvPagesHandler());
            server.createContext("/portal/", new HotspotPortalHandler());
            server.start();
            running = new StubServer(server);
        }
        return running;
    }

    /** The address of a path on this server, e.g. url("/api/"). */
    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stub server on " + url("/"));
    }
}
