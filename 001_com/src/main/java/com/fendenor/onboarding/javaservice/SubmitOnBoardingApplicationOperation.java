/*
 * Submits an onboarding application and stores its terms and conditions. It validates the input,
 * reads the application id and form code from the session, and loads the MetaData and applicant
 * sections from storage to put ProductType and IsDataChanged on the request. It then asks the
 * application resource for a decision, and that status drives the IDV update. For UnderReview or
 * Submitted it also sends a submission email built from the PersonalInfo section. Last, every
 * request parameter is stored as terms-and-conditions data and recorded in the metadata. The
 * session must already hold the application id and form code, or the call ends with ERR_71009.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.MessagingResource;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;
import com.fendenor.onboarding.utils.OnboardingServiceURLEnum;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/*
 * Submit the Onboarding Application and store its Terms and Conditions
 */

public class SubmitOnBoardingApplicationOperation implements JavaService2 {
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		try {
			// Holds only the final Status; the error paths return their own Result objects instead
			// of this one.
			Result result = new Result();
			DataValidator dataValidator = new DataValidator();
			// Validation runs before any session or storage read.
			dataValidator.validateData(inputArray, request, result);
			OnBoardingApplicationResource submitOnBoardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			
			String lastEditedSection = request.getParameter("LastEditedSection");
			String applicationId =  SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			String digitalProfileId = IdentityUtilities.getUserIdFromSession(request);
			// Both values address every storage section read below, so the call stops early with
			// ERR_71009 if either is missing; digitalProfileId is not checked here.
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			JSONObject metaData = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "MetaData");
			// ProductType goes on the request because getApplicationDecision receives only the
			// request; optString gives an empty string when the key is absent.
			request.addRequestParam_("ProductType", metaData.optString("ProductType"));
			JSONObject applicantMetaData = storageBusinessDelegate.getSection(entityDefintionCode,applicationId,"ApplicantMetaData"+"_"+digitalProfileId);
			// The section key is suffixed with the user id, so this reads "ApplicantMetaData_"
			// plus digitalProfileId. An absent flag defaults to "false" here, and the next line
			// also turns a blank value into "false".
			String isDataChanged = applicantMetaData.optString("IsDataChanged","false");
			request.addRequestParam_("IsDataChanged", StringUtils.isBlank(isDataChanged)?"false":isDataChanged);
			
			JSONObject decisionResponse  = submitOnBoardingResource.getApplicationDecision(request);
			// getString throws if ApplicationStatus is missing, and the generic catch turns that
			// into ERR_71000.
			String formStatus = decisionResponse.getString("ApplicationStatus");
		
			// IDV decision for all the decisions
			submitOnBoardingResource.updateIDVDecisions(methodId, inputArray, request, response,formStatus,lastEditedSection);
			// Only these two statuses, compared without regard to case, send the email; any other
			// status goes straight to storing the terms.
			if(formStatus.toLowerCase().equalsIgnoreCase("UnderReview") || formStatus.toLowerCase().equalsIgnoreCase("Submitted")) {
				MessagingResource messagingResource = (MessagingResource) DBPAPIAbstractFactoryImpl.getInstance()
						.getFactoryInstance(ResourceFactory.class).getResource(MessagingResource.class);
				
				
				JSONObject personalInfo = storageBusinessDelegate.getSection(entityDefintionCode,
						applicationId, "PersonalInfo"+"_"+digitalProfileId);
				// IsExistingCustomer must be present in the applicant metadata or get throws,
				// ending in ERR_71000. "No" in any case maps to NEW_USER, and any other value maps
				// to EXISTING_USER.
				String userType = applicantMetaData.get("IsExistingCustomer").toString().equalsIgnoreCase("No") ?
						"NEW_USER": "EXISTING_USER";
				
				JSONObject emailObject = new JSONObject();
				emailObject.put("FirstName", personalInfo.get("FirstName").toString());
				emailObject.put("LastName", personalInfo.get("LastName").toString());
				emailObject.put("Email", personalInfo.get("Email").toString());
				emailObject.put("StartDate", metaData.get("StartDate").toString());
				emailObject.put("Application_id", applicationId);
				emailObject.put("BaseURL", OnboardingServiceURLEnum.APP_URL.getServiceURL(request));
				emailObject.put("EncryptionKey", EnvironmentConfiguration.ENCRYPTION_KEY.getValue(request));
				emailObject.put("UserType",userType);
				emailObject.put("UserName", IdentityUtilities.getUserNameFromSession(request));
				emailObject.put("TemporaryKey", SessionManager.TEMPORARY_KEY.retreiveFromSession(request));
				// Joins country code and number with a hyphen, so "1" and "5550100" give
				// "1-5550100"; a missing key throws.
				emailObject.put("PhoneNumber", personalInfo.getString("MobileCountryCode")+"-"+personalInfo.getString("MobileNumber"));
				emailObject.put("MessageType","ONBOARDING_PROSPECT_ACTIVATIONCODE_TEMPLATE");
				
			// The date of birth and the request's auth token are passed beside emailObject rather
			// than inside it.
			messagingResource.sendSubmitEmail(formStatus, applicationId,
					personalInfo.get("DateOfBirth").toString(),
					emailObject, CommonUtils.getKonyAuthToken(request));
			}
			
    		// Every request parameter becomes a payload key, including the ProductType and
    		// IsDataChanged values added above.
    		JSONObject payload = new JSONObject();
    		Iterator<String> it = request.getParameterNames();
    		while(it.hasNext()) {
    		String key = it.next();
    		payload.put(key, request.getParameter(key));
    		}
    		
    	// Create TermsAndConditions
	    storageBusinessDelegate.createTermsAndConditions(entityDefintionCode, applicationId, payload);
	    // Runs after the create, with the same payload, under the "TermsAndCondition" key.
	    storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "TermsAndCondition");
	    result.addParam("Status", formStatus);
			return result;
		} catch (OnBoardingException abe) {
			// Keeps the exception's own error code. Because the whole body is inside the try, a
			// failure after the email was sent still returns an error.
			return abe.constructResultObject();
		} catch (Exception e) {
			// Any other failure, such as a missing JSON key, maps to ERR_71000.
			return ErrorCodeEnum.ERR_71000.constructResultObject();
		}

	}
}
