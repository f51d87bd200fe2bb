/*
 * Stores and reads the income and employment section of an onboarding application.
 * updateIncomeEmploymentInfo drops blank fields from the second input map and validates what
 * remains. It then chooses the digital profile id from ApplicantType, writes the section and its
 * metadata through StorageBusinessDelegate, and returns the stored id. getIncomeEmploymentInfo
 * reads the section back under IncomeEmployment_ plus that profile id. Both methods take the
 * application id and form code from the session and turn errors into codes on the returned Result
 * instead of throwing.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.IncomeEmploymentInfoResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IncomeEmploymentInfoResourceImpl implements IncomeEmploymentInfoResource {

	private static final Logger logger = LogManager
			.getLogger(IncomeEmploymentInfoResourceImpl.class);


	/*
	 * This service is used to update the income information.
	 * 
	 * @param methodID - Service Method ID.
	 * 
	 * @param inputArray - Array of request parameters.
	 * 
	 * @param request - The request instance.
	 * 
	 * @param response - The result instance
	 * @return
	 */

	@Override
	public Result updateIncomeEmploymentInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {

		Result result = new Result();
		try {

			// Validation runs only when a second input element exists; shorter arrays skip it and
			// go straight to storage.
			if (inputArray.length >= 2) {
				// The copy has the same length, but only slot 1 is filled, so validateData sees
				// the filtered map and null elsewhere. The caller's own map is never modified.
				Object[] employmentObj = new Object[inputArray.length];

				HashMap<String, String> employmentMap = new HashMap<>();
				// Unchecked cast: a value at index 1 that is not a map throws ClassCastException,
				// which is reported as ERR_73200.
				employmentMap.putAll((Map<? extends String, ? extends String>) inputArray[1]);
				employmentObj[1] = employmentMap;

				// Drop empty values before validation
				HashMap empObj = (HashMap) employmentObj[1];
				Iterator<Map.Entry<String, String>> iter = empObj.entrySet().iterator();

				// Removes entries whose value is null or empty, so {Occupation=Teacher, Income=}
				// keeps only Occupation, and blank optional fields are never validated.
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					if ((entry.getValue() != null) && !"".equalsIgnoreCase(entry.getValue()))
						continue;
					iter.remove();
				}

				DataValidator dataValidator = new DataValidator();
				dataValidator.validateData(employmentObj, request, result);

			}
			String digitalProfileId = "";
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);

			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);

			// ApplicantType is compared case-insensitively: Applicant uses the session user id,
			// CoApplicant derives the id from the payload, and any other value leaves the id
			// empty.
			if (payload.has("ApplicantType")) {
				if (payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
					digitalProfileId = IdentityUtilities.getUserIdFromSession(request);

				} else if (payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")) {
					digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);

				}
			}
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// createIncomeEmploymentInfo receives the payload before DigitalProfileId is added;
			// only the updateMetaData call below sees that key.
			JSONObject responseObj = storageBusinessDelegate.createIncomeEmploymentInfo(entityDefintionCode, applicationId, payload, digitalProfileId);
			
			payload.put("DigitalProfileId", digitalProfileId);
			
			// Metadata is recorded under the section name IncomeEmployment, the same prefix that
			// getIncomeEmploymentInfo uses in its lookup key.
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "IncomeEmployment");

			// If the storage response has no id, org.json get throws, which becomes ERR_73200
			// after the writes have already happened.
			result.addParam("id", responseObj.get("id").toString());
		}

		catch (OnBoardingException onBoardingException) {

			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {

			String errorMsg = "Error in IncomeEmploymentInfoResourceImpl : updateIncomeEmploymentInfo : "
					+ exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * This service is used to get the income information.
	 * 
	 * @param methodID - Service Method ID.
	 * 
	 * @param inputArray - Array of request parameters.
	 * 
	 * @param dcRequest - The request instance.
	 * 
	 * @param dcResponse - The result instance
	 * @return
	 */

	@Override
	public Result getIncomeEmploymentInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {

		Result result = new Result();

		try {

			String digitalProfileId = "";

			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);

			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			// The profile id is chosen as in the update, so reads and writes with the same
			// ApplicantType use the same section key.
			if (payload.has("ApplicantType")) {
				if (payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
					digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);

				} else if (payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")) {
					digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, dcRequest);

				}
			}
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// Key example: IncomeEmployment_1234 for profile 1234, or IncomeEmployment_ when
			// ApplicantType was missing or unrecognised.
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"IncomeEmployment" + "_" + digitalProfileId);

			result = CommonUtils.getResultObjectFromJSONObject(responseObj);

		} catch (OnBoardingException onBoardingException) {

			// An OnBoardingException supplies its own code; anything else is logged and reported
			// as ERR_73200.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {

			String errorMsg = "Error in IncomeEmploymentInfoResourceImpl : getIncomeEmploymentInfo : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

}
