/*
 * Forwards a holdings request to the funding application resource and returns its Result
 * unchanged. No status parameters are added and nothing is caught, so any failure from the lookup
 * or the call propagates out of invoke.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.FundingApplicationResource;

public class GetHoldingsOperation implements JavaService2{
	
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		FundingApplicationResource resource=DBPAPIAbstractFactoryImpl.getResource(FundingApplicationResource.class);
		result = resource.getHoldings(methodID,inputArray,request,response);
		return result;
	}
}
