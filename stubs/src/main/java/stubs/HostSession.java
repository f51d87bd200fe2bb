/* Stand-in for the middleware host (the real host cannot be had): the one session the runner keeps, with the
   signed-in identity's attributes */
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.processor.SessionHandler;
import com.konylabs.middleware.controller.Session;

public class HostSession implements Session, SessionHandler, IdentityHandler {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<String, Object> userAttributes = new ConcurrentHashMap<>();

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
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void invalidate() {
        attributes.clear();
        userAttributes.clear();
    }

    @Override
    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    @Override
    public String getUserId() {
        Object userId = userAttributes.get("user_id");
        return userId == null ? "anonymous" : userId.toString();
    }

    void signIn(Map<String, Object> attributesOfUser) {
        userAttributes.clear();
        userAttributes.putAll(attributesOfUser);
    }
}
