/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.api.processor;

import com.google.gson.JsonElement;

public interface PayloadHandler {
    JsonElement getPayloadAsJson();

    void updatePayloadAsJson(JsonElement payload);
}
