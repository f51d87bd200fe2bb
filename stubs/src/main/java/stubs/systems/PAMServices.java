/* Stand-in for the process engine PAMServices: process instances by id (state, awaited signals; the steps of each
   process in pam_processes.json) and the rule decisions (ApplicantStatus, SelfieStatus, ApplicationStatus)
   computed from their inputs */
package stubs.systems;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class PAMServices {
    /** Process instances by id: processId, containerId, applicationId, state (0..4), signals still awaited. */
    public static final Map<String, JSONObject> INSTANCES = new ConcurrentHashMap<>();
    private static final JSONObject PROCESSES = load();
    private static final AtomicLong IDS = new AtomicLong(100);

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "startProcessInstance":
            return start(call);
        case "invokePamSignal":
            return signal(call);
        case "getProcessDetails":
            return instance(call, (id, pi) -> ok().put("process-instance-id", Long.parseLong(id))
                    .put("process-id", pi.getString("processId")).put("process-instance-state", pi.getInt("state")));
        case "getSignalNamesForProcessInstance":
            return instance(call, (id, pi) -> ok().put("signalNames",
                    pi.getInt("state") == 1 ? pi.getJSONArray("signals") : new JSONArray()));
        case "abortProcessInstance":
            return instance(call, (id, pi) -> abort(id, pi));
        case "abortMultipleProcessInstances":
            JSONObject answer = ok();
            for (String id : String.valueOf(call.param("processInstanceIds")).split(",")) {
                JSONObject pi = INSTANCES.get(id.trim());
                answer.put(id.trim(), pi == null ? "not found" : abort(id.trim(), pi).getInt("process-instance-state"));
            }
            return answer;
        case "ApplicantStatus":
            return decision("ApplicantStatus", new JSONObject().put("decision", applicantDecision(call)));
        case "SelfieStatus":
            return decision("SelfieStatus", new JSONObject().put("Decision", selfieDecision(call)));
        case "ApplicationStatus":
            return decision("ApplicationStatus", applicationDecision(call));
        case "PreRequirementRules":
            return decision("PreRequirements", preRequirements(new JSONObject(String.valueOf(call.param("input")))));
        default:
            return null;
        }
    }

    private static Object start(Services.Call call) {
        JSONArray steps = PROCESSES.optJSONArray(String.valueOf(call.param("processId")));
        if (steps == null || call.param("containerId") == null) {
            return error(404, "No process " + call.param("containerId") + "/" + call.param("processId"));
        }
        String id = String.valueOf(IDS.incrementAndGet());
        INSTANCES.put(id, new JSONObject().put("processId", call.param("processId"))
                .put("containerId", call.param("containerId")).put("applicationId", call.param("applicationId"))
                .put("state", steps.isEmpty() ? 2 : 1).put("signals", new JSONArray().put(steps.opt(0))));
        return ok().put("processInstanceId", Long.parseLong(id));
    }

    /** A signal the instance awaits moves it to the next step of its process; after the last it completes. */
    private static Object signal(Services.Call call) {
        return instance(call, (id, pi) -> {
            String signal = call.param("signalName");
            if (pi.getInt("state") != 1 || !pi.getJSONArray("signals").toList().contains(signal)) {
                return error(409, "Process instance " + id + " does not await " + signal);
            }
            JSONArray steps = PROCESSES.getJSONArray(pi.getString("processId"));
            int next = steps.toList().indexOf(signal) + 1;
            pi.put("signals", next < steps.length() ? new JSONArray().put(steps.get(next)) : new JSONArray());
            pi.put("state", next < steps.length() ? 1 : 2);
            return ok().put("process-instance-state", pi.getInt("state"));
        });
    }

    private static JSONObject abort(String id, JSONObject pi) {
        if (pi.getInt("state") == 1) {
            pi.put("state", 3).put("signals", new JSONArray());
        }
        return ok().put("process-instance-id", Long.parseLong(id)).put("process-instance-state", pi.getInt("state"));
    }

    private interface InstanceAnswer {
        Object answer(String id, JSONObject instance);
    }

    private static Object instance(Services.Call call, InstanceAnswer answer) {
        String id = call.param("processInstanceId");
        JSONObject pi = id == null ? null : INSTANCES.get(id);
        if (pi == null || !pi.getString("containerId").equals(call.param("containerId"))) {
            return error(404, "No process instance " + id + " in container " + call.param("containerId"));
        }
        return answer.answer(id, pi);
    }

    /** Identity check: a restriction list denies; a passed question set (or none needed) with results approves; else review. */
    private static String applicantDecision(Services.Call call) {
        if ("Restricted".equals(call.param("PA_Restriction"))) {
            return "Denied";
        }
        return ("pass".equalsIgnoreCase(call.param("iq_summary_result")) || "No".equals(call.param("iq_Questions")))
                && String.valueOf(call.param("ID_Results")).toLowerCase().contains("match")
                && !String.valueOf(call.param("ID_Results")).toLowerCase().contains("no.match") ? "Approved"
                        : "Under Review";
    }

    /** Selfie check: both scores at least 0.8 with passed results approve; a score under 0.5 denies. */
    private static String selfieDecision(Services.Call call) {
        double selfie = Double.parseDouble(call.param("selfie_score"));
        double liveness = Double.parseDouble(call.param("liveness_score"));
        if (selfie < 0.5 || liveness < 0.5) {
            return "Denied";
        }
        return selfie >= 0.8 && liveness >= 0.8 && "pass".equalsIgnoreCase(call.param("selfie_result"))
                && "pass".equalsIgnoreCase(call.param("liveness_result")) ? "Approved" : "Under Review";
    }

    /**
     * Application: no decisions yet gives Submitted; any Denied gives AutoDenied; all Approved (and data not
     * changed) gives AutoApproved; anything else UnderReview.
     */
    private static Object applicationDecision(Services.Call call) {
        JSONArray decisions = new JSONArray(String.valueOf(call.param("idologyStatus")));
        new JSONArray(String.valueOf(call.param("selfieStatus"))).forEach(decisions::put);
        if (decisions.isEmpty()) {
            return "Submitted";
        }
        boolean allApproved = true;
        for (int i = 0; i < decisions.length(); i++) {
            String decision = decisions.getJSONObject(i).optString("decision");
            if ("Denied".equalsIgnoreCase(decision)) {
                return "AutoDenied";
            }
            allApproved &= "Approved".equalsIgnoreCase(decision);
        }
        return allApproved && !"true".equalsIgnoreCase(call.param("isDataChanged")) ? "AutoApproved" : "UnderReview";
    }

    /** Prerequisites: a birth date given asks for proof of identity; a phone outside +1 also for proof of address. */
    private static JSONArray preRequirements(JSONObject input) {
        JSONArray names = new JSONArray();
        if (!input.optString("dateOfBirth").isEmpty()) {
            names.put("ProofOfIdentity");
        }
        if (!input.optString("mobileCountryCode", "1").replace("+", "").equals("1")) {
            names.put("ProofOfAddress");
        }
        return names;
    }

    private static JSONObject decision(String name, Object result) {
        return ok().put("decision-results", new JSONObject().put(name,
                new JSONObject().put("decision-name", name).put("result", result).put("status", "SUCCEEDED")));
    }

    private static JSONObject ok() {
        return new JSONObject().put("opstatus", 0).put("httpStatusCode", 200);
    }

    private static JSONObject error(int status, String message) {
        return new JSONObject().put("opstatus", status).put("httpStatusCode", status).put("errmsg", message);
    }

    private static JSONObject load() {
        try (InputStream in = PAMServices.class.getClassLoader().getResourceAsStream("pam_processes.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read pam_processes.json", e);
        }
    }
}
