/*
 * Service entry point that applies a funding position update through
 * FundingPositionResource.updateFundingPosition, fetched from the resource factory per call.
 * Exceptions are logged and mapped to ERR_75625, separate from the ERR_75620 used when reading
 * funding positions, so the two failures stay distinguishable.
 */
package com.fendenor.onboarding.product.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.product.resource.api.FundingPositionResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateFundingPositionOperation implements JavaService2{
	private static final Logger logger =LogManager.getLogger(UpdateFundingPositionOperation.class);
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// Holds the error response if the lookup or update throws, since the assignment below then
		// never completes.
		Result result = new Result();
		try {
			FundingPositionResource fundingPositionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(FundingPositionResource.class);
			result = fundingPositionResource.updateFundingPosition(methodID, inputArray, dcRequest, dcResponse);
		} catch (Exception exception) {
			String errorMsg = "Error : "+exception.toString()+"..."+exception.toString();
			logger.error(errorMsg);
			// updateResultObject is given the empty Result, and its return value replaces it.
			result= ErrorCodeEnum.ERR_75625.updateResultObject(result);
		}
		return result;
	}

}
