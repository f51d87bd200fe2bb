/* Stand-in for the collateral lookup orchestration (serviceId getcollateralOrch, operation getcollaterals): the
   collaterals it holds per party and its code lists, from collaterals.json */
package stubs.systems;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class CollateralLookup {
    private static final JSONObject DATA = load();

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

    private static JSONObject load() {
        try (InputStream in = CollateralLookup.class.getClassLoader().getResourceAsStream("collaterals.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read collaterals.json", e);
        }
    }
}
