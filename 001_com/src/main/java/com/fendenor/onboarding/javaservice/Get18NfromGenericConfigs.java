/*
 * Returns the localized texts of one configuration group as a dataset named records, with one key
 * and value record per entry. The bundleName input selects the group. The service's
 * configData.data string is parsed, ignoring duplicate keys, into an object whose entries map
 * language codes to texts. Each record's value is the entry's text for currentLocale, or its "en"
 * text when that is missing or blank. A missing data path gives ERR_79301, unparsable data gives
 * ERR_79304, and any other exception gives ERR_79300.
 */
package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.JSONObjectIgnoreDuplicates;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webservice for fetching localized values of a config group from the generic configurations
 *
 */
public class Get18NfromGenericConfigs implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(Get18NfromGenericConfigs.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		try {
			Result result = new Result();
			Map<String, Object> requestPayload = new HashMap<String, Object>();
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String selectedLanguage = "en";
			selectedLanguage = inputMap.get("currentLocale");
			String bundleName = inputMap.get("bundleName");
			requestPayload.put("configGroup", bundleName);
			JSONObject congifResponse = OnboardingServices.GET_GENERIC_CONFIGS_BY_NAME
					.invokeServiceAndGetJSON(null, requestPayload);
			String data = "";
			if(congifResponse.has("configData") && congifResponse.get("configData") != null && 
					congifResponse.get("configData") instanceof JSONObject 
					&& congifResponse.getJSONObject("configData").has("data") && 
					congifResponse.getJSONObject("configData").get("data") != null) {
				data = congifResponse.getJSONObject("configData").get("data").toString();
			} else {
				logger.error("Error while fetching configs from GetConfigByName service");
				return ErrorCodeEnum.ERR_79301.constructResultObject();
			}
			logger.debug(data);
			JSONObject dataJSON = null;
			try {
				 // Parsing runs in its own try, so a malformed data string is reported as
				 // ERR_79304 rather than as the generic ERR_79300.
				 dataJSON = new JSONObjectIgnoreDuplicates(data);
			} catch (JSONException e) {
				logger.error("Invalid JSON Object", e);
				return ErrorCodeEnum.ERR_79304.constructResultObject();
			}
			if(dataJSON != null) {
				Iterator<String> keys = dataJSON.keys();
				Dataset dataSet = new Dataset();
				while (keys.hasNext()) {
					String key = keys.next();					
					// Entries whose value is not a JSON object, such as plain strings or arrays,
					// are skipped and produce no record.
					if (dataJSON.get(key) instanceof JSONObject) {
						JSONObject individualJSON = dataJSON.getJSONObject(key);
						Record record = new Record();
						// For example, take currentLocale "fr" and the entry {"en":"Yes","fr":"
						// "}. The French value is blank, so the record gets "Yes". If the entry
						// also lacks "en", get throws and the outer catch returns ERR_79300.
						record.addParam("key", key);
						// Fall back to English when the selected language has no value
						record.addParam("value", (individualJSON.has(selectedLanguage) && individualJSON.get(selectedLanguage) != null
								&& StringUtils.isNotBlank(individualJSON.get(selectedLanguage).toString())) ? individualJSON.get(selectedLanguage).toString() :  individualJSON.get("en").toString());
						dataSet.addRecord(record);
					}
				}
				result.addDataset(dataSet);
				dataSet.setId("records");
			}
			return result;
		} catch (Exception e) {
			logger.error("Unknown Error while fetching configs", e);
			return ErrorCodeEnum.ERR_79300.constructResultObject();
		}
	}

}
