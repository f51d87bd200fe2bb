/*
 * Tests the identity-check, selfie-score and one-time-code jobs by feeding JSON script lines to a
 * fresh Runner and asserting on the answers, the stored entity items and the stubs' recorded side
 * effects. Each test first calls start, which creates the application, the prospect user, the
 * sign-in and the applicant's profile; that sets applicationId and a session user id, and item and
 * the KYCInfo keys depend on both. Several JSONObjects are reused and mutated with put between
 * steps, so the order of calls inside a test matters.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.Runner;
import stubs.systems.IdologyServices;
import stubs.systems.OnboardingDBXServices;

/** Identity check, selfie and one-time code jobs, driven through the runner as script lines. */
class IdentityJobsTest {
    /**
     * Class-name prefixes joined to a simple class name to fill the "pre" and "post" arrays of a
     * script line.
     */
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private static final String POST = "com.fendenor.onboarding.postprocessor.";
    /**
     * JUnit 5 makes a new test instance per method by default, so each test gets its own Runner
     * and session state.
     */
    private final Runner runner = new Runner();
    /**
     * Set by start and read by item as the entity key; it is null until start has run.
     */
    private String applicationId;

    /**
     * Builds an "op" line; with no pre arguments the "pre" array is present but empty.
     */
    private JSONObject op(String op, JSONObject params, String... pre) {
        return runner.run(new JSONObject().put("op", op).put("params", params).put("pre", new JSONArray(pre)));
    }

    /**
     * Builds an "object" line that calls an object service with a payload and exactly one
     * postprocessor.
     */
    private JSONObject object(String object, JSONObject payload, String post) {
        return runner.run(new JSONObject().put("object", object).put("payload", payload).put("post", new JSONArray().put(post)));
    }

    /**
     * Reads the application's onboarding entity item with the given name and parses the "entry"
     * string of the first match as JSON; an empty result gives an empty object, so later getString
     * calls throw instead of returning null.
     */
    private JSONObject item(String name) {
        JSONArray items = op("DataStorageAPIs/getEntityItem", new JSONObject().put("entityDefinitionCode", "onboarding")
                .put("key", applicationId).put("name", name)).getJSONArray("entityItems");
        return items.isEmpty() ? new JSONObject() : new JSONObject(items.getJSONObject(0).getString("entry"));
    }

    /** Application, prospect user, sign-in and the applicant's profile (its contact details go to the session). */
    private String start(String first, String last) {
        // optString gives an empty id rather than throwing when the answer has no "id".
        applicationId = op("CreateApplicationOperation", new JSONObject().put("FormCode", "onboarding")
                .put("ProductGroupRef", "ACCOUNTS")).optString("id");
        op("CreateUserOperation", new JSONObject());
        runner.run(new JSONObject().put("login", "ProspectLogin/login").put("pre", new JSONArray().put(PRE + "ProspectLoginPreprocessor")));
        op("CreateProspectProfileOperation", new JSONObject().put("ApplicantType", "Applicant").put("FirstName", first)
                .put("LastName", last).put("Email", "a@example.org").put("MobileCountryCode", "44")
                .put("MobileNumber", "7700900123").put("DateOfBirth", "1975-02-14").put("IsExistentMember", "false"));
        // The session user id returned here forms the KYCInfo_ item names.
        return runner.getSession().getUserId();
    }

    private String coApplicant() {
        // nanoTime in the email keeps each co-applicant's address distinct when a test adds more
        // than one; the answer's Index identifies that co-applicant in later calls.
        return op("createCoApplicantsOperation", new JSONObject().put("objectID", "CoApplicant").put("FirstName", "Maria")
                .put("LastName", "Lopez").put("Email", "m" + System.nanoTime() + "@example.org").put("MobileCountryCode", "1")
                .put("MobileNumber", "6175550111").put("BranchReference", "GB0010001")).getString("Index");
    }

    /**
     * Full input for an identity check; callers override single fields with put to steer the
     * vendor stub's decision.
     */
    private static JSONObject person(String first, String last, String ssn, String address) {
        return new JSONObject().put("ApplicantType", "Applicant").put("FirstName", first).put("LastName", last)
                .put("DateOfBirth", "1975-02-14").put("AddressLine1", address).put("City", "Atlanta").put("State", "US-GA")
                .put("Zipcode", "30318").put("TaxIdNum", ssn);
    }

    @Test
    void identityCheckWithQuestions() {
        String userId = start("John", "Smith");
        JSONObject john = person("John", "Smith", "123343333", "9 Other Road");
        // Each negative case works on a copy made through toString so john keeps every field; put
        // with a null value removes the key, and the cast picks the Object overload of put.
        assertEquals("71000", op("ExecuteIDVWithVendorOperation", new JSONObject(john.toString()).put("ApplicantType", (Object) null))
                .getString("dbpErrCode"));
        assertEquals("76205", op("ExecuteIDVWithVendorOperation", new JSONObject(john.toString()).put("DateOfBirth", (Object) null))
                .getString("dbpErrCode"));
        // With every field present, this applicant gets questions instead of an immediate
        // decision, and the pending decision is stored as Under Review.
        JSONObject asked = op("ExecuteIDVWithVendorOperation", john);
        assertEquals(true, asked.get("isVerificationRequired"));
        assertEquals(3, asked.getJSONArray("questions").length());
        JSONObject kyc = item("KYCInfo_" + userId);
        assertEquals("Under Review", kyc.getString("Decision"));
        assertTrue(IdologyServices.ASKED.containsKey(kyc.getString("VendorID")));
        assertEquals("Under Review", op("GetApplicationIDVDecisions", new JSONObject()).getJSONArray("ApplicantStatus")
                .getJSONObject(0).getString("Decision"));

        // A responses value that is not a JSON array of answers is answered with 71000.
        assertEquals("71000", op("VerifyIDVResponsesOperation", new JSONObject().put("ApplicantType", "Applicant")
                .put("responses", "none")).getString("dbpErrCode"));
        JSONArray answers = new JSONArray().put(new JSONObject().put("type", "previous.address").put("answer", "4344 Backtrail Dr"))
                .put(new JSONObject().put("type", "property.purchase.date").put("answer", "August 1999"))
                .put(new JSONObject().put("type", "ssn.digits.start").put("answer", "12"));
        // A correct set of answers comes back without an error code; the stored item then shows
        // pass and the decision turns to Approved.
        assertFalse(op("VerifyIDVResponsesOperation", new JSONObject().put("ApplicantType", "Applicant")
                .put("responses", answers.toString())).has("dbpErrCode"));
        assertEquals("pass", item("KYCInfo_" + userId).getString("Field6"));
        assertEquals("Approved", op("GetApplicationIDVDecisions", new JSONObject()).getJSONArray("ApplicantStatus")
                .getJSONObject(0).getString("Decision"));
        assertNotNull(runner.getSession().getAttribute("idvDecisionObject"));
        // Once a decision exists, running the check again for the same applicant returns an empty
        // answer.
        assertEquals(0, op("ExecuteIDVWithVendorOperation", john).length());
    }

    @Test
    void identityCheckDecidedAtOnce() {
        String userId = start("Joseph", "Gilbert");
        // These inputs make the vendor stub decide straight away, so no questions are returned and
        // the denial reason is stored in Field3.
        JSONObject joseph = person("Joseph", "Gilbert", "666000001", "123 Main Street").put("DateOfBirth", "1943-08-02")
                .put("City", "Springfield").put("State", "MA").put("Zipcode", "02116");
        assertEquals(false, op("ExecuteIDVWithVendorOperation", joseph).get("isVerificationRequired"));
        assertEquals("Denied", item("KYCInfo_" + userId).getString("Decision"));
        assertEquals("Office of Foreign Asset Control", item("KYCInfo_" + userId).getString("Field3"));
        // The co-applicant is checked with the Index from coApplicant, and its status is the
        // second entry of ApplicantStatus, after the primary applicant's.
        JSONObject maria = person("Maria", "Lopez", "987650123", "15 Harbor Road").put("ApplicantType", "CoApplicant")
                .put("Index", coApplicant()).put("DateOfBirth", "1988-11-03").put("State", "MA").put("Zipcode", "02110");
        assertEquals(false, op("ExecuteIDVWithVendorOperation", maria).get("isVerificationRequired"));
        assertEquals("Approved", op("GetApplicationIDVDecisions", new JSONObject()).getJSONArray("ApplicantStatus")
                .getJSONObject(1).getString("Decision"));
        // An Index that names no co-applicant is refused with 71000; this put also changes maria
        // itself.
        assertEquals("71000", op("ExecuteIDVWithVendorOperation", maria.put("Index", "9")).getString("dbpErrCode"));
    }

    @Test
    void selfieScores() {
        start("Ann", "Lee");
        JSONObject scores = new JSONObject().put("ApplicantType", "Applicant").put("SelfieScore", "0.91")
                .put("LivenessSelfieScore", "0.88").put("SelfieResult", "pass").put("LivenessSelfieResult", "pass");
        // Storing the primary applicant's scores approves them and leaves the item name and
        // decision object readable afterwards.
        assertEquals(0, op("UpdateSelfieScoreOperation", scores).getInt("opstatus"));
        assertEquals("Approved", item("SelfieScore_MA").getString("Decision"));
        assertEquals("0.91", op("GetSelfieScoreOperation", new JSONObject().put("ApplicantType", "Applicant")).getString("SelfieScore"));
        // With no ApplicantType, the read still returns the primary applicant's score.
        assertEquals("0.91", op("GetSelfieScoreOperation", new JSONObject()).getString("SelfieScore"));
        assertEquals("Approved", op("GetApplicationSelfieDecisions", new JSONObject()).getJSONArray("SelfieStatus")
                .getJSONObject(0).getString("Decision"));
        assertNotNull(runner.getSession().getAttribute("selfieDecisionObject"));
        // Copy of the passing scores with a low SelfieScore of 0.42 for a new co-applicant, which
        // ends as Denied.
        JSONObject co = new JSONObject(scores.toString()).put("ApplicantType", "CoApplicant").put("Index", coApplicant())
                .put("SelfieScore", "0.42");
        op("UpdateSelfieScoreOperation", co);
        assertEquals("Denied", op("GetSelfieScoreOperation", co).getString("Decision"));
        assertEquals(2, op("GetApplicationSelfieDecisions", new JSONObject()).getJSONArray("SelfieStatus").length());
        // An empty SelfieScore is refused with 75406.
        assertEquals("75406", op("UpdateSelfieScoreOperation", scores.put("SelfieScore", "")).getString("dbpErrCode"));
    }

    @Test
    void oneTimeCodes() {
        start("Ann", "Lee");
        String serviceKey = op("GetServiceKeyOperation", new JSONObject().put("actionId", "PROSPECT_VERIFY_MOBILE")).getString("serviceKey");
        // The request preprocessor sends the code by SMS, and the answer's securityKey pairs with
        // the service key in every later call.
        JSONObject sent = op("OTPServices/requestOTP", new JSONObject().put("serviceKey", serviceKey), PRE + "RequestOTPPreProcessor");
        JSONObject keys = new JSONObject().put("serviceKey", serviceKey).put("securityKey", sent.getString("securityKey"));
        JSONObject sms = OnboardingDBXServices.OUTBOX.get(OnboardingDBXServices.OUTBOX.size() - 1);
        // The mobile target joins the country code and the number from the profile, 44 and
        // 7700900123.
        assertEquals("447700900123", sms.getString("SendToMobiles"));

        // A resend raises the session Count to 1 and logs a REQUEST_OTP event.
        object("OTPServices/OTP/resendOTP", new JSONObject(keys.toString()), POST + "ResendOTPLogpostProcessor");
        assertEquals(1, runner.getSession().getAttribute("Count"));
        assertEquals("REQUEST_OTP", Host.EVENTS.get(Host.EVENTS.size() - 1).getString("eventSubType"));
        // The newest SMS holds the code after its first four characters.
        String otp = OnboardingDBXServices.OUTBOX.get(OnboardingDBXServices.OUTBOX.size() - 1).getString("Content").substring(4);

        // verify is copied for each failing call, so its Otp is set to the real code only at the
        // success step.
        JSONObject verify = new JSONObject(keys.toString()).put("serviceName", "PROSPECT_VERIFY_MOBILE");
        // A wrong code returns a running invalidAttempts count, here 1 after the first miss.
        assertEquals("1", op("VerifyMFAOtp", new JSONObject(verify.toString()).put("Otp", "x")).getString("invalidAttempts"));
        assertEquals("78002", op("VerifyMFAOtp", new JSONObject(verify.toString()).put("serviceKey", "")).getString("dbpErrCode"));
        // The right code under another service name is still refused with 78002, the same code as
        // an empty serviceKey.
        assertEquals("78002", op("VerifyMFAOtp", new JSONObject(verify.toString()).put("serviceName", "PROSPECT_OTHER")
                .put("Otp", otp)).getString("dbpErrCode"));
        assertEquals("VERIFY_SUCCESS", op("VerifyMFAOtp", verify.put("Otp", otp)).getString("success"));

        // Passing the successful verify through the verify postprocessor logs OTP_VERIFY and
        // resets Count to 0.
        object("OTPServices/OTP/verifyOTP", verify, POST + "VerifyOTPLogServicePostProcessor");
        assertEquals("OTP_VERIFY", Host.EVENTS.get(Host.EVENTS.size() - 1).getString("eventSubType"));
        assertEquals(0, runner.getSession().getAttribute("Count"));
        // This put leaves verify holding the wrong code "y", so both this call and the next one
        // fail.
        assertEquals(10071, object("OTPServices/OTP/verifyOTP", verify.put("Otp", "y"), POST + "VerifyOTPLogServicePostProcessor")
                .getInt("dbpErrCode"));
        // The second failed verification in a row logs MAX_OTP_VERIFY_ATTEMPT.
        object("OTPServices/OTP/verifyOTP", verify, POST + "VerifyOTPLogServicePostProcessor");
        assertEquals("MAX_OTP_VERIFY_ATTEMPT", Host.EVENTS.get(Host.EVENTS.size() - 1).getString("eventSubType"));

        // A new service key and code give a clean attempt count for the lockout check.
        String key = op("GetServiceKeyOperation", new JSONObject().put("actionId", "PROSPECT_VERIFY_MOBILE")).getString("serviceKey");
        JSONObject locked = new JSONObject().put("serviceKey", key).put("serviceName", "PROSPECT_VERIFY_MOBILE").put("securityKey",
                op("OTPServices/requestOTP", new JSONObject().put("serviceKey", key), PRE + "RequestOTPPreProcessor").getString("securityKey"));
        String code = OnboardingDBXServices.OUTBOX.get(OnboardingDBXServices.OUTBOX.size() - 1).getString("Content").substring(4);
        // Three wrong codes in a row lock the key.
        for (int attempt = 0; attempt < 3; attempt++) {
            op("VerifyMFAOtp", new JSONObject(locked.toString()).put("Otp", "x"));
        }
        // After the lockout even the correct code is refused; the expected text keeps its double
        // space exactly as returned.
        assertEquals("Maximum  attempts reached", op("VerifyMFAOtp", locked.put("Otp", code)).getString("error"));
    }
}
