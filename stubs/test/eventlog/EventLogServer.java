// Stand-in for the event-log server (a server that can't be had here): HTTPS on loopback with the
// self-signed certificate that the build makes (eventlog.p12 on the test class path), which the
// test JVM's HTTPS connections then trust. It records each POST's JSON body with its headers and
// answers 200 with a JSON object, or the statuses that a run tells it to answer next.
package eventlog;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class EventLogServer {
    public static final class Received {
        public final JSONObject body;
        public final Headers headers;

        Received(JSONObject body, Headers headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpsServer server;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
    /** {status, Retry-After or null} for each of the next requests */
    private final Queue<String[]> answers = new ConcurrentLinkedQueue<String[]>();

    /** Serves on the loopback port (0: any free one) and points the app's client at it. */
    public EventLogServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = EventLogServer.class.getResourceAsStream("/eventlog.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/1/eventlog/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(new Received(new JSONObject(body), exchange.getRequestHeaders()));
                String[] answer = answers.poll();
                if (answer != null && answer[1] != null) {
                    exchange.getResponseHeaders().set("Retry-After", answer[1]);
                }
                byte[] reply = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(answer == null ? 200 : Integer.parseInt(answer[0]), reply.length);
                exchange.getResponseBody().write(reply);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("eventlog.url", url(server.getAddress().getPort()));
    }

    public static String url(int port) {
        return "https://127.0.0.1:" + port + "/1/eventlog/";
    }

    /** The next request gets this status, with a Retry-After header unless it is null. */
    public void answerNext(int status, String retryAfter) {
        answers.add(new String[] {String.valueOf(status), retryAfter});
    }

    /** The next request received, waiting up to the given seconds; null when none came. */
    public Received take(int seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
