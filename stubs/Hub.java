package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Blitz Hub, the server that commands test devices (the real one can't be
 * had here). JDK only: `java stubs/Hub.java [folder]` (default target/hub) on 127.0.0.1:8765.
 * Each line typed on its input is queued for the next GET /cmd; POST /res/NAME saves the body
 * as folder/NAME and prints a line; GET /res/NAME answers that file, or 404.
 */
public class Hub {
    private final HttpServer server;
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    public Hub(Path folder) throws IOException {
        Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/cmd", x -> {
            StringBuilder out = new StringBuilder();
            for (String line; (line = queue.poll()) != null; ) out.append(line).append('\n');
            answer(x, 200, out.toString().getBytes("UTF-8"));
        });
        server.createContext("/res/", x -> {
            Path f = folder.resolve(x.getRequestURI().getPath().substring(5));
            if (x.getRequestMethod().equals("POST")) {
                byte[] body = x.getRequestBody().readAllBytes();
                // Written whole before it shows, for whoever watches the folder.
                Path part = Files.createTempFile(folder, ".part", null);
                Files.move(Files.write(part, body), f, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("saved " + f + " (" + body.length + " bytes)");
                answer(x, 200, new byte[0]);
            } else if (Files.isRegularFile(f)) {
                answer(x, 200, Files.readAllBytes(f));
            } else {
                answer(x, 404, new byte[0]);
            }
        });
        server.start();
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** Queues one command line for the device's next poll. */
    public void command(String line) { queue.add(line); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "target/hub");
        Hub hub = new Hub(folder);
        System.out.println("Hub on http://127.0.0.1:8765, folder " + folder.toAbsolutePath() + "; type commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) hub.command(line.trim());
    }
}
