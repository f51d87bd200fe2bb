/*
 * Declares messaging calls for email, SMS, submit notifications, service keys and MFA OTP checks.
 * Several take the middleware DataControllerRequest directly. Two pairs are overloaded on EmailDTO
 * versus JSONObject. sendEmail declares no checked exception, and every other method declares
 * OnBoardingException.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.dto.EmailDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface MessagingBusinessDelegate extends BusinessDelegate {



	/**
	 * Has no throws clause, so callers need no try block. Failure can appear only unchecked or in
	 * the returned JSONObject.
	 */
	public JSONObject sendEmail(EmailDTO emailDTO);

	public void sendWelcomeEmail(EmailDTO welcomeEmailDTO, DataControllerRequest request)
			throws OnBoardingException;

	/**
	 * sendSMS is overloaded on EmailDTO and JSONObject. A bare null argument matches both and
	 * fails to compile, so callers must pass a typed reference or cast.
	 */
	public JSONObject sendSMS(EmailDTO sendSmsMap) throws OnBoardingException;

	public JSONObject sendSMS(JSONObject sendSMSPayload) throws OnBoardingException;

	/**
	 * The EmailDTO form of sendSubmitEmail takes an authToken and the JSONObject form does not.
	 * Otherwise the two share the same String parameters.
	 */
	public String sendSubmitEmail(String applicationId,EmailDTO invokeDataExternalServiceEmail, String firstName, String lastName,
			String productName, String authToken) throws OnBoardingException;
	
	public String sendSubmitEmail(String applicationId,JSONObject invokeDataExternalServiceEmail, String firstName, String lastName,
			String productName) throws OnBoardingException;

	public String getServiceKey(DataControllerRequest request) throws OnBoardingException;


	JSONObject verifyMFAOtp(DataControllerRequest request) throws OnBoardingException;

}
