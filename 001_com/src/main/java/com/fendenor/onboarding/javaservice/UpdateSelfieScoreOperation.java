/*
 * Updates selfie score data through SelfieScoreResource, which is obtained from the
 * ResourceFactory instance. The resource's Result is returned with opstatus 0 and HTTP 200
 * appended. Any exception, including one from the factory lookup, is caught and mapped to
 * ERR_73200. It is then logged with its top stack frame, and that error Result is returned early.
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

public class UpdateSelfieScoreOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateSelfieScoreOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			SelfieScoreResource selfieScoreResource = (SelfieScoreResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(SelfieScoreResource.class);
			result = selfieScoreResource.updateSelfieScoreData(methodID, inputArray, request, response);
		} catch (Exception exception) {
			// If the exception came from updateSelfieScoreData, result is still the empty Result
			// created above, so the error is written onto a fresh object.
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
			logger.error("Error in UpdateSelfieScoreOperation, Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString());
			return result;
		}
		// Opstatus 0 and HTTP 200 are added only when no exception was thrown.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
}
