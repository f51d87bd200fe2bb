/*
 * Checks that a Google Maps API key is configured and passes it to the service as the API_KEY
 * input parameter, or sets an error code and stops the request.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetGoogleMapsAPIKeyPreprocessor implements DataPreProcessor2{

	private static final Logger log = LogManager.getLogger(GetGoogleMapsAPIKeyPreprocessor.class);

	public boolean execute(HashMap inputParams, DataControllerRequest dcRequest, DataControllerResponse dcResponse, Result result) throws Exception {
		try{
			
			// Read the API Key from the Runtime Configuration
			String api_key = EnvironmentConfiguration.GOOGLE_MAPS_API_KEY.getValue(dcRequest);
			
			// A null, empty or whitespace-only key sets ERR_76301 and returns false so the service
			// does not run.
			if(api_key == null || api_key.trim().isEmpty()){
				// Set No API key error
				String err = "Error in GetGoogleMapsAPIKeyPreprocessor" ;
				result = ErrorCodeEnum.ERR_76301.updateResultObject(result);
				return false;
			}
			
			inputParams.put("API_KEY", api_key);
			//No error. Proceed the Flow
			return true;
		}
		catch(Exception e) {
			String err = "Error in GetGoogleMapsAPIKeyPreprocessor : " + e.toString() ;
			log.error(err);
			// Any unexpected exception, for example from reading the configuration, is logged and
			// reported as ERR_71000.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);//unknown error
			return false;
		}
	}
}
