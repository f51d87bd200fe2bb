/*
 * Saves and reads the funding position of the onboarding application in ODMS storage.
 * updateFundingPosition optionally refreshes product selection with eligibility figures, totals
 * the sources of funds (including the requested loan) and the uses of funds at a precision taken
 * from the DEFAULT_LOCALE configuration, rejects a deficit, then stores the position and updates
 * metadata. getFundingPositionDetails reads back the FundingPosition section. Both use the
 * session's application ID and form code as storage keys and report failures as error codes on the
 * Result.
 */
package com.fendenor.onboarding.product.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.product.resource.api.FundingPositionResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class FundingPositionResourceImpl implements FundingPositionResource {

	private static final Logger logger = LogManager.getLogger(FundingPositionResourceImpl.class);

	@Override
	public Result updateFundingPosition(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcresponse) {

		Result result = new Result();
		try {
			// Parameters come from the request body as JSON; loanAmount, sourceOfFunds,
			// useOfFunds, currencyId and ConsentIdentifiers are required, since getString throws
			// for a missing key and that ends as ERR_75625.
			JSONObject request = OnboardingUtilities.getJSONFromRequest(dcRequest);
			JSONObject payload = new JSONObject();
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) 
							DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			String trackingCode = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);

			String requestedLoanAmount = request.getString("loanAmount");

			// Product selection is updated before the funding totals are checked, so it stays
			// updated even when a deficit later rejects the request; maximumAllowedTerm becomes
			// required once maximumEligibleAmount is non-empty.
			if (request.has("maximumEligibleAmount")
					&& !StringUtils.isEmpty(request.getString("maximumEligibleAmount"))) {

				JSONObject payloadUpdateProduct = new JSONObject();
				payloadUpdateProduct.put("MaximumEligibleAmount",
						request.getString("maximumEligibleAmount"));
				payloadUpdateProduct.put("MaximumAllowedTerm",
						request.getString("maximumAllowedTerm"));
				if(request.has("term")){
					payloadUpdateProduct.put("Term",request.getString("term"));
				}	
				payloadUpdateProduct.put("LoanAmount", requestedLoanAmount);
				storageBusinessDelegate.updateProductSelection(entityDefintionCode, trackingCode, payloadUpdateProduct);
			}
			// decimalCount from the locale configuration sets how many fraction digits each total
			// and the surplus keep.
			JSONObject value = getDefaultLocaleConfig(dcRequest);
			int decimalCountFromConfig = value.getBigDecimal("decimalCount").intValue();
			// Sources start their sum at the requested loan amount, uses at zero. Example:
			// loanAmount 100000, sources {savings: 20000.5, gift: 5000}, uses {purchase: 120000,
			// fees: 3000}, decimalCount 2 gives source total 125000.5, use total 123000 and
			// surplus 2000.5.
			JSONObject sourceofFunds = calculateSumFundingPosition(
					new JSONObject(request.getString("sourceOfFunds")), decimalCountFromConfig,
					Double.parseDouble(requestedLoanAmount));
			JSONObject useOfFunds = calculateSumFundingPosition(
					new JSONObject(request.getString("useOfFunds")), decimalCountFromConfig, 0);
			// Added after the total is computed, so the loan amount is recorded in sourceofFunds
			// without being summed a second time.
			sourceofFunds.put("requestedLoanAmount", Double.valueOf(requestedLoanAmount));

			double surplusOrDeficitAmount;
			surplusOrDeficitAmount = sourceofFunds.getBigDecimal("total").doubleValue() -
					useOfFunds.getBigDecimal("total").doubleValue();

			// A surplus of exactly zero is accepted; only uses exceeding sources are rejected with
			// ERR_75621.
			if (surplusOrDeficitAmount < 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75621);
			} else {
				payload.put("surplusOrDeficitAmount",
						Double.valueOf(formatToConfigDecimalPlaces(surplusOrDeficitAmount, decimalCountFromConfig)));
				payload.put("sourceofFunds", sourceofFunds);
				payload.put("useOfFunds", useOfFunds);
				payload.put("currencyId",
						request.getString("currencyId"));

				payload.put("ConsentIdentifiers", request.getString("ConsentIdentifiers"));
				if (request.has("EntityId")) {
					payload.put("EntityId",
							request.getString("EntityId"));
				}
				JSONObject response = storageBusinessDelegate.createFundingPosition(entityDefintionCode, trackingCode,
						payload);
				// Metadata for the FundingPosition section is updated only after the save returns
				// 200.
				if (response.getInt("httpStatusCode") == 200) {
					storageBusinessDelegate.updateMetaData(entityDefintionCode, trackingCode, payload, "FundingPosition",
							dcRequest);
					result.addOpstatusParam(0);
					result.addHttpStatusCodeParam(200);
					result.addParam("Status", "Funding position is updated successfully in ODMS");
				} else {
					result = ErrorCodeEnum.ERR_75625.updateResultObject(result);
				}
			}
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in FundingPositionResourceImpl : createFundingPosition : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75625.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Adds every value of funds to the starting amount and writes the rounded sum back into the
	 * same object under total; each value must be numeric, since getBigDecimal throws otherwise.
	 * The caller's JSONObject is modified and returned, not copied.
	 */
	private static JSONObject calculateSumFundingPosition(JSONObject funds, int decimalCountFromConfig,
			double totalSumOfFunds) {
		Iterator<String> keys = funds.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			totalSumOfFunds += funds.getBigDecimal(key).doubleValue();
		}
		funds.put("total", Double.valueOf(formatToConfigDecimalPlaces(totalSumOfFunds, decimalCountFromConfig)));
		return funds;
	}
	
	/**
	 * Uses root-locale symbols so the decimal separator is a dot, caps fraction digits at the
	 * configured count (half-even rounding, trailing zeros dropped), then strips grouping commas
	 * so Double.valueOf can parse the text: 1234.5678 with 2 gives "1,234.57", then "1234.57".
	 */
	private static String formatToConfigDecimalPlaces(double number, int decimalCountFromConfig) {
	    DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
	    df.setMaximumFractionDigits(decimalCountFromConfig);

	    return df.format(number).replaceAll(",", "");
	}

	/**
	 * Fetches the DEFAULT_LOCALE configuration for the session's bundle; an empty Configuration
	 * object gives ERR_79005, and its value must be JSON text carrying decimalCount. A
	 * DBPApplicationException from the service is rethrown as OnBoardingException with the
	 * service's own code and message.
	 */
	private JSONObject getDefaultLocaleConfig(DataControllerRequest request) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			String bundleName = SessionManager.BUNDLE_NAME.retreiveFromSession(request);
			requestParameters.put("bundle_name", bundleName);
			requestParameters.put("config_key", "DEFAULT_LOCALE");
			JSONObject configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			if (configValue.getJSONObject("Configuration").length() == 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79005);
			}
			// optString yields an empty string when value is missing, which the JSONObject
			// constructor rejects; that JSONException is not caught here and surfaces in
			// updateFundingPosition as ERR_75625.
			JSONObject value = new JSONObject(
					configValue.getJSONObject("Configuration").optString("value"));
			return value;
		} catch (DBPApplicationException e) {

			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(),
					e.getDBPError().getErrorMessage());
		}
	}

	@Override
	public Result getFundingPositionDetails(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcresponse) {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = (StorageBusinessDelegate) 
					DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);

			// An empty FundingPosition section means nothing has been saved and is reported as
			// ERR_75620.
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"FundingPosition");
			if (responseObj.length() == 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75620);
			}
			result = JSONToResult.convert(responseObj.toString());
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			return result;
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in ProductSelectionResourceImpl : getFundingPositionDetails : "
					+ exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75620.updateResultObject(result);
		}
		return result;
	}

}
