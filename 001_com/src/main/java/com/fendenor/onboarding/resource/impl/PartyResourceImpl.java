/*
 * Looks up party references and creates prospects. getReferences passes the referenceId parameter
 * to the party delegate and turns its JSON into a Result, rethrowing any failure as ERR_75205.
 * createInfinityProspect checks five required parameters and builds a DBXUserDTO from the request.
 * It creates a digital profile, then creates the user with the returned id, a branch reference and
 * the account id. It returns the party id or the core customer id from the response. Validation
 * failures return ERR_73101 and other failures return ERR_71000, both with error params, and the
 * method never throws.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PartyBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.PartyResource;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class PartyResourceImpl implements PartyResource {

	private static final Logger LOG = LogManager.getLogger(PartyResourceImpl.class);

	@Override
	public Result getReferences(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		try {
			PartyBusinessDelegate partyBusinessDelegate = ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class))
					.getBusinessDelegate(PartyBusinessDelegate.class);
			JSONObject responseJSON = partyBusinessDelegate.getReferences(request.getParameter("referenceId"));
			return CommonUtils.getResultObjectFromJSONObject(responseJSON);
		} catch (Exception e) {
			// The caught exception is dropped, so only the fixed code reaches the caller.
			throw new OnBoardingException(ErrorCodeEnum.ERR_75205);
		}
	}

	@Override
	public Result createInfinityProspect(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			// isAnyBlank rejects null, empty and whitespace-only values. branchReference,
			// accountId, applicationId and password are not checked here.
			if (StringUtils.isAnyBlank(request.getParameter("email"), request.getParameter("phoneNumber"),
					request.getParameter("firstName"), request.getParameter("lastName"),
					request.getParameter("dateOfBirth"))) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}
			String authToken = CommonUtils.getKonyAuthToken(request);
			DBXUserDTO dbxUserDTO = populateDBXUser(request);
			// The profile must be created first, because its id is written into the same DTO that
			// createDBXUser then sends.
			String id = dbxBusinessDelegate.createDigitalProfile(dbxUserDTO, authToken);
			dbxUserDTO.setId(id);
			// A blank or missing branchReference falls back to the configured default.
			dbxUserDTO.setBranchRef(StringUtils.isBlank(request.getParameter("branchReference"))
					? EnvironmentConfiguration.IOB_DEFAULT_BRANCH_REFERENCE.getValue(request)
					: request.getParameter("branchReference"));
			dbxUserDTO.setAccountId(request.getParameter("accountId"));
			JSONObject partyResponse = dbxBusinessDelegate.createDBXUser(dbxUserDTO, authToken);
			// partyID is used when it is non-empty, otherwise coreCustomerID. If both are missing,
			// optString gives an empty id and success params are still added.
			if (StringUtils.isNotEmpty(partyResponse.optString("partyID"))) {
				result.addParam("id", partyResponse.optString("partyID"));
			} else {
				result.addParam("id", partyResponse.optString("coreCustomerID"));
			}
			return CommonUtils.withSuccessParams(result);
		} catch (OnBoardingException onboardingException) {
			return CommonUtils.withErrorParams(onboardingException.constructResultObject());
		} catch (Exception exception) {
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_71000.constructResultObject());
		}
	}

	protected DBXUserDTO populateDBXUser(DataControllerRequest request) {
		DBXUserDTO dbxUserDTO = new DBXUserDTO();
		dbxUserDTO.setEmail(request.getParameter("email"));
		dbxUserDTO.setPhoneNumber(request.getParameter("phoneNumber"));
		dbxUserDTO.setFirstName(request.getParameter("firstName"));
		dbxUserDTO.setLastName(request.getParameter("lastName"));
		dbxUserDTO.setDateOfbirth(request.getParameter("dateOfBirth"));
		// InfinityProspectPreprocessor makes the prospect's password and names it by the application id
		dbxUserDTO.setUserName(request.getParameter("applicationId"));
		dbxUserDTO.setPassword(request.getParameter("password"));
		// Any non-blank value goes through BooleanUtils.toBoolean, so values such as "true", "yes"
		// or "on" give "true", and others such as "1" or "no" give "false". A blank or missing
		// value defaults to "true".
		if (StringUtils.isNotBlank(request.getParameter("isNotificationRequired"))) {
			dbxUserDTO.setNotificationRequired(
					BooleanUtils.toBoolean(request.getParameter("isNotificationRequired")) ? Boolean.TRUE.toString()
							: Boolean.FALSE.toString());
		} else {
			dbxUserDTO.setNotificationRequired(Boolean.TRUE.toString());
		}
		return dbxUserDTO;
	}
}
