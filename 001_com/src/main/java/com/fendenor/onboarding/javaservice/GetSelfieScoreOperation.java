/*
 * Fetches a selfie score through the selfie score resource and returns it with opstatus 0 and HTTP
 * 200. Any exception is replaced with ERR_73200 and logged with its message and the first stack
 * frame.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.SelfieScoreResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetSelfieScoreOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetSelfieScoreOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			SelfieScoreResource selfieScoreResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(SelfieScoreResource.class);
			result = selfieScoreResource.getSelfieScoreData(methodID, inputArray, request, response);
		} catch (Exception exception) {
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
			logger.error("Error in GetSelfieScoreOperation, Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString());
		}
		// These lines sit outside the try, so both the score and the ERR_73200 result carry
		// opstatus 0 and HTTP 200. Callers must read the error fields, not these status values, to
		// detect a failure.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
}
