// A stand-in for RzLogan's log server, for trying the example: it stores every upload it gets.
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** Started as: java stubs/UploadServer.java PORT DIR. Answers each POST with 200 and stores its body in DIR. */
public class UploadServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Path file = dir.resolve(String.format("upload-%d-%04d.log", System.currentTimeMillis(), count.incrementAndGet()));
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, file);
                }
                System.out.println(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getQuery()
                        + " " + Files.size(file) + " bytes -> " + file);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("UploadServer (stand-in log server) on port " + port + ", storing in " + dir);
    }
}
