/* Stand-in for the deal service InfinityAssistJSONServices: lending deals (requests) by request id, each for an
   application; a deal is opened with createDeal and its request status changed with updateRequestStatus */
package stubs.systems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import stubs.Services;

public class InfinityAssistJSONServices {
    /** Deals by requestId. */
    public static final Map<String, JSONObject> DEALS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(7000);
    private static final String[] FIELDS = { "lineOfBusiness", "groupId", "purposeId", "usageId", "amount", "currencyId",
            "profitCenter", "branchId", "portfolioId", "partyId", "relationshipManager" };

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "createDeal": {
            if (call.param("applicationId") == null || call.param("amount") == null) {
                return error(400, "applicationId and amount are required");
            }
            long n = IDS.incrementAndGet();
            JSONObject deal = new JSONObject().put("requestId", "RQ" + n).put("dealId", "DL" + n)
                    .put("arrangementId", "AA" + n).put("applicationId", call.param("applicationId"))
                    .put("requestName", "Application " + call.param("applicationId")).put("requestStatus", "1")
                    .put("canWithdraw", "true").put("lastChangeUserId", String.valueOf(call.params.getOrDefault("userId", "assist")));
            for (String field : FIELDS) {
                deal.put(field, String.valueOf(call.params.getOrDefault(field, "")));
            }
            DEALS.put(deal.getString("requestId"), deal);
            return ok(deal);
        }
        case "getDeal": {
            JSONObject deal = call.param("requestId") == null ? null : DEALS.get(call.param("requestId"));
            return deal == null ? error(404, "No deal for request " + call.param("requestId")) : ok(deal);
        }
        case "updateRequestStatus": {
            JSONObject deal = call.param("requestId") == null ? null : DEALS.get(call.param("requestId"));
            if (deal == null || !deal.getString("dealId").equals(call.param("dealId"))) {
                return error(404, "No deal " + call.param("dealId") + " for request " + call.param("requestId"));
            }
            if (!"true".equals(deal.getString("canWithdraw"))) {
                return error(409, "Request " + call.param("requestId") + " cannot change any more");
            }
            deal.put("requestStatus", call.param("requestStatus")).put("canWithdraw", "false");
            return ok(deal);
        }
        default:
            return null;
        }
    }

    /** The deal for an application, or null. */
    public static JSONObject dealOf(String applicationId) {
        return DEALS.values().stream().filter(deal -> deal.getString("applicationId").equals(applicationId))
                .findFirst().orElse(null);
    }

    private static JSONObject ok(JSONObject deal) {
        return new JSONObject(deal.toString()).put("opstatus", 0).put("httpStatusCode", 200);
    }

    private static JSONObject error(int status, String message) {
        return new JSONObject().put("opstatus", status).put("httpStatusCode", status).put("errmsg", message);
    }
}
