// Stand-in for a Discord webhook, written for QualaviaAntiCheat; not Discord's code.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** {@code java -cp paper-standin.jar standin.WebhookReceiver <port>}: prints each body posted to it. */
public final class WebhookReceiver {
    private WebhookReceiver() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
    }

    /** Listens on the loopback port (0 picks a free one) and hands each posted body to {@code sink}. */
    public static HttpServer start(int port, Consumer<String> sink) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                sink.accept(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        return http;
    }
}
