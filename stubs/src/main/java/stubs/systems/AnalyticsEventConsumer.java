/* Stand-in for the journey-analytics event consumer (the platform's HTTP endpoint that takes metadata and event
   payloads): a local HTTP endpoint on loopback that records each payload it receives with a token the journey
   analytics signer made (others answer 401). Its address reaches the code
   through the setting INSIGHTS_EVENTCONSUMER_URL; the service-account key the sender signs with is a throw-away
   PKCS12 one made at start, never committed */
package stubs.systems;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.fendenor.onboarding.analytics.TIInstance;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import stubs.Host;
import stubs.Runner;

public class AnalyticsEventConsumer {
    /** Payloads received, oldest first: {method (the path's last part), authorization, body}. */
    public static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts the endpoint once, on the port of setting INSIGHTS_EVENTCONSUMER_PORT (a free one if unset). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.parseInt(System.getProperty("INSIGHTS_EVENTCONSUMER_PORT", "0"))), 0);
            server.createContext("/_ah/api/eventconsumer/v1/", exchange -> {
                if (!issued(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject payload = new JSONObject().put("method", path.substring(path.lastIndexOf('/') + 1))
                        .put("authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))
                        .put("body", body);
                RECEIVED.add(payload);
                Host.LOG.info("analytics event consumer received " + payload);
                byte[] answer = new JSONObject().put("received", RECEIVED.size()).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            System.setProperty("INSIGHTS_EVENTCONSUMER_URL", "http://127.0.0.1:" + server.getAddress().getPort());
            makeServiceAccountKey();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the analytics event consumer", e);
        }
    }

    /** Whether the bearer token is one the journey analytics signer made (HS256 with its auth key). */
    private static boolean issued(String authorization) {
        try {
            String secret = Base64.getEncoder().encodeToString(Systems.authKeys()
                    .getKey("JOURNEYANALYTICS_AUTH", System.getProperty("AUTH_CERT_KEYSTORE_PASSWORD", "").toCharArray())
                    .getEncoded());
            return SignedJWT.parse(authorization.substring("Bearer ".length())).verify(new MACVerifier(secret));
        } catch (Exception e) {
            return false;
        }
    }

    /** The PKCS12 key (alias privatekey, password notasecret) under the instance's key file name, on the class path. */
    private static void makeServiceAccountKey() throws Exception {
        File classes = new File(TIInstance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File key = new File(classes, TIInstance.valueOf(System.getProperty("INSIGHTS_APPLICATIONID")).keyFilename);
        if (!key.exists()) {
            Runner.throwAwayKey(key, "privatekey", "notasecret");
        }
    }
}
