/*
 * Copies an app key, app secret and access token from EnvironmentConfiguration into the HTTP
 * session before the call proceeds. The key and secret come from CORPLOS_APP_KEY and
 * CORPLOS_APP_SECRET, and the token from IOB_API_ACCESS_TOKEN. When either the key or the secret
 * is missing, the method returns false without writing anything to the session. Exceptions are
 * logged and also return false.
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

public class CustomAPIInfinityAssistPreprocessor implements DataPreProcessor2 {
	private static final Logger log = LogManager.getLogger(CustomAPIInfinityAssistPreprocessor.class);
	/**
	 * These three names are the session attribute keys under which the values are stored.
	 */
	private static final String X_KONY_APP_KEY = "X-Kony-App-Key";
	private static final String X_KONY_APP_SECRET = "X-Kony-App-Secret";
	private static final String API_ACCESS_TOKEN = "X-Origination-API-Access-Token";
	
	@Override
	public boolean execute(HashMap input, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		try {
			log.info("[CustomAPIInfinityAssistPreprocessor] Entered PreProcessor");
			String appKey = EnvironmentConfiguration.CORPLOS_APP_KEY.getValue(request);
			String appSecret = EnvironmentConfiguration.CORPLOS_APP_SECRET.getValue(request);
			String accessToken = EnvironmentConfiguration.IOB_API_ACCESS_TOKEN.getValue(request);
			log.info("[CustomAPIInfinityAssistPreprocessor] AppKey: " + appKey);
			
			// Only the key and secret are required. A value of "  " passes because it is neither
			// null nor "", and the access token is not checked at all.
			if (appKey == null || appKey.equals("") || appSecret == null || appSecret.equals("")) {
				return false;
			}
	        
			// The three attributes are written only after validation succeeds, so a rejected
			// request never leaves a partial set in the session.
			request.getSession().setAttribute(X_KONY_APP_KEY, appKey);
	        request.getSession().setAttribute(X_KONY_APP_SECRET, appSecret);
	        request.getSession().setAttribute(API_ACCESS_TOKEN, accessToken);
	        
			return true;
		} catch (Exception e) {
			log.error("[CustomAPIInfinityAssistPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
