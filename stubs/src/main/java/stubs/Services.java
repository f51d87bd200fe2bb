/* Stand-in for the middleware host (the real host cannot be had): routes a service call (serviceId, operationId,
   objectId) to the outside-system stand-in registered for the serviceId, or, for the plug-ins' own
   OnBoardingJavaServices, to the JavaService class of that name */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;

import stubs.systems.Systems;

public class Services {
    public static final String JAVA_SERVICES = "OnBoardingJavaServices";
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    /** Calls handed to the outside systems' stand-ins, oldest first (what reached them: params, headers). */
    public static final List<Call> CALLS = new CopyOnWriteArrayList<>();
    /** The JavaService behind an object-service operation, as the host's object-service configuration names it. */
    private static final Properties OBJECT_OPERATIONS = new Properties();

    /** An outside system's stand-in: answers one call (a JSONObject, or any value whose text is the body). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One routed call, as the host hands it on. */
    public static class Call {
        public final String serviceId;
        public final String objectId;
        public final String operationId;
        public final Map<String, Object> params;
        public final Map<String, Object> headers;
        public final String authToken;
        public final DataControllerRequest request;

        Call(String serviceId, String objectId, String operationId, Map<String, Object> params,
                Map<String, Object> headers, String authToken, DataControllerRequest request) {
            this.serviceId = serviceId;
            this.objectId = objectId;
            this.operationId = operationId;
            this.params = params;
            this.headers = headers;
            this.authToken = authToken;
            this.request = request;
        }

        /** The session of the call: its request's, else the runner's. */
        public HostSession session() {
            return request == null ? Host.session : (HostSession) request.getSession();
        }

        /** A param as text, or null. */
        public String param(String name) {
            Object value = params.get(name);
            return value == null ? null : value.toString();
        }
    }

    static {
        HANDLERS.put(JAVA_SERVICES, Services::javaService);
        try (InputStream in = Services.class.getClassLoader().getResourceAsStream("object_operations.properties")) {
            OBJECT_OPERATIONS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read object_operations.properties", e);
        }
        Systems.registerAll();
    }

    public static void register(String serviceId, Handler handler) {
        HANDLERS.put(serviceId, handler);
    }

    public static String call(String serviceId, String objectId, String operationId, Map<String, Object> params,
            Map<String, Object> headers, String authToken, DataControllerRequest request)
            throws DBPApplicationException {
        String name = serviceId + (objectId == null ? "" : "/" + objectId) + "/" + operationId;
        Handler handler = serviceId == null ? null : HANDLERS.get(serviceId);
        Object answer = null;
        if (handler != null) {
            try {
                Map<String, Object> sent = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                sent.putAll(headers == null ? Map.of() : headers);
                Call call = new Call(serviceId, objectId, operationId, params == null ? new HashMap<>() : params,
                        sent, authToken, request);
                Host.mapSessionHeaders(sent, call.session());
                CALLS.add(call);
                answer = handler.handle(call);
            } catch (UnsupportedOperationException e) {
                answer = null;
            } catch (DBPApplicationException e) {
                throw e;
            } catch (Exception e) {
                Host.LOG.error("Service " + name + " failed", e);
                throw new DBPApplicationException(500, "Service " + name + " failed: " + e.getMessage());
            }
        }
        if (answer == null) {
            return new JSONObject().put("opstatus", 1007).put("httpStatusCode", 404)
                    .put("errmsg", "Unknown service operation " + name).toString();
        }
        Host.LOG.debug("Service " + name + " answered " + answer);
        return answer.toString();
    }

    private static Object javaService(Call call) throws Exception {
        HostSession session = call.request == null ? Host.session : (HostSession) call.request.getSession();
        HostRequest request = new HostRequest(call.params, call.headers, session,
                new HostServices(session, JAVA_SERVICES, null, call.operationId));
        String className = OBJECT_OPERATIONS.getProperty(call.objectId + "/" + call.operationId, call.operationId);
        try {
            Host.javaServiceClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return Host.toJSON(Host.invokeJavaService(className, call.operationId, request.getParameters(), request,
                new HostResponse()));
    }
}
