/*
 * Service entry point that reads funding position details through FundingPositionResource, fetched
 * from the resource factory per call. Exceptions are logged and mapped to ERR_75620, a code
 * distinct from the ERR_75625 used by the funding position update service.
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

public class GetFundingPositionOperation implements JavaService2 {
	
	private static final Logger logger = LogManager.getLogger(GetFundingPositionOperation.class);

	@Override
	public Object invoke(String methodID,Object[]  inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse)
			throws Exception {
		// Fallback object: if the lookup or getFundingPositionDetails throws, ERR_75620 is applied
		// to this still-empty Result.
		Result result = new Result();
		try {
			FundingPositionResource fundingPositionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(FundingPositionResource.class);
			result = fundingPositionResource.getFundingPositionDetails(methodID,inputArray, dcRequest, dcResponse);
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.toString();
			logger.error(errorMsg);
			// Only the code is returned to the caller; the exception text goes to the log alone.
			result = ErrorCodeEnum.ERR_75620.updateResultObject(result);
		}
		return result;
	}

}
