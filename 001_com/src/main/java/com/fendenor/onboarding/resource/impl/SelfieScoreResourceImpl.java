/*
 * Serves four selfie-score operations for an onboarding application, and each one first reads the
 * application id and form code from the session. Storage work goes through a
 * StorageBusinessDelegate taken from the factory on every call, and updateSelfieScoreData also
 * asks a RulesEngineBusinessDelegate for a decision. Sections are named 'SelfieScore_' plus a
 * suffix: 'MA' or a digital profile id when read, and a party id after renaming. Failures come
 * back as error Results rather than being thrown: an OnBoardingException keeps its own code, and
 * anything else is logged and mapped to a generic code.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.SelfieScoreResource;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelfieScoreResourceImpl implements SelfieScoreResource {
	private static final Logger logger = LogManager.getLogger(SelfieScoreResourceImpl.class);

	/**
	 * Method to store the selfie score data with its rules engine decision and
	 * update the selfie score metadata
	 * 
	 * @param methodID
	 * @param inputArray
	 * @param request
	 * @param response
	 * @return result
	 */
	public Result updateSelfieScoreData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		StorageBusinessDelegate storageBusinessDelegate;
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			// Both values make up the storage key for every delegate call below, so when either is
			// empty nothing is read or written and ERR_71009 is returned.
			if (StringUtils.isEmpty(applicationId) || StringUtils.isEmpty(entityDefintionCode))
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			// Every request parameter is copied as a string, so the stored record holds whatever
			// the client sent, including ApplicantType and the score fields.
			Iterator<String> it = request.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, request.getParameter(key));
			}
			// This is set after the copy, so a Decision sent by the client is overwritten and the
			// first write stores the record as 'Under Review'.
			payload.put("Decision", "Under Review");
			// getString throws if ApplicantType is absent, which lands in the generic catch and
			// returns ERR_73200. For any value other than CoApplicant, no DigitalProfileId is
			// added.
			if (payload.getString("ApplicantType").equalsIgnoreCase("CoApplicant")) {
				String digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);
				payload.put("DigitalProfileId", digitalProfileId);
			}
			// The record is written once before the rules engine runs and again with its decision.
			// If getSelfieDecision fails, the 'Under Review' write has already been made and
			// ERR_73200 is returned.
			storageBusinessDelegate.createSelfieScoreData(entityDefintionCode, applicationId, payload);
			RulesEngineBusinessDelegate rulesEngineBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(RulesEngineBusinessDelegate.class);
			// The rules engine sees the full payload, including DigitalProfileId for a
			// co-applicant.
			String decision = rulesEngineBusinessDelegate.getSelfieDecision(payload, request);
			payload.put("Decision", decision);
			storageBusinessDelegate.createSelfieScoreData(entityDefintionCode, applicationId, payload);
			// Metadata is updated last, under the 'SelfieScore' name, with the final decision
			// already in the payload.
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "SelfieScore");

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);

		} catch (Exception exception) {
			String errorMsg = "Error in SelfieScoreResourceImpl : updateSelfieScoreData : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Method to get the selfie score section of the main applicant or co-applicant
	 * 
	 * @param methodID
	 * @param inputArray
	 * @param dcRequest
	 * @param dcResponse
	 * @return result
	 */
	public Result getSelfieScoreData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			if (StringUtils.isEmpty(applicationId) || StringUtils.isEmpty(entityDefintionCode))
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);

			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// 'MA' is the suffix for the main applicant, and a null or other ApplicantType also
			// falls here. A co-applicant's section is found by digital profile id instead, so with
			// ApplicantType=CoApplicant and profile id 42, 'SelfieScore_42' is read.
			String applicantType = "MA";
			if ("CoApplicant".equalsIgnoreCase(dcRequest.getParameter("ApplicantType"))) {
				applicantType = OnboardingUtilities.getDigitalProfileId(OnboardingUtilities.getJSONFromRequest(dcRequest), dcRequest);
			}

			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"SelfieScore_" + applicantType);
			// On success the section's JSON becomes the Result, and the local result is used only
			// on the error paths.
			return CommonUtils.getResultObjectFromJSONObject(responseObj);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);

		} catch (Exception exception) {
			String errorMsg = "Error in SelfieScoreResourceImpl : getSeflieScoreData : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Method to rename the selfie score section with the party id of the
	 * applicant or co-applicant
	 * 
	 * @param methodID
	 * @param inputArray
	 * @param dcRequest
	 * @param dcResponse
	 * @return result
	 */
	public Result updateSelfieScoreName(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			if (StringUtils.isEmpty(applicationId) || StringUtils.isEmpty(entityDefintionCode))
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			// Looks up the section still named with the bare 'SelfieScore_' prefix. An empty
			// object means there is none, and the empty Result is returned without renaming.
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"SelfieScore_");
			if (responseObj.length() == 0) {
				return result;
			}
			// ApplicantType 'Applicant' takes Party_id and 'CoApplicant' takes CoAppParty_id,
			// case-insensitively. When ApplicantType is absent or has any other value, partyId
			// stays empty and the section is renamed to 'SelfieScore_' again.
			String partyId = "";
			if (dcRequest.containsKeyInRequest("ApplicantType")
					&& dcRequest.getParameter("ApplicantType").equalsIgnoreCase("Applicant")) {
				partyId = dcRequest.getParameter("Party_id");
			} else if (dcRequest.containsKeyInRequest("ApplicantType")
					&& dcRequest.getParameter("ApplicantType").equalsIgnoreCase("CoApplicant")) {
				partyId = dcRequest.getParameter("CoAppParty_id");
			}
			// The rename targets the section's ID field, and getString throws into the generic
			// catch if ID is missing. The returned Result holds the section as read before the
			// rename.
			storageBusinessDelegate.updateSelfieScoreName(responseObj.getString("ID"), "SelfieScore_" + partyId);
			return CommonUtils.getResultObjectFromJSONObject(responseObj);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in SelfieScoreResourceImpl : getSeflieScoreData : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Method to get the selfie statuses and keep the decision object in session
	 * 
	 * @param methodID
	 * @param inputArray
	 * @param request
	 * @param response
	 * @return result
	 */
	public Result getSelfieDecisions(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			if (StringUtils.isEmpty(applicationId) || StringUtils.isEmpty(entityDefintionCode))
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			Result clientResponse = new Result();
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			// An empty third argument is passed. The returned object must hold a SelfieStatus
			// array, otherwise getJSONArray throws and ERR_71000 is returned.
			JSONObject selfieDecisionObject = storageBusinessDelegate.getSelfieDecision(entityDefintionCode,
					applicationId, "");
			JSONArray decisionArray = selfieDecisionObject.getJSONArray("SelfieStatus");
			Dataset decisionDataset = CommonUtils.constructDatasetFromJSONArray(decisionArray);
			// The dataset id is the name the client finds the statuses under in the response.
			decisionDataset.setId("SelfieStatus");
			clientResponse.addDataset(decisionDataset);
			// The whole decision object, not just the status array, is kept in the HTTP session
			// under 'selfieDecisionObject' so it outlives this request. It is stored only after
			// the dataset is built, so a failure leaves the session unchanged.
			request.getSession().setAttribute("selfieDecisionObject", selfieDecisionObject);
			return clientResponse;
		} catch (OnBoardingException obException) {
			// Unlike the other methods, errors here build a fresh Result from the exception rather
			// than updating an existing one.
			return obException.constructResultObject();
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_71000);
			logger.error("Error in getSelfieDecisions : " + e.getMessage(), e);
			return obException.constructResultObject();
		}
	}
}
