/*
 * Uploads a configuration file by reading configGroup, configName and file from the input, packing
 * them into a payload and calling the UPLOAD_GENERIC_CONFIGS_BY_NAME service. The service's
 * httpStatusCode decides the answer. A value of 200 gives opstatus 0 and HTTP 200, and anything
 * else gives only an error message. Any exception yields a fresh ERR_80101 Result.
 */
package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class Uploadi18nConfigurationsOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(Uploadi18nConfigurationsOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Map<String, Object> requestPayload = new HashMap<>();
		Result result = new Result();
		try {

			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);

			// When a key is absent the value stays null, and that null is put into the payload as
			// it is.
			String configGroup = inputParams.get("configGroup") != null ? inputParams.get("configGroup") : null;
			String configName = inputParams.get("configName") != null ? inputParams.get("configName") : null;
			String fileContents = inputParams.get("file") != null ? inputParams.get("file") : null;

			// configName serves as both the id and the configName of the stored entry.
			requestPayload.put("id", configName);
			requestPayload.put("configGroup", configGroup);
			requestPayload.put("configName", configName);
			requestPayload.put("data", fileContents);
			// Passing null as the first argument means no extra headers or request context are
			// given to the service call beyond this payload.
			JSONObject configResponse = OnboardingServices.UPLOAD_GENERIC_CONFIGS_BY_NAME
					.invokeServiceAndGetJSON(null, requestPayload);
			
			// getInt throws if httpStatusCode is missing or not numeric, and that exception lands
			// in the catch below.
			if (configResponse.getInt("httpStatusCode") == 200) {
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(200);
				logger.debug("Successfully File uploaded");
			} else {
				// This branch sets neither opstatus nor an HTTP status code, so the Result carries
				// only this message.
				result.addErrMsgParam("Failed to upload the selected File");
			}

		} catch (Exception e) {

			logger.error("Unknown Error while uploading I18n configs", e);
			// The Result built so far is discarded, and a new Result is constructed from the error
			// code.
			return ErrorCodeEnum.ERR_80101.constructResultObject();

		}
		return result;

	}

}
