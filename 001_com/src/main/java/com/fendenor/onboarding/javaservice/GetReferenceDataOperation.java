/*
 * Serves reference data by delegating to the party resource from the platform's resource factory
 * and returning its result unchanged. Every exception is caught in a single branch, logged and
 * replaced with ERR_75205. There is no separate OnBoardingException branch here, so such an
 * exception also ends up as ERR_75205.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.PartyResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetReferenceDataOperation implements JavaService2{

	private static final Logger logger = LogManager.getLogger(GetReferenceDataOperation.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			PartyResource partyResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(PartyResource.class);
			result = partyResource.getReferences(methodId, inputArray, request, response);
		} catch (Exception exception) {
			String errorMsg = "GetReferenceDataOperation Error : " + exception.toString();
			logger.error(errorMsg);
			// The error is written onto the fresh Result created before the try, since the
			// resource's result was never assigned.
			result = ErrorCodeEnum.ERR_75205.updateResultObject(result);
		}
		return result;
	}

}
