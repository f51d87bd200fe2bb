/* Stand-in for the middleware host's API (the real host cannot be had): the signed-in identity of the session */
package com.konylabs.middleware.api;

import java.util.Map;

public interface IdentityHandler {
    Map<String, Object> getUserAttributes();

    String getUserId();
}
