/*
 * Handles the identity step of onboarding. updateIdentityInfo validates the request, chooses the
 * digital profile id from ApplicantType, stores the section and its metadata through
 * StorageBusinessDelegate, and then sends the ID fields to the user record through
 * DBXUserBusinessDelegate. getIdentityInfoData reads the same section back under the key
 * IdentityInfo_ plus that profile id. Both methods take the application id and form code from the
 * session, so earlier calls in the session must have set them. The regex helpers and the DTO
 * helpers check or convert single field values, and they report failures as an OnBoardingException
 * that carries an ErrorCodeEnum code.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.IdentityInfoResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class IdentityInfoResourceImpl implements IdentityInfoResource {

	private static final Logger logger = LogManager.getLogger(IdentityInfoResourceImpl.class);

	/**
	 * This service is used to update identity information.
	 * 
	 * @param methodID
	 *            - Service Method ID.
	 * @param inputArray
	 *            - Array of request parameters.
	 * @param dcRequest
	 *            - The request instance.
	 * @param dcResponse
	 *            - The result instance
	 * @return
	 */

	@Override
	public Result updateIdentityInfo(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {

		// Application_id is added only as the last step, so no error path carries it; both catch
		// blocks replace this object with an error result.
		Result result = new Result();
		try {
			String digitalProfileId = "";
			DataValidator dataValidator = new DataValidator();
			// Validation runs before any session read or storage write, so if it throws, nothing
			// has been stored yet.
			dataValidator.validateData(inputArray, dcRequest, result);
			JSONObject responseObj = new JSONObject();
			// User input.

			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);

			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			// ApplicantType is compared case-insensitively. Applicant uses the signed-in user's id
			// from the session, and CoApplicant derives the id from the payload. A missing or
			// different value leaves the id empty, and that empty id is still stored and used
			// below.
			if (payload.has("ApplicantType")) {
				if (payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
					digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);

				} else if (payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")) {
					digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, dcRequest);

				}
			}
			// The id is added before both storage calls, so the stored section and the metadata
			// update both carry the profile id.
			payload.put("DigitalProfileId", digitalProfileId);

			// First create/update identity id object information
			responseObj = storageBusinessDelegate.createIdentityInfo(entityDefintionCode, applicationId, payload,
					digitalProfileId);
			

			// This runs after createIdentityInfo and records the section under the name
			// IdentityInfo for this application and form code.
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "IdentityInfo");
			// Update identity object information

			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			
			// The user-record update is built from raw request parameters, not from the parsed
			// payload, and uses the auth token of the current request. It runs after the storage
			// writes, so a failure here returns an error while the stored section stays in place.
			dbxUserBusinessDelegate.updateIdentity(
					constructIdentityPayload(dcRequest, digitalProfileId),
					CommonUtils.getKonyAuthToken(dcRequest));

			// If the storage response has no id, org.json get throws, and the generic catch
			// reports ERR_73200 even though all the writes above have completed.
			result.addParam("Application_id", responseObj.get("id").toString());

		} catch (OnBoardingException onBoardingException) {

			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in IdentityInfoResourceImpl : updateIdentityInfo : " + exception.toString();
			logger.error(errorMsg);

			// Any failure that is not an OnBoardingException is logged and reported with the
			// generic code ERR_73200.
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Renames request parameters to the user-record field names: TaxIdNum becomes Ssn, IdNumber
	 * becomes IDValue and ExpirationDate becomes IDExpiryDate. Issuer country, state and issue
	 * date are added only when they are not blank, so blank values are not sent.
	 */
	private JSONObject constructIdentityPayload(DataControllerRequest dcRequest, String digitalProfileId) {
		JSONObject payload = new JSONObject();
		payload.put("id", digitalProfileId);
		payload.put("Ssn", dcRequest.getParameter("TaxIdNum"));
		payload.put("IDValue", dcRequest.getParameter("IdNumber"));
		payload.put("IDExpiryDate", dcRequest.getParameter("ExpirationDate"));
		// An IDType missing from the map yields null, and org.json put with a null value removes
		// the key, so IDType_id is left out. For example, Passport becomes ID_PASSPORT, while
		// Military ID passes through unchanged.
		payload.put("IDType_id", getIdentityType().get(dcRequest.getParameter("IDType")));
		if (StringUtils.isNotBlank(dcRequest.getParameter("IssuedCountry"))) 
			payload.put("IDCountry", dcRequest.getParameter("IssuedCountry"));
		if (StringUtils.isNotBlank(dcRequest.getParameter("IssuedState"))) 
			payload.put("IDState", dcRequest.getParameter("IssuedState"));
		if (StringUtils.isNotBlank(dcRequest.getParameter("IssuedDate"))) 
			payload.put("IDIssueDate", dcRequest.getParameter("IssuedDate"));
		return payload;
	}

	/**
	 * Maps client ID type labels to lookup values. Passport and Driver License get ID_ codes, and
	 * the other three labels map to themselves. The map is rebuilt on every call.
	 */
	private Map<String, String> getIdentityType() {
		Map<String, String> identityTypeMap = new HashMap<String, String>();
		String dbpDrivingLicenceLookupValue = "ID_DRIVING_LICENSE";
		String dbpPassportLookupValue = "ID_PASSPORT";
		identityTypeMap.put("Passport", dbpPassportLookupValue);
		identityTypeMap.put("Driver License", dbpDrivingLicenceLookupValue);
		identityTypeMap.put("ID State", "ID State");
		identityTypeMap.put("Foreign Government ID", "Foreign Government ID");
		identityTypeMap.put("Military ID", "Military ID");
		
		return identityTypeMap;
	}

	/**
	 * Reads the identity parameters, turning null into an empty string, then validates them and
	 * copies them into an IdentityInfoDTO. Tax id and expiration date are required, because an
	 * empty string fails both regexes; issued date, state and country are checked only when
	 * present. Each failure throws ERR_73207 with the field name appended to the message.
	 */
	@SuppressWarnings("unused")
	protected IdentityInfoDTO populateIdentityInfoDetails(DataControllerRequest dcRequest) throws OnBoardingException {

		IdentityInfoDTO identityInfoDTO = new IdentityInfoDTO();

		try {

			String taxIdNum = dcRequest.getParameter("TaxIdNum") != null ? dcRequest.getParameter("TaxIdNum") : "";
			String issuedDate = dcRequest.getParameter("IssuedDate") != null ? dcRequest.getParameter("IssuedDate")
					: "";
			String expirationDate = dcRequest.getParameter("ExpirationDate") != null
					? dcRequest.getParameter("ExpirationDate")
					: "";

			String state = dcRequest.getParameter("IssuedState") != null ? dcRequest.getParameter("IssuedState") : "";

			String country = dcRequest.getParameter("IssuedCountry") != null ? dcRequest.getParameter("IssuedCountry")
					: "";

			// Data Validation.
			if (!isValidID(taxIdNum)) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73207);
				onBoardingException.appendToErrorMessage(" for the field :" + "Tax Identification Number");
				throw onBoardingException;
			}

			if (!isValidDate(expirationDate)) {
				OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73207);
				onBoardingException.appendToErrorMessage(" for the field :" + "Expiration Date");
				throw onBoardingException;
			}

			if (!issuedDate.isEmpty()) {
				if (!isValidDate(issuedDate)) {
					OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73207);
					onBoardingException.appendToErrorMessage(" for the field :" + "Issued Date");
					throw onBoardingException;
				}
			}

			if (!state.isEmpty()) {
				if (!isValidID(state)) {
					OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73207);
					onBoardingException.appendToErrorMessage(" for the field :" + "Issued State");
					throw onBoardingException;
				}
			}

			if (!country.isEmpty()) {
				if (!isValidID(country)) {
					OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73207);
					onBoardingException.appendToErrorMessage(" for the field :" + "Issued Country");
					throw onBoardingException;
				}
			}

			// populate data.
			identityInfoDTO.setTaxIdNum(taxIdNum);
			// IDType and IdNum are copied as given, with no validation and no null replacement.
			identityInfoDTO.setIdType(dcRequest.getParameter("IDType"));
			identityInfoDTO.setIdNum(dcRequest.getParameter("IdNum"));
			identityInfoDTO.setIssuedCountry(country);
			identityInfoDTO.setIssuedState(state);
			identityInfoDTO.setIssuedDate(issuedDate);
			identityInfoDTO.setExpirationDate(expirationDate);

			return identityInfoDTO;

		} catch (OnBoardingException onBoardingException) {
			// Rethrown unchanged so that the field-specific ERR_73207 is not replaced by the
			// generic ERR_73200 below.
			throw onBoardingException;
		} catch (Exception exception) {

			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200);
			onBoardingException.appendToErrorMessage(exception.toString());
			throw onBoardingException;
		}
	}

	/**
	 * Turns an IdentityInfoDTO back into a Result by building a JSON object with the same field
	 * names that populateIdentityInfoDetails reads and converting it through CommonUtils. Any
	 * failure is logged with its first stack frame and becomes ERR_73400, without the cause
	 * message.
	 */
	@SuppressWarnings("unused")
	protected Result constructIdentityInfoResult(IdentityInfoDTO identityInfoDTO) throws OnBoardingException {

		Result addressInfoResult = new Result();

		try {

			JSONObject identityInfoJSON = new JSONObject();
			identityInfoJSON.put("TaxIdNum", identityInfoDTO.getTaxIdNum());
			identityInfoJSON.put("IDType", identityInfoDTO.getIdType());
			identityInfoJSON.put("IdNum", identityInfoDTO.getIdNum());
			identityInfoJSON.put("IssuedCountry", identityInfoDTO.getIssuedCountry());
			identityInfoJSON.put("IssuedState", identityInfoDTO.getIssuedState());
			identityInfoJSON.put("IssuedDate", identityInfoDTO.getIssuedDate());
			identityInfoJSON.put("ExpirationDate", identityInfoDTO.getExpirationDate());
			logger.info("### constructIdentityInfoJSON : identityInfoJSON constructed");
			addressInfoResult = CommonUtils.getResultObjectFromJSONObject(identityInfoJSON);

			return addressInfoResult;
		} catch (Exception exception) {

			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}

	/**
	 * This service is used to get the identity information.
	 * 
	 * @param methodID  - Service Method ID.
	 * @param inputArray - Array of request parameters.
	 * @param dcRequest  - The request instance.
	 * @param dcResponse - The result instance
	 * @return
	 */

	@Override
	public Result getIdentityInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {

		// Read-only. The profile id is chosen from ApplicantType exactly as in updateIdentityInfo,
		// so a read finds the section only when it uses the same ApplicantType as the write.
		Result result = new Result();
		try {

			// variable declaration section
			String digitalProfileId = "";

			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);

			JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			if (payload.has("ApplicantType")) {
				if (payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
					digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);

				} else if (payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")) {
					digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, dcRequest);

				}
			}

			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// The section key is IdentityInfo_ plus the profile id: IdentityInfo_1234 for profile
			// 1234, or IdentityInfo_ when no ApplicantType matched.
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"IdentityInfo" + "_" + digitalProfileId);

			result = CommonUtils.getResultObjectFromJSONObject(responseObj);
		} catch (OnBoardingException onBoardingException) {

			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in IdentityInfoResourceImpl : getIdentityInfoData : " + exception.toString();
			logger.error(errorMsg);

			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;

	}

	/**
	 * Accepts one or more ASCII letters, digits or hyphens. AB-12 passes; an empty string, spaces
	 * or dots fail.
	 */
	private boolean isValidID(String alphaNumeric) throws OnBoardingException {

		try {

			String regx = "^[a-zA-Z0-9-]+$";
			return validateRegex(alphaNumeric, regx);
		} catch (OnBoardingException onBoardingException) {

			throw onBoardingException;

		}
	}

	private boolean isValidName(String name) throws OnBoardingException {

		try {

			// Accepts one or more Unicode letters, spaces, periods, apostrophes, commas or
			// hyphens.
			String regx = "^[\\p{L} .',-]+$";
			return validateRegex(name, regx);
		} catch (OnBoardingException onBoardingException) {

			throw onBoardingException;

		}
	}

	private boolean isValidAddressLine(String addressLine) throws OnBoardingException {

		try {

			String regx = "^[\\p{L}0-9-, .'/;:&#()]+$";
			return validateRegex(addressLine, regx);
		} catch (OnBoardingException onBoardingException) {

			throw onBoardingException;

		}
	}

	private boolean isValidAlphaNumeric(String alphaNumeric) throws OnBoardingException {

		try {

			String regx = "^[a-zA-Z0-9]+$";
			return validateRegex(alphaNumeric, regx);
		} catch (OnBoardingException onBoardingException) {

			throw onBoardingException;

		}
	}

	/**
	 * Checks only characters and length: 6 to 10 digits, dots, slashes or hyphens. Both 12/31/2030
	 * and 2030-01-01 pass, and the calendar value itself is not checked.
	 */
	private boolean isValidDate(String value) throws OnBoardingException {

		try {

			String dateRegex = "^[0-9./-]{6,10}$";
			return validateRegex(value, dateRegex);

		} catch (OnBoardingException onBoardingException) {

			throw onBoardingException;

		}
	}

	/**
	 * A null value counts as a non-match instead of throwing. The pattern is compiled on every
	 * call, before the null check. A compile or match error is logged and rethrown as an
	 * OnBoardingException built from the ERR_73200 code string and the log message.
	 */
	private boolean validateRegex(String value, String regx) throws OnBoardingException {

		try {

			Pattern pat = Pattern.compile(regx);
			if (value == null)
				return false;
			return pat.matcher(value).matches();

		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateRegex : " + exception.toString();
			logger.error(errorMsg);

			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

}
