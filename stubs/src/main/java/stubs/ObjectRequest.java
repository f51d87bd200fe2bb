/* Stand-in for the middleware host (the real host cannot be had): request and response managers of an
   object-service call (payload, query params, headers, session) */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.processor.HeadersHandler;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.QueryParamsHandler;
import com.konylabs.middleware.api.processor.SessionHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;

public class ObjectRequest implements FabricRequestManager, QueryParamsHandler, HeadersHandler {
    final Payload payload = new Payload();
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final HostSession session;
    private final HostServices services;

    public ObjectRequest(HostSession session, HostServices services) {
        this.session = session;
        this.services = services;
    }

    /** A payload holder: the request's and the response's. */
    public static class Payload implements PayloadHandler, FabricResponseManager {
        private volatile JsonElement json;

        @Override
        public JsonElement getPayloadAsJson() {
            return json;
        }

        @Override
        public void updatePayloadAsJson(JsonElement payload) {
            json = payload;
        }

        @Override
        public PayloadHandler getPayloadHandler() {
            return this;
        }
    }

    @Override
    public PayloadHandler getPayloadHandler() {
        return payload;
    }

    @Override
    public QueryParamsHandler getQueryParamsHandler() {
        return this;
    }

    @Override
    public HeadersHandler getHeadersHandler() {
        return this;
    }

    @Override
    public SessionHandler getSessionHandler() {
        return session;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public synchronized String getParameter(String name) {
        return query.get(name);
    }

    @Override
    public synchronized void addParameter(String name, String value) {
        query.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }
}
