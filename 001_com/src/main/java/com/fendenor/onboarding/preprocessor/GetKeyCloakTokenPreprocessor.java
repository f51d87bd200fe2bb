/*
 * Obtains an access token from a token service using client and user credentials from the runtime
 * configuration. It then adds the token to the request as a Bearer Authorization parameter before
 * the service runs.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GetKeyCloakTokenPreprocessor implements DataPreProcessor2 {

	private static final Logger logger = LogManager.getLogger(GetKeyCloakTokenPreprocessor.class);
	@SuppressWarnings("rawtypes")
	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		try {
			
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("client_id", EnvironmentConfiguration.IOB_KEY_CLOAK_CLIENT_ID.getValue(request));
			requestParameters.put("username", EnvironmentConfiguration.IOB_KEY_CLOAK_USERNAME.getValue(request));
			requestParameters.put("client_secret", EnvironmentConfiguration.IOB_KEY_CLOAK_CLIENT_SECRET.getValue(request));
			requestParameters.put("password", EnvironmentConfiguration.IOB_KEY_CLOAK_PASSWORD.getValue(request));
			
			JSONObject token = OnboardingServices.GET_KEYCLOAK_TOKEN.invokeServiceAndGetJSON(null, requestParameters);
			// A response without access_token stops the request with false but, unlike the catch,
			// leaves the result without an error code.
			if(!token.has("access_token")) 
				return false;
			String accessToken = token.optString("access_token");
			logger.info("### backendToken received");
			// Added as a request parameter, not a header, with the "Bearer " prefix, so downstream
			// code sees for example "Bearer abc".
			request.addRequestParam_("Authorization","Bearer " + accessToken);
			return true;
		} catch (Exception exception) {
			// Logs only the exception text and its top stack frame, then reports ERR_71000.
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
			return false;
		}
	}

}
