/*
 * Fetches funding products by delegating to the funding application resource's getFundingProducts
 * and returning its Result. On a normal return the resource's Result gains opstatus 0 and HTTP
 * status 200. An OnBoardingException writes its own error details onto the Result, and any other
 * exception is logged and mapped to ERR_75605.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.FundingApplicationResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This JAVA service is used to get the funding products
 *
 */
public class GetFundingProductsOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(GetFundingProductsOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			FundingApplicationResource fundingApplicationResource = (FundingApplicationResource) DBPAPIAbstractFactoryImpl
					.getResource(FundingApplicationResource.class);
			result = fundingApplicationResource.getFundingProducts(methodID, inputArray, request, response);
			// Unlike ExecutePaymentOperation, this keeps the resource's Result and adds the
			// success params to it.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			// This clause comes before the general one, so onboarding errors keep their own code
			// instead of becoming ERR_75605.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in GetFundingProductsOperation:" + exception.toString());
			result = ErrorCodeEnum.ERR_75605.updateResultObject(result);
		}
		return result;
	}
}
