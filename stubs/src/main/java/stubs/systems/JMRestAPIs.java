/* Stand-in for the journey/form engine (JMRestAPIs): form documents (AvokaSmartForm) by tracking code, each with
   its engine session (requestKey + JSESSIONID) and status; a session is resumed with the save-challenge answer
   "<trackingCode>-<PartyID, else CIF>"; GetTransactions derives status, party and CIF from the documents.
   Applications filled in on the engine itself are seeded from jm_forms.json */
package stubs.systems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class JMRestAPIs {
    /** Forms by tracking code: formCode, requestKey, JSESSIONID, Status (Opened, Saved, Submitted), AvokaSmartForm. */
    public static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(5000);

    static {
        for (Object form : Systems.data("jm_forms.json").getJSONArray("forms")) {
            FORMS.put(((JSONObject) form).getString("trackingCode"), newSession((JSONObject) form));
        }
    }

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "createApplication":
            return createApplication(call.param("formCode"));
        case "getApplication":
            return getApplication(call);
        case "updateApplication":
        case "submitApplication":
            return updateApplication(call);
        case "GetTransactions":
            return transactions(call.param("trackingCode"));
        case "createWorkspaceTask":
            return workspaceTask(call);
        default:
            return null;
        }
    }

    private static JSONObject newSession(JSONObject form) {
        return form.put("requestKey", UUID.randomUUID().toString()).put("JSESSIONID", UUID.randomUUID().toString());
    }

    private static Object createApplication(String formCode) {
        if (StringUtils.isBlank(formCode)) {
            return Systems.error(75001, "formCode is required");
        }
        String trackingCode = "JM" + SEQUENCE.incrementAndGet();
        JSONObject document = new JSONObject()
                .put("SFMData", new JSONObject().put("SystemProfile", new JSONObject()
                        .put("Insights", new JSONObject().put("FormCode", formCode).put("TrackingCode", trackingCode))))
                .put("Application", new JSONObject().put("ID", trackingCode).put("Status", "inprogress")
                        .put("CoApplicantCount", "0").put("Applicant", new JSONObject().put("IDVInfo", new JSONObject()))
                        .put("CoApplicant", new JSONObject().put("IDVInfo", new JSONObject())))
                .put("FundingApplication", new JSONObject())
                .put("Funding", new JSONObject().put("FundingType", "").put("FundingStatus", "")
                        .put("FundingProducts", new JSONObject().put("FundingProduct", new JSONArray())));
        JSONObject form = newSession(new JSONObject().put("trackingCode", trackingCode).put("formCode", formCode)
                .put("Status", "Opened").put("AvokaSmartForm", document));
        FORMS.put(trackingCode, form);
        return Systems.ok().put("trackingCode", trackingCode).put("requestKey", form.getString("requestKey"))
                .put("JSESSIONID", form.getString("JSESSIONID")).put("AvokaSmartForm", new JSONObject(document.toString()));
    }

    private static boolean inSession(JSONObject form, Services.Call call) {
        return form.getString("requestKey").equals(call.param("requestKey"))
                && form.getString("JSESSIONID").equals(call.param("JSESSIONID"));
    }

    private static Object getApplication(Services.Call call) {
        JSONObject form = FORMS.get(String.valueOf(call.param("trackingCode")));
        if (form == null) {
            return Systems.error(75002, "No form " + call.param("trackingCode")).put("errorCode", "NOT_FOUND");
        }
        if (!inSession(form, call)) {
            JSONObject extract = extract(form);
            String answer = form.getString("trackingCode") + "-"
                    + StringUtils.defaultIfEmpty(extract.getString("PartyID"), extract.getString("CIF"));
            if (!answer.equals(call.param("saveChallengeAnswer"))) {
                return Systems.error(75003, "Session expired or wrong answer").put("errorCode", "RESUME_ERROR");
            }
            newSession(form);
        }
        return Systems.ok().put("requestKey", form.getString("requestKey")).put("JSESSIONID", form.getString("JSESSIONID"))
                .put("AvokaSmartForm", new JSONObject(form.getJSONObject("AvokaSmartForm").toString()));
    }

    private static Object updateApplication(Services.Call call) {
        JSONObject form = FORMS.get(String.valueOf(call.param("trackingCode")));
        if (form == null || !inSession(form, call)) {
            return Systems.error(75004, "No open session for form " + call.param("trackingCode"));
        }
        JSONObject document = new JSONObject(StringUtils.defaultIfBlank(call.param("formJson"), "{}"))
                .optJSONObject("AvokaSmartForm");
        if (document == null) {
            return Systems.error(75005, "formJson holds no AvokaSmartForm");
        }
        JSONObject insights = form.getJSONObject("AvokaSmartForm").getJSONObject("SFMData")
                .getJSONObject("SystemProfile").getJSONObject("Insights");
        document.getJSONObject("SFMData").getJSONObject("SystemProfile").put("Insights", insights);
        form.put("AvokaSmartForm", document).put("Status", call.operationId.equals("submitApplication") ? "Submitted" : "Saved");
        return Systems.ok().put("trackingCode", form.getString("trackingCode")).put("Status", form.getString("Status"));
    }

    /** Status, party and CIF of a form: party and CIF of the application's applicant, else the funding application's. */
    private static JSONObject extract(JSONObject form) {
        JSONObject document = form.getJSONObject("AvokaSmartForm");
        JSONObject application = document.optJSONObject("Application", new JSONObject());
        JSONObject funding = document.optJSONObject("FundingApplication", new JSONObject());
        JSONObject applicant = application.optJSONObject("Applicant", new JSONObject());
        JSONObject fundingApplicant = funding.optJSONObject("Applicant", new JSONObject());
        return new JSONObject().put("trackingCode", form.getString("trackingCode")).put("formCode", form.getString("formCode"))
                .put("Status", form.getString("Status"))
                .put("PartyID", StringUtils.defaultIfEmpty(applicant.optString("PartyID"), fundingApplicant.optString("PartyId")))
                .put("CIF", StringUtils.defaultIfEmpty(applicant.optString("CIF"), fundingApplicant.optString("CIF")));
    }

    private static Object transactions(String trackingCode) {
        JSONObject form = trackingCode == null ? null : FORMS.get(trackingCode);
        if (form == null) {
            return Systems.error(75006, "No transaction " + trackingCode);
        }
        return Systems.ok().put("dataExtracts", new JSONArray().put(extract(form)));
    }

    /** A back-office task on a form, kept in the form's WorkspaceTasks; the contact must be given. */
    private static Object workspaceTask(Services.Call call) {
        JSONObject form = FORMS.get(String.valueOf(call.param("transRefNumber")));
        if (form == null || StringUtils.isBlank(call.param("contactEmailAddress"))) {
            return Systems.error(75007, "No form " + call.param("transRefNumber") + " or no contact e-mail address");
        }
        JSONObject task = new JSONObject(call.params).put("taskKey", UUID.randomUUID().toString()).put("status", "Assigned");
        form.append("WorkspaceTasks", task);
        return Systems.ok().put("taskKey", task.getString("taskKey")).put("trackingCode", form.getString("trackingCode"))
                .put("status", "Assigned");
    }
}
