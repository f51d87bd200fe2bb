/*
 * Prepares an outgoing request by marking it as a pre-login flow, fetching a token from the
 * AuthenticationOnboarding singleton and adding it as the Authorization parameter. It then adds a
 * key parameter whose name depends on CONFIGMS_DEPLOYMENT_PLATFORM, and Base64-encodes the "data"
 * entry of the input map in place. A true return lets processing continue. Any exception is
 * logged, ERR_79302 is applied to the result, and the method returns false.
 */
package com.fendenor.onboarding.preprocessor;

import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dataprocessor to add Authorization header to the request
 * 
 * Encode the input data
 * 
 */

public class ConfigAuthAndEncodePreProcessor implements DataPreProcessor2 {

	private static final Logger logger = LogManager
			.getLogger(ConfigAuthAndEncodePreProcessor.class);

	@Override
	public boolean execute(HashMap input, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse, Result result)
			throws Exception, UnsupportedEncodingException {
		try {
			AuthenticationOnboarding authentication = AuthenticationOnboarding
					.getInstance();
			// flowType is added before getAuthToken is called, so it is already on the request
			// that the token call receives.
			dcRequest.addRequestParam_("flowType", "PreLogin");
			String authToken = authentication.getAuthToken(dcRequest);
			logger.info("### authToken fetched");
			dcRequest.addRequestParam_("Authorization", authToken);

			String deploymentPlatform = EnvironmentConfiguration.CONFIGMS_DEPLOYMENT_PLATFORM.getValue(dcRequest);

			// A null or blank platform adds no key parameter. Matching is exact and
			// case-sensitive, so "AWS" or "Azure" also add none. The two checks cannot both match,
			// so at most one key parameter is added.
			if (StringUtils.isNotBlank(deploymentPlatform)) {

				// Only for AWS
				if (StringUtils.equals(deploymentPlatform, "aws")) {
					dcRequest.addRequestParam_("x-api-key",
							EnvironmentConfiguration.CONFIGMS_AUTHORIZATION_KEY
									.getValue(dcRequest));
				}
				// Only for Azure
				if (StringUtils.equals(deploymentPlatform, "azure")) {
					dcRequest.addRequestParam_(
							"x-functions-key",
							EnvironmentConfiguration.CONFIGMS_AUTHORIZATION_KEY
									.getValue(dcRequest));
				}

			}

			// A non-String "data" value throws ClassCastException, which the catch turns into a
			// false return. A missing value leaves the map unchanged. For example, "abc" is stored
			// back as "YWJj", using the platform default charset for the bytes.
			String inputString = (String) input.get("data");
			String encodedString = null;
			if (inputString != null) {
				encodedString = Base64.getEncoder().encodeToString(
						inputString.getBytes());
				input.put("data", encodedString);
			}

			return true;
		} catch (Exception exception) {
			// Only the top stack frame is logged, alongside the exception's own text.
			String errorMsg = "Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			// error response
			result = ErrorCodeEnum.ERR_79302.updateResultObject(result);

		}
		// Reached only through the catch block, because the try block always returns true.
		return false;

	}

}
