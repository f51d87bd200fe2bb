/*
 * Resumes a saved onboarding application for the logged-in customer. It needs non-empty
 * Application_id and FormCode parameters and stores them, plus a bundle name, in the session
 * before fetching the status metadata. Abandoned applications are rejected, and so are callers
 * whose session customer id differs from the primary applicant's profile id. The statuses
 * AutoApproved, AutoDenied, Approved and Denied, or UnderReview with no user actions, get back
 * only the status and action count. Everything else goes to resumeApplication. Every outcome,
 * errors included, carries opstatus 0 and HTTP status 200.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeOnBoardingApplicationOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(ResumeOnBoardingApplicationOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			OnBoardingApplicationResource onBoardingApplicationResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
		

			// Both parameters must be present and non-empty, otherwise ERR_73007 is raised.
			if (request.getParameter("Application_id") == null || request.getParameter("Application_id").isEmpty()
					|| request.getParameter("FormCode") == null || request.getParameter("FormCode").isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73007);
			}

			// Both values are stored in the session before getApplicationStatus is called, because
			// that call receives only the request.
			SessionManager.APPLICATION_ID.insertIntoSession(request.getParameter("Application_id"), request);
			SessionManager.FORM_CODE.insertIntoSession(request.getParameter("FormCode"), request);
			JSONObject applicationMetaData = onBoardingApplicationResource.getApplicationStatus(request);

			// get(...).toString() accepts numeric or string values. A missing key throws and ends
			// in ERR_77214.
			String applicationStatus = applicationMetaData.get("Status").toString();
			String userActionCount = applicationMetaData.get("UserActionCount").toString();
			String bankReference = applicationMetaData.getString("BankReference");
			// The bundle name is set before the status and identity checks, so it stays in the
			// session even when the request is then rejected.
			setBundleNameToSession(request, request.getParameter("FormCode"), bankReference);

			// The abandoned check runs before the identity check, so an abandoned application
			// reports ERR_78010 whoever the caller is.
			if (applicationStatus.equalsIgnoreCase("Abandoned")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_78010);
			}

			validatePartyId(onBoardingApplicationResource, request, applicationMetaData);

			// Integer.valueOf runs only for UnderReview because of short-circuiting. A non-numeric
			// count there throws and gives ERR_77214. For example, UnderReview with "0" returns
			// the status only, while "2" resumes the application.
			if (applicationStatus.equalsIgnoreCase("AutoApproved")
					|| applicationStatus.equalsIgnoreCase("AutoDenied")
					|| applicationStatus.equalsIgnoreCase("Approved")
					|| applicationStatus.equalsIgnoreCase("Denied")
					|| (applicationStatus.equalsIgnoreCase("UnderReview")
					 && Integer.valueOf(userActionCount) < 1)) {

				JSONObject resumeResponse = new JSONObject();
				JSONObject applicationResponseObj = new JSONObject();

				applicationResponseObj.put("Status", applicationStatus);
				applicationResponseObj.put("UserActionCount", userActionCount);
				resumeResponse.put("ApplicationResponse", applicationResponseObj);
				result = CommonUtils.getResultObjectFromJSONObject(resumeResponse);
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(200);
				return result;

			}
			// The result of resumeApplication then receives the same opstatus and HTTP status as
			// an error would.
			result = onBoardingApplicationResource.resumeApplication(request);

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			result.addParam("Exception ", onBoardingException.toString());
		} catch (Exception exception) {
			// Only the first stack frame is kept in the message returned to the caller.
			String errorMsg = "Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString();
			result = ErrorCodeEnum.ERR_77214.updateResultObject(result);
			logger.error("Error in Create Application " + errorMsg);
			result.addParam("Resume Exception", errorMsg);
		}
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
	
	private void validatePartyId(OnBoardingApplicationResource onBoardingApplicationResource,
			DataControllerRequest request, JSONObject applicationMetaData) throws JSONException, Exception {
		// The profile id is the second underscore-separated part of PrimaryApplicant; "Primary_17"
		// gives "17". With no underscore this throws and ends in ERR_77214.
		String applicationDigitalProfileId = applicationMetaData.getString("PrimaryApplicant").split("_")[1];
		String loggedIdDigitalProfileId = IdentityUtilities.getCustomerIdFromSession(request);
		if (!loggedIdDigitalProfileId.equalsIgnoreCase(applicationDigitalProfileId)) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75306);
		}
	}
	
	/**
	 * For the retail entity definition, the bundle depends on whether bankReference equals "SFDC".
	 * For the SME definition one fixed bundle is used. Any other form code stores "".
	 */
	private void setBundleNameToSession(DataControllerRequest request, String formCode, String bankReference) {
		String bundleName = "";
		if (StringUtils.equals(formCode,
				EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
			bundleName = StringUtils.equals(bankReference, "SFDC")
					? "Retail Origination_SFDC"
					: "Retail Origination_Infinity";
		} else if (StringUtils.equals(formCode,
				EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
			bundleName = "SME Origination_Infinity";
		}
		SessionManager.BUNDLE_NAME.insertIntoSession(bundleName, request);
	}
	

}
