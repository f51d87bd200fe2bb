/* Stand-in for the collateral lookup orchestration (serviceId getcollateralOrch, operation getcollaterals): the
   collaterals it holds per party and its code lists, from collaterals.json */
package stubs.systems;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class CollateralLookup {
    private static final JSONObject DATA = Systems.data("collaterals.json");

    static Object handle(Services.Call call) {
        if (!"getcollaterals".equals(call.operationId)) {
            return null;
        }
        String partyId = call.param("partyId");
        if (StringUtils.isBlank(partyId)) {
            return new JSONObject().put("opstatus", 400).put("httpStatusCode", 400).put("errmsg", "partyId is required");
        }
        JSONObject answer = new JSONObject(DATA.getJSONObject("codeLists").toString());
        JSONArray collaterals = DATA.getJSONObject("collaterals").optJSONArray(partyId, new JSONArray());
        return answer.put("collaterals", new JSONArray(collaterals.toString())).put("partyId", partyId)
                .put("opstatus", 0).put("httpStatusCode", 200);
    }
}
