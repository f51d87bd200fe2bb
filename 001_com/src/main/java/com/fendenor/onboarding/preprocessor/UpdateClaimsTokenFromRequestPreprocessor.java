/*
 * Copies the "token" value from the service input into the request's header map under
 * "X-Kony-Authorization". If no token was sent, null is stored there. It always returns true.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

public class UpdateClaimsTokenFromRequestPreprocessor implements DataPreProcessor2 {

	@Override
	public boolean execute(HashMap requestParams, DataControllerRequest dcRequest, DataControllerResponse dcResponse,
			Result result) throws Exception {

		String token = (String) requestParams.get("token");
		Map<String, Object> headerMap = dcRequest.getHeaderMap();
		headerMap.put("X-Kony-Authorization", token);
		return true;
	}

}
