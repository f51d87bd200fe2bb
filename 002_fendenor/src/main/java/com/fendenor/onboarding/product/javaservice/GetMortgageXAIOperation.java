/*
 * Service entry point that hands the request to
 * MortgageCompositionResource.GetMortgageXAIOperation and returns its Result. Errors are split in
 * two: an OnBoardingException becomes a 400 response carrying its own message, while any other
 * exception is logged and mapped to ERR_71000.
 */
package com.fendenor.onboarding.product.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.product.resource.api.MortgageCompositionResource;

import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMortgageXAIOperation implements JavaService2{

	private static final Logger logger = LogManager.getLogger(GetMortgageXAIOperation.class);
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException, Exception {
		Result result = new Result();
		try {
			MortgageCompositionResource mortgageCompositionResource =((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(MortgageCompositionResource.class);
			result = mortgageCompositionResource.GetMortgageXAIOperation(methodID, inputArray, dcRequest, dcResponse);
		} catch (OnBoardingException oboarding) {
			result.addOpstatusParam(8009);
			result.addHttpStatusCodeParam(HttpURLConnection.HTTP_BAD_REQUEST);
			result.addErrMsgParam(oboarding.getErrorMessage());
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.toString();
			logger.error(errorMsg);
			// Unexpected failures lose their detail in the response; only the log keeps it.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}

		return result;
	}

}
