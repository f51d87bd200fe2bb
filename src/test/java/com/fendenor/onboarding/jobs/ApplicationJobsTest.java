/*
 * JUnit tests that drive the application's life through a stub runner: creation, prospect sign-up
 * and sign-in, submission and decisions, resume, credentials, completion, process status, JM
 * sessions, withdrawal and API sign-in. Helpers turn alternating name and value arguments into a
 * script line's params, and start runs the steps that most tests need in a fixed order, because
 * later operations depend on the signed-in session. Some checks look past the answer into static
 * stub state: customer rows, the mail outbox, host events, process instances and deals. KEY
 * encrypts inputs that the operations are expected to decrypt.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.fendenor.onboarding.crypto.EncryptionUtils;

import stubs.Host;
import stubs.Runner;
import stubs.systems.DBXDBServices;
import stubs.systems.InfinityAssistJSONServices;
import stubs.systems.OnboardingDBXServices;
import stubs.systems.PAMServices;

/** The application's life, sign-up and sign-in, driven through the runner. */
class ApplicationJobsTest {
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private static final String POST = "com.fendenor.onboarding.postprocessor.";
    /**
     * Read from the ENCRYPTION_KEY system property, with a fixed fallback; the decrypt and token
     * tests only pass when it matches the key the operations use.
     */
    private static final String KEY = System.getProperty("ENCRYPTION_KEY", "local-test-encryption-key-32byte");
    private final Runner runner = new Runner();

    /**
     * The trailing arguments are alternating names and values: op("X", "a", 1, "b", 2) sends
     * params {"a":1,"b":2}; a name that is not a String fails the cast, and an odd count fails on
     * params[i + 1].
     */
    private JSONObject op(String op, Object... params) {
        return line(new JSONObject().put("op", op), params);
    }

    /**
     * put changes the given line, so tests that reuse a template pass a copy made with new
     * JSONObject(template.toString()).
     */
    private JSONObject line(JSONObject line, Object... params) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return runner.run(line.put("params", map));
    }

    /**
     * Signs in with no params, running the login preprocessor before and the post-processor after.
     */
    private JSONObject login() {
        return runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put(PRE + "ProspectLoginPreprocessor"))
                .put("post", new JSONArray().put(POST + "LoginPostProcessor")));
    }

    private String create(String formCode) {
        return op("CreateApplicationOperation", "FormCode", formCode, "StartDate", "2024-05-02", "ProductGroupRef",
                "ACCOUNTS").getString("id");
    }

    /** Application, prospect user, sign-in and the personal-info step. */
    private String start() {
        String id = create("onboarding");
        op("CreateUserOperation");
        login();
        op("CreateProspectProfileOperation", "ApplicantType", "Applicant", "FirstName", "Ann", "LastName", "Lee",
                "Email", "ann@example.org", "MobileCountryCode", "44", "MobileNumber", "7700900123", "DateOfBirth",
                "1990-04-01", "IsExistentMember", "false");
        return id;
    }

    private JSONObject submit(String firstName) {
        return op("SubmitOnBoardingApplicationOperation", "LastEditedSection", "Submit", "FirstName", firstName,
                "LastName", "Lee", "Email", "ann@example.org", "MobileNumber", "7700900123", "DateOfBirth", "1990-04-01");
    }

    @Test
    void createUserAndSignIn() {
        // Signing in before CreateUserOperation gives 401; String.valueOf lets the check accept
        // the status as either a number or a string.
        String id = create("onboarding");
        JSONObject early = login();
        assertEquals("401", String.valueOf(early.get("httpStatusCode")));
        assertEquals(0, op("CreateUserOperation").getInt("opstatus"));
        // CreateUserOperation adds exactly one customer row, whose UserName is the application id.
        assertEquals(1, DBXDBServices.select(DBXDBServices.table("customer"), "UserName eq " + id).size());
        JSONObject signedIn = login();
        assertEquals(id, signedIn.getJSONObject("user_attributes").getString("UserName"));
        assertEquals(signedIn.getJSONObject("user_attributes").getString("user_id"), runner.getSession().getUserId());
    }

    @Test
    void submitDecidesFromTheSessionDecisions() {
        String id = start();
        // Submitting with an empty FirstName is rejected with 73200 before any decision data
        // exists.
        assertEquals("73200", submit("").getString("dbpErrCode"));
        op("ExecuteIDVWithVendorOperation", "ApplicantType", "Applicant", "FirstName", "Maria", "LastName", "Lopez",
                "DateOfBirth", "1988-11-03", "AddressLine1", "15 Harbor Road", "City", "Boston", "State", "MA", "Zipcode",
                "02110", "TaxIdNum", "987650123");
        op("UpdateSelfieScoreOperation", "ApplicantType", "Applicant", "SelfieScore", "0.91", "LivenessSelfieScore", "0.88",
                "SelfieResult", "pass", "LivenessSelfieResult", "pass");
        // The two decision reads are called only for their effect; the test name says submission
        // decides from session decisions, and their answers are not used.
        op("GetApplicationIDVDecisions");
        op("GetApplicationSelfieDecisions");
        assertEquals("AutoApproved", submit("Ann").getString("Status"));
        assertEquals("AutoApproved", op("GetApplication").getString("Status"));
        // A second application with no IDV or selfie step is only Submitted, and an email naming
        // it is placed in the outbox.
        String second = start();
        assertEquals("Submitted", submit("Ann").getString("Status"));
        assertTrue(OnboardingDBXServices.OUTBOX.stream().anyMatch(mail -> "email".equals(mail.getString("channel"))
                && mail.optString("AdditionalContext").contains(second)));
        assertFalse(id.equals(second));
    }

    @Test
    void resumeReadAndUpdateTheApplication() {
        String id = start();
        assertEquals("InProgress", op("ResumeOnBoardingApplicationOperation", "Application_id", id, "FormCode",
                "onboarding").getJSONObject("ApplicationResponse").getString("Status"));
        // An empty Application_id gives 73007.
        assertEquals("73007", op("ResumeOnBoardingApplicationOperation", "Application_id", "", "FormCode",
                "onboarding").getString("dbpErrCode"));
        // A section path joined with "|" is accepted, a bare "Products" gives 73023, and the
        // metadata then holds ProductSelection.
        assertEquals(0, op("UpdateLastEditedSection", "LastUpdatedSection", "Products|ProductSelection").getInt("opstatus"));
        assertEquals("73023", op("UpdateLastEditedSection", "LastUpdatedSection", "Products").getString("dbpErrCode"));
        JSONObject details = op("GetApplicationDetails", "ApplicationId", id, "FormCode", "onboarding");
        assertTrue(details.getJSONObject("MetaData").get("LastEditedSection").toString().contains("ProductSelection"));
        // An unknown application id gives 71000.
        assertEquals("71000", op("GetApplicationDetails", "ApplicationId", "K0", "FormCode", "onboarding")
                .getString("dbpErrCode"));
        // This operation takes a lowercase applicationId, and an unknown id gives opstatus 8009.
        assertEquals(0, op("SubmitApplicationOperation", "applicationId", id, "TransactionStatus", "Completed").getInt("opstatus"));
        assertEquals("Completed", op("GetApplication").getString("TransactionStatus"));
        assertEquals(8009, op("SubmitApplicationOperation", "applicationId", "K0", "TransactionStatus", "Completed")
                .getInt("opstatus"));
        // Sign-out must add exactly one host event.
        int events = Host.EVENTS.size();
        op("SignoutOnboardingApplicationOperation", "eventSubType", "LOGOUT", "ApplicationId", id);
        assertEquals(events + 1, Host.EVENTS.size());
    }

    @Test
    void credentialChangeAndComplete() {
        String id = start();
        assertEquals(0, op("UpdateProspectCredential", "NewTemporaryPassword", "N3w#Pass1", "Application_id", id,
                "userType", "NEW_USER").getInt("opstatus"));
        // The stored password begins with "$2", so it is not the plain N3w#Pass1 that was sent.
        assertTrue(DBXDBServices.select(DBXDBServices.table("customer"), "UserName eq " + id).get(0)
                .getString("Password").startsWith("$2"));
        assertEquals(id, login().getJSONObject("user_attributes").getString("UserName"));
        // reduce keeps the last mail whose context contains "ApplicationId:<id>;", so an earlier
        // mail for the same application is skipped.
        JSONObject mail = OnboardingDBXServices.OUTBOX.stream().filter(m -> m.optString("AdditionalContext").contains(
                "ApplicationId:" + id + ";")).reduce((a, b) -> b).get();
        assertEquals("APPLICANT_RESUME_ONBOARDING_APPLICATION_NEWUSER", mail.getString("EmailType"));
        // Keeps the text after the # in ResumeLink, up to the next & or ;; for example,
        // "ResumeLink:p#abc;x" yields "abc", which must decrypt back to the application id.
        String link = mail.getString("AdditionalContext").replaceAll(".*ResumeLink:[^#]*#([^&;]*).*", "$1");
        assertEquals(id, line(new JSONObject().put("op", "DecryptResumeUrlOperation"), "url", link).getString("id"));
        assertEquals(0, op("CompleteOnboardingApplication", "ApplicationId", id).getInt("opstatus"));
        assertEquals("Completed", op("GetApplication").getString("ApplicationStage"));
        assertEquals("73007", op("CompleteOnboardingApplication", "ApplicationId", "").getString("dbpErrCode"));
        // The SME application has no user or sign-in of its own, yet completing it succeeds, and
        // GetApplication then shows it Completed; an unknown id gives 78012.
        String sme = create("SMEOnboarding");
        assertEquals(0, op("CompleteSMEOnboardingApplication", "ApplicationId", sme).getInt("opstatus"));
        assertEquals("Completed", op("GetApplication").getString("ApplicationStage"));
        assertEquals("78012", op("CompleteSMEOnboardingApplication", "ApplicationId", "K0").getString("dbpErrCode"));
    }

    @Test
    void processAndFormStatus() {
        String id = start();
        // The event body and the context travel as JSON strings; the process is then looked up by
        // EventId, built as <name>_<eventType>.
        String body = new JSONObject().put("entityItemDefinitionName", "PersonalInfo").put("entityDefinitionCode",
                "onboarding").put("name", "PersonalInfo").put("eventType", "CREATE").toString();
        op("FilterEventsForPAMOperation", "body", body, "context", new JSONObject().put("applicationId", id).toString());
        assertEquals("ACTIVE", op("GetProcessStatus", "ApplicationId", id, "EventId", "PersonalInfo_CREATE").getString("Status"));
        assertTrue(PAMServices.INSTANCES.values().stream().anyMatch(pi -> id.equals(pi.optString("applicationId"))));
        // An event that was never filtered in gives opstatus 8009.
        assertEquals(8009, op("GetProcessStatus", "ApplicationId", id, "EventId", "Funding_UPDATE").getInt("opstatus"));
        // The JM application is made through the REST stub and is then known by its trackingCode.
        String form = op("JMRestAPIs/createApplication", "formCode", "retail").getString("trackingCode");
        assertEquals("Opened", op("GetApplicationStatusOperation", "Application_id", form).getString("Status"));
        assertEquals(8009, op("GetApplicationStatusOperation", "Application_id", "JM0").getInt("opstatus"));
    }

    @Test
    void jmSessionIsVerifiedAndStored() {
        // Sets the status first so the session check below finds the application RTL0001.
        op("UpdateAppStatusOperation", "Status", "inprogress", "Application_id", "RTL0001");
        JSONObject verify = new JSONObject().put("op", "VerifyJmSessionOperation")
                .put("pre", new JSONArray().put(PRE + "JmsObjectInitialisationPreprocessor"))
                .put("post", new JSONArray().put(POST + "JmsObjectInitialisationPostProcessor"));
        // With the pre- and post-processors, the session is valid and the session's JSESSION_ID is
        // written to that application's row.
        assertEquals("true", line(new JSONObject(verify.toString()), "Application_id", "RTL0001").getString("isValidSession"));
        assertEquals(runner.getSession().getAttribute("JSESSION_ID"), DBXDBServices.select(DBXDBServices.table("customerapplication"),
                "ApplicationId eq RTL0001").get(0).getString("JSESSIONID"));
        // The check returns "false" for an unknown application, returns no isValidSession key when
        // the processors run on K0, and gives 73007 with no parameters.
        assertEquals("false", op("VerifyJmSessionOperation", "Application_id", "RTL9999").getString("isValidSession"));
        assertFalse(line(new JSONObject(verify.toString()), "Application_id", "K0").has("isValidSession"));
        assertEquals("73007", op("VerifyJmSessionOperation").getString("dbpErrCode"));
    }

    @Test
    void withdrawTakesTheDeal() {
        String id = start();
        String requestId = op("InfinityAssistJSONServices/createDeal", "applicationId", id, "amount", "25000",
                "usageId", "U1").getString("requestId");
        // The withdrawal line carries an Authorization header, and WithdrawApplicationPreprocessor
        // runs before the status update.
        JSONObject withdraw = new JSONObject().put("op", "InfinityAssistJSONServices/updateRequestStatus")
                .put("headers", new JSONObject().put("Authorization", "t"))
                .put("pre", new JSONArray().put(PRE + "WithdrawApplicationPreprocessor"));
        JSONObject answer = line(new JSONObject(withdraw.toString()), "ApplicationId", id, "FormCode", "onboarding");
        // The answer echoes the deal's usageId, and the stored deal itself moves to status "11";
        // an unknown application gives 79306.
        assertEquals("11", answer.getString("requestStatus"));
        assertEquals("U1", answer.getString("usageId"));
        assertEquals("11", InfinityAssistJSONServices.DEALS.get(requestId).getString("requestStatus"));
        assertEquals("79306", line(new JSONObject(withdraw.toString()), "ApplicationId", "K0", "FormCode",
                "onboarding").getString("dbpErrCode"));
    }

    @Test
    void resumeLinkApplicantAndApiSignIn() throws Exception {
        JSONObject decrypted = new JSONObject().put("op", "DecryptResumeUrlOperation")
                .put("post", new JSONArray().put(POST + "DecryptPostProcessor"));
        // The expected id, K123, is the text after the ~ in the encrypted plaintext.
        JSONObject link = line(new JSONObject(decrypted.toString()), "url",
                EncryptionUtils.encrypt("K123001~K123", KEY.toCharArray()));
        assertEquals("K123", link.getString("id"));
        assertEquals("NEW_USER", link.getString("userType"));
        // An empty url produces an answer with no opstatus key.
        assertFalse(line(new JSONObject(decrypted.toString()), "url", "").has("opstatus"));
        String partyId = op("CreateDBXApplicantOperation", "Email", "bo@example.org", "MobileCountryCode", "44",
                "MobileNumber", "7700900999", "FirstName", "Bo", "LastName", "Ng", "DateOfBirth", "1985-02-03",
                "BranchReference", "BR1").getString("partyID");
        assertFalse(partyId.isEmpty());
        // A request with only FirstName gives 75300.
        assertEquals("75300", op("CreateDBXApplicantOperation", "FirstName", "Bo").getString("dbpErrCode"));
        String token = "api-" + System.nanoTime();
        // Removes any stored token row first, so only the freshly encrypted one below is present.
        DBXDBServices.table("systemconfiguration").removeIf(row -> "ORIGINATION_API_ACCESS_TOKEN".equals(row.optString("PropertyName")));
        op("DBXDBServices/dbxdb_systemconfiguration_create", "PropertyName", "ORIGINATION_API_ACCESS_TOKEN",
                "PropertyValue", EncryptionUtils.encrypt(token, KEY.toCharArray()));
        JSONObject api = new JSONObject().put("login", "OriginationAPIIdentityService");
        // The raw token in the header signs in as ORIGINATION_API_USER, while a token that differs
        // by one character gives 72003.
        assertEquals("ORIGINATION_API_USER", runner.run(new JSONObject(api.toString()).put("headers",
                new JSONObject().put("X-Origination-API-Access-Token", token))).getJSONObject("user_attributes").getString("user_id"));
        assertEquals("72003", runner.run(new JSONObject(api.toString()).put("headers",
                new JSONObject().put("X-Origination-API-Access-Token", token + "x"))).getString("dbpErrCode"));
    }
}
