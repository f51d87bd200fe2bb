/*
 * Updates an application's status from the applicationId and applicationStatus request parameters.
 * These are packed with the request's auth token into a JSON object, logged without the token, and
 * passed to WorkflowResource.updateDbxApplicationStatus. An OnBoardingException keeps its own code
 * on the Result, and any other exception is logged and becomes ERR_75302.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/*
 * Update Application Status
 */

public class UpdateApplicationStatusOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(UpdateApplicationStatusOperation.class);

	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {

			JSONObject requestJson = new JSONObject();

			// The request parameters start in lowercase, but the keys sent on are capitalised; the
			// log line below filters on these capitalised names.
			requestJson.put("ApplicationId", request.getParameter("applicationId"));
			requestJson.put("ApplicationStatus", request.getParameter("applicationStatus"));
			requestJson.put("AuthToken", CommonUtils.getKonyAuthToken(request));
			// The auth token is left out of the log
			logger.info("Request JSON:"
					+ new JSONObject(requestJson, new String[] { "ApplicationId", "ApplicationStatus" }));

			WorkflowResource jmCallBackActionResource = (WorkflowResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
			// The Result created above is replaced by the resource's return value on success.
			result = jmCallBackActionResource.updateDbxApplicationStatus(requestJson);

		} catch (OnBoardingException onboardingExp) {
			result = onboardingExp.updateResultObject(result);
		} catch (Exception e) {
			logger.error("Error occured in UpdateApplicationStatusOperation:" + e.toString());
			result = ErrorCodeEnum.ERR_75302.updateResultObject(result);
		}

		// These are added on success and failure alike, so a caller must read the error fields in
		// the Result, not opstatus, to detect failure.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);

		return result;
	}

}
