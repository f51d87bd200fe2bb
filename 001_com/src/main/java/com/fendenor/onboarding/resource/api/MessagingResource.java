/*
 * Declares the messaging operations: send an email, decrypt a resume URL, get a service key,
 * verify an MFA OTP, and send a submit email. The request-driven methods return a Result, while
 * both sendSubmitEmail overloads return a String.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.dto.EmailDTO;

import org.json.JSONObject;

public interface MessagingResource extends Resource {

	Result sendEmail(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result decryptResumeUrl(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	/**
	 * This overload builds the email from an EmailDTO and a flow type and also receives the
	 * request.
	 */
	String sendSubmitEmail(String toAddress, String internal, String FROM_Address, EmailDTO emailDTO,
						   String emailFlowType, DataControllerRequest dcRequest);

	/**
	 * This overload takes user details as a JSONObject and a template ID, and no request, so it
	 * can be called where no DataControllerRequest is available.
	 */
	String sendSubmitEmail(String toAddress, String internal, String FROM_Address, JSONObject getUserDetails, String templateId);

	/**
	 * Like the other Result methods here, declares no checked exceptions.
	 */
	Result getServiceKey(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

	Result verifyMFAOtp(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse);

}
