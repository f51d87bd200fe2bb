/*
 * Fetches a fresh claims token on every call from an identity operation and stores it in the
 * session under X-Kony-Authorization. execute first loads a properties file into a static CONFIG
 * if it is still empty. It then calls getNewClaimsToken with an empty auth token, and the token
 * passes through hitService and hitServiceAndGetClaimsToken before updateRequestHeader writes it
 * to the session. Any failure is logged and execute returns false.
 */
package com.fendenor.onboarding.preprocessor;

import com.dbp.core.fabric.extn.DBPServiceInvocationWrapper;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utils.OnboardingServiceURLEnum;

import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GetDBPClaimsTokenAPIIdentityService implements DataPreProcessor2 {

	/**
	 * Overwritten by each successful fetch; unlike the other claims preprocessors, it is never
	 * checked for reuse.
	 */
	static String claimsToken;
	private static final Logger log = LogManager.getLogger(GetDBPClaimsTokenAPIIdentityService.class);
	private static Properties CONFIG = new Properties();

	@SuppressWarnings("rawtypes")
	@Override
	public boolean execute(HashMap requestParams, DataControllerRequest request, DataControllerResponse response, Result resultObj)
			throws Exception, ParseException {

		boolean result = true;

		// Loading is retried on each call while the properties stay empty, and a failed load
		// leaves them empty because loadProps then returns an empty set.
		if (CONFIG.size() <= 0) {
			CONFIG = loadProps();
		}

		// Always empty here, so the identity call is made without a caller token.
		String currentToken = "";

		try {
			getNewClaimsToken(request, currentToken);

		} catch (Exception e) {
			log.error("Error in claims token preprocessor ", e);
			return false;
		}
		return true;
	}

	public void getNewClaimsToken(DataControllerRequest dcRequest, String currentToken) {

		String serviceId = "DBPLocalLoginService";
		String objectId = null;
		String operationId = "DBPIdentityService";

		try {
			String newClaimsToken = hitServiceAndGetClaimsToken(serviceId, objectId, operationId, currentToken);
			if (newClaimsToken != null) {
				claimsToken = newClaimsToken;
			} else {
				throw new IllegalStateException("Claims token missing in identity service response");
			}
			updateRequestHeader(dcRequest);
		} catch (Exception e) {
			log.error("Error in claims token preprocessor");
			log.error(e.getMessage(), e);
			throw new IllegalStateException("Error in claims token preprocessor", e);
		}
	}
	
	private String hitService(String serviceId, String objectId, String operationId, String token) throws Exception {
		String Response;
		try {
			// Passes null for the parameter and header maps, so only the auth token goes with the
			// call.
			Response = DBPServiceInvocationWrapper.invokeServiceAndGetJSON(serviceId, objectId, operationId, null, null,  token);
 
		} catch (Exception e) {
			log.error("Unknown Error Occured " + e.getStackTrace());
			log.error("Error from Previous Service" + e.getMessage());
			throw new Exception("Error in AccessAPI " + e.getMessage());
		}

		return Response;
	}

	private String hitServiceAndGetClaimsToken(String serviceId, String objectId, String operationId, String token)
			throws Exception {
		String ClaimsToken = null;
		try {
			String Response = hitService(serviceId, objectId, operationId, token);
			JSONObject ResponseJSON = null;
			ResponseJSON = OnboardingUtilities.getStringAsJSONObject(Response);
			if (ResponseJSON != null) {
				if (ResponseJSON instanceof JSONObject) {

					// This service answers with a lowercase claims_token key; getString throws if
					// it is absent, and the catch rethrows that as an Error in AccessAPI
					// exception.
					ClaimsToken = ResponseJSON.getString("claims_token");

				} else {
					log.info("Wrong Response received from AccessAPI" + Response.toString());
					throw new Exception("Wrong Response received from AccessAPI");
				}
			}
		} catch (Exception e) {
			log.error("Unknown Error Occured " + e.getStackTrace());
			log.error("Error from Previous Service" + e.getMessage());
			throw new Exception("Error in AccessAPI " + e.getMessage());
		}
		return ClaimsToken;
	}

	public void updateRequestHeader(DataControllerRequest request) {
		// Stores the token in the session rather than in the request headers.
		request.getSession().setAttribute("X-Kony-Authorization", claimsToken);

	}

	/**
	 * Reads OnboardingServiceURLCollection.properties from the classpath; a missing resource or
	 * read error is logged, and an empty Properties is returned instead of an exception.
	 */
	private static Properties loadProps() {
		Properties properties = new Properties();
		try (InputStream serviceConfigInputStream = OnboardingServiceURLEnum.class.getClassLoader()
				.getResourceAsStream("OnboardingServiceURLCollection.properties");) {

			properties.load(serviceConfigInputStream);
		} catch (Exception e) {
			log.error("Error occured while loading OnboardingServiceURLEnum.properties", e);
		}
		return properties;

	}

}
