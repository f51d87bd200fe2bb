/*
 * Serves a Java service operation by fetching MortgageCompositionResource from the ResourceFactory
 * on each call and returning the Result it builds. On failure, the error is written into the fresh
 * Result created before the try. A result the resource may have partly built is therefore never
 * returned.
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

/**
 * Delegates to MortgageCompositionResource.updatePaymentSchedule and turns any exception into ERR_71000.
 */
public class UpdatePaymentScheduleOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdatePaymentScheduleOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// Created before the try so the catch always has a Result to write the error into.
		Result result = new Result();
		try {
			// The factory lookup sits inside the try, so a failed lookup is reported the same way
			// as a failed update.
			MortgageCompositionResource mortgageCompositionResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class))
							.getResource(MortgageCompositionResource.class);
			result = mortgageCompositionResource.updatePaymentSchedule(methodID, inputArray, dcRequest, dcResponse);
		} catch (Exception exception) {
			// Only the exception's text is logged, not its stack trace.
			logger.error("Error in UpdatePaymentScheduleOperation : " + exception.toString());
			// The returned object from updateResultObject becomes the answer, replacing the empty
			// Result.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
