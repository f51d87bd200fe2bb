/* Stand-in for the middleware host (the real host cannot be had): the program's start. Reads a script of JSON
   lines, runs each call the way the host would, keeps one session across lines, prints one JSON line per call.
     {"op":"<JavaService2 class>","method":"<methodID>","params":{},"headers":{},"pre":[...],"post":[...]}
     {"op":"<serviceId>/<operationId>","params":{},...}                       a routed (outside or own) call
       ("collections":[keys] keeps those answer keys as JSON-valued params, as the operation's mapping may declare)
     {"object":"<serviceId>/<objectId>/<operationId>","payload":{},"query":{},"headers":{},"pre":[...],"post":[...]}
     {"login":"<identity class or serviceId/operationId>","params":{},...}  user_attributes become the identity
     {"op":["<JavaService2 class>",...],...}   a sequential orchestration: each in turn on one request
   A call that streams an attachment answers its Result plus "headers" and "attachment" (the body text). */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import net.minidev.json.JSONValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.konylabs.middleware.api.processor.FabricRequestChain;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;
import com.konylabs.middleware.common.objectservice.ObjectServicePreProcessor;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;

public class Runner {
    private final HostSession session = new HostSession();

    public Runner() {
        loadSettings();
        stubs.systems.AnalyticsEventConsumer.start();
        Host.session = session;
    }

    /** Loads server.properties into the system properties that are not set already. */
    public static void loadSettings() {
        try (InputStream in = Runner.class.getClassLoader().getResourceAsStream("server.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                properties.forEach((k, v) -> {
                    if (System.getProperty((String) k) == null) {
                        System.setProperty((String) k, (String) v);
                    }
                });
            }
            if (System.getProperty("AUTH_CERT_KEYSTORE") == null) {
                File store = File.createTempFile("auth-certs", ".p12");
                store.delete();
                store.deleteOnExit();
                for (String alias : new String[] { "ONBOARDING_AUTH", "JOURNEYANALYTICS_AUTH" }) {
                    throwAwayKey(store, alias, "throwaway");
                }
                System.setProperty("AUTH_CERT_KEYSTORE", store.getPath());
                System.setProperty("AUTH_CERT_KEYSTORE_PASSWORD", "throwaway");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read server.properties", e);
        }
    }

    /** Adds a throw-away RSA key pair under the alias to a PKCS12 key store (made if missing); never committed. */
    public static void throwAwayKey(File store, String alias, String password) throws java.io.IOException {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
                alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true)
                .start();
        keytool.getInputStream().readAllBytes();
        try {
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed for " + alias);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public HostSession getSession() {
        return session;
    }

    /** Runs one script line and answers what the host would send back (an array payload comes under "payload"). */
    public JSONObject run(JSONObject line) {
        Host.session = session;
        try {
            if (line.has("object")) {
                return runObject(line);
            }
            boolean login = line.has("login");
            String target = login ? line.getString("login") : String.valueOf(line.get("op"));
            HostResponse response = new HostResponse();
            Result result = runData(target, line.optString("method", login ? "login" : simpleName(target)), line, response);
            if (login && result.getRecordById("user_attributes") != null
                    && (result.getOpstatusParamValue() == null || "0".equals(result.getOpstatusParamValue()))) {
                Map<String, Object> attributes = new LinkedHashMap<>();
                for (Param param : result.getRecordById("user_attributes").getAllParams()) {
                    attributes.put(param.getName(), param.getValue());
                }
                session.signIn(attributes);
            }
            Object attachment = response.getAttribute("chunkedresults_json");
            return attachment instanceof HttpEntity ? Host.toJSON(result).put("headers", response.getHeaders())
                    .put("attachment", EntityUtils.toString((HttpEntity) attachment, StandardCharsets.UTF_8))
                    : Host.toJSON(result);
        } catch (Exception e) {
            Host.LOG.error("Call failed: " + line, e);
            return new JSONObject().put("opstatus", -1).put("httpStatusCode", 500).put("errmsg", String.valueOf(e));
        }
    }

    private Result runData(String target, String method, JSONObject line, HostResponse response) throws Exception {
        String[] route = target.split("/");
        HostServices services = route.length == 2 ? new HostServices(session, route[0], null, route[1])
                : new HostServices(session, Services.JAVA_SERVICES, null, method);
        HostRequest request = new HostRequest(map(line.optJSONObject("params")), map(line.optJSONObject("headers")),
                session, services);
        JSONArray steps = line.optJSONArray("op");
        Host.Call call = route.length == 2
                ? (params, req, resp) -> collections(list(line, "collections"), new JSONObject(Services.call(route[0],
                        null, route[1], new LinkedHashMap<>(req.getParameters()), req.getHeaderMap(), req.getHeader("X-Kony-Authorization"), req)))
                : steps == null ? (params, req, resp) -> Host.invokeJavaService(target, method, params, req, resp)
                : (params, req, resp) -> {
                    Result result = null;
                    for (int i = 0; i < steps.length() && (result == null || result.getParamByName("dbpErrCode") == null); i++) {
                        result = Host.invokeJavaService(steps.getString(i), simpleName(steps.getString(i)), params, req, resp);
                    }
                    return result;
                };
        return Host.chain(list(line, "pre"), list(line, "post"), request, response, call);
    }

    /** The answer as a Result; the named keys are kept, as an operation's mapping may declare, as one param holding
        the JSON itself (a json-smart object value) instead of a dataset or record. */
    private static Result collections(List<String> names, JSONObject answer) {
        Map<String, Object> kept = new LinkedHashMap<>();
        names.stream().filter(answer::has).forEach(name -> kept.put(name, answer.remove(name)));
        Result result = JSONToResult.convert(answer.toString());
        kept.forEach((name, value) -> {
            Param param = new Param(name, value.toString(), "JSON");
            param.setObjectValue(JSONValue.parse(value.toString()));
            result.addParam(param);
        });
        return result;
    }

    private JSONObject runObject(JSONObject line) throws Exception {
        String[] route = line.getString("object").split("/");
        ObjectRequest request = new ObjectRequest(session, new HostServices(session, route[0], route[1], route[2]));
        request.payload.updatePayloadAsJson(JsonParser.parseString(line.optJSONObject("payload", new JSONObject()).toString()));
        map(line.optJSONObject("query")).forEach((k, v) -> request.query.put(k, String.valueOf(v)));
        map(line.optJSONObject("headers")).forEach((k, v) -> request.headers.put(k, String.valueOf(v)));
        ObjectRequest.Payload response = new ObjectRequest.Payload();
        List<String> pre = list(line, "pre");
        Runnable operation = () -> {
            Map<String, Object> params = new LinkedHashMap<>(request.query);
            JsonElement payload = request.payload.getPayloadAsJson();
            if (payload != null && payload.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : payload.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            try {
                response.updatePayloadAsJson(JsonParser.parseString(Services.call(route[0], route[1], route[2],
                        params, new LinkedHashMap<>(request.headers), request.getHeader("X-Kony-Authorization"), null)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        objectChain(pre, 0, request, response, operation).execute();
        for (String name : list(line, "post")) {
            ((ObjectServicePostProcessor) instance(name)).execute(request, response);
        }
        JsonElement payload = response.getPayloadAsJson();
        if (payload == null || payload.isJsonNull()) {
            return new JSONObject();
        }
        return payload.isJsonObject() ? new JSONObject(payload.toString())
                : new JSONObject().put("payload", new JSONArray(payload.toString()));
    }

    private FabricRequestChain objectChain(List<String> pre, int index, ObjectRequest request,
            ObjectRequest.Payload response, Runnable operation) {
        return () -> {
            if (index == pre.size()) {
                operation.run();
                return;
            }
            try {
                ((ObjectServicePreProcessor) instance(pre.get(index))).execute(request, response,
                        objectChain(pre, index + 1, request, response, operation));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static Object instance(String name) throws Exception {
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }

    private static String simpleName(String target) {
        return target.substring(target.lastIndexOf('.') + 1);
    }

    private static List<String> list(JSONObject line, String key) {
        List<String> names = new ArrayList<>();
        JSONArray array = line.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    private static Map<String, Object> map(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json != null) {
            for (String key : json.keySet()) {
                Object value = json.get(key);
                map.put(key, value == JSONObject.NULL ? null : value.toString());
            }
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner();
        try (Reader in = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(in)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    System.out.println(runner.run(new JSONObject(line)));
                }
            }
        }
        System.exit(0);
    }
}
