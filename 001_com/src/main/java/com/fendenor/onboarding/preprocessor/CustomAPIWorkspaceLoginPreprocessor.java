/*
 * Stores workspace credentials in the HTTP session so the request can proceed. The app key and
 * secret come from WORKSPACE_APP_KEY and WORKSPACE_APP_SECRET in EnvironmentConfiguration, and the
 * token from AC_INTERNAL_API_ACCESS_TOKEN. A null or empty key or secret returns false with the
 * session untouched. Any exception is logged and also returns false.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Custom auth for User Login
 *
 */
public class CustomAPIWorkspaceLoginPreprocessor implements DataPreProcessor2 {
	private static final Logger log = LogManager.getLogger(CustomAPIWorkspaceLoginPreprocessor.class);
	private static final String WORKSPACE_APP_KEY = "WORKSPACE_APP_KEY";
	private static final String WORKSPACE_APP_SECRET = "WORKSPACE_APP_SECRET";
	private static final String X_KONY_APP_KEY = "X-Kony-App-Key";
	private static final String X_KONY_APP_SECRET = "X-Kony-App-Secret";
	private static final String AC_INTERNAL_API_ACCESS_TOKEN = "AC_INTERNAL_API_ACCESS_TOKEN";
	@Override
	public boolean execute(HashMap input, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		try {
			// Log messages carry the tag CustomAPILoginPreprocessor rather than the class name, so
			// searches for this processor's entries must use that tag.
			log.info("[CustomAPILoginPreprocessor] Entered PreProcessor");
			String appKey = EnvironmentConfiguration.WORKSPACE_APP_KEY.getValue(request);
			String appSecret = EnvironmentConfiguration.WORKSPACE_APP_SECRET.getValue(request);
			String accessToken = EnvironmentConfiguration.AC_INTERNAL_API_ACCESS_TOKEN.getValue(request);
			log.info("[CustomAPILoginPreprocessor] AppKey: " + appKey);
			
			// The key and secret must each be non-null and non-empty. Whitespace-only values pass,
			// and the token is never checked.
			if (appKey == null || appKey.equals("") || appSecret == null || appSecret.equals("")) {
				return false;
			}
	        
			request.getSession().setAttribute(X_KONY_APP_KEY, appKey);
	        request.getSession().setAttribute(X_KONY_APP_SECRET, appSecret);
	        // The token is stored under a literal attribute name rather than one of the constants
	        // above.
	        request.getSession().setAttribute("X-Kony-AC-API-Access-Token", accessToken);
	        
			return true;
		} catch (Exception e) {
			log.error("[CustomAPILoginPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
