/*
 * Looks up a deal by request id through the INFINITY_ASSIST_GET_DEAL onboarding service and
 * returns the response JSON.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.fendenor.onboarding.businessdelegate.api.InfinityAssistBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InfinityAssistBusinessDelegateImpl implements InfinityAssistBusinessDelegate {

	@Override
	public JSONObject getDeal(String requestId) throws OnBoardingException,Exception{
		Map<String,Object> requestParameters= new HashMap<String,Object>();
		requestParameters.put("requestId",requestId);
		JSONObject res = OnboardingServices.INFINITY_ASSIST_GET_DEAL.invokeServiceAndGetJSON(null, requestParameters);
		// optInt yields 0 when httpStatusCode is missing, so a response without a status also
		// fails with ERR_79306. Exceptions from the service call itself pass through as thrown.
		if(res.optInt("httpStatusCode")!=200) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79306);
		}
		return res;
	}
	
}
