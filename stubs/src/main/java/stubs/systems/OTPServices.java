/* Stand-in for the host's one-time-code service OTPServices (requestOTP, resendOTP, verifyOTP): keeps each code in
   the OTP table of DBXDBServices under the MFA service key, texts it through the banking core's outbox, and counts
   wrong codes up to the MAX_FAILED_ATTEMPTS_ALLOWED configuration row */
package stubs.systems;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import stubs.Services;

public class OTPServices {
    private static final SecureRandom RANDOM = new SecureRandom();

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "requestOTP": {
            if (StringUtils.isBlank(call.param("Phone"))
                    || DBXDBServices.select(DBXDBServices.table("mfaservice"), "serviceKey eq " + call.param("serviceKey")).isEmpty()) {
                return Systems.error(10070, "A known serviceKey and a Phone are required");
            }
            JSONObject row = new JSONObject().put("serviceKey", call.param("serviceKey"))
                    .put("securityKey", UUID.randomUUID().toString()).put("User_id", call.param("userId"))
                    .put("Phone", call.param("Phone")).put("InvalidAttempt", "0");
            DBXDBServices.table("OTP").add(row);
            return send(row);
        }
        case "resendOTP": {
            JSONObject row = row(call);
            return row == null ? Systems.error(10073, "No code under this serviceKey and securityKey") : send(row);
        }
        case "verifyOTP": {
            JSONObject row = row(call);
            if (row == null) {
                return Systems.error(10073, "No code under this serviceKey and securityKey");
            }
            List<JSONObject> config = DBXDBServices.select(DBXDBServices.table("mfaconfigurations"),
                    "MFAKey_id eq MAX_FAILED_ATTEMPTS_ALLOWED");
            int max = config.isEmpty() ? 3 : Integer.parseInt(config.get(0).getString("value"));
            int wrong = Integer.parseInt(row.getString("InvalidAttempt"));
            if (wrong < max && row.getString("Otp").equals(call.param("Otp")) && !row.has("Verified")) {
                row.put("Verified", "true");
                return Systems.ok().put("isOtpVerified", "true");
            }
            row.put("InvalidAttempt", String.valueOf(Math.min(wrong + 1, max)));
            return wrong + 1 >= max ? Systems.error(10072, "Maximum attempts reached")
                    : Systems.error(10071, "Invalid OTP").put("remainingAttempts", max - wrong - 1);
        }
        default:
            return null;
        }
    }

    /** A new code on the row, texted to its phone. */
    private static JSONObject send(JSONObject row) {
        row.put("Otp", String.format("%06d", RANDOM.nextInt(1_000_000)));
        OnboardingDBXServices.OUTBOX.add(new JSONObject().put("channel", "sms").put("SendToMobiles", row.getString("Phone"))
                .put("MessageType", "OTP").put("Content", "otp:" + row.getString("Otp")));
        return Systems.ok().put("serviceKey", row.getString("serviceKey")).put("securityKey", row.getString("securityKey"))
                .put("isOtpSent", "true");
    }

    private static JSONObject row(Services.Call call) {
        if (StringUtils.isAnyBlank(call.param("serviceKey"), call.param("securityKey"))) {
            return null;
        }
        List<JSONObject> rows = DBXDBServices.select(DBXDBServices.table("OTP"),
                "serviceKey eq " + call.param("serviceKey") + " and securityKey eq " + call.param("securityKey"));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
