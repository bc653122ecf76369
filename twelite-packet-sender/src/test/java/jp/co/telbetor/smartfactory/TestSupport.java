package jp.co.telbetor.smartfactory;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helpers of the tests: a loopback HTTP server, a MONOSTICK pseudo-terminal and waiting.
 */
public class TestSupport {

    /**
     * Loopback HTTP server that records each request body, Authorization header and raw query, and answers
     * with the next queued status (200 when none) and the set body, with the header X-Test: a.
     */
    public static class TestHttpServer {
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        public final List<String> auths = new CopyOnWriteArrayList<>();
        public final List<String> queries = new CopyOnWriteArrayList<>();
        public final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
        public volatile String answer = "";
        private final HttpServer server;

        public TestHttpServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                auths.add(exchange.getRequestHeaders().getFirst("Authorization"));
                queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                Integer status = statuses.poll();
                exchange.getResponseHeaders().add("X-Test", "a");
                exchange.sendResponseHeaders(status == null ? 200 : status, out.length == 0 ? -1 : out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/packets";
        }
    }

    /**
     * Starts socat with a pseudo-terminal linked at /dev/&lt;name&gt; (root needed); the process's
     * standard input and output are the device end.
     */
    public static Process monostick(String name) throws Exception {
        Process socat = new ProcessBuilder("socat", "STDIO", "PTY,link=/dev/" + name + ",raw,echo=0").start();
        await(() -> Files.exists(Paths.get("/dev", name)));
        return socat;
    }

    /**
     * Waits until the device end reads the program's reply command, which shows that the port is
     * open and listened to, then writes the lines to the program.
     */
    public static void awaitReplyAndSend(Process device, String lines) throws Exception {
        InputStream in = device.getInputStream();
        StringBuilder sb = new StringBuilder();
        await(() -> {
            while (in.available() > 0) {
                sb.append((char) in.read());
            }
            return sb.toString().contains(":7803012C0800FF51\r\n");
        });
        device.getOutputStream().write(lines.getBytes(StandardCharsets.US_ASCII));
        device.getOutputStream().flush();
    }

    /**
     * A port on which nothing listens at the moment.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to 30 s for the condition.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).as("waited too long").isLessThan(end);
            Thread.sleep(100);
        }
    }
}
