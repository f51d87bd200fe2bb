/*
 * Downloads one generic configuration, chosen by the configGroup and configName inputs, and hands
 * its content back by attaching it to the incoming request as the parameter "file". The content is
 * read from configData.data in the service's JSON response. When that path is absent the service
 * returns ERR_79301, and any exception during input parsing or the service call returns ERR_80102.
 * On success the returned Result itself carries no params.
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

/**
 * Webservice for fetching the config file content, initially used for downloading i18n configs
 *
 */
public class Fetchi18nConfigurationsOperation  implements JavaService2{
	private static final Logger LOG = LogManager.getLogger(Fetchi18nConfigurationsOperation.class);
	
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse dcResponse) throws Exception {
		Map<String, Object> requestPayload = new HashMap<String, Object>();
		Result result = new Result();
		String data = "";
		try {
			// Get the config group
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			// Either key may be missing; then null is put into the payload and passed to the
			// service as is.
			String configGroup = inputMap.get("configGroup");
			String configName = inputMap.get("configName");
			
			// Request the config and parse the response to get the required data
			requestPayload.put("configGroup", configGroup);
			requestPayload.put("configName", configName);
			JSONObject configResponse = OnboardingServices.DOWNLOAD_GENERIC_CONFIGS_BY_NAME.invokeServiceAndGetJSON(null, requestPayload);
			
			// Each check guards the next get or getJSONObject call. A response without configData,
			// with a configData that is not an object, or without data therefore falls to the
			// error branch instead of throwing.
			if(configResponse.has("configData") && configResponse.get("configData") != null && 
					configResponse.get("configData") instanceof JSONObject && configResponse.getJSONObject("configData").has("data") && 
						configResponse.getJSONObject("configData").get("data") != null) {
				data = configResponse.getJSONObject("configData").get("data").toString();
		    	request.addRequestParam_("file", data);
			} else {

				LOG.error("Error while fetching configs from Downloadi18nConfigurations service");
				return ErrorCodeEnum.ERR_79301.constructResultObject();
			}
			
    	} catch (Exception e) {
    		LOG.error("Unknown error while downloading I18n configs", e);
    		return ErrorCodeEnum.ERR_80102.constructResultObject();
    	}
		return result;
	}
}
