/*
 * Runs host operations through a Runner, each job naming its operation, parameters, incoming
 * headers and the preprocessors, and sometimes postprocessors, to apply. It then inspects what
 * came out: the recorded Services.CALLS, the host session, Host.EVENTS and
 * AnalyticsEventConsumer.RECEIVED. The tests never clear those records, so each check reads the
 * newest entry or only entries past a size taken beforehand. Settings come from system properties,
 * so withSetting overrides one for a single job; an emptied credential makes the login and token
 * steps return an empty result.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.fendenor.onboarding.crypto.EncryptionUtils;
import com.nimbusds.jwt.SignedJWT;

import stubs.Host;
import stubs.Runner;
import stubs.Services;
import stubs.systems.DBXDBServices;
import stubs.systems.AnalyticsEventConsumer;

/** Access, tokens, audit and analytics around outside calls, driven through the runner. */
class AccessJobsTest {
    /**
     * Package prefixes joined to simple class names give the fully qualified pre- and
     * postprocessor names the runner expects in its pre and post lists.
     */
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private static final String POST = "com.fendenor.onboarding.postprocessor.";
    /**
     * Parameters for fetchConfigurations; the first test expects the value USD back for this
     * bundle and key.
     */
    private static final JSONObject CONFIG = new JSONObject().put("bundle_name", "Retail Origination_Infinity")
            .put("config_key", "CURRENCY_CODE");
    private final Runner runner = new Runner();

    /**
     * Builds a job with exactly one preprocessor and no postprocessor; headers are the incoming
     * request headers that preprocessor sees.
     */
    private JSONObject run(String op, JSONObject params, String pre, JSONObject headers) {
        return runner.run(new JSONObject().put("op", op).put("params", params).put("headers", headers)
                .put("pre", new JSONArray().put(PRE + pre)));
    }

    /** The last call that reached the outside system's stand-in for this serviceId. */
    private static Services.Call last(String serviceId) {
        List<Services.Call> calls = Services.CALLS.stream().filter(c -> c.serviceId.equals(serviceId))
                .collect(Collectors.toList());
        // Null when no call to that service is recorded; otherwise the newest one, which belongs
        // to the job just run as long as nothing else reached that service meanwhile.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * Calls Ping directly, with no runner and so no preprocessor, and counts the token as accepted
     * when opstatus is 0.
     */
    private static boolean pinged(Object token) {
        return new JSONObject(runnerless("OnboardingC360Services", "Ping", new JSONObject().put("token", token)))
                .getInt("opstatus") == 0;
    }

    private static String runnerless(String service, String operation, JSONObject params) {
        try {
            // toMap turns the JSON parameters into a plain map; checked exceptions are wrapped so
            // the helper fits inside expressions.
            return Services.call(service, null, operation, params.toMap(), null, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system property is read before the environment variable, so a property set here wins for
     * the job; an empty value is non-null and is read as empty, not skipped. The old value is put
     * back in finally.
     */
    private JSONObject withSetting(String name, String value, java.util.function.Supplier<JSONObject> job) {
        String before = System.getProperty(name);
        System.setProperty(name, value);
        try {
            return job.get();
        } finally {
            System.setProperty(name, before);
        }
    }

    @Test
    void c360ClaimsTokenIsPutOnTheCallAndKeptWhilePingAcceptsIt() {
        JSONObject headers = new JSONObject().put("X-Kony-Authorization", "fabric-session-1");
        assertEquals("USD", run("OnboardingC360Services/fetchConfigurations", CONFIG, "GetClaimsTokenAPIIdentityService",
                headers).getJSONObject("Configuration").getString("value"));
        Services.Call call = last("OnboardingC360Services");
        Object token = call.headers.get("X-Kony-Authorization");
        assertEquals("loans", call.headers.get("X-Kony-AC-API-Access-By"));
        assertTrue(pinged(token));
        run("OnboardingC360Services/fetchConfigurations", CONFIG, "GetClaimsTokenAPIIdentityService", headers);
        // A second job with the same incoming header sends the identical token, so it was kept
        // rather than fetched again.
        assertEquals(token, last("OnboardingC360Services").headers.get("X-Kony-Authorization"));
        // without an incoming authorization header the code leaves it out
        run("OnboardingC360Services/fetchConfigurations", CONFIG, "GetClaimsTokenAPIIdentityService", new JSONObject());
        assertNull(last("OnboardingC360Services").headers.get("X-Kony-Authorization"));
    }

    @Test
    void workspaceLoginTakesTheAppCredentialsFromTheSessionAndItsTokenGoesOnTheCall() {
        JSONObject login = run("WorkspaceCustomLoginAPI/CustomLoginAPI", new JSONObject(),
                "CustomAPIWorkspaceLoginPreprocessor", new JSONObject());
        assertFalse(login.getString("Claims_Token").isEmpty());
        // The login leaves the configured workspace app key in the session under X-Kony-App-Key.
        assertEquals("local-workspace-app-key", runner.getSession().getAttribute("X-Kony-App-Key"));
        run("OnboardingC360Services/fetchConfigurations", CONFIG, "GetWorkspaceClaimsTokenAPIIdentityService",
                new JSONObject().put("X-Kony-Authorization", "fabric-session-2"));
        Object token = last("OnboardingC360Services").headers.get("X-Kony-Authorization");
        // [0-9a-f-]{36} is the text shape of a UUID: 32 lower-case hex digits plus 4 dashes.
        assertTrue(token.toString().matches("[0-9a-f-]{36}"));
        assertFalse(pinged(token)); // a workspace token is not the C360 service's own

        Services.Call before = last("WorkspaceCustomLoginAPI");
        JSONObject refused = withSetting("WORKSPACE_APP_KEY", "", () -> run("WorkspaceCustomLoginAPI/CustomLoginAPI",
                new JSONObject(), "CustomAPIWorkspaceLoginPreprocessor", new JSONObject()));
        assertTrue(refused.isEmpty());
        // assertSame on the recorded Call object proves no new workspace login call was recorded
        // after the key was emptied.
        assertSame(before, last("WorkspaceCustomLoginAPI"));
    }

    @Test
    void originationTokenInTheSessionSignsInTheOriginationApi() throws Exception {
        // Drops any earlier row for this property so the table holds only the row created below.
        DBXDBServices.table("systemconfiguration").removeIf(row -> "ORIGINATION_API_ACCESS_TOKEN".equals(row.optString("PropertyName")));
        // Stores the IOB_API_ACCESS_TOKEN setting encrypted with the ENCRYPTION_KEY setting as a
        // systemconfiguration row.
        runner.run(new JSONObject().put("op", "DBXDBServices/dbxdb_systemconfiguration_create").put("params", new JSONObject()
                .put("PropertyName", "ORIGINATION_API_ACCESS_TOKEN").put("PropertyValue", EncryptionUtils.encrypt(
                        System.getProperty("IOB_API_ACCESS_TOKEN"), System.getProperty("ENCRYPTION_KEY").toCharArray()))));
        JSONObject login = new JSONObject().put("login", "OriginationAPIIdentityService")
                .put("pre", new JSONArray().put(PRE + "CustomAPIInfinityAssistPreprocessor"));
        // Runs a copy of the login job, leaving login itself as built for the later run with an
        // empty secret.
        assertEquals("ORIGINATION_API_USER", runner.run(new JSONObject(login.toString())).getJSONObject("user_attributes")
                .getString("user_id"));
        // An empty CORPLOS_APP_SECRET makes the same login return an empty result.
        assertTrue(withSetting("CORPLOS_APP_SECRET", "", () -> runner.run(login)).isEmpty());
    }

    @Test
    void dbpLoginAndItsLowerCaseClaimsTokenInTheSession() {
        JSONObject login = run("DBPLocalLoginService/DBPIdentityService", new JSONObject(), "DbxUserLoginAPIPreprocessor",
                new JSONObject());
        // This login answers with a lower-case claims_token key, unlike the workspace login's
        // Claims_Token.
        assertFalse(login.getString("claims_token").isEmpty());
        run("OnboardingC360Services/fetchConfigurations", CONFIG, "GetDBPClaimsTokenAPIIdentityService", new JSONObject());
        Object token = runner.getSession().getAttribute("X-Kony-Authorization");
        assertTrue(token.toString().matches("[0-9a-f-]{36}"));
        // The session token is a new UUID-shaped value, not the login's claims token.
        assertFalse(token.equals(login.getString("claims_token")));

        // A job with neither preprocessor nor headers still carries the session's
        // X-Kony-Authorization on its call.
        runner.run(new JSONObject().put("op", "OnboardingC360Services/fetchConfigurations").put("params", CONFIG));
        assertEquals(token, last("OnboardingC360Services").headers.get("X-Kony-Authorization"));

        assertTrue(withSetting("DBP_CORE_SECRET", "", () -> run("DBPLocalLoginService/DBPIdentityService",
                new JSONObject(), "DbxUserLoginAPIPreprocessor", new JSONObject())).isEmpty());
    }

    @Test
    void tokenFromTheRequestBecomesTheAuthorizationHeaderOfPing() {
        // The token parameter replaces the incoming fabric-session-3 header on the Ping call.
        run("OnboardingC360Services/Ping", new JSONObject().put("token", "request-token-3"),
                "UpdateClaimsTokenFromRequestPreprocessor", new JSONObject().put("X-Kony-Authorization", "fabric-session-3"));
        assertEquals("request-token-3", last("OnboardingC360Services").headers.get("X-Kony-Authorization"));
    }

    @Test
    void keyCloakTokenBecomesTheBearerOfTheCall() throws Exception {
        run("InfinityAssistJSONServices/getDeal", new JSONObject().put("requestId", "R1"), "GetKeyCloakTokenPreprocessor",
                new JSONObject());
        // The bearer arrives as the Authorization request parameter; substring(7) drops the seven
        // characters of "Bearer " before the JWT is parsed.
        String bearer = last("InfinityAssistJSONServices").param("Authorization");
        assertTrue(bearer.startsWith("Bearer "));
        assertEquals("onboarding", SignedJWT.parse(bearer.substring(7)).getJWTClaimsSet().getStringClaim("azp"));

        // Call count before the refused run, so only calls made from here on are examined.
        int calls = Services.CALLS.size();
        JSONObject refused = withSetting("IOB_KEY_CLOAK_PASSWORD", "wrong", () -> run("InfinityAssistJSONServices/getDeal",
                new JSONObject().put("requestId", "R1"), "GetKeyCloakTokenPreprocessor", new JSONObject()));
        // A wrong password yields an empty result; the check below then finds exactly one token
        // request and no getDeal call.
        assertTrue(refused.isEmpty(), refused.toString());
        // async mail/analytics calls of earlier jobs may land meanwhile: look at these two services only
        assertEquals(List.of("KeyCloakServices"), Services.CALLS.subList(calls, Services.CALLS.size()).stream()
                .map(call -> call.serviceId).filter(id -> id.equals("KeyCloakServices")
                        || id.equals("InfinityAssistJSONServices")).collect(Collectors.toList()));
    }

    @Test
    void storageEntitlementAndCatalogCallsCarryTheBackendJwtAndPlatformKey() throws Exception {
        run("DataStorageAPIs/getEntityItemById", new JSONObject().put("id", "0"), "DataStorageAuthPreProcessor",
                new JSONObject());
        Services.Call storage = last("DataStorageAPIs");
        // The platform key goes out as the x-api-key parameter and the JWT as Authorization with
        // no scheme prefix, so it is parsed as it stands.
        assertEquals("local-odms-key", storage.param("x-api-key"));
        assertEquals("PreLogin", SignedJWT.parse(storage.param("Authorization")).getJWTClaimsSet().getStringClaim("flowType"));

        JSONObject granted = run("EntitlementAPIs/AddEntitlementByUserId", new JSONObject().put("userId", "U1").put(
                "entitlements", "[{\"resources\":[{\"resourceFilter\":\"K1\",\"roles\":[{\"role\":\"Owner\"}]}]}]"),
                "EntitlementAuthorizationPreProcessor", new JSONObject());
        assertEquals(0, granted.getInt("opstatus"));
        assertEquals("local-entitlement-key", last("EntitlementAPIs").param("x-api-key"));

        // On the azure platform the same key moves to x-functions-key and x-api-key is absent.
        JSONObject azure = withSetting("ODMS_DEPLOYMENT_PLATFORM", "azure", () -> run("DataStorageAPIs/getEntityItemById",
                new JSONObject().put("id", "0"), "DataStorageAuthPreProcessor", new JSONObject()));
        assertEquals(404, azure.getInt("httpStatusCode"));
        assertEquals("local-odms-key", last("DataStorageAPIs").param("x-functions-key"));
        assertNull(last("DataStorageAPIs").param("x-api-key"));
    }

    @Test
    void integrationLogStartTimeReachesTheLoginAuditEvent() {
        String id = runner.run(new JSONObject().put("op", "CreateApplicationOperation").put("params",
                new JSONObject().put("FormCode", "onboarding").put("StartDate", "2024-05-02")
                        .put("ProductGroupRef", "ACCOUNTS"))).getString("id");
        runner.run(new JSONObject().put("op", "CreateUserOperation"));
        // The two preprocessors and the postprocessor all apply to this one login job.
        JSONObject login = runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put(PRE + "ProspectLoginPreprocessor").put(PRE + "IntegrationLogServicePreprocessor"))
                .put("post", new JSONArray().put(POST + "LoginPostProcessor")));
        assertEquals(id, login.getJSONObject("user_attributes").getString("UserName"));
        JSONObject event = Host.EVENTS.get(Host.EVENTS.size() - 1);
        // StartTime must begin with four digits, a dash, two digits, a dash and two digits, then a
        // space and further text, i.e. a date followed by a time part.
        assertTrue(event.getJSONObject("customParams").getString("StartTime").matches("\\d{4}-\\d\\d-\\d\\d .*"));
    }

    @Test
    void objectServiceAuditEventHasItsSubTypeAndNoPersonalData() {
        int events = Host.EVENTS.size();
        JSONObject created = runner.run(new JSONObject().put("object", "OnBoardingJavaServices/Application/createApplication")
                .put("payload", new JSONObject().put("FormCode", "onboarding").put("StartDate", "2024-05-02")
                        .put("ProductGroupRef", "ACCOUNTS").put("FirstName", "Ann").put("Email", "ann@example.org"))
                .put("pre", new JSONArray().put(PRE + "LogServicePreprocessor"))
                .put("post", new JSONArray().put(POST + "LogServicePostProcessor")));
        assertTrue(created.getString("id").startsWith("K"));
        // The producer joins object name and verb with an underscore; the first such event past
        // the saved count is the one checked.
        JSONObject event = Host.EVENTS.stream().skip(events).filter(e -> "Application_createApplication".equals(e.opt("producer")))
                .findFirst().orElseThrow();
        assertEquals("CREATE_APPLICATION", event.getString("eventSubType"));
        // The personal fields of the payload are absent from the logged request while a plain
        // field such as FormCode stays.
        assertFalse(event.getJSONObject("request").has("FirstName"));
        assertFalse(event.getJSONObject("request").has("Email"));
        assertEquals("onboarding", event.getJSONObject("request").getString("FormCode"));
        assertFalse(event.getJSONObject("customParams").getString("StartTime").isEmpty());
    }

    @Test
    void analyticsSendGoesToTheEventConsumerWithTheSessionToken() {
        String id = runner.run(new JSONObject().put("op", "CreateApplicationOperation").put("params",
                new JSONObject().put("FormCode", "onboarding").put("StartDate", "2024-05-02")
                        .put("ProductGroupRef", "ACCOUNTS"))).getString("id");
        // Removing the cached token makes the preprocessor obtain a new one, which must then sit
        // in the session and match the bearer the consumer received.
        runner.getSession().removeAttribute("JA_ACCESS_TOKEN");
        int received = AnalyticsEventConsumer.RECEIVED.size();
        runner.run(new JSONObject().put("op", "OnBoardingJavaServices/SendAnalyticsEventsOperation")
                .put("params", new JSONObject().put("eventType", "Milestone").put("sub_type", "Saved").put("ApplicationId", id))
                .put("pre", new JSONArray().put(PRE + "SendAnalyticsEventsPreprocessor")));
        String token = (String) runner.getSession().getAttribute("JA_ACCESS_TOKEN");
        assertFalse(token.isEmpty());
        assertTrue(AnalyticsEventConsumer.RECEIVED.stream().skip(received).anyMatch(p -> p.getString("body").contains("Saved")
                && p.getString("method").equals("analytics") && p.getString("authorization").equals("Bearer " + token)));

        received = AnalyticsEventConsumer.RECEIVED.size();
        runner.run(new JSONObject().put("op", "OnBoardingJavaServices/SendAnalyticsEventsOperation")
                .put("params", new JSONObject().put("eventType", "Metadata").put("ApplicationId", id))
                .put("pre", new JSONArray().put(PRE + "SendAnalyticsEventsPreprocessor")));
        List<JSONObject> sent = AnalyticsEventConsumer.RECEIVED.subList(received, AnalyticsEventConsumer.RECEIVED.size());
        // A Metadata event sends two payloads: metadata carrying the application id and an
        // analytics event containing Started.
        assertTrue(sent.stream().anyMatch(p -> p.getString("method").equals("metadata") && p.getString("body").contains(id)));
        assertTrue(sent.stream().anyMatch(p -> p.getString("method").equals("analytics") && p.getString("body").contains("Started")));

        received = AnalyticsEventConsumer.RECEIVED.size();
        runner.run(new JSONObject().put("op", "OnBoardingJavaServices/SendAnalyticsEventsOperation")
                .put("params", new JSONObject().put("sub_type", "Saved").put("ApplicationId", id))
                .put("pre", new JSONArray().put(PRE + "SendAnalyticsEventsPreprocessor")));
        // received is reassigned above, so the lambda needs this effectively final copy.
        int after = received;
        // Without an eventType nothing carrying Saved reaches the consumer.
        assertTrue(AnalyticsEventConsumer.RECEIVED.stream().skip(after).noneMatch(p -> p.toString().contains("Saved")));
    }
}
