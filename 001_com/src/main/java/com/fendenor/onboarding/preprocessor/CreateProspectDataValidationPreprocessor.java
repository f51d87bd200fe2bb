/*
 * Reads the request body as JSON through OnboardingUtilities.getJSONFromRequest and decides
 * whether processing may continue. Only requests whose SFDCFlow is "true" are checked further. Any
 * exception, including a failure to build the JSON, is logged and returns false.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.OnboardingUtilities;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * CreateProspectDataValidationPreprocessor Info: stops the SFDC flow when the
 * request carries a dbpErrMsg
 */
public class CreateProspectDataValidationPreprocessor implements
		DataPreProcessor2 {

	private static final Logger log = LogManager
			.getLogger(CreateProspectDataValidationPreprocessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request,
			DataControllerResponse response, Result result) throws Exception {
		try {
			JSONObject payload = OnboardingUtilities
					.getJSONFromRequest(request);
			// optString gives "" for a missing key, so a request without SFDCFlow passes. "TRUE"
			// counts as set because the comparison ignores case, while "yes" does not.
			if (!payload.optString("SFDCFlow").equalsIgnoreCase("true")) {
				return true;
			}
			String error = payload.optString("dbpErrMsg");
			// Any non-empty dbpErrMsg, even whitespace, stops the request.
			if (!StringUtils.isEmpty(error)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(
					"[CreateProspectDataValidationPreprocessor] Error occured in PreProcessor",
					e);
			return false;
		}

	}

}
