/*
 * Handles applicant messaging: the confirmation email and SMS, submit emails, decryption of the
 * resume link, the service key and OTP checks. sendEmail uses the session's application id and
 * form code to read the MetaData section and the primary applicant's personal section from
 * storage. It builds an EmailDTO from them, sends the email, sends an SMS only when the session
 * holds a temporary key, and then posts an analytics event. Each method gets the messaging
 * delegate from the business-delegate factory on every call and keeps no state between calls. On
 * errors, some methods return an error result, others an empty or partial result, and the
 * submit-email methods return null.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.MessagingBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.crypto.EncryptionUtils;
import com.fendenor.onboarding.dto.EmailDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.MessagingResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.OnboardingServiceURLEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class MessagingResourceImpl implements MessagingResource {

	private static final Logger logger = LogManager.getLogger(MessagingResourceImpl.class);

	@Override
	public Result sendEmail(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
        try {
            EmailDTO requestPayload;
            MessagingBusinessDelegate messagingBusinessDelegate;
            JSONObject businessResponse = new JSONObject();
            JSONObject storageResponse = new JSONObject();
            // Both session values must have been set by earlier steps. The form code chooses the
            // entity definition that getSection reads.
            String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
            String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
            StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
            JSONObject metadata = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "MetaData");
			// PrimaryApplicant holds a prefix and a profile id joined by "_", e.g. "Applicant_42"
			// gives "42" and the section "PersonalInfo_42". Without an underscore, indexing [1]
			// throws and ERR_74110 is returned.
			String digitalProfileId = metadata.getString("PrimaryApplicant").split("_")[1];
			storageResponse = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"PersonalInfo_"+digitalProfileId);
            // StartDate and BankReference live in MetaData, not in the personal section, so they
            // are copied in before populateEmailDTO reads them. A missing key makes get throw,
            // which ends in ERR_74110.
            storageResponse.put("StartDate", metadata.get("StartDate").toString());
            storageResponse.put("BankReference", metadata.get("BankReference").toString());
            requestPayload = populateEmailDTO(request, storageResponse);
            messagingBusinessDelegate = ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance()
                    .getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(MessagingBusinessDelegate.class);

            businessResponse = messagingBusinessDelegate.sendEmail(requestPayload);
            // The temporary key was read from the session inside populateEmailDTO. When it is
            // blank only the email is sent.
            if (StringUtils.isNotBlank(requestPayload.getTemporaryKey())) {
                messagingBusinessDelegate.sendSMS(requestPayload);
            }
            // The result is built from the email response alone. The SMS outcome is not part of
            // it.
            result = CommonUtils.getResultObjectFromJSONObject(businessResponse);
            sendEventstoAnalytics(request);
        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
            // The error code is added to the result that exists at that moment, not to a fresh
            // one. If the failure comes after the email result was built, that result is kept with
            // the error added.
            result = CommonUtils.withErrorParams(ErrorCodeEnum.ERR_74110.updateResultObject(result));
        }
        return result;
	}
	
    protected EmailDTO populateEmailDTO(DataControllerRequest request, JSONObject storageResponse) {
        // When the formatted date comes back blank, the raw StartDate text is used as it is.
        String formattedDate = CommonUtils.getEmailTemplateDateFormat(storageResponse.get("StartDate").toString());
        EmailDTO emailDTO = new EmailDTO();
        emailDTO.setFirstName(storageResponse.get("FirstName").toString());
        emailDTO.setLastName(storageResponse.get("LastName").toString());
        emailDTO.setApplicantEmail(storageResponse.get("Email").toString());
        emailDTO.setStartDate(StringUtils.isNotBlank(formattedDate) ? formattedDate : storageResponse.get("StartDate").toString());
        emailDTO.setTemporaryKey(SessionManager.TEMPORARY_KEY.retreiveFromSession(request));
        // The application id and user type come from request parameters. They are not the session
        // values used for the storage lookup, so the two sources can hold different ids.
        emailDTO.setApplicationId(request.getParameter("Application_id"));
        emailDTO.setUserType(request.getParameter("userType"));
        emailDTO.setBaseUrl(getBaseUrl(request));
        emailDTO.setEncryptionKey(getEncryptionKey(request));
        emailDTO.setUserName(IdentityUtilities.getUserNameFromSession(request));
        emailDTO.setBankRefValue(storageResponse.get("BankReference").toString());
        // The phone is the country code, a hyphen and the number, e.g. 44 and 7700 give "44-7700".
        // getString throws if either key is absent.
        emailDTO.setPhoneNumber(storageResponse.getString("MobileCountryCode")+"-"+storageResponse.getString("MobileNumber"));
        return emailDTO;
    }
    
    
    private String getBaseUrl(DataControllerRequest request) {
        return OnboardingServiceURLEnum.APP_URL.getServiceURL(request);
    }

    private String getEncryptionKey(DataControllerRequest request) {
        return EnvironmentConfiguration.ENCRYPTION_KEY.getValue(request);
    }

    @Override
    public Result decryptResumeUrl(String methodID, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) {
        Result result = new Result();
        try {
            String url = request.getParameter("url");
            String key = getEncryptionKey(request);
            // The decrypted text is an application id followed by a three-character user code,
            // optionally followed by "~" and a user name. For example, "APP123501~user1" gives id
            // APP123, code 501 (EXISTING_USER) and userName user1.
            String decryptedUrl = EncryptionUtils.decrypt(url, key);
            String applicationId;
            String userIdentifier;
            // A null or empty decryption skips all parsing. The result still gets opstatus 0 and
            // HTTP 200, but carries no id.
            if (decryptedUrl != null && !decryptedUrl.isEmpty()) {
                if (decryptedUrl.contains("~")) {
                    String[] decryptedUrlArray = decryptedUrl.split("~");
                    // The last three characters are split off as the user code. Text shorter than
                    // three characters throws and ends in the catch.
                    applicationId = decryptedUrlArray[0].substring(0, decryptedUrlArray[0].length() - 3);

                    userIdentifier = decryptedUrlArray[0].substring(decryptedUrlArray[0].length() - 3);

                    // Only the second segment is used, so text after any further "~" is ignored. A
                    // trailing "~" with nothing after it leaves one element, and indexing [1]
                    // throws.
                    String userName = decryptedUrlArray[1];
                    result.addParam("userName", userName);
                } else {
                    applicationId = decryptedUrl.substring(0, decryptedUrl.length() - 3);
                    userIdentifier = decryptedUrl.substring(decryptedUrl.length() - 3);
                }
                result.addParam("decryptedUrl", decryptedUrl);
                result.addParam("id", applicationId);
                result.addParam("userType", getUserType(userIdentifier));
            }
            result.addOpstatusParam(0);
            result.addHttpStatusCodeParam(200);
        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
        }
        return result;

    }

    private String getUserType(String userIdentifier) {
        // The code must parse as an integer, otherwise NumberFormatException is caught by
        // decryptResumeUrl. Below 500 means NEW_USER, e.g. "123" is NEW_USER, while "500" and
        // "999" are EXISTING_USER.
        int userIdentifierNum = Integer.parseInt(userIdentifier);
        if (userIdentifierNum < 500) {
            return "NEW_USER";
        } else {
            return "EXISTING_USER";
        }
    }

    @Override
    public String sendSubmitEmail(String submissionStatus, String applicationId, String saveChallengeAnswer,
            EmailDTO emailDTO, String authToken, DataControllerRequest request) {
        // Stays null when the delegate call throws, so callers must handle a null status.
        String emailStatus = null;
        String olbLink = null;
        try {
            MessagingBusinessDelegate messagingBusinessDelegate = null;
            messagingBusinessDelegate = (MessagingBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(MessagingBusinessDelegate.class);
            // The session's temporary key is passed along with the DTO. olbLink is still null at
            // this point.
            emailStatus = messagingBusinessDelegate.sendSubmitEmail(submissionStatus, emailDTO, olbLink, applicationId, authToken, SessionManager.TEMPORARY_KEY.retreiveFromSession(request));
        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
        }
        return emailStatus;
    }

    @Override
    public String sendSubmitEmail(String submissionStatus, String applicationId, String saveChallengeAnswer, JSONObject EmailObject, String authToken) {
        String emailStatus = null;
        String olbLink = null;
        try {
            MessagingBusinessDelegate messagingBusinessDelegate = null;
            messagingBusinessDelegate = (MessagingBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(MessagingBusinessDelegate.class);
            emailStatus = messagingBusinessDelegate.sendSubmitEmail(submissionStatus, EmailObject, olbLink, applicationId, authToken);
            // An SMS is sent only for UnderReview, case-insensitive, and only when the email
            // object has a non-blank TemporaryKey. getString throws if that key is missing. A null
            // submissionStatus throws here too. In both cases the email has already been sent, so
            // the status the delegate returned is still returned.
            if (submissionStatus.equalsIgnoreCase("UnderReview")) {
                if(StringUtils.isNotBlank(EmailObject.getString("TemporaryKey"))) {
                    messagingBusinessDelegate.sendSMS(EmailObject);
                 }
            }

        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
        }
        return emailStatus;
    }

    @Override
    public Result getServiceKey(String methodID, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) {

        Result result = new Result();
        try {
            String serviceKey = "";
            MessagingBusinessDelegate messagingBusinessDelegate = null;
            messagingBusinessDelegate = (MessagingBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(MessagingBusinessDelegate.class);
            // If the delegate throws, the empty result is returned with no serviceKey and no error
            // code.
            serviceKey = messagingBusinessDelegate.getServiceKey(request);
            result.addParam("serviceKey", serviceKey);
            return result;
        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
        }
        return result;
    }

    @Override
    public Result verifyMFAOtp(String methodID, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) {
        Result result = new Result();
        try {
            MessagingBusinessDelegate messagingBusinessDelegate = (MessagingBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl
                    .getInstance().getFactoryInstance(BusinessDelegateFactory.class))
                    .getBusinessDelegate(MessagingBusinessDelegate.class);
            // The response must contain verifyOTP, because getString throws without it.
            JSONObject verify = messagingBusinessDelegate.verifyMFAOtp(request);
            // A failed check comes back as its error code. Any value other than
            // VERIFY_SUCCESS is a failure, and missing attempt counts become empty strings.
            if (verify.getString("verifyOTP").equals("VERIFY_SUCCESS")) {
                result.addParam("success", verify.getString("verifyOTP"));
            } else {
                result.addParam("error", verify.getString("verifyOTP"));
                result.addParam("invalidAttempts", verify.optString("invalidAttempts"));
                result.addParam("MAX_FAILED_ATTEMPTS_ALLOWED", verify.optString("MAX_FAILED_ATTEMPTS_ALLOWED"));
            }
        } catch (Exception exception) {
            String errorMsg = ("Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString());
            logger.error(errorMsg);
            // Only an OnBoardingException adds its error code to the result. Any other exception
            // leaves the result empty.
            if (exception instanceof OnBoardingException) result = ((OnBoardingException) exception).updateResultObject(result);
        }
        return result;
    }
    
    /**
     * Only DBPApplicationException is caught here. Other exceptions reach sendEmail's catch after
     * its result is already set, so the email response is returned with ERR_74110 added.
     */
    private void sendEventstoAnalytics(DataControllerRequest request) {
		try {
			// A new Milestone event with sub type Saved is built on each call. null is passed as
			// the first service argument.
			Map<String, Object> MilestoneRequestParameters = new HashMap<>();
			MilestoneRequestParameters.put("eventType", "Milestone");
			MilestoneRequestParameters.put("sub_type", "Saved");
			OnboardingServices.SEND_ANALYTICS_EVENTS.invokeAsyncService(null, MilestoneRequestParameters, request);
		} catch (DBPApplicationException e) {
			logger.error("Error in sendEventstoAnalytics :" + e.getMessage(), e);
		}
	}

}
