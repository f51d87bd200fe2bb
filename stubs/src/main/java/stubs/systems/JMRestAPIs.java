/* Stand-in for the form/journey engine JMRestAPIs: forms (transactions) by tracking code, each with its session
   (request key, JSESSIONID), status and saved form data */
package stubs.systems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class JMRestAPIs {
    /** Forms by tracking code: formCode, requestKey, JSESSIONID, Status, AvokaSmartForm. */
    public static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(5000);

    static Object handle(Services.Call call) {
        String code = call.param("trackingCode");
        JSONObject form = code == null ? null : FORMS.get(code);
        switch (call.operationId) {
        case "createApplication":
            if (call.param("formCode") == null) {
                return error("formCode missing");
            }
            code = "JM" + IDS.incrementAndGet();
            form = new JSONObject().put("formCode", call.param("formCode")).put("Status", "Opened")
                    .put("AvokaSmartForm", new JSONObject()
                            .put("SFMData", new JSONObject().put("SystemProfile", new JSONObject().put("Insights", new JSONObject())))
                            .put("Application", new JSONObject().put("Applicant", new JSONObject().put("IDVInfo", new JSONObject()))
                                    .put("CoApplicant", new JSONObject().put("IDVInfo", new JSONObject())))
                            .put("FundingApplication", new JSONObject()));
            FORMS.put(code, newSession(form));
            return answer(code, form);
        case "GetTransactions":
            return form == null ? error("No transaction " + code)
                    : ok().put("dataExtracts", new JSONArray().put(new JSONObject().put("trackingCode", code)
                            .put("formCode", form.getString("formCode")).put("Status", form.getString("Status"))));
        case "getApplication":
        case "updateApplication":
        case "submitApplication":
            if (form == null || !form.getString("requestKey").equals(call.param("requestKey"))
                    || !form.getString("JSESSIONID").equals(call.param("JSESSIONID"))) {
                return error("No open session for " + code).put("errorCode", "RESUME_ERROR");
            }
            if (!call.operationId.equals("getApplication")) {
                form.put("AvokaSmartForm", new JSONObject(call.param("formJson")).getJSONObject("AvokaSmartForm"));
                form.put("Status", call.operationId.equals("submitApplication") ? "Submitted" : "Saved");
            }
            return answer(code, form);
        default:
            return null;
        }
    }

    private static JSONObject newSession(JSONObject form) {
        return form.put("requestKey", UUID.randomUUID().toString()).put("JSESSIONID", UUID.randomUUID().toString());
    }

    private static JSONObject answer(String code, JSONObject form) {
        return ok().put("trackingCode", code).put("requestKey", form.getString("requestKey"))
                .put("JSESSIONID", form.getString("JSESSIONID")).put("Status", form.getString("Status"))
                .put("AvokaSmartForm", form.getJSONObject("AvokaSmartForm"));
    }

    private static JSONObject ok() {
        return new JSONObject().put("opstatus", 0).put("httpStatusCode", 200);
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("opstatus", 404).put("httpStatusCode", 404).put("errmsg", message);
    }
}
