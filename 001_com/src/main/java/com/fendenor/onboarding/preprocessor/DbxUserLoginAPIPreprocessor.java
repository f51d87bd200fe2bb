/*
 * Places the app key, app secret and shared secret in the HTTP session for the login call. Their
 * values come from the EnvironmentConfiguration entries DBP_CORE_APPKEY, DBP_CORE_SECRET and
 * AC_DBP_SHARED_SECRET. If the key or secret is null or empty, it returns false and writes
 * nothing. Exceptions are logged and return false.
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
public class DbxUserLoginAPIPreprocessor implements DataPreProcessor2 {
	private static final Logger log = LogManager.getLogger(DbxUserLoginAPIPreprocessor.class);
	private static final String DBP_CORE_APPKEY = "DBPLOCAL_APP_KEY";
	private static final String DBP_CORE_SECRET = "DBPLOCAL_APP_SECRET";
	/**
	 * X_KONY_APP_KEY and X_KONY_APP_SECRET are the session attribute names for the app key and
	 * secret.
	 */
	private static final String X_KONY_APP_KEY = "X-Kony-App-Key";
	private static final String X_KONY_APP_SECRET = "X-Kony-App-Secret";
	private static final String DBP_SHARED_SECRET = "AC_DBP_SHARED_SECRET";
	
	@Override
	public boolean execute(HashMap input, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		try {
			log.info("[DbxUserLoginAPIPreprocessor] Entered PreProcessor");
			String appKey = EnvironmentConfiguration.DBP_CORE_APPKEY.getValue(request);
			String appSecret = EnvironmentConfiguration.DBP_CORE_SECRET.getValue(request);
			// The shared secret is held in accessToken and later stored as the access-token
			// attribute.
			String accessToken = EnvironmentConfiguration.AC_DBP_SHARED_SECRET.getValue(request);
			log.info("[DbxUserLoginAPIPreprocessor] AppKey: " + appKey);
			
			// Only the key and secret are validated. Whitespace-only values pass, and a missing
			// shared secret does not block the request.
			if (appKey == null || appKey.equals("") || appSecret == null || appSecret.equals("")) {
				return false;
			}
	        
			// All three attributes are set only after validation, so a rejected call leaves the
			// session unchanged.
			request.getSession().setAttribute(X_KONY_APP_KEY, appKey);
	        request.getSession().setAttribute(X_KONY_APP_SECRET, appSecret);
	        request.getSession().setAttribute("X-Kony-DBP-API-Access-Token", accessToken);
	        
			return true;
		} catch (Exception e) {
			log.error("[DbxUserLoginAPIPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
