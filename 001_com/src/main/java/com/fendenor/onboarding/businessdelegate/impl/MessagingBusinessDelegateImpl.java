/*
 * Sends onboarding e-mails and SMS messages through platform service calls, and creates and checks
 * the MFA service keys and one-time passwords used in onboarding. Every e-mail carries an
 * AdditionalContext string, built by turning a JSONObject into text, dropping the quotes, turning
 * commas into semicolons and cutting off the outer braces. Resume links put an encrypted id after
 * a '#' in the base URL; the id joins the application id with a random three-digit number from the
 * shared SecureRandom. getServiceKey stores an mfaservice record and returns its key. verifyMFAOtp
 * first checks that record by serviceKey and serviceName, then loads the OTP row by serviceKey and
 * securityKey and compares it with the request's Otp, counting failed attempts.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.businessdelegate.api.MessagingBusinessDelegate;
import com.fendenor.onboarding.crypto.CryptoText;
import com.fendenor.onboarding.crypto.EncryptionUtils;
import com.fendenor.onboarding.dto.EmailDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class MessagingBusinessDelegateImpl implements MessagingBusinessDelegate {
	private static final Logger logger = LogManager.getLogger(MessagingBusinessDelegateImpl.class);
	/**
	 * One generator serves every instance and call; it draws only the random number that
	 * determineUserType appends to application ids.
	 */
	private static SecureRandom random = new SecureRandom();


	/**
	 * Method : sendEmail This method builds the resume onboarding email request.
	 * It generates a random number, appends it to the applicationId and generates
	 * an invite link. The additional context carries the FirstName, LastName,
	 * ResumeLink, ApplicationId and StartDate, plus TemporaryKey and UserName for
	 * new users. The email template is chosen by the user type.
	 * 
	 * @return JsonObject
	 */
	@Override
	public JSONObject sendEmail(EmailDTO requestPayload) {
		// This object is both the request sent to the mail service and the value returned to the
		// caller.
		JSONObject response = new JSONObject();
		response.put("FirstName", requestPayload.getFirstName());
		response.put("LastName", requestPayload.getLastName());
		response.put("Email", requestPayload.getApplicantEmail());

		// getUserType() must not be null, because equalsIgnoreCase is called on it here and again
		// in determineUserType and constructAdditionalContext.
		if (requestPayload.getUserType().equalsIgnoreCase("NEW_USER")) {
			response.put("EmailType", "APPLICANT_RESUME_ONBOARDING_APPLICATION_NEWUSER");
		} else {
			response.put("EmailType", "APPLICANT_RESUME_ONBOARDING_APPLICATION");
		}

		response.put("Subscribe", "true");

		// Appending random number to applicationId and generate invite link
		String applicationId = requestPayload.getApplicationId();
		// The three-digit number shows the user type: 100–499 for NEW_USER, 500–999 otherwise. For
		// example, applicationId "A1" with a new user drawing 42 gives "A1142".
		String userType = Integer.toString(determineUserType(requestPayload.getUserType()));

		String userName = requestPayload.getUserName();

		String id;
		// New users also get "~" and the user name, so that example becomes "A1142~user1" before
		// encryption.
		if (requestPayload.getUserType().equalsIgnoreCase("NEW_USER"))
			id = applicationId + userType + "~" + userName;
		else
			id = applicationId + userType;
		String additionalContext = constructAdditionalContext(id, requestPayload);
		// Cutting the first and last characters removes the braces, so "{FirstName:A;LastName:B}"
		// is sent as "FirstName:A;LastName:B".
		response.put("AdditionalContext", additionalContext.substring(1, additionalContext.length() - 1));
		// The resume e-mail goes out through the mail service, as the welcome e-mail does; a
		// failed send is logged and the built e-mail is still handed back.
		try {
			// The service's JSON reply is not read; only a thrown DBPApplicationException counts
			// as failure.
			OnboardingServices.SEND_EMAIL.invokeServiceAndGetJSON(null, response.toMap());
		} catch (DBPApplicationException e) {
			logger.error("Error in MessagingBusinessDelegate : sendEmail : " + CommonUtils.getDBPApplicationException(e));
		}
		return response;

	}

	/**
	 * Unlike sendEmail, the ResumeLink here is the plain base URL with no encrypted id, and
	 * ApplicationId is also sent as a top-level parameter.
	 */
	@Override
	public void sendWelcomeEmail(EmailDTO requestPayload, DataControllerRequest request) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("FirstName", requestPayload.getFirstName());
			requestParameters.put("LastName", requestPayload.getLastName());
			requestParameters.put("Email", requestPayload.getApplicantEmail());
			requestParameters.put("EmailType", "WELCOME_ONBOARDING_APPLICATION");
			requestParameters.put("Subscribe", "true");
			requestParameters.put("ApplicationId", requestPayload.getApplicationId());

			// The outer braces of the additional context are stripped before sending
			String additionalContext = constructAdditionalContextForWelcomeMail(requestPayload);
			requestParameters.put("AdditionalContext", additionalContext.substring(1, additionalContext.length() - 1));
			// The call is dispatched with invokeAsyncService, so no reply is read here; only a
			// DBPApplicationException raised by the call becomes ERR_75618.
			OnboardingServices.SEND_EMAIL.invokeAsyncService(null, requestParameters, request);
		} catch (DBPApplicationException e) {
			String errorCode = ErrorCodeEnum.ERR_75618.getErrorCodeAsString();
			String dbpErrMsgValue = CommonUtils.getDBPApplicationException(e);
			OnBoardingException onBoardingException = new OnBoardingException(errorCode, dbpErrMsgValue);
			throw onBoardingException;
		}
	}

	/**
	 * The template and the "otp:" prefix are fixed, and the DTO's temporary key goes into the
	 * message content.
	 */
	@Override
	public JSONObject sendSMS(EmailDTO requestPayload) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("FirstName", requestPayload.getFirstName());
			requestParameters.put("LastName", requestPayload.getLastName());
			requestParameters.put("MessageType", "ONBOARDING_PROSPECT_ACTIVATIONCODE_TEMPLATE");
			requestParameters.put("SendToMobiles", requestPayload.getPhoneNumber());
			requestParameters.put("Content", "otp:" + requestPayload.getTemporaryKey());
			// The SMS service's JSON reply is returned as it is, with no check on its content.
			JSONObject response = OnboardingServices.SEND_SMS.invokeServiceAndGetJSON(null, requestParameters);
			return response;
		} catch (DBPApplicationException e) {
			String errorCode = ErrorCodeEnum.ERR_75618.getErrorCodeAsString();
			String dbpErrMsgValue = CommonUtils.getDBPApplicationException(e);
			OnBoardingException onBoardingException = new OnBoardingException(errorCode, dbpErrMsgValue);
			throw onBoardingException;
		}
	}

	@Override
	public JSONObject sendSMS(JSONObject requestPayload) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("FirstName", requestPayload.getString("FirstName"));
			requestParameters.put("LastName", requestPayload.getString("LastName"));
			requestParameters.put("MessageType", requestPayload.getString("MessageType"));
			requestParameters.put("SendToMobiles", requestPayload.getString("PhoneNumber"));
			requestParameters.put("Content", "otp:" + requestPayload.getString("TemporaryKey"));

			JSONObject response = OnboardingServices.SEND_SMS.invokeServiceAndGetJSON(null, requestParameters);
			return response;
		} catch (DBPApplicationException e) {
			String errorCode = ErrorCodeEnum.ERR_75618.getErrorCodeAsString();
			String dbpErrMsgValue = CommonUtils.getDBPApplicationException(e);
			OnBoardingException onBoardingException = new OnBoardingException(errorCode, dbpErrMsgValue);
			throw onBoardingException;
		}
	}

	/**
	 * nextInt(400)+100 gives 100..499 and nextInt(500)+500 gives 500..999, so the result always
	 * has three digits and the two ranges never overlap.
	 */
	private int determineUserType(String userType) {
		if (userType.equalsIgnoreCase("NEW_USER")) {
			return random.nextInt(400) + 100;
		} else {
			return random.nextInt(500) + 500;
		}
	}

	/**
	 * Method : constructAdditionalContext Create additional context string from a
	 * JSONObject, with quotes removed and commas replaced by semicolons
	 * 
	 * @return String
	 */
	private String constructAdditionalContext(String id, EmailDTO requestPayload) {
		JSONObject additionalContext = new JSONObject();
		// A non-blank bank reference is added to the resume link as "&BankRef=<value>"; a null or
		// blank one adds nothing, because defaultString turns null into "".
		String BankRef = requestPayload.getBankRefValue();
		String BankRefValue = null;
		if (StringUtils.isNotBlank(BankRef)) {
			BankRefValue = "&BankRef=" + BankRef;
		}
		additionalContext.put("FirstName", requestPayload.getFirstName());
		additionalContext.put("LastName", requestPayload.getLastName());
		// If encryption fails, generateInviteLink returns "", so the link may be only the BankRef
		// suffix or be empty.
		additionalContext.put("ResumeLink",
				generateInviteLink(id, requestPayload.getBaseUrl(), requestPayload.getEncryptionKey())
						+ StringUtils.defaultString(BankRefValue));
		additionalContext.put("ApplicationId", requestPayload.getApplicationId());
		additionalContext.put("StartDate", requestPayload.getStartDate());

		// Only new users get the temporary key and user name in the context, to match the NEW_USER
		// template chosen in sendEmail.
		if (requestPayload.getUserType().equalsIgnoreCase("NEW_USER")) {
			additionalContext.put("TemporaryKey", requestPayload.getTemporaryKey());
			additionalContext.put("UserName", requestPayload.getUserName());
		}
		// Values that contain quotes lose them and commas inside values become semicolons, because
		// the replacement covers the whole text. For example, {"FirstName":"A","LastName":"B"}
		// becomes {FirstName:A;LastName:B}.
		return additionalContext.toString().replace("\"", "").replace(",", ";");
	}

	/**
	 * Builds the same text format as constructAdditionalContext, but with no encrypted link and no
	 * new-user fields.
	 */
	private String constructAdditionalContextForWelcomeMail(EmailDTO requestPayload) {
		JSONObject additionalContext = new JSONObject();
		additionalContext.put("FirstName", requestPayload.getFirstName());
		additionalContext.put("LastName", requestPayload.getLastName());
		additionalContext.put("ResumeLink", requestPayload.getBaseUrl());
		additionalContext.put("ApplicationId", requestPayload.getApplicationId());
		additionalContext.put("StartDate", requestPayload.getStartDate());
		return additionalContext.toString().replace("\"", "").replace(",", ";");
	}

	/**
	 * Method : generateInviteLink This method takes baseUrl that is default url of
	 * OLB, key for encryption of data and id that is to be sent out in the link.
	 * It encrypts the id with the key and appends it to the baseUrl after a hash.
	 * Returns an empty string if encryption fails.
	 * 
	 * @return String
	 */

	private String generateInviteLink(String id, String baseUrl, String key) {
		try {
			// A null key throws inside this try through toCharArray and is caught, so the method
			// returns "" instead of propagating.
			String encryptedLink = EncryptionUtils.encrypt(id, key.toCharArray());
			// The encrypted id goes after '#', in the URL fragment, e.g. base + "#" + ciphertext.
			return baseUrl + "#" + encryptedLink;
		} catch (Exception e) {
			logger.error("Error occured in encrypting link", e);
		}
		return "";
	}

	/**
	 * Method : sendSubmitEmail This method takes formStatus and emailDTO as
	 * arguments and sends email to user about their application accordingly.
	 * 
	 * @return String
	 */
	@Override
	public String sendSubmitEmail(String formStatus, EmailDTO emailDTO, String OLBLink, String applicationId,
			String authToken, String temporaryKey) throws OnBoardingException {
		String status = null;
		String EmailType = null;
		// A USER_ACTIONS flow picks its template from the user type alone and ignores formStatus
		// when choosing EmailType.
		if (emailDTO.getFlowType() != null && !emailDTO.getFlowType().isEmpty()
				&& emailDTO.getFlowType().equalsIgnoreCase("USER_ACTIONS")) {
			EmailType = (emailDTO.getUserType().equalsIgnoreCase("NEW_USER"))
					? "APPLICANT_USER_ACTIONS_NEW_USER"
					: "APPLICANT_USER_ACTIONS_EXISTING_USER";
		} else {
			if (formStatus.equalsIgnoreCase("Approved") || formStatus.equalsIgnoreCase("AutoApproved")) {
				if (emailDTO.getUserType().equalsIgnoreCase("NEW_USER")) {
					EmailType = "APPLICANT_APPROVED_APPLICATION";
				} else {
					// Existing users get the existing-user template only when they are the
					// applicant; other existing users get the same template as new users.
					EmailType = emailDTO.isApplicant() ? "APPLICANT_APPROVED_APPLICATION_EXISTINGUSER"
							: "APPLICANT_APPROVED_APPLICATION";
				}
			} else if (formStatus.equalsIgnoreCase("UnderReview")) {
				EmailType = "APPLICANT_UNDER_REVIEW_APPLICATION ";
			} else if (formStatus.equalsIgnoreCase("Denied") || formStatus.equalsIgnoreCase("AutoDenied")) {
				EmailType = "APPLICANT_DENIED_APPLICATION ";
			}
		}

		JSONObject additionalContext = new JSONObject();
		additionalContext.put("FirstName", emailDTO.getFirstName());
		additionalContext.put("LastName", emailDTO.getLastName());
		additionalContext.put("ApplicationId", applicationId);
		additionalContext.put("StartDate", emailDTO.getStartDate());
		additionalContext.put("UserName", emailDTO.getUserName());

		// The OLB link is added for approved statuses even in the USER_ACTIONS flow, because this
		// check runs separately from the template choice.
		if (formStatus.equalsIgnoreCase("Approved") || formStatus.equalsIgnoreCase("AutoApproved")) {
			additionalContext.put("OLBLink", OLBLink);
		}
		// An UnderReview e-mail gets a new resume link: applicationId plus a fresh random number,
		// with no "~userName" part and no BankRef, unlike sendEmail.
		if (formStatus.equalsIgnoreCase("UnderReview")) {
			additionalContext.put("TemporaryKey", temporaryKey);
			String userType = Integer.toString(determineUserType(emailDTO.getUserType()));
			additionalContext.put("ResumeLink",
					generateInviteLink(applicationId + userType, emailDTO.getBaseUrl(), emailDTO.getEncryptionKey()));
		}

		String AdditionalContext = additionalContext.toString().replace("\"", "").replace(",", ";");

		JSONObject JMGetJson = new JSONObject();
		JMGetJson.put("FirstName", emailDTO.getFirstName());
		JMGetJson.put("LastName", emailDTO.getLastName());
		JMGetJson.put("Email", emailDTO.getApplicantEmail());
		JMGetJson.put("AdditionalContext", AdditionalContext.substring(1, AdditionalContext.length() - 1));
		JMGetJson.put("EmailType", EmailType);
		JMGetJson.put("Subscribe", "true");
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			// The send is synchronous, uses the caller's auth token and sends an empty header map;
			// the raw reply text is parsed next.
			String Value = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices")
					.withOperationId("sendEmail").withRequestParameters(CommonUtils.convertJSONtoMap(JMGetJson))
					.withRequestHeaders(requestParameters).withFabricAuthToken(authToken).build().getResponse();
			JSONObject response = new JSONObject(Value);
			// Success needs both conditions: KMSemailMsg containing "Request Queued" and
			// KMSemailStatus equal to "true". A missing key throws a JSONException and ends in
			// ERR_74106, not "Email failed".
			if (response.getString("KMSemailMsg").contains("Request Queued")
					&& response.getString("KMSemailStatus").equalsIgnoreCase("true")) {
				status = "Email Sent Successfully";
			} else
				status = "Email failed";
		} catch (Exception exception) {
			String errorMsg = "Error in MessagingBusinessDelegate : sendSubmitEmail : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_74106);
			throw onBoardingException;
		}
		return status;
	}

	/**
	 * This JSON overload has no flow-type or user-type branches and no resume link; "Submitted" is
	 * mapped to the under-review template.
	 */
	@Override
	public String sendSubmitEmail(String formStatus, JSONObject emailObject, String OLBLink, String applicationId,
			String authToken) throws OnBoardingException {
		String status = null;
		String EmailType = null;
		if (formStatus.equalsIgnoreCase("Approved") || formStatus.equalsIgnoreCase("AutoApproved")) {
			EmailType = "APPLICANT_APPROVED_APPLICATION";
		} else if (formStatus.equalsIgnoreCase("UnderReview")) {
			EmailType = "APPLICANT_UNDER_REVIEW_APPLICATION ";
		} else if (formStatus.equalsIgnoreCase("Denied") || formStatus.equalsIgnoreCase("AutoDenied")) {
			EmailType = "APPLICANT_DENIED_APPLICATION ";
		} else if (formStatus.equalsIgnoreCase("Submitted")) {
			EmailType = "APPLICANT_UNDER_REVIEW_APPLICATION";
		}

		JSONObject additionalContext = new JSONObject();
		// These reads run outside the try, so a missing FirstName, LastName, Application_id,
		// StartDate or UserName key throws a JSONException to the caller instead of ERR_74106.
		additionalContext.put("FirstName", emailObject.get("FirstName").toString());
		additionalContext.put("LastName", emailObject.get("LastName").toString());
		additionalContext.put("ApplicationId", emailObject.get("Application_id").toString());
		additionalContext.put("StartDate", emailObject.get("StartDate").toString());
		additionalContext.put("UserName", emailObject.getString("UserName"));
		if (formStatus.equalsIgnoreCase("Approved") || formStatus.equalsIgnoreCase("AutoApproved")) {
			additionalContext.put("OLBLink", OLBLink);
		}

		String AdditionalContext = additionalContext.toString().replace("\"", "").replace(",", ";");

		JSONObject JMGetJson = new JSONObject();
		JMGetJson.put("FirstName", emailObject.get("FirstName").toString());
		JMGetJson.put("LastName", emailObject.get("LastName").toString());
		// The recipient address comes from the object's Email key.
		JMGetJson.put("Email", emailObject.get("Email").toString());
		JMGetJson.put("AdditionalContext", AdditionalContext.substring(1, AdditionalContext.length() - 1));
		JMGetJson.put("EmailType", EmailType);
		JMGetJson.put("Subscribe", "true");
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			String Value = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices")
					.withOperationId("sendEmail").withRequestParameters(CommonUtils.convertJSONtoMap(JMGetJson))
					.withRequestHeaders(requestParameters).withFabricAuthToken(authToken).build().getResponse();
			JSONObject response = new JSONObject(Value);

			if (response.getString("KMSemailMsg").contains("Request Queued")
					&& response.getString("KMSemailStatus").equalsIgnoreCase("true")) {
				status = "Email Sent Successfully";
			} else
				status = "Email failed";
		} catch (Exception exception) {
			String errorMsg = "Error in MessagingBusinessDelegate : sendSubmitEmail : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_74106);
			throw onBoardingException;
		}
		return status;
	}

	/**
	 * Method : getServiceKey This method is used get service Key
	 * 
	 * @return String
	 */

	@Override
	public String getServiceKey(DataControllerRequest request) throws OnBoardingException {
		// Asks getMFAMode whether the action needs MFA, returns "" if it does not, and otherwise
		// stores an mfaservice record holding the encrypted mode. The serviceKey that the create
		// call returns is passed back to the caller.
		JSONObject res;

		try {
			Map<String, String> payload = new HashMap<>();
			payload.put("actionId", request.getParameter("actionId"));
			payload.put("appId", request.getParameter("appId"));
			res = hitMFAMode(payload, CommonUtils.getKonyAuthToken(request));
			// Any value other than "false" (case ignored) goes on to create a record; if
			// isMFARequired is missing, getString throws and the result is ERR_74106.
			if (res.getString("isMFARequired").equalsIgnoreCase("false"))
				return "";
			JSONObject mfaMode = new JSONObject();
			// The whole getMFAMode reply is wrapped under "mfaMode" before it is encrypted into
			// the record's payload.
			mfaMode.put("mfaMode", res);
			String user_id = CommonUtils.getCustomerIdfromSession(request);

			Map<String, String> mfaservice = new HashMap<String, String>();
			// A new unique key is made for each call, the action id becomes serviceName, and
			// retryCount starts at "0".
			mfaservice.put("serviceKey", CommonUtils.getUniqueId());
			mfaservice.put("serviceName", request.getParameter("actionId"));
			mfaservice.put("User_id", user_id);
			mfaservice.put("Createddts", CommonUtils.getCurrentTimeStamp());
			mfaservice.put("retryCount", "0");
			// A failed encryption is only logged; the record is still created, without a payload
			// entry.
			try {
				mfaservice.put("payload", CryptoText.encrypt(mfaMode.toString()));
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			JSONObject createResponse = hitMFAServiceCreate(mfaservice, CommonUtils.getKonyAuthToken(request));
			// An empty or missing mfaservice array yields "" instead of an exception; otherwise
			// the first row's serviceKey is returned.
			if (!createResponse.has("mfaservice") || createResponse.getJSONArray("mfaservice").length() == 0) {
				return "";
			}
			return createResponse.getJSONArray("mfaservice").getJSONObject(0).getString("serviceKey");

		} catch (Exception e) {
			String errorMsg = "Error in MessagingBusinessDelegate : getServiceKey : " + e.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_74106);
			throw onBoardingException;
		}
	}

	private JSONObject hitMFAMode(Map payload, String authToken) throws Exception {
		String response = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingC360Services")
				.withOperationId("getMFAMode").withRequestParameters(payload).withFabricAuthToken(authToken).build()
				.getResponse();
		// The full MFA-mode reply is written to the debug log.
		logger.debug("hitMFAMode Response " + response);
		return new JSONObject(response);
	}

	private JSONObject hitMFAServiceCreate(Map payload, String authToken) throws Exception {
		String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices")
				.withOperationId("dbxdb_mfaservice_create").withRequestParameters(payload).withFabricAuthToken(authToken)
				.build().getResponse();
		logger.debug("hitMFAServiceCreate Response " + response);
		return new JSONObject(response);

	}

	/**
	 * Method : verifyMFAOtp This method is used verify otp with existing values
	 * 
	 * @return JsonObject
	 */

	@Override
	public JSONObject verifyMFAOtp(DataControllerRequest request) throws OnBoardingException {
		// Two stages run in order. The MFA record is looked up by serviceKey and serviceName, then
		// the OTP row by serviceKey and securityKey; a failure in either stage ends in ERR_78002.
		String filter = preProcessMFA(request);
		try {
			// A null filter means a parameter was missing or was rejected by isFilterValue.
			if (filter == null) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78003);
				throw onBoardingException;
			}
			JSONObject mfaGet = hitMFAGetService(filter, CommonUtils.getKonyAuthToken(request));
			// Only the mfaservice key is checked; the rows under it are not read.
			if (!mfaGet.has("mfaservice")) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78003);
				throw onBoardingException;
			}
		} catch (Exception e) {
			String errorMsg = "Error in MessagingBusinessDelegate : verifyMFAOtp : " + e.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78002);
			throw onBoardingException;
		}

		String OTPFilter = preProcessOTP(request);
		try {
			if (OTPFilter == null) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78003);
				throw onBoardingException;
			}
			JSONObject OTPGet = hitOTPGetService(OTPFilter, CommonUtils.getKonyAuthToken(request));
			if (!OTPGet.has("OTP")) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78003);
				throw onBoardingException;
			}
			// Errors raised inside postProcessOTP, such as a bad number, are caught below and also
			// become ERR_78002.
			return postProcessOTP(request, OTPGet);

		} catch (Exception e) {
			String errorMsg = "Error in MessagingBusinessDelegate : verifyMFAOtp : " + e.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_78002);
			throw onBoardingException;
		}

	}

	/**
	 * Compares the stored OTP with the request's Otp against the configured failure limit, and
	 * writes an increased count back on a mismatch.
	 */
	private JSONObject postProcessOTP(DataControllerRequest request, JSONObject otp) throws Exception {
		JSONObject response = new JSONObject();
		// The limit is read from the first mfaconfigurations row that matches this fixed filter;
		// its value field must be a decimal integer.
		String filterQuery = "MFAKey_id eq MAX_FAILED_ATTEMPTS_ALLOWED and MFA_id eq SECURITY_QUESTIONS";
		JSONObject mfaconfigurationsGetResponse = hitMFAConfigurationsGetService(filterQuery,
				CommonUtils.getKonyAuthToken(request));
		// Stays 0 when no configuration row comes back. The first lockout check is then skipped,
		// and a wrong OTP reports the maximum reached, since any count is at least 0.
		Integer MAX_FAILED_ATTEMPTS_ALLOWED = 0;
		String otpNumber = "";
		if (otp.has("OTP")) {
			// The stored count arrives as a string and is parsed, so a value that is not a number
			// throws NumberFormatException.
			Integer InvalidAttempts = Integer
					.parseInt(otp.getJSONArray("OTP").getJSONObject(0).getString("InvalidAttempt"));

			if (!(!mfaconfigurationsGetResponse.has("mfaconfigurations")
					|| mfaconfigurationsGetResponse.getJSONArray("mfaconfigurations").length() == 0)) {
				MAX_FAILED_ATTEMPTS_ALLOWED = Integer.parseInt(mfaconfigurationsGetResponse
						.getJSONArray("mfaconfigurations").getJSONObject(0).getString("value"));
			}
			if (otp.getJSONArray("OTP").length() != 0) {
				otpNumber = otp.getJSONArray("OTP").getJSONObject(0).getString("Otp");
				// Rows already at or over a positive limit are rejected before the OTP is
				// compared, and the count is not changed.
				if (MAX_FAILED_ATTEMPTS_ALLOWED > 0 && InvalidAttempts >= MAX_FAILED_ATTEMPTS_ALLOWED) {
					response.put("verifyOTP", "Maximum  attempts reached");
					response.put("invalidAttempts", InvalidAttempts);
					response.put("MAX_FAILED_ATTEMPTS_ALLOWED", MAX_FAILED_ATTEMPTS_ALLOWED);
				} else if (otpNumber.equalsIgnoreCase(request.getParameter("Otp"))) {
					response.put("verifyOTP", "VERIFY_SUCCESS");
				} else {
					// For example, with a limit of 3 and a stored count of 2, a wrong OTP raises
					// the count to 3, writes it back, and then reports that the maximum was
					// reached.
					InvalidAttempts = InvalidAttempts + 1;
					JSONObject payload = new JSONObject();
					payload.put("InvalidAttempt", InvalidAttempts);
					String securityKey = request.getParameter("securityKey");
					payload.put("securityKey", securityKey);
					String authToken = CommonUtils.getKonyAuthToken(request);
					// The update is keyed by the request's securityKey; its reply is only logged
					// and never checked.
					String updateOTPresponse = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices")
							.withOperationId("dbxdb_OTP_update").withRequestParameters(CommonUtils.convertJSONtoMap(payload))
							.withFabricAuthToken(authToken).build().getResponse();
					logger.debug("dbxdb_OTP_update Response " + updateOTPresponse);
					if (InvalidAttempts >= MAX_FAILED_ATTEMPTS_ALLOWED) {
						response.put("verifyOTP", "Maximum  attempts reached");
						response.put("invalidAttempts", InvalidAttempts);
						response.put("MAX_FAILED_ATTEMPTS_ALLOWED", MAX_FAILED_ATTEMPTS_ALLOWED);
					} else {
						// Below the limit, the caller gets VERIFY_ERROR with the new count and the
						// limit, so it can show how many attempts are left.
						response.put("verifyOTP", "VERIFY_ERROR");
						response.put("invalidAttempts", InvalidAttempts);
						response.put("MAX_FAILED_ATTEMPTS_ALLOWED", MAX_FAILED_ATTEMPTS_ALLOWED);
					}

				}
			}

		}

		return response;

	}

	private JSONObject hitMFAConfigurationsGetService(String filterQuery, String authToken) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		// The filter is sent as the OData-style $filter request parameter.
		requestParameters.put("$filter", filterQuery);
		String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices")
				.withOperationId("dbxdb_mfaconfigurations_get").withRequestParameters(requestParameters)
				.withFabricAuthToken(authToken).build().getResponse();
		logger.debug("hitmfaserviceGet Response " + response);
		return new JSONObject(response);
	}

	private String preProcessOTP(DataControllerRequest request) {
		String serviceKey = request.getParameter("serviceKey");
		String securityKey = request.getParameter("securityKey");
		if (isFilterValue(serviceKey) && isFilterValue(securityKey)) {
			// Both values pass isFilterValue, so each one is a single token in the filter, e.g.
			// "serviceKey eq k1 and securityKey eq s1".
			String filter = "serviceKey eq " + serviceKey + " and securityKey eq " + securityKey;
			return filter;
		}
		return null;
	}

	private JSONObject hitMFAGetService(String filterQuery, String authToken) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("$filter", filterQuery);
		String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices")
				.withOperationId("dbxdb_mfaservice_get").withRequestParameters(requestParameters)
				.withFabricAuthToken(authToken).build().getResponse();
		logger.debug("hitmfaserviceGet Response " + response);
		return new JSONObject(response);
	}

	private String preProcessMFA(DataControllerRequest dcRequest) {
		String serviceKey = dcRequest.getParameter("serviceKey");
		String serviceName = dcRequest.getParameter("serviceName");
		if (isFilterValue(serviceKey) && isFilterValue(serviceName)) {
			// Same format as the OTP filter, but keyed on serviceName instead of securityKey.
			String filter = "serviceKey eq " + serviceKey + " and serviceName eq " + serviceName;
			return filter;
		}
		return null;
	}

	/**
	 * Rejects null, empty, any whitespace, parentheses and both quote marks. For example, "k1"
	 * passes and "k1 or x" fails, so a value cannot add terms to the space-separated filter
	 * expression.
	 */
	private static boolean isFilterValue(String value) {
		return StringUtils.isNotEmpty(value) && !StringUtils.containsWhitespace(value)
				&& StringUtils.containsNone(value, '(', ')', '\'', '"');
	}

	private JSONObject hitOTPGetService(String filterQuery, String authToken) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("$filter", filterQuery);
		String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices")
				.withOperationId("dbxdb_OTP_get").withRequestParameters(requestParameters).withFabricAuthToken(authToken)
				.build().getResponse();
		// The response holds the OTP, so its body is not logged
		logger.debug("hitOTPGet Response received");
		return new JSONObject(response);
	}

}
