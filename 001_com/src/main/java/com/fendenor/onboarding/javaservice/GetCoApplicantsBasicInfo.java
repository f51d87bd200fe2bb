/*
 * Fetches basic information about an application's co-applicants by delegating to the co-applicant
 * resource's getCoApplicantsInfoData and returning its Result. Any exception from the factory
 * lookup or the call is logged with its text only and mapped to ERR_71000 on the Result.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.CoApplicantResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Webservice for fetching the co applicant details
 *
 */
public class GetCoApplicantsBasicInfo implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetCoApplicantsBasicInfo.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			CoApplicantResource coApplicantResource = (CoApplicantResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(CoApplicantResource.class);
			result = coApplicantResource.getCoApplicantsInfoData(methodID, inputArray, request, response);

		} catch (Exception exception) {
			String errorMsg = "Error in GetCoApplicantsBasicInfo : " + exception.toString();
			logger.error(errorMsg);
			// If the resource call threw, result is still the empty Result created at the start,
			// so ERR_71000 is applied to that fresh object.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

}
