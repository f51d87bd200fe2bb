/*
 * Serves the collateral operations of the onboarding flow against ODMS storage through
 * StorageBusinessDelegate. updateCollateral builds a payload from request parameters, validates
 * its flattened form when a property is identified, and stores it under the application ID and
 * form code held in the session. getCollateralDetails reads the stored CollateralInfo section for
 * the same session keys. getCollateralData instead looks up collaterals by partyId, swaps coded
 * fields for descriptions from lookup arrays in the same response and rewrites dates as
 * day/month/year. Failures inside each try block become error codes on the returned Result.
 */
package com.fendenor.onboarding.product.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.product.resource.api.CollateralResource;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CollateralResourceImpl implements CollateralResource {

	private static final Logger logger = LogManager.getLogger(CollateralResourceImpl.class);

	@Override
	public Result updateCollateral(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {

		// Both catch blocks write their error code onto this same Result object.
		Result result = new Result();
		try {
			DataValidator dataValidator = new DataValidator();
			// Both session lookups throw OnBoardingException when the value is null (ERR_73021 or
			// ERR_73027), and the first catch turns that into the returned error.
			String trackingCode = getTrackingCode(dcRequest);
			String entityDefintionCode = getEntityDefinitionCode(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) 
							DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);

			// Malformed PropertyDetails or PropertyAddress JSON throws here and ends in the
			// generic catch as ERR_75623.
			final JSONObject payload = constructCollateralPayload(dcRequest);

			// Validation runs only for an identified property; otherwise the payload is stored
			// without going through DataValidator.
			if (payload.getBoolean("PropertyIdentified")) {
				Object[] dataValidationArray = getFlattenInputPayload(payload);
				dataValidator.validateData(dataValidationArray, dcRequest, result);
			}

			// Update data in odms
			JSONObject response = storageBusinessDelegate.createCollateral(entityDefintionCode, trackingCode, payload);
			// Only an exact 200 status counts as saved; any other status maps to ERR_75623, the
			// same code an unexpected exception gets.
			if (response.getInt("httpStatusCode") == 200) {
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(200);
				result.addParam("Status", "Collateral details are updated successfully in ODMS");
			} else {
				result = ErrorCodeEnum.ERR_75623.updateResultObject(result);
			}

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CollateralResourceImpl : updateCollateral : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75623.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Wraps the flattened payload, as a map, in slot 1 of a two-element array, the shape handed to
	 * validateData; slot 0 stays null.
	 */
	private Object[] getFlattenInputPayload(JSONObject payload) throws Exception {
		JSONObject flattenPayload = CommonUtils.flattenJSONObject(payload);
		Object[] objArr = new Object[2];
		objArr[1] = CommonUtils.convertJSONtoMap(flattenPayload);

		return objArr;

	}

	@Override
	public Result getCollateralDetails(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcresponse) {

		Result result = new Result();
		try {
			String trackingCode = getTrackingCode(dcRequest);
			String entityDefintionCode = getEntityDefinitionCode(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) 
					DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);

			// Reads only the CollateralInfo section of the stored application; an empty object
			// means nothing was saved and is reported as ERR_75624.
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, trackingCode, "CollateralInfo");
			if (responseObj.length() == 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75624);
			}
			// The stored JSON is converted into the Result before the success status is added.
			result = JSONToResult.convert(responseObj.toString());
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			return result;
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CollateralResourceImpl : getCollateralDetails : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75624.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Builds the object stored by updateCollateral. PropertyIdentified is parsed with
	 * Boolean.valueOf, so a missing value or anything but "true" (any case) gives false and leaves
	 * PropertyAddress out; PropertyDetails is always parsed and must hold JSON object text.
	 */
	private JSONObject constructCollateralPayload(DataControllerRequest dcRequest) {
		JSONObject payload = new JSONObject();
		String isPropertyIdentifiedString = dcRequest.getParameter("PropertyIdentified");
		boolean isPropertyIdentified = Boolean.valueOf(isPropertyIdentifiedString);

		payload.put("PropertyDetails",
				new JSONObject(dcRequest.getParameter("PropertyDetails")));
		if (isPropertyIdentified) {
			payload.put("PropertyAddress",
					new JSONObject(dcRequest.getParameter("PropertyAddress")));
		}
		// org.json removes a key put with a null value, so a missing CurrencyId leaves the key
		// absent.
		payload.put("CurrencyId", dcRequest.getParameter("CurrencyId"));
		// Stored as a boolean so updateCollateral can read it back with getBoolean.
		payload.put("PropertyIdentified", isPropertyIdentified);
		if (dcRequest.getParameter("EntityId") != null) {
			payload.put("EntityId", dcRequest.getParameter("EntityId"));
		}

		return payload;
	}

	/**
	 * Returns the application ID kept in the session, used as the ODMS tracking code; only null is
	 * rejected, so an empty string passes.
	 */
	private String getTrackingCode(DataControllerRequest dcRequest) throws OnBoardingException {

		String trackingCode = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
		Optional<String> isNull = Optional.ofNullable(trackingCode);
		if (!isNull.isPresent()) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73021);
		}
		return trackingCode;
	}

	/**
	 * Returns the session form code used as the entity definition code, with the same null-only
	 * check as getTrackingCode but error ERR_73027.
	 */
	private String getEntityDefinitionCode(DataControllerRequest dcRequest) throws OnBoardingException {

		String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
		Optional<String> isNull = Optional.ofNullable(entityDefintionCode);
		if (!isNull.isPresent()) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73027);
		}
		return entityDefintionCode;
	}
	/**
	 * Fetches collaterals for the partyId in the request body and returns only the collaterals
	 * array, with lookup codes replaced by descriptions and dates reformatted.
	 */
	@Override
	public Result getCollateralData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
									DataControllerResponse dcresponse) {
		Result result = new Result();
		JSONObject request =OnboardingUtilities.getJSONFromRequest(dcRequest);
		Map<String, Object> payload = new HashMap<>();
		StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate)
				DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);

		// Read before the try block, so a missing partyId throws JSONException out of this method
		// instead of producing ERR_75624.
		payload.put("partyId", request.getString("partyId"));
		JSONObject responseObj = null;

		JSONObject collateralResponse = new JSONObject();
		JSONObject collateralDetail = new JSONObject();

		try {
			// The response carries the collaterals array plus lookup arrays
			// (MortgagePropertySubType, PropertyUsage, FurnishedType, MortgagePropertyStatus,
			// MortgagePropertyType) of value/description pairs used below.
			responseObj = storageBusinessDelegate.getCollateral(payload);

			for (int j = 0; j < responseObj.getJSONArray("collaterals").length(); j++) {
				// collateralDetail is the object held inside the response array, so the puts below
				// change responseObj itself, which is what gets copied out after the loop.
				collateralDetail = responseObj.getJSONArray("collaterals").getJSONObject(j)
						.getJSONObject("collateralDetail");

				// Each coded field must exist, since getString throws otherwise and ends as
				// ERR_75624; an empty code is left as is, and a code with no matching value in its
				// lookup array stays unchanged.
				if (!collateralDetail.getString("propertySubType").isEmpty()) {
					for (int i = 0; i < responseObj.getJSONArray("MortgagePropertySubType").length(); i++) {
						JSONObject mortgagePropertySubType = responseObj.getJSONArray("MortgagePropertySubType")
								.getJSONObject(i);
						// equals compares the raw values, so code and lookup value must match in
						// type as well as text: the string "3" does not match the number 3.
						if (collateralDetail.get("propertySubType").equals(mortgagePropertySubType.get("value"))) {
							collateralDetail.put("propertySubType", mortgagePropertySubType.get("description"));
						}
					}
				}

				if (!collateralDetail.getString("propertyUsage").isEmpty()) {
					for (int i = 0; i < responseObj.getJSONArray("PropertyUsage").length(); i++) {
						JSONObject propertyUsage = responseObj.getJSONArray("PropertyUsage").getJSONObject(i);
						if (collateralDetail.get("propertyUsage").equals(propertyUsage.get("value"))) {
							collateralDetail.put("propertyUsage", propertyUsage.get("description"));
						}
					}
				}

				if (!collateralDetail.getString("furnishedType").isEmpty()) {
					for (int i = 0; i < responseObj.getJSONArray("FurnishedType").length(); i++) {
						JSONObject furnishedType = responseObj.getJSONArray("FurnishedType").getJSONObject(i);
						if (collateralDetail.get("furnishedType").equals(furnishedType.get("value"))) {
							collateralDetail.put("furnishedType", furnishedType.get("description"));
						}
					}
				}

				if (!collateralDetail.getString("mortgagePropertyStatus").isEmpty()) {
					for (int i = 0; i < responseObj.getJSONArray("MortgagePropertyStatus").length(); i++) {
						JSONObject mortgagePropertyStatus = responseObj.getJSONArray("MortgagePropertyStatus")
								.getJSONObject(i);
						if (collateralDetail.get("mortgagePropertyStatus").equals(mortgagePropertyStatus.get("value"))) {
							collateralDetail.put("mortgagePropertyStatus", mortgagePropertyStatus.get("description"));
						}
					}
				}

				if (!collateralDetail.getString("mortgagePropertyType").isEmpty()) {
					for (int i = 0; i < responseObj.getJSONArray("MortgagePropertyType").length(); i++) {
						JSONObject mortgagePropertyType = responseObj.getJSONArray("MortgagePropertyType")
								.getJSONObject(i);
						if (collateralDetail.get("mortgagePropertyType").equals(mortgagePropertyType.get("value"))) {
							collateralDetail.put("mortgagePropertyType", mortgagePropertyType.get("description"));
						}
					}
				}

				if(!collateralDetail.getString("constructionCompletionDate").isEmpty()){
					// Keeps the first ten characters, the yyyy-MM-dd part of a timestamp; a
					// non-empty value shorter than ten characters throws and ends as ERR_75624.
					String constructionCompletionDate=collateralDetail.getString("constructionCompletionDate").substring(0,10);
					String completionDate=getFormattedDate(constructionCompletionDate);

					collateralDetail.put("constructionCompletionDate",completionDate);
				}

				// Same conversion as above for the expected completion date.
				if(!collateralDetail.getString("expectedConstructionCompletionDate").isEmpty()){
					String expectedConstructionCompletionDate=collateralDetail.getString("expectedConstructionCompletionDate").substring(0,10);
					String expectedcompletionDate=getFormattedDate(expectedConstructionCompletionDate);

					collateralDetail.put("expectedConstructionCompletionDate",expectedcompletionDate);
				}
			}

			// Only the enriched collaterals array is returned; the lookup arrays are dropped.
			collateralResponse.put("collaterals", responseObj.getJSONArray("collaterals"));
		} catch (Exception e) {
			logger.error("Error in getcollateral : " + e.getMessage());
			return ErrorCodeEnum.ERR_75624.updateResultObject(result);
		}

		result = JSONToResult.convert(collateralResponse.toString());

		return result;
	}

	/**
	 * Rearranges a yyyy-MM-dd string into dd/MM/yyyy by position alone: characters 0 to 3 are the
	 * year, 5 to 6 the month and everything from index 8 the day; nothing parses or checks the
	 * date, so the separators can be any character.
	 */
	public String getFormattedDate(String constructionCompletionDate){
		String year=constructionCompletionDate.substring(0,4);
		String Month=constructionCompletionDate.substring(5,7);
		String day=constructionCompletionDate.substring(8);
		String date=day+"/"+Month+"/"+year;
		return date;
	}
}
