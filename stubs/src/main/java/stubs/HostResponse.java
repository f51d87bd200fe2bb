/* Stand-in for the middleware host (the real host cannot be had): the HTTP side of a data call's answer */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import com.konylabs.middleware.controller.DataControllerResponse;

public class HostResponse implements DataControllerResponse {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private int statusCode = 200;

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
