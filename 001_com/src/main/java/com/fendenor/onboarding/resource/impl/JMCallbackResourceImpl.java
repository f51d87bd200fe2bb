/*
 * Adapts the journey callback operations onto the onboarding resources and delegates, fetching
 * each one from the DBP factory on every call. Four operations turn the input array into a JSON
 * payload with payload(), which adds the request's auth token, and pass it to a WorkflowResource
 * method. The others hand the raw method id, input array, request and response on unchanged, or
 * read single values themselves. No state is kept between calls, so the operations have no
 * required order.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.JMCallbackResource;
import com.fendenor.onboarding.resource.api.MessagingResource;
import com.fendenor.onboarding.resource.api.PersonalInfoResource;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.utils.CommonUtils;

import org.json.JSONObject;

/**
 * The journey callbacks in operation form. Each hands the operation's input (as JSON, with the caller's
 * token under "AuthToken") to the resource or delegate method that does the same work.
 */
public class JMCallbackResourceImpl implements JMCallbackResource {

	/**
	 * No instance is cached here, so each operation gets whatever WorkflowResource the factory
	 * returns at that moment.
	 */
	private static WorkflowResource workflow() {
		return DBPAPIAbstractFactoryImpl.getResource(WorkflowResource.class);
	}

	/**
	 * An AuthToken already present in the input is overwritten by the request's token, and a null
	 * token removes the key because org.json's put drops keys given null. Example: input
	 * {Party_id: P1} becomes {Party_id: P1, AuthToken: <request token>}.
	 */
	private static JSONObject payload(Object[] inputArray, DataControllerRequest request) {
		return new JSONObject(CommonUtils.getInputMap(inputArray)).put("AuthToken", CommonUtils.getKonyAuthToken(request));
	}

	@Override
	public String createProduct(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		return workflow().createProduct(payload(inputArray, request));
	}

	@Override
	public Result customerUpdate(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		return workflow().customerUpdate(payload(inputArray, dcRequest));
	}

	@Override
	public String getCustomerId(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		return workflow().getCustomerId(payload(inputArray, dcRequest));
	}

	@Override
	public String updateAddressInDbx(String methodID, JSONObject body, DataControllerRequest hearders,
			JSONObject jsonObject) throws Exception {
		// The body is passed as both of the first two arguments of the workflow method, and
		// jsonObject as the third.
		return workflow().updateAddressInDbx(body, body, jsonObject);
	}

	@Override
	public JSONObject getDbxUserId(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// Party_id is read straight from the input map rather than from a payload, and the token
		// travels as a separate argument. The delegate's JSON answer is returned unchanged.
		return DBPAPIAbstractFactoryImpl.getBusinessDelegate(DBXUserBusinessDelegate.class)
				.getUserIdAndUserNameWithPartyId(CommonUtils.getInputMap(inputArray).get("Party_id"),
						CommonUtils.getKonyAuthToken(dcRequest));
	}

	@Override
	public Result updateDbxApplicationStatus(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		return workflow().updateDbxApplicationStatus(payload(inputArray, dcRequest));
	}

	@Override
	public Result updatePartyDetails(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// The whole call is forwarded to PersonalInfoResource as it is, with no JSON conversion.
		return DBPAPIAbstractFactoryImpl.getResource(PersonalInfoResource.class).updateProspectProfile(methodID,
				inputArray, dcRequest, dcResponse);
	}

	/**
	 * With neither request nor payload there is no party id or backendType to decide from, so the party
	 * service counts as not enabled; callers with a payload use WorkflowResource.isPartyMSEnabled.
	 */
	@Override
	public boolean isPartyMSEnabled() {
		return false;
	}

	@Override
	public String getJWTToken(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws Exception {
		// The token comes from AuthenticationOnboarding.getAuthToken, a 30-minute RS256 JWT
		// carrying the request's flowType. The input array is not read.
		return AuthenticationOnboarding.getInstance().getAuthToken(dcRequest);
	}

	@Override
	public String sendEmailNotification(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException {
		// Only the opstatus parameter of the messaging Result is returned, so the caller sees the
		// status value and none of the result's other content.
		return DBPAPIAbstractFactoryImpl.getResource(MessagingResource.class)
				.sendEmail(methodID, inputArray, dcRequest, dcResponse).getOpstatusParamValue();
	}

	@Override
	public Result submitApplication(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException {
		// OnBoardingException is rethrown as it is, so its own error code reaches the caller. Any
		// other exception is replaced by ERR_75106. The OnBoardingException catch has to be
		// matched before the general one.
		try {
			return workflow().submitApplication(methodID, inputArray, dcRequest, dcResponse);
		} catch (OnBoardingException e) {
			throw e;
		} catch (Exception e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75106);
		}
	}
}
