package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utils.CommonUtils;

public class GetSpotlightConfigOperation implements JavaService2 {
	
	@Override
	public Object invoke(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		Result result = new Result();
		// Every call gets an empty Result passed through withErrorParams; the request and inputs
		// are never read.
		return CommonUtils.withErrorParams(result);
	}
}
