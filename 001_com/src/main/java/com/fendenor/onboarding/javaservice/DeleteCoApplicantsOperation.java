/*
 * Deletes co-applicant information through CoApplicantResource and converts any failure into an
 * error Result, so the call does not throw.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.CoApplicantResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteCoApplicantsOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(DeleteCoApplicantsOperation.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();

		try {
			CoApplicantResource coApplicantResource = DBPAPIAbstractFactoryImpl
					.getResource(CoApplicantResource.class);
			// On success the delegate's Result is returned as it stands, with no opstatus or HTTP
			// status added here.
			result = coApplicantResource.deleteCoApplicantInfo(methodId, inputArray, request, response);

		} catch (Exception exception) {
			// When the lookup or the delete throws, result is still the empty Result created
			// above, so ERR_71000 is written onto a blank object; only toString is logged, not the
			// stack.
			String errorMsg = "Error in deleteCoApplicantOperation : invoke : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
