/*
 * Runs event-driven and callback operations through a Runner after start() has created an
 * application, a signed-in prospect user and a profile, storing the application id and user id in
 * fields. Each test then sends event bodies or callback parameters and checks both the answer and
 * the shared stub state: sent mails, process instances, host events and CRM records. That stub
 * state lives in static collections and is shared across tests, so the checks filter by this
 * test's application id or email instead of counting the whole store. mailed polls the outbox, so
 * a mail that shows up after the call returns still counts.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.Runner;
import stubs.systems.OnboardingDBXServices;
import stubs.systems.PAMServices;
import stubs.systems.SalesForceAPIs;

/** Events and callbacks through the runner, on an application that earlier lines created. */
class EventJobsTest {
    /**
     * Set anew for each test method under JUnit's default lifecycle, together with id and userId,
     * which start() fills in.
     */
    private final Runner runner = new Runner();
    private String id;
    private String userId;

    /**
     * Takes alternating name and value arguments as the params object; the values may be any JSON
     * type, and each name must be a String or the cast fails.
     */
    private JSONObject op(String op, Object... params) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return runner.run(new JSONObject().put("op", op).put("params", map));
    }

    /** Application, prospect user, sign-in and personal info: what the events are about. */
    private void start() {
        id = op("CreateApplicationOperation", "FormCode", "onboarding", "StartDate", "2024-05-02", "ProductGroupRef",
                "ACCOUNTS").getString("id");
        op("CreateUserOperation");
        // The login answer's user_attributes.user_id becomes userId, which the tests later use as
        // the applicant's digital profile id.
        userId = runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.ProspectLoginPreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.LoginPostProcessor")))
                .getJSONObject("user_attributes").getString("user_id");
        op("CreateProspectProfileOperation", "ApplicantType", "Applicant", "FirstName", "Ann", "LastName", "Lee",
                "Email", "ann@example.org", "MobileCountryCode", "44", "MobileNumber", "7700900123", "DateOfBirth",
                "1990-04-01", "IsExistentMember", "false", "BranchReference", "GB0010001");
    }

    private String context() {
        // The context string sent with each event only carries the application id.
        return new JSONObject().put("applicationId", id).toString();
    }

    private static String body(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body.toString();
    }

    /**
     * Checks the outbox up to 50 times, 50 ms apart (about 2.5 s in total), and stops as soon as a
     * match appears. The final anyMatch decides the result, so a mail added during the last sleep
     * still counts.
     */
    private static boolean mailed(Predicate<JSONObject> mail) throws InterruptedException {
        for (int i = 0; i < 50 && OnboardingDBXServices.OUTBOX.stream().noneMatch(mail); i++) {
            Thread.sleep(50);
        }
        return OnboardingDBXServices.OUTBOX.stream().anyMatch(mail);
    }

    @Test
    void storageEventSendsTheWelcomeMail() throws InterruptedException {
        start();
        // A storage event of this type is expected to echo the application id and lead to a
        // welcome mail for the profile's email.
        JSONObject answer = op("ODMSEventRouter", "context", context(), "body",
                body("entityDefinitionCode", "onboarding", "eventType", "DIGITAL_PROFILE_ID_LINKED"));
        assertEquals(id, answer.getString("applicationId"));
        assertTrue(mailed(mail -> "WELCOME_ONBOARDING_APPLICATION".equals(mail.optString("EmailType"))
                && id.equals(mail.optString("ApplicationId")) && "ann@example.org".equals(mail.optString("Email"))));
        // A body without eventType answers error code 73101.
        assertEquals("73101", op("ODMSEventRouter", "context", context(), "body",
                body("entityDefinitionCode", "onboarding")).getString("dbpErrCode"));
    }

    @Test
    void processEventStartsThenSignalsTheProcess() {
        start();
        String event = body("entityItemDefinitionName", "PersonalInfo", "entityDefinitionCode", "onboarding", "name",
                "PersonalInfo", "eventType", "CREATE");
        // The first event starts a process for this application; its signals list then holds
        // DocumentsUploaded at index 0.
        assertEquals("Invoked PAM process successfully",
                op("FilterEventsForPAMOperation", "context", context(), "body", event).getString("message"));
        // The process is picked by this application's id and a processId ending in "Review"; get()
        // throws if no such instance exists.
        JSONObject process = PAMServices.INSTANCES.values().stream()
                .filter(pi -> id.equals(pi.optString("applicationId")) && pi.getString("processId").endsWith("Review"))
                .findFirst().get();
        assertEquals("DocumentsUploaded", process.getJSONArray("signals").getString(0));
        // The same event sent again signals the running process instead of starting a new one.
        // Index 0 of the same object's signals then reads ReviewCompleted, so the stub is expected
        // to change that object in place.
        op("FilterEventsForPAMOperation", "context", context(), "body", event);
        assertEquals("ReviewCompleted", process.getJSONArray("signals").getString(0));
        // Without "name" in the body, the call answers HTTP 400 with the message checked below.
        JSONObject missingName = op("FilterEventsForPAMOperation", "context", context(), "body",
                body("entityItemDefinitionName", "PersonalInfo", "entityDefinitionCode", "onboarding", "eventType", "CREATE"));
        assertEquals(400, missingName.getInt("httpStatusCode"));
        assertEquals("event configurations missing in payload", missingName.getString("message"));
    }

    @Test
    void formEngineStatusCallback() {
        assertEquals("InProgress", op("JMCallBackGetApplicationStatus", "ApplicationId", "RTL0001").getString("Status"));
        // The status update carries an authorization header. After setting AutoDenied, the status
        // callback is expected to report Done.
        runner.run(new JSONObject().put("op", "UpdateApplicationStatusOperation").put("headers", new JSONObject()
                .put("X-Kony-Authorization", "token")).put("params", new JSONObject().put("applicationId", "RTL0001")
                .put("applicationStatus", "AutoDenied")));
        assertEquals("Done", op("JMCallBackGetApplicationStatus", "ApplicationId", "RTL0001").getString("Status"));
        // An unknown application id answers error code 75304.
        assertEquals("75304", op("JMCallBackGetApplicationStatus", "ApplicationId", "K0").getString("dbpErrCode"));
    }

    @Test
    void formEngineMailCallback() throws InterruptedException {
        start();
        // The co-applicant email contains the application id, so the mail check below matches only
        // this test's mail in the shared outbox.
        op("createCoApplicantsOperation", "objectID", "CoApplicant", "FirstName", "Bo", "LastName", "Lee", "Email",
                "bo." + id + "@example.org", "MobileCountryCode", "44", "MobileNumber", "7700900124", "DateOfBirth",
                "1991-05-06", "BranchReference", "GB0010001");
        // The co-applicant's digital profile id is read back from the application metadata, where
        // the first co-applicant is this one.
        String coApplicant = op("GetApplicationDetails", "ApplicationId", id, "FormCode", "onboarding").getJSONObject("MetaData")
                .getJSONArray("CoApplicants").getJSONObject(0).getString("DigitalProfileId");
        // Identity and selfie decisions, both Approved, are put in the runner's session before the
        // application is submitted.
        runner.getSession().setAttribute("idvDecisionObject", new JSONObject()
                .put("ApplicantStatus", new JSONArray().put(new JSONObject().put("Decision", "Approved"))));
        runner.getSession().setAttribute("selfieDecisionObject", new JSONObject()
                .put("SelfieStatus", new JSONArray().put(new JSONObject().put("Decision", "Approved"))));
        op("SubmitOnBoardingApplicationOperation", "LastEditedSection", "Submit", "FirstName", "Ann", "LastName", "Lee",
                "Email", "ann@example.org", "MobileNumber", "7700900123", "DateOfBirth", "1990-04-01");
        // For the main applicant, the mail callback is expected to send an approved-application
        // mail whose context names the application and carries an OLBLink entry.
        assertEquals(0, op("JMCallbackSendMail", "ApplicationId", id, "DigitalProfileId", userId, "FormCode",
                "onboarding").getInt("opstatus"));
        assertTrue(mailed(mail -> "APPLICANT_APPROVED_APPLICATION".equals(mail.optString("EmailType"))
                && mail.optString("AdditionalContext").contains("ApplicationId:" + id)
                && mail.optString("AdditionalContext").contains("OLBLink")));
        // For the co-applicant's profile id, the mail goes to the co-applicant's own address.
        assertEquals(0, op("JMCallbackSendMail", "ApplicationId", id, "DigitalProfileId", coApplicant, "FormCode",
                "onboarding").getInt("opstatus"));
        assertTrue(mailed(mail -> ("bo." + id + "@example.org").equals(mail.optString("Email"))
                && mail.optString("AdditionalContext").contains("ApplicationId:" + id)));
        // An unknown application id answers error code 74110.
        assertEquals("74110", op("JMCallbackSendMail", "ApplicationId", "K0", "DigitalProfileId", userId, "FormCode",
                "onboarding").getString("dbpErrCode"));
    }

    @Test
    void mailAuditEvent() {
        start();
        // The mail line is a template; each run copies it through toString so the template never
        // gets params of its own.
        JSONObject mail = new JSONObject().put("op", "OnboardingDBXServices/sendEmail")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.IntegrationLogServicePreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.EmailIntegrationLogServicePostProcessor"));
        JSONObject params = new JSONObject().put("FirstName", "Ann").put("Email", "ann@example.org")
                .put("AdditionalContext", "FirstName:Ann;ApplicationId:" + id);
        // The event count before the call lets the checks below see that exactly one event was
        // added.
        int events = Host.EVENTS.size();
        // The email type carries a trailing space and is still expected to produce the
        // NOTIFY_DENIED_APPLICATION event.
        runner.run(new JSONObject(mail.toString()).put("params", new JSONObject(params.toString())
                .put("EmailType", "APPLICANT_DENIED_APPLICATION ")));
        JSONObject event = Host.EVENTS.get(Host.EVENTS.size() - 1);
        assertEquals("NOTIFY_DENIED_APPLICATION", event.getString("eventSubType"));
        assertEquals(id, event.getJSONObject("customParams").getString("ApplicationId"));
        assertEquals(events + 1, Host.EVENTS.size());
        // Without EmailType, the answer reports KMSemailStatus "false" and no further event is
        // recorded.
        assertEquals("false", runner.run(new JSONObject(mail.toString()).put("params", params)).getString("KMSemailStatus"));
        assertEquals(events + 1, Host.EVENTS.size());
    }

    /**
     * Builds a CRM event body. When an extra value is given it goes under "id"; otherwise the
     * filler pair "x"="" keeps the argument list in name and value pairs.
     */
    private JSONObject crmEvent(String eventType, String item, String name, Object... extra) {
        return op("SalesforceEventRouter", "context", context(), "body", body("entityDefinitionCode", "onboarding",
                "entityItemDefinitionName", item, "name", name, "eventType", eventType, extra.length > 0 ? "id" : "x",
                extra.length > 0 ? extra[0] : ""));
    }

    @Test
    void crmEventsKeepTheOpportunityAndTasks() {
        start();
        // A lead item is created first; its returned key links the CRM account created next to
        // this lead.
        String lead = op("DataStorageAPIs/createEntityItem", "entityDefinitionCode", "lead", "name", "Lead",
                "entityItemDefinitionName", "Lead", "entry", "{}").getJSONArray("standardEntityWithKeyIdResponses")
                .getJSONObject(0).getString("key");
        // The alternate identity ties the lead to the signed-in user's digital profile id.
        String identity = new JSONObject().put("identitySource", "Infinity").put("identityType", "DigitalProfileId")
                .put("identityNumber", userId).put("startDate", "2024-05-02").toString();
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("entityItemDefinitionName", "Lead").put("entry", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"dateOfBirth\":\"1990-04-01\"}"))
                .put(new JSONObject().put("entityItemDefinitionName", "AlternateIdentity").put("entry", identity));
        op("CreateSalesForceAccountOperation", "context", "{}", "body", body("entityDefinitionCode", "lead", "key", lead,
                "entry", items.toString()));
        // The applicant metadata item name is built from the user id, and the opportunity events
        // refer to it.
        String applicant = "ApplicantMetaData_" + userId;
        String created = crmEvent("CREATE_OPPORTUNITY", "ApplicantMetaData", applicant).getString("Message");
        // The opportunity id is taken as the last space-separated word of the answer's Message.
        String opportunity = created.substring(created.lastIndexOf(' ') + 1);
        assertEquals("Opportunity", SalesForceAPIs.RECORDS.get(opportunity).getString("type"));
        // A second CREATE_OPPORTUNITY for the same applicant answers opstatus 8009 instead of
        // creating another opportunity.
        assertEquals(8009, crmEvent("CREATE_OPPORTUNITY", "ApplicantMetaData", applicant).getInt("opstatus"));
        crmEvent("APPLICATION_SUBMITTED", "MetaData", "MetaData");
        assertEquals("InProgress", SalesForceAPIs.RECORDS.get(opportunity).getString("ApplicationStatus"));
        // The UserAction item stores the opportunity id and applicant name, which the task events
        // below look up.
        op("DataStorageAPIs/createEntityItem", "entityDefinitionCode", "onboarding", "key", id, "name", "UserAction_T1",
                "entityItemDefinitionName", "UserAction", "entry", new JSONObject().put("OpportunityId", opportunity)
                        .put("applicantMetaDataName", applicant).toString());
        assertEquals(0, crmEvent("TASK_ACTIVATED", "UserAction", "UserAction_T1", "T1").getInt("opstatus"));
        crmEvent("TASK_COMPLETED", "UserAction", "UserAction_T1", "T1");
        // Completing task T1 is expected to leave a CRM record with TaskId T1, status Completed
        // and WhatId set to the opportunity.
        assertTrue(SalesForceAPIs.RECORDS.values().stream().anyMatch(task -> "T1".equals(task.optString("TaskId"))
                && "Completed".equals(task.optString("Status")) && opportunity.equals(task.optString("WhatId"))));
        // Completing an unknown task id answers error code 79206.
        assertEquals("79206", crmEvent("TASK_COMPLETED", "UserAction", "UserAction_T1", "T9").getString("dbpErrCode"));
        // An event with an empty context and no entity definition code answers error code 73101.
        assertEquals("73101", op("SalesforceEventRouter", "context", "{}", "body", body("eventType", "APPLICATION_SUBMITTED"))
                .getString("dbpErrCode"));
    }
}
