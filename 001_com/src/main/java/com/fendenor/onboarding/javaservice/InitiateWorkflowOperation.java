/*
 * Reads the service inputs as a string map, copies Application_id into a new Result and returns
 * that Result through CommonUtils.withSuccessParams.
 */
package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.Map;

public class InitiateWorkflowOperation implements JavaService2{
	public Object invoke(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		
		Map<String, String> input= CommonUtils.getInputMap(inputArray);
		Result result= new Result();
		// A missing Application_id key makes the map return null, and that null is passed on as
		// the parameter value.
		result.addParam(new Param("Application_id",input.get("Application_id")));
		
		return CommonUtils.withSuccessParams(result);
	}
}
