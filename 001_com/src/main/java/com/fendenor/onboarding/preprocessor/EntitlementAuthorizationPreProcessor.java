/*
 * Adds authentication parameters to an entitlement request. It sets flowType to PreLogin, fetches
 * a token from the AuthenticationOnboarding singleton and adds it as Authorization. It then adds
 * one key parameter chosen by ENTITLEMENT_DEPLOYMENT_PLATFORM, with the key value taken from
 * ENTITLEMENT_AUTHORIZATION_KEY. On success it returns true. On any exception it logs a message,
 * applies ERR_71017 to the result and returns false.
 */
package com.fendenor.onboarding.preprocessor;

import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dataprocessor to add Authorization header to the entitlement checking  request
 */

public class EntitlementAuthorizationPreProcessor implements DataPreProcessor2 {

	private static final Logger logger = LogManager
			.getLogger(EntitlementAuthorizationPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse, Result result) throws Exception {
		try {
			AuthenticationOnboarding authentication = AuthenticationOnboarding
					.getInstance();
			// flowType goes on the request before the token call so getAuthToken receives a
			// request that already has it.
			dcRequest.addRequestParam_("flowType", "PreLogin");
			String authToken = authentication.getAuthToken(dcRequest);
			logger.info("### authToken fetched");
			dcRequest.addRequestParam_("Authorization", authToken);

			String deploymentPlatform = EnvironmentConfiguration.ENTITLEMENT_DEPLOYMENT_PLATFORM
					.getValue(dcRequest);

			// The platform value itself is logged, but the key values fetched below are not.
			logger.info("DeploymentPlatform fetched:" + deploymentPlatform);

			// The check is exact and case-sensitive, so a null, blank or differently cased
			// platform adds no key parameter. The else-if also guarantees at most one key
			// parameter is added.
			if (StringUtils.isNotBlank(deploymentPlatform)) {

				// Only for AWS
				if (StringUtils.equals(deploymentPlatform, "aws")) {
					// 'x' concatenated with the following Strings yields "x-api-key". The Azure
					// branch builds "x-functions-key" the same way.
					dcRequest.addRequestParam_('x' + "-api-" + "key",
							EnvironmentConfiguration.ENTITLEMENT_AUTHORIZATION_KEY
									.getValue(dcRequest));

					logger.info("AWS entitlement authorization key fetched");
				}

				// Only for Azure
				else if (StringUtils.equals(deploymentPlatform, "azure")) {
					dcRequest.addRequestParam_(
							'x' + "-functions-" + "key",
							EnvironmentConfiguration.ENTITLEMENT_AUTHORIZATION_KEY
									.getValue(dcRequest));

					logger.info("Azure entitlement authorization key fetched");
				}
			}
			return true;
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71017.updateResultObject(result);
		}
		// Only the catch path reaches this return.
		return false;
	}

}
