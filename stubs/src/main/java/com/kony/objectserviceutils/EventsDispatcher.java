/* Stand-in for the middleware host's API (the real host cannot be had): the audit event dispatcher, which logs and records each event */
package com.kony.objectserviceutils;

import org.json.JSONObject;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;

import stubs.Host;

public class EventsDispatcher {

    public static void dispatch(DataControllerRequest request, DataControllerResponse response, String eventType,
            String eventSubType, String producer, String eventStatus, String arg7, String customerId, Object arg9,
            JsonObject customParams) {
        record(eventType, eventSubType, producer, eventStatus, customerId, null, customParams);
    }

    public static void dispatch(FabricRequestManager requestManager, JsonObject payload, String eventType,
            String eventSubType, String producer, String eventStatus, String arg7, String customerId,
            JsonObject customParams) {
        String request = requestManager.getPayloadHandler().getPayloadAsJson() == null ? null
                : requestManager.getPayloadHandler().getPayloadAsJson().toString();
        JSONObject event = record(eventType, eventSubType, producer, eventStatus, customerId, payload, customParams);
        event.put("request", request == null ? JSONObject.NULL : new JSONObject(request));
    }

    private static JSONObject record(String eventType, String eventSubType, String producer, String eventStatus,
            String customerId, JsonObject payload, JsonObject customParams) {
        JSONObject event = new JSONObject().put("eventType", eventType).put("eventSubType", eventSubType)
                .put("producer", producer).put("eventStatus", eventStatus).put("customerId", customerId)
                .put("payload", payload == null ? JSONObject.NULL : new JSONObject(payload.toString()))
                .put("customParams", customParams == null ? JSONObject.NULL : new JSONObject(customParams.toString()));
        Host.EVENTS.add(event);
        Host.LOG.info("event " + event);
        return event;
    }
}
