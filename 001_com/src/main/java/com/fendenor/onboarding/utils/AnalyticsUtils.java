/*
 * Puts what a client needs for journey analytics into a service Result: the analytics endpoint, a
 * fresh access token, the base service URL, a start time and a hash of the caller's address. The
 * same access token is also written into the session under JA_ACCESS_TOKEN, so server and client
 * hold one value.
 */
package com.fendenor.onboarding.utils;

import com.telsalor.dbx.jwt.auth.AnalyticsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;

import org.apache.commons.codec.digest.DigestUtils;

public class AnalyticsUtils {
	/**
	 * These are the param names under which injectAnaltyicsData adds its values to the Result.
	 */
	public static final String ENDPOINT = "Endpoint";
	public static final String ACCESS_TOKEN = "AccessToken";
	public static final String REQUEST_URL = "RequestUrl";
	public static final String START_TIME = "StartTime";
	/**
	 * Event keys and event kind values are public constants, so code outside this class can label
	 * analytics events with the same strings.
	 */
	public static final String EVENT_TYPE = "eventType";
	public static final String EVENT_SUB_TYPE = "sub_type";
	public static final String METADATA_EVENT = "Metadata";
	public static final String MILESTONE_EVENT = "Milestone";
	public static final String OPENED_EVENT_TYPE = "Opened";
	public static final String STARTED_EVENT_TYPE = "Started";
	public static final String SAVED_EVENT_TYPE = "Saved";
	public static final String COMPLETED_EVENT_TYPE = "Completed";
	public static final String USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	public static final String USER_AGENT = "Transaction Manager";
	public static final String APPLICATION_ID = "ApplicationId";
	public static final String ADDRESS_HASH = "AddressHash";

	/**
	 * Adds the journey analytics data to the result
	 * 
	 * @param result
	 * @param request
	 * @return result
	 */
	public static Result injectAnaltyicsData(Result result, DataControllerRequest request) {

		AnalyticsOnboarding analytics = AnalyticsOnboarding.getInstance();
		String accessToken = analytics.getAuthToken(request);

		// The token is stored before the params are added, so the session holds exactly the token
		// the client receives.
		SessionManager.JA_ACCESS_TOKEN.insertIntoSession(accessToken, request);

		result.addParam(ENDPOINT, EnvironmentConfiguration.JOURNEYANALYTICS_ENDPOINT.getValue(request));
		result.addParam(ACCESS_TOKEN, accessToken);
		result.addParam(REQUEST_URL, OnboardingServiceURLEnum.getBaseURL(request));
		result.addParam(START_TIME, OnboardingUtilities.getCurrentTime());
		// The remote address is sent only as its SHA-256 hex digest of 64 characters, so the raw
		// address never appears in the Result.
		result.addParam(ADDRESS_HASH, DigestUtils.sha256Hex(request.getRemoteAddr()));
		return result;
	}

}
