/*
 * Handles four middleware operations on an onboarding application's company data: saving an
 * address, creating a company profile, and reading back the address and personal-info sections.
 * Each operation takes the application id and form code from the session and parses the request
 * body as a JSON payload. It then gets the storage business delegate from the factory and sends
 * the payload or section query through it. Failures go one of two ways: an OnBoardingException
 * writes its own error onto the Result, and any other exception is logged and mapped to ERR_73200.
 * Calls share no state apart from the static logger.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.CompanyInfoResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jackson skips unknown properties when reading this type and leaves null fields out when writing
 * it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CompanyInfoResourceImpl implements CompanyInfoResource {

	/**
	 * Used only by the generic exception branches to record the exception text.
	 */
	private static final Logger logger = LogManager.getLogger(CompanyInfoResourceImpl.class);

	/**
	 * Stores the payload as an address entry first, so if the create call throws, neither metadata
	 * update runs; the Result carries only the new entry's id.
	 */
	@Override
	public Result updateCompanyAddress(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			String digitalProfileId = "";
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			// Whatever ApplicantType holds, the assignment after this block sets digitalProfileId
			// to the session user id, and that value reaches the delegate.
			if (payload.has("ApplicantType")
					&& payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
				digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
			}
			digitalProfileId=IdentityUtilities.getUserIdFromSession(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.createCompanyAddress(entityDefintionCode, applicationId,
					payload, digitalProfileId);
			// The applicant-metadata update sees the payload before DigitalProfileId is added; the
			// general metadata update on the next call sees it with that key.
			storageBusinessDelegate.updateApplicantMetaDataSME(entityDefintionCode, applicationId, payload, "AddressInfo");
			// update metadata
			payload.put("DigitalProfileId", digitalProfileId);
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "AddressInfo");
			// If the delegate response has no id, get throws a JSONException, which falls to the
			// generic catch and returns ERR_73200.
			result.addParam("id", responseObj.get("id").toString());
			return result;

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CompanyAddressResourceImpl : updateCompanyAddress : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Has two paths. With EntityId in the payload it skips creating applicant metadata. Without
	 * it, it builds that metadata first. Both paths then update PersonalInfo metadata and create
	 * the profile under the session user id.
	 */
	@Override
	public Result createCompanyProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) {
		Result result = new Result();
		try {

			String digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
			dcRequest.addRequestParam_("LeadId", IdentityUtilities.getLeadIdFromSession(dcRequest));
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			// The payload must contain both ApplicantType and Classification; get throws when
			// either is missing, ending in ERR_73200.
			String ApplicantType = payload.get("ApplicantType").toString();
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String Classification = payload.get("Classification").toString();
			// If the form code equals the configured onboarding entity definition, Type is forced
			// to Owner; otherwise any Type the caller sent is kept.
			if (entityDefintionCode.equalsIgnoreCase(EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue())) {
				payload.put("Type", "Owner");
			} else if (payload.has("Type")) {
				String type = payload.get("Type").toString();
				payload.put("Type", type);
			}
			// This applies on both paths, so every profile created here is marked as a new
			// customer.
			payload.put("IsExistingCustomer", "No");
			if(payload.has("EntityId")) {
				// The metadata key is built from the classification, e.g. Classification
				// "Director" gives "ApplicantMetaData_Director".
				payload.put("ApplicantMetaData", "ApplicantMetaData_" + Classification);
				storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload,
						"PersonalInfo");
				JSONObject responseObj = storageBusinessDelegate.createCompanyProfile(entityDefintionCode, applicationId,
						payload, digitalProfileId);
				result.addParam("id", responseObj.get("id").toString());
				return result;
			}
			
			// The payload's DigitalProfileId is application id plus classification, e.g. "A1" and
			// "Director" give "A1_Director". The profile itself is still created under the session
			// user id held in digitalProfileId.
			payload.put("DigitalProfileId", applicationId+"_"+Classification);
			// Runs before ApplicantMetaData is added, so this call receives the payload without
			// that key.
			storageBusinessDelegate.createApplicantMetaDataSME(entityDefintionCode,
					applicationId, payload);
			payload.put("ApplicantMetaData", "ApplicantMetaData_" + Classification);
			// update metadata
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload,
					"PersonalInfo");
			JSONObject responseObj = storageBusinessDelegate.createCompanyProfile(entityDefintionCode, applicationId,
					payload, digitalProfileId);
			result.addParam("id", responseObj.get("id").toString());
			return result;
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CompanyProfilesResourceImpl : updateCompanyprofile : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}
	
	/**
	 * Reads the stored AddressInfo section and turns each stored item into a flat object for the
	 * client.
	 */
	@Override
	public Result getCompanyAddress(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		JSONObject responseObj = new JSONObject();
		try {
			String digitalProfileId = "";
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			if (payload.has("ApplicantType")
					&& payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
				digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			digitalProfileId=IdentityUtilities.getUserIdFromSession(dcRequest);
			responseObj = storageBusinessDelegate.getSectionByName(entityDefintionCode, applicationId, "AddressInfo");
			
			JSONArray data = new JSONArray();
			// A missing entityItems array throws and yields ERR_73200; an empty one yields
			// "Address": [].
			for(int i=0; i < responseObj.getJSONArray("entityItems").length(); i++) {
				// Each item's entry is a JSON string that is parsed, and the item's id is added as
				// a string under ID. For example, {"id":7,"entry":"{\"City\":\"X\"}"} becomes
				// {"City":"X","ID":"7"}.
				JSONObject entityObj = new JSONObject(responseObj.getJSONArray("entityItems").getJSONObject(i).getString("entry"));
				entityObj.put("ID", responseObj.getJSONArray("entityItems").getJSONObject(i).get("id").toString());
				data.put(i, entityObj);
			}
			JSONObject newresponseObj = new JSONObject();
			newresponseObj.put("Address", data);
			// The wrapped array is converted to the middleware Result by the shared utility, so
			// this path never touches the local result.
			return CommonUtils.getResultObjectFromJSONObject(newresponseObj);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CompanyInfoResourceImpl : getCompanyInfo : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}
	
	/**
	 * Same flow as getCompanyAddress, but it reads the PersonalInfo section and returns the items
	 * under the key PersonalInfo.
	 */
	@Override
	public Result getCompanyInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		JSONObject responseObj = new JSONObject();
		try {
			String digitalProfileId = "";
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			if (payload.has("ApplicantType")
					&& payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
				digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			digitalProfileId=IdentityUtilities.getUserIdFromSession(dcRequest);
			responseObj = storageBusinessDelegate.getSectionByName(entityDefintionCode, applicationId, "PersonalInfo");
			JSONArray data = new JSONArray();
			for(int i=0; i < responseObj.getJSONArray("entityItems").length(); i++) {
				// As in getCompanyAddress, an item whose entry is not a JSON object string throws,
				// and the whole call returns ERR_73200 rather than a partial list.
				JSONObject entityObj = new JSONObject(responseObj.getJSONArray("entityItems").getJSONObject(i).getString("entry"));
				entityObj.put("ID", responseObj.getJSONArray("entityItems").getJSONObject(i).get("id").toString());
				data.put(i, entityObj);
			}
			JSONObject newresponseObj = new JSONObject();
			newresponseObj.put("PersonalInfo", data);
			return CommonUtils.getResultObjectFromJSONObject(newresponseObj);
		} catch (OnBoardingException onBoardingException) {
			// The exception's own error code and message are written onto the empty Result.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CompanyInfoResourceImpl : getCompanyInfo : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

}
