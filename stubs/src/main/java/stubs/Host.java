/* Stand-in for the middleware host (the real host cannot be had): what the host does around the plug-ins' classes:
   runs a JavaService with its pre/post-processors (mapping the session's header values into the request), keeps the
   recorded events, renders a Result as JSON */
package stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.Session;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

public class Host {
    public static final Logger LOG = LogManager.getLogger(Host.class);
    /** Events given to EventsDispatcher, oldest first. */
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
    /** The session of the runner now running. */
    static volatile HostSession session = new HostSession();

    /** Session values the host maps into the request headers of the services that declare them. */
    private static final String[] SESSION_HEADERS = { "X-Kony-Authorization", "X-Kony-App-Key", "X-Kony-App-Secret",
            "X-Origination-API-Access-Token", "X-Kony-AC-API-Access-Token", "X-Kony-DBP-API-Access-Token" };

    /** The packages where the host looks for a JavaService named only by its class name. */
    private static final String[] JAVA_SERVICE_PACKAGES = { "com.fendenor.onboarding.javaservice.",
            "com.fendenor.onboarding.product.javaservice." };

    static Class<?> javaServiceClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String pkg : JAVA_SERVICE_PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** The host's data-call chain: pre-processors, then the call, then post-processors. */
    interface Call {
        Result run(Map<String, String> params, HostRequest request, HostResponse response) throws Exception;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static Result chain(List<String> pre, List<String> post, HostRequest request, HostResponse response, Call call)
            throws Exception {
        HashMap inputMap = new HashMap(request.getParameters());
        for (String name : pre) {
            Result result = new Result();
            DataPreProcessor2 processor = (DataPreProcessor2) Class.forName(name).getDeclaredConstructor().newInstance();
            if (!processor.execute(inputMap, request, response, result)) {
                return result;
            }
        }
        mapSessionHeaders(request.getHeaderMap(), request.getSession());
        Map<String, String> params = new HashMap<>();
        inputMap.forEach((k, v) -> {
            params.put((String) k, v == null ? null : v.toString());
            request.addRequestParam_((String) k, v == null ? null : v.toString());
        });
        Result result = call.run(params, request, response);
        for (String name : post) {
            DataPostProcessor2 processor = (DataPostProcessor2) Class.forName(name).getDeclaredConstructor().newInstance();
            result = (Result) processor.execute(result, request, response);
        }
        return result;
    }

    /** Adds the session's values of SESSION_HEADERS that the headers lack, as the host does for its services. */
    static void mapSessionHeaders(Map<String, Object> headers, Session session) {
        for (String header : SESSION_HEADERS) {
            if (headers.get(header) == null && session.getAttribute(header) != null) {
                headers.put(header, session.getAttribute(header));
            }
        }
    }

    static Result invokeJavaService(String className, String methodID, Map<String, String> params,
            HostRequest request, HostResponse response) throws Exception {
        JavaService2 service = (JavaService2) javaServiceClass(className).getDeclaredConstructor().newInstance();
        return (Result) service.invoke(methodID, new Object[] { null, params }, request, response);
    }

    public static JSONObject toJSON(Record record) {
        JSONObject json = new JSONObject();
        for (Param param : record.getAllParams()) {
            json.put(param.getName(), value(param));
        }
        for (Record child : record.getAllRecords()) {
            json.put(child.getId(), toJSON(child));
        }
        for (Dataset dataset : record.getAllDatasets()) {
            JSONArray array = new JSONArray();
            for (Record element : dataset.getAllRecords()) {
                array.put(toJSON(element));
            }
            json.put(dataset.getId(), array);
        }
        return json;
    }

    private static Object value(Param param) {
        String value = param.getValue();
        Object object = param.getObjectValue();
        if (object != null && !(object instanceof String)) {
            return JSONObject.wrap(object);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        try {
            switch (String.valueOf(param.getType()).toLowerCase()) {
            case "int":
                return Long.parseLong(value.trim());
            case "number":
                return new java.math.BigDecimal(value.trim());
            case "boolean":
                return Boolean.parseBoolean(value.trim());
            case "json":
                return new JSONArray(value);
            default:
                return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }
}
