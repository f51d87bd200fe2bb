/* Stand-in for the back-office JSON service OnboardingJSONServices: GetApplicationDetailsForBPM is the project's
   own GetApplicationDetails operation, with the deal service's request id for the application in MetaData */
package stubs.systems;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import stubs.Services;

public class OnboardingJSONServices {

    static Object handle(Services.Call call) throws Exception {
        if (!"GetApplicationDetailsForBPM".equals(call.operationId)) {
            return null;
        }
        JSONObject details = new JSONObject(Services.call(Services.JAVA_SERVICES, null, "GetApplicationDetails",
                new LinkedHashMap<>(call.params), call.headers, call.authToken, call.request));
        JSONObject deal = InfinityAssistJSONServices.dealOf(call.param("ApplicationId"));
        if (deal != null && details.has("MetaData")) {
            details.getJSONObject("MetaData").put("RequestId", deal.getString("requestId"));
        }
        return details;
    }
}
