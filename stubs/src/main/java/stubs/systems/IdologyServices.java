/* Stand-in for the identity-check vendor IdologyServices (executeIDV, verifyIDVResponses): matches the person
   against its records (idology_records.json); a full match passes, a partial match gets challenge questions
   built from the record, a watch-list record is flagged; answers are checked against the questions it asked */
package stubs.systems;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class IdologyServices {
    private static final JSONArray RECORDS = Systems.data("idology_records.json").getJSONArray("records");
    /** Questions asked and not yet answered: idNumber to {question type: right answer}. */
    public static final Map<String, JSONObject> ASKED = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(2846100000L);
    private static final String[][] QUESTIONS = {
        {"previous.address", "previousAddress", "At which of the following addresses have you lived?"},
        {"property.purchase.date", "propertyPurchased", "When did you purchase the property at %s?"},
        {"ssn.digits.start", "ssnStart", "What are the first two digits of your Social Security Number?"}};

    static Object handle(Services.Call call) {
        if (!System.getProperty("IDV_IDOLOGY_USER", "").equals(call.param("CFG_IDOLOGY_USER"))
                || !System.getProperty("IDV_IDOLOGY_PASSWORD", "").equals(call.param("CFG_IDOLOGY_PASSWORD"))) {
            return Systems.error(401, "Invalid username or password");
        }
        switch (call.operationId) {
        case "executeIDV":
            return execute(call);
        case "verifyIDVResponses":
            return verify(call);
        default:
            return null;
        }
    }

    private static JSONObject execute(Services.Call call) {
        String idNumber = String.valueOf(IDS.incrementAndGet());
        JSONObject answer = Systems.ok().put("idNumber", idNumber).put("error", "");
        JSONObject record = find(call);
        if (record == null) {
            return answer.put("result", "result.no.match").put("summary", "id.failure")
                    .put("qualifiers", new JSONArray().put("resultcode.ssn.not.found"));
        }
        JSONArray qualifiers = new JSONArray();
        String dob = call.param("dobYear") + "-" + String.format("%02d", Integer.parseInt(call.param("dobMonth")));
        mismatch(qualifiers, "dob", record.getString("dob"), dob);
        mismatch(qualifiers, "zip", record.getString("zip"), call.param("zip"));
        mismatch(qualifiers, "address", record.getString("address"), call.param("address"));
        mismatch(qualifiers, "state", record.getString("state"), call.param("state"));
        answer.put("result", "result.match");
        if (record.has("watchList")) {
            return answer.put("summary", "id.failure").put("qualifiers", qualifiers.put("resultcode.high.risk"))
                    .put("paLists", new JSONArray().put(new JSONObject().put("pa", new JSONObject().put("score", "100")
                            .put("dob", record.getString("dob")).put("list", record.getString("watchList")))))
                    .put("restriction", new JSONObject().put("key", "global.watch.list").put("message", "Patriot Act Alert"));
        }
        answer.put("summary", "id.success");
        if (qualifiers.isEmpty()) {
            return answer.put("qualifiers", qualifiers.put("resultcode.low.risk"));
        }
        JSONArray questions = new JSONArray();
        JSONObject rightAnswers = new JSONObject();
        for (String[] q : QUESTIONS) {
            TreeSet<String> options = new TreeSet<>();
            for (int i = 0; i < RECORDS.length(); i++) {
                options.add(value(RECORDS.getJSONObject(i), q[1]));
            }
            JSONArray answers = new JSONArray();
            options.forEach(o -> answers.put(new JSONObject().put("answer", o)));
            answers.put(new JSONObject().put("answer", "None of the above"));
            questions.put(new JSONObject().put("question", new JSONObject().put("type", q[0])
                    .put("prompt", String.format(q[2], record.getString("address"))).put("answers", answers)));
            rightAnswers.put(q[0], value(record, q[1]));
        }
        ASKED.put(idNumber, rightAnswers);
        return answer.put("qualifiers", qualifiers.put("resultcode.low.risk")).put("questions", questions);
    }

    /** Answers: a JSON array of {type, answer}; every question asked must be answered right to pass. */
    private static JSONObject verify(Services.Call call) {
        JSONObject rightAnswers = ASKED.remove(String.valueOf(call.param("idNumber")));
        if (rightAnswers == null) {
            return Systems.error(404, "No questions asked under id " + call.param("idNumber"));
        }
        JSONArray responses = new JSONArray(String.valueOf(call.param("responses")));
        int incorrect = rightAnswers.length();
        for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.getJSONObject(i);
            if (response.optString("answer").equalsIgnoreCase(rightAnswers.optString(response.optString("type"), null))) {
                rightAnswers.remove(response.optString("type"));
                incorrect--;
            }
        }
        return Systems.ok().put("id-number", call.param("idNumber")).put("answers-received", responses.length())
                .put("iq-summary-result", incorrect == 0 ? "pass" : "fail")
                .put("idliveq-result", new JSONObject().put("key", "result.questions." + incorrect + ".incorrect")
                        .put("message", incorrect + " Incorrect Answer" + (incorrect == 1 ? "" : "s")));
    }

    /** The record with the person's SSN (or last four digits and last name) and first and last name. */
    private static JSONObject find(Services.Call call) {
        for (int i = 0; i < RECORDS.length(); i++) {
            JSONObject record = RECORDS.getJSONObject(i);
            String ssn = record.getString("ssn");
            if ((ssn.equals(call.param("ssn")) || ssn.substring(5).equals(call.param("ssnLast4")))
                    && record.getString("firstName").equalsIgnoreCase(call.param("firstName"))
                    && record.getString("lastName").equalsIgnoreCase(call.param("lastName"))) {
                return record;
            }
        }
        return null;
    }

    /** A given value that does not start with the known one (an address may go on with a second line). */
    private static void mismatch(JSONArray qualifiers, String field, String known, String given) {
        if (given == null || !given.trim().toLowerCase().startsWith(known.toLowerCase())) {
            qualifiers.put("resultcode." + field + ".does.not.match");
        }
    }

    private static String value(JSONObject record, String field) {
        return "ssnStart".equals(field) ? record.getString("ssn").substring(0, 2) : record.getString(field);
    }
}
