/*
 * Adds the authentication and gateway headers needed to call a marketing catalog service. It
 * fetches a pre-login auth token and reads two environment settings: the deployment platform and
 * an authorization key. It then adds the key under a header name chosen by the platform. Any
 * failure along the way logs the first stack frame, writes error ERR_71000 into the result and
 * blocks the service.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarketingCatalogPreProcessor implements DataPreProcessor2 {

	private static final Logger logger = LogManager.getLogger(MarketingCatalogPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest dcRequest, DataControllerResponse dcResponse,
			Result result) throws Exception {

		boolean executeService = true;
		try {
			AuthenticationOnboarding authentication = AuthenticationOnboarding.getInstance();
			// flowType is added before getAuthToken is called, so it is already on the request
			// that call receives.
			dcRequest.addRequestParam_("flowType", "PreLogin");
			String authToken = authentication.getAuthToken(dcRequest);
			logger.info("### authToken retrieved");
			dcRequest.addRequestParam_("Authorization", authToken);
			String deploymentPlatform = EnvironmentConfiguration.MCMS_DEPLOYMENT_PLATFORM.getValue(dcRequest);
			String authKey = EnvironmentConfiguration.MCMS_AUTHORIZATION_KEY.getValue(dcRequest);

			// Both values must be non-blank, otherwise no gateway key header is added and the
			// service still runs.
			if (StringUtils.isNotBlank(deploymentPlatform) && StringUtils.isNotBlank(authKey)) {

				// Matching ignores case: "AWS" sends the key as x-api-key and "Azure" as
				// x-functions-key. Any other platform name adds neither header.
				if (StringUtils.equalsIgnoreCase(deploymentPlatform, "aws")) {
					dcRequest.addRequestParam_("x-api-key", authKey);
				} else if (StringUtils.equalsIgnoreCase(deploymentPlatform, "azure")) {
					dcRequest.addRequestParam_("x-functions-key", authKey);
				}
			}

		} catch (Exception exception) {
			executeService = false;
			// Only the exception text and the top stack frame are logged.
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return executeService;
	}
}
