/*
 * Exercises SessionManager keys and EnvironmentConfiguration values against a test request and
 * object request. Both requests wrap the same HostSession, so a value written through one can be
 * read through the other. JUnit Jupiter builds a new instance for each test method by default, so
 * each test starts with a fresh, empty session.
 */
package com.fendenor.onboarding.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fendenor.onboarding.configuration.EnvironmentConfiguration;

import stubs.HostRequest;
import stubs.HostServices;
import stubs.HostSession;
import stubs.ObjectRequest;
import stubs.Runner;

/** The session and settings rules the jobs rest on. */
class SessionAndConfigurationTest {

    /**
     * This one session backs both request objects below, and the cross-request read in the first
     * test depends on that.
     */
    private final HostSession session = new HostSession();
    private final HostServices services = new HostServices(session, "OnBoardingJavaServices", null, "test");
    private final HostRequest request = new HostRequest(Map.of(), Map.of(), session, services);
    private final ObjectRequest objectRequest = new ObjectRequest(session, services);

    @Test
    void sessionValueRoundTripsAndAMissingKeyReadsNull() {
        // A key that was never written reads as null, which shows the fresh session holds no
        // application id.
        assertNull(SessionManager.APPLICATION_ID.retreiveFromSession(request));
        SessionManager.APPLICATION_ID.insertIntoSession("APP-1", request);
        assertEquals("APP-1", SessionManager.APPLICATION_ID.retreiveFromSession(request));
        // Reading through the object request sees the value written through the plain request
        // because both wrap the same session.
        assertEquals("APP-1", SessionManager.APPLICATION_ID.retreiveFromSession(objectRequest));
        assertNull(SessionManager.FORM_CODE.retreiveFromSession(objectRequest));
        // Inserting null clears the key, so the next read gives null again.
        SessionManager.APPLICATION_ID.insertIntoSession(null, request);
        assertNull(SessionManager.APPLICATION_ID.retreiveFromSession(request));
    }

    @Test
    void analyticsIdsStoredRawAsIntegersReadBackAsText() {
        // Sets the raw attribute as an Integer instead of going through insertIntoSession, to
        // check that the read turns a non-string value into its text, 42 into "42".
        request.getSession().setAttribute("formTransactionId", 42);
        assertEquals("42", SessionManager.FORM_TRANSACTION_ID.retreiveFromSession(request));
    }

    @Test
    void configurationValueIsTheSameWithAndWithoutARequest() {
        // Loads the settings that the configuration values are read from before any getValue call.
        Runner.loadSettings();
        assertEquals("onboarding", EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue());
        assertEquals("onboarding", EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request));
        assertEquals("SMEOnboarding", EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(objectRequest));
    }
}
