package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.DataValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates the data of an InfinityProspect request coming from SalesForce and
 * marks the result as an SFDC flow.
 * 
 *
 */
public class DataValidationForCreateProspectSFDCOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(DataValidationForCreateProspectSFDCOperation.class);

	/**
	 * Validates the request data when the object is InfinityProspect; any other
	 * object gets an empty result.
	 * 
	 * @param methodID
	 *            the operation ID
	 * @param inputArray
	 *            the input array passed externally
	 * @param request
	 *            dcRequest instance associated with current operation
	 * @param response
	 *            dbpResponse to be returned
	 * 
	 */
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception, OnBoardingException {

		Result result = new Result();
		try {
			String objectName = request.getParameter("objectID");
			// Only an objectID equal to "InfinityProspect", ignoring case, is validated. A missing
			// or different ID returns an empty result without the SFDCFlow flag.
			if (objectName == null || !objectName.equalsIgnoreCase("InfinityProspect")) {
				return result;
			}
			SessionManager.BUNDLE_NAME.insertIntoSession("Retail Origination_SFDC", request);
			DataValidator dataValidator = new DataValidator();
			result = dataValidator.validateData(inputArray, request, result);
		} catch (OnBoardingException onBoardingException) {
			// The flag is added before updateResultObject so the error result still carries it.
			result.addParam("SFDCFlow", "true");
			return onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			result.addParam("SFDCFlow", "true");
			// Unexpected errors do not fail the call; they are reported in the result
			String errorMsg = "Error : " + exception.toString() + exception.getStackTrace()[0].toString();
			// The message holds only the top stack frame. Execution then falls through to return
			// this result with the flag.
			result.addParam("Data Validation Exception", errorMsg);
		}
		result.addParam("SFDCFlow", "true");
		return result;
	}
}
