/*
 * Entry-point service that looks up MortgageCompositionResource from the resource factory and
 * hands it the full request to build the mortgage composition document. Any exception is logged
 * and converted into an ERR_71000 result, so exceptions are not propagated to the caller.
 */
package com.fendenor.onboarding.product.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.product.resource.api.MortgageCompositionResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenerateMortgageCompositionDocument implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(GenerateMortgageCompositionDocument.class);

	@Override
	public Result invoke(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// Kept as the fallback: when the lookup or the generation throws, the assignment below
		// never completes, so the error is written onto this empty Result.
		Result result = new Result();

		try {
			// The resource is fetched on every invocation rather than cached.
			MortgageCompositionResource mortgageCompositionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class))
							.getResource(MortgageCompositionResource.class);
			result = mortgageCompositionResource.generateMortgageCompositionDocument(methodID, inputArray, dcRequest,
					dcResponse);
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
