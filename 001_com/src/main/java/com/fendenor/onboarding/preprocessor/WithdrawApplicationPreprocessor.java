/*
 * Prepares a withdrawal by collecting the deal that belongs to an application. The first step
 * calls GetApplicationDetailsForBPM with the caller's Authorization header and reads
 * MetaData.RequestId from the reply. That request id is then passed to getDeal, and eighteen deal
 * fields are copied onto the request parameters and into the input map, with requestStatus always
 * set to "11". Any failure, including a missing field, writes ERR_79306 into the result and blocks
 * the service.
 */
package com.fendenor.onboarding.preprocessor;

import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class WithdrawApplicationPreprocessor implements DataPreProcessor2 {

	private static final Logger log = LogManager.getLogger(WithdrawApplicationPreprocessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String applicationDetailsResponse = null;
		String getDealResponse = null;
		String claimToken = null;
		String requestId = null;

		try {
			// The incoming Authorization header is sent on as the Fabric auth token for the first
			// call; the getDeal call below is built without one.
			String AuthToken = request.getHeader("Authorization");
			JSONObject payload = new JSONObject();
			payload.put("ApplicationId", request.getParameter("ApplicationId"));
			payload.put("FormCode", request.getParameter("FormCode"));
			applicationDetailsResponse = DBPServiceExecutorBuilder.builder()
					.withServiceId("OnboardingJSONServices").withFabricAuthToken(AuthToken)
					.withOperationId("GetApplicationDetailsForBPM")
					.withRequestParameters(CommonUtils.convertJSONtoMap(payload)).build().getResponse();
			JSONObject ApplicationDetailsObj = new JSONObject(applicationDetailsResponse);
			// getJSONObject and getString throw when MetaData or RequestId is missing, and that
			// sends control to the catch block with ERR_79306.
			requestId = ApplicationDetailsObj.getJSONObject("MetaData").getString("RequestId");

			JSONObject getDealPayload = new JSONObject();
			getDealPayload.put("requestId", requestId);
			getDealResponse = DBPServiceExecutorBuilder.builder()
					.withServiceId("InfinityAssistJSONServices").withOperationId("getDeal")
					.withRequestParameters(CommonUtils.convertJSONtoMap(getDealPayload)).build().getResponse();
			JSONObject dealObj = new JSONObject(getDealResponse);

			// Every field except requestStatus must be in the getDeal reply; the first missing one
			// throws and ends the copy partway through.
			request.addRequestParam_("arrangementId", dealObj.getString("arrangementId"));
			request.addRequestParam_("lineOfBusiness", dealObj.getString("lineOfBusiness"));
			request.addRequestParam_("dealId", dealObj.getString("dealId"));
			request.addRequestParam_("requestId", dealObj.getString("requestId"));
			request.addRequestParam_("lastChangeUserId", dealObj.getString("lastChangeUserId"));
			request.addRequestParam_("canWithdraw", dealObj.getString("canWithdraw"));
			request.addRequestParam_("groupId", dealObj.getString("groupId"));
			request.addRequestParam_("purposeId", dealObj.getString("purposeId"));
			request.addRequestParam_("usageId", dealObj.getString("usageId"));
			request.addRequestParam_("amount", dealObj.getString("amount"));
			request.addRequestParam_("currencyId", dealObj.getString("currencyId"));
			request.addRequestParam_("profitCenter", dealObj.getString("profitCenter"));
			request.addRequestParam_("branchId", dealObj.getString("branchId"));
			request.addRequestParam_("portfolioId", dealObj.getString("portfolioId"));
			request.addRequestParam_("requestName", dealObj.getString("requestName"));
			// requestStatus is not taken from the deal: it is set to the constant "11" here and
			// again in the input map.
			request.addRequestParam_("requestStatus", "11");
			request.addRequestParam_("partyId", dealObj.getString("partyId"));
			request.addRequestParam_("relationshipManager", dealObj.getString("relationshipManager"));

			// The same values go into the input map because the service builds its input from this
			// map, while the request parameters serve code that reads the request.
			inputMap.put("arrangementId", dealObj.getString("arrangementId"));
			inputMap.put("lineOfBusiness", dealObj.getString("lineOfBusiness"));
			inputMap.put("dealId", dealObj.getString("dealId"));
			inputMap.put("requestId", dealObj.getString("requestId"));
			inputMap.put("lastChangeUserId", dealObj.getString("lastChangeUserId"));
			inputMap.put("canWithdraw", dealObj.getString("canWithdraw"));
			inputMap.put("groupId", dealObj.getString("groupId"));
			inputMap.put("purposeId", dealObj.getString("purposeId"));
			inputMap.put("usageId", dealObj.getString("usageId"));
			inputMap.put("amount", dealObj.getString("amount"));
			inputMap.put("currencyId", dealObj.getString("currencyId"));
			inputMap.put("profitCenter", dealObj.getString("profitCenter"));
			inputMap.put("branchId", dealObj.getString("branchId"));
			inputMap.put("portfolioId", dealObj.getString("portfolioId"));
			inputMap.put("requestName", dealObj.getString("requestName"));
			inputMap.put("requestStatus", "11");
			inputMap.put("partyId", dealObj.getString("partyId"));
			inputMap.put("relationshipManager", dealObj.getString("relationshipManager"));

			// The dealId is also written to the result so that the caller gets it back.
			result.addParam("dealId", dealObj.getString("dealId"));
			result.addParam("requestStatus", request.getParameter("requestStatus"));

			return true;
		} catch (Exception e) {
			log.error("[WithdrawApplicationPreprocessor] Error occured in PreProcessor", e);
			// A failure in either service call or any missing field gives this same error code, so
			// the code does not show which step failed.
			result = ErrorCodeEnum.ERR_79306.updateResultObject(result);
			return false;
		}
	}
}
