/* Stand-in for the middleware host (the real host cannot be had): the request of a data (JavaService, integration)
   call: params, headers, attributes, session */
package stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.controller.DataControllerRequest;

public class HostRequest implements DataControllerRequest {
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final HostSession session;
    private final HostServices services;

    public HostRequest(Map<String, ?> params, Map<String, ?> headers, HostSession session, HostServices services) {
        if (params != null) {
            params.forEach((k, v) -> this.params.put(k, v == null ? null : v.toString()));
        }
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.session = session;
        this.services = services;
    }

    @Override
    public synchronized String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public synchronized Iterator<String> getParameterNames() {
        return new ArrayList<>(params.keySet()).iterator();
    }

    @Override
    public synchronized void addRequestParam_(String name, String value) {
        params.put(name, value);
    }

    @Override
    public synchronized boolean containsKeyInRequest(String name) {
        return params.containsKey(name);
    }

    public synchronized Map<String, String> getParameters() {
        return new LinkedHashMap<>(params);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public String getHeader(String name) {
        Object value = headers.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Map<String, Object> getHeaderMap() {
        return headers;
    }

    @Override
    public String getRemoteAddr() {
        // Gives the loopback address on every call in this stub, unlike the host's request, which
        // reports the address of the client or last proxy that sent the request.
        return "127.0.0.1";
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public HostSession getSession() {
        return session;
    }
}
