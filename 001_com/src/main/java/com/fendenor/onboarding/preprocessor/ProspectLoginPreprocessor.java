/*
 * Sets up a login for a prospect. It reads the app key and app secret from environment
 * configuration and stores them on the HTTP session together with the reporting-params header. It
 * then sends the session's application id as "UserName" and the session's temporary key as
 * "Password" in the input map. A blank key or secret, or any exception, stops the service by
 * returning false.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProspectLoginPreprocessor implements DataPreProcessor2 {

	private static final Logger log = LogManager.getLogger(ProspectLoginPreprocessor.class);

	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		try {
			log.info("[ProspectLoginPreprocessor] Entered PreProcessor");
			String appKey = EnvironmentConfiguration.IOB_APP_KEY.getValue(request);
			String appSecret = EnvironmentConfiguration.IOB_APP_SECRET.getValue(request);
			String username = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String temp_key = SessionManager.TEMPORARY_KEY.retreiveFromSession(request);
			log.info("[ProspectLoginPreprocessor] AppKey: " + appKey + "UserName"
					+ username);
			// Null and "" are both rejected, but a value of spaces passes, because the test is
			// equality with "" rather than a blank check.
			if (appKey == null || appKey.equals("") || appSecret == null || appSecret.equals(""))
				return false;
			// Session attributes are written only after the check, so a rejected call leaves the
			// session unchanged.
			request.getSession().setAttribute("X-Kony-App-Key", appKey);
			request.getSession().setAttribute("X-Kony-App-Secret", appSecret);
			request.getSession().setAttribute("X-Kony-ReportingParams", request.getHeader("X-Kony-ReportingParams"));
			// The username and password come from the session, not from client input, so whatever
			// is stored there for this session is used.
			inputMap.put("UserName", username);
			inputMap.put("Password", temp_key);
			return true;
		} catch (Exception e) {
			log.error("[ProspectLoginPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
