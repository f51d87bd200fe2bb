/*
 * Reads and writes the "ProductSelection" section of an onboarding application, keyed by the form
 * code and application id kept in the session. The read path fetches the stored section and turns
 * it into a Result. The update path copies the request parameters into a payload, checks card
 * limits against product features from a backend delegate, adds overdraft and mortgage details,
 * then stores the section and its metadata. The payload's "Products" value is a JSON string that
 * each helper parses, changes and writes back. Failures come back as error codes written into the
 * returned Result rather than as thrown exceptions.
 */
package com.fendenor.onboarding.product.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;
import com.fendenor.onboarding.configuration.SpotlightConfiguration;
import com.fendenor.onboarding.mcms.backenddelegate.api.MCMSBackendDelegate;
import com.fendenor.onboarding.model.ChargeDetails;
import com.fendenor.onboarding.model.Interest;
import com.fendenor.onboarding.model.InterestDetails;
import com.fendenor.onboarding.model.ProductCondition;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;
import com.fendenor.onboarding.product.businessdelegate.api.MarketingCatalogBusinessDelegate;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.product.resource.api.ProductSelectionResource;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the static logger; every call gets its delegates from the factory, so
 * nothing is shared between requests.
 */
public class ProductSelectionResourceImpl implements ProductSelectionResource {

	private static final Logger logger = LogManager.getLogger(ProductSelectionResourceImpl.class);

	@Override
	public Result getProductSelection(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			//printing the inputs,makes it easier to debug errors when they occur
			logPayload(inputArray);
			// logPayload has already thrown ERR_73015 into the first catch if inputArray[1] is not
			// a Map, so storage is never read for such input.
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"ProductSelection");
			// On success a new Result built from the stored section is returned; the result
			// created above is only used on the error paths.
			return CommonUtils.getResultObjectFromJSONObject(responseObj);
		} catch (OnBoardingException onBoardingException) {
			// Update the error details
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in ProductSelectionResourceImpl : getProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75615.updateResultObject(result);
		}
		return result;
	}

	@Override
	public Result updateProductSelection(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			JSONObject request = OnboardingUtilities.getJSONFromRequest(dcRequest);
			//printing the inputs,makes it easier to debug errors when they occur
			logPayload(inputArray);
			DataValidator dataValidator = new DataValidator();
			// Validation gets the same result object that is returned at the end; anything it
			// throws is handled by the catches below.
			dataValidator.validateData(inputArray, dcRequest, result);
			String trackingCode = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			JSONObject payload = new JSONObject();
			// all request parameters are copied into the payload
			Iterator<String> it = dcRequest.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, dcRequest.getParameter(key));
			}
			// the consent identifiers are taken as a string from the JSON body of the request
			if (request.has("ConsentIdentifiers")) {
				// getString throws if ConsentIdentifiers is not a JSON string, and that lands in
				// the generic catch as ERR_73200.
				payload.put("ConsentIdentifiers",
						request.getString("ConsentIdentifiers"));
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			// The limit check runs before enrichment and storage, so an out-of-range card
			// selection is rejected before anything is written.
			checkCreditCardLimit(payload);
			payload = updateSensitiveInfoFromMCMS(dcRequest, payload, entityDefintionCode);
			// Section data and metadata are written in this order from the same enriched payload.
			storageBusinessDelegate.createProductSelectionInfo(entityDefintionCode, trackingCode, payload, 
					"ProductSelection");
			storageBusinessDelegate.updateMetaData(entityDefintionCode, trackingCode, payload,
					"ProductSelection", dcRequest);
		} catch (OnBoardingException onBoardingException) {
			// Update the error details
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in ProductSelectionResourceImpl : updateProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * For each credit card product with a FeatureSelection, takes the selected CARD.LIMIT value
	 * and checks it against the CARD.LIMIT bounds in the product's features from the backend
	 * delegate. A missing "Products" string or any other missing key ends as ERR_73200.
	 */
	private void checkCreditCardLimit(JSONObject payload) throws OnBoardingException {
		try {
			JSONObject products = new JSONObject(payload.getString("Products"));
			JSONArray productsArr = products.getJSONArray("Product");
			for (int i = 0; i < productsArr.length(); i++) {
				JSONObject currentProduct = productsArr.getJSONObject(i);
				String amount = null;
				if (currentProduct.getString("ProductGroupRef")
						.equalsIgnoreCase("CREDIT.CARDS")
						&& currentProduct.has("FeatureSelection")) {
					JSONArray featureDetails = currentProduct.getJSONObject("FeatureSelection")
							.getJSONObject("Features").getJSONArray("Feature");
					// If several features are CARD.LIMIT, the last one's SelectedValue is used.
					for (int j = 0; j < featureDetails.length(); j++) {
						if (featureDetails.getJSONObject(j).getString("FeatureId")
								.equalsIgnoreCase("CARD.LIMIT"))
							amount = featureDetails.getJSONObject(j).get("SelectedValue").toString();
					}
					MCMSBackendDelegate mcmsBackendDelegate = (MCMSBackendDelegate) DBPAPIAbstractFactoryImpl
							.getBackendDelegate(MCMSBackendDelegate.class);
					Product product = new Product().setProductRef(currentProduct.getString("ProductRef"))
							.setBranchRef(currentProduct.getString("BranchReference"));
					JSONObject productDetails = mcmsBackendDelegate.getProductFeatures(product);
					JSONObject extensionData = null;
					JSONArray featureData = productDetails.getJSONArray("features");
					for (int k = 0; k < featureData.length(); k++) {
						if (featureData.getJSONObject(k).getString("type").equalsIgnoreCase("CARD.LIMIT"))
							extensionData = featureData.getJSONObject(k).getJSONObject("extensionData");
					}
					// A product whose feature data has no CARD.LIMIT entry is not checked, even
					// when no amount was selected.
					if (extensionData != null) {
						if (amount == null)
							throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
						int selectedAmount = parseCardLimit(amount);
						// Both bounds are inclusive: with lowerLimit "500" and upperLimit "5000",
						// "1,250.75" parses to 1250 and passes, while "6000" is rejected.
						if (selectedAmount > Integer.parseInt(extensionData.getString("upperLimit"))
								|| selectedAmount < Integer.parseInt(extensionData.getString("lowerLimit")))
							throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
					}
				}
			}
		} catch (OnBoardingException e) {
			// Rethrown as is so the generic catch below does not log it as an unexpected failure.
			throw e;
		} catch (Exception e) {
			logger.error("Error occured in check credit card limit : " + e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}

	}

	/**
	 * Strips commas and drops everything from the first dot before parsing, so "12,500.99" becomes
	 * 12500. Text that is not an integer, such as ".5", which leaves an empty string, or a value
	 * past the int range, gives ERR_73200.
	 */
	private int parseCardLimit(String amount) throws OnBoardingException {
		String parsedAmount = amount.replace(",", "");
		// the decimal part is dropped before comparing with the limits
		if (parsedAmount.contains("."))
			parsedAmount = parsedAmount.substring(0, parsedAmount.indexOf('.'));
		try {
			return Integer.parseInt(parsedAmount);
		} catch (NumberFormatException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Adds catalog details to overdraft products and mapping details to mortgage loans, then
	 * writes the products back as a string. A failure other than OnBoardingException is only
	 * logged, and the payload is returned without any of these changes, because "Products" is
	 * replaced only at the end.
	 */
	private JSONObject updateSensitiveInfoFromMCMS(DataControllerRequest request, JSONObject payload,
			String entityDefinitionCode) throws OnBoardingException {
		try {
			JSONObject products = new JSONObject(payload.getString("Products"));
			JSONArray productsArr = products.getJSONArray("Product");
			// Lazy loading of these objects, ie only fetch them if there is
			// knowledge
			// that they are needed
			List<String> mortgageGroups = null;
			JSONObject mortgageConfig = null;
			for (int i = 0; i < productsArr.length(); i++) {
				JSONObject currentProduct = productsArr.getJSONObject(i);
				// A product with OverdraftInfo is never treated as a loan, even if it also has
				// Loan.
				if (currentProduct.has("OverdraftInfo"))
					currentProduct = updateOverDraftInfo(currentProduct);
				else if (currentProduct.has("Loan")) {
					// The group list is fetched at most once per call, and only when a Loan
					// product appears.
					if (mortgageGroups == null)
						mortgageGroups = fetchMortgageGroupConfig(request);
					// The composition config is parsed once, for the first loan whose group is a
					// mortgage group, so the call below always gets a non-null config.
					if (mortgageGroups.contains(currentProduct.optString("ProductGroupRef")) && mortgageConfig == null) {
						
						String value = SpotlightConfiguration.MORTGAGE_COMPOSITION_CONFIG.getValue(request,SessionManager.BUNDLE_NAME.retreiveFromSession(request));	
						mortgageConfig = new JSONObject(value);
					}
					if (mortgageGroups.contains(currentProduct.optString("ProductGroupRef")))
						currentProduct = updateMortgageInfo(currentProduct, mortgageConfig);
				}
				// The helpers change the product in place and return it; this write-back keeps the
				// array consistent either way.
				productsArr.put(i, currentProduct);
			}
			products.put("Product", productsArr);
			payload.put("Products", products.toString());

		} catch (OnBoardingException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error occured in update overdraft info from MCMS : " + e.getMessage());
		}
		return payload;

	}

	/**
	 * For each simulation, looks up its MortgageType under "MORTGAGE.TYPE" in the config and
	 * copies Product, ProductGroup, ProductName and PeriodicIndex onto it, with "" for any field
	 * the mapping lacks. A MortgageType missing from the mapping throws JSONException, which the
	 * caller logs while leaving the payload unchanged.
	 */
	public JSONObject updateMortgageInfo(JSONObject currentProduct, JSONObject mortgageConfig) {
		String mortgageType = "";
		JSONObject typeMapping = mortgageConfig.getJSONObject("MORTGAGE.TYPE");
		JSONObject currentSimulation = new JSONObject();
		JSONArray simulations = currentProduct.getJSONObject("Loan").getJSONArray("Simulations");
		for (int i = 0; i < simulations.length(); i++) {
			currentSimulation = simulations.getJSONObject(i);
			mortgageType = currentSimulation.getString("MortgageType");
			JSONObject productMapping = typeMapping.getJSONObject(mortgageType);
			currentSimulation.put("MortgageProduct", productMapping.optString("Product"));
			currentSimulation.put("MortgageProductGroup", productMapping.optString("ProductGroup"));
			currentSimulation.put("MortgageProductName", productMapping.optString("ProductName"));
			currentSimulation.put("PeriodicIndex", productMapping.optString("PeriodicIndex"));

			simulations.put(i, currentSimulation);
		}
		currentProduct.getJSONObject("Loan").put("Simulations", simulations);
		return currentProduct;
	}

	/**
	 * Uses only the first product condition, its first charge, its first interest detail and that
	 * detail's first debit interest. A fixed rate of 2.5 is stored as "2.5%". Empty lists or
	 * missing keys become ERR_73200.
	 */
	private JSONObject updateOverDraftInfo(JSONObject currentProduct) throws OnBoardingException {
		try {
			MarketingCatalogBusinessDelegate mcbd = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(MarketingCatalogBusinessDelegate.class);

			Product product = new Product().setProductRef(currentProduct.getString("ProductRef"))
					.setBranchRef(currentProduct.getString("BranchReference"));
			ProductDetails productDetails = mcbd.getProductDetails(product);
			ProductCondition productCondition = productDetails.getProductConditions().get(0);
			ChargeDetails charges = productCondition.getChargeDetails().get(0);
			currentProduct.getJSONObject("OverdraftInfo").put("ChargeCurrency", charges.getChargeCurrency());
			currentProduct.getJSONObject("OverdraftInfo").put("ChargeAmount",
					Integer.toString(charges.getFixedAmount()));
			InterestDetails interestDetails = productCondition.getInterestDetails().get(0);
			Interest debitInterest = interestDetails.getDebitInterests().get(0);
			currentProduct.getJSONObject("OverdraftInfo").put("InterestRate", debitInterest.getFixedRate() + "%");
			return currentProduct;
		} catch (OnBoardingException exception) {
			throw exception;
		} catch (Exception e) {
			logger.error("Error occured in update overdraft info from MCMS : " + e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Turns a bracketed, comma-separated setting into trimmed group names, so "[ A, B ]" gives
	 * ["A", "B"]. A blank setting gives an empty list, so no loan is treated as a mortgage. Only
	 * one bracket is removed from each end.
	 */
	private List<String> fetchMortgageGroupConfig(DataControllerRequest request) throws DBPApplicationException {
		List<String> mortgageGroups = new ArrayList<String>();
		String mortgageGroupsStr = SpotlightConfiguration.MORTGAGE_PRODUCT_GROUPS.getValue(request,SessionManager.BUNDLE_NAME.retreiveFromSession(request));
		if (StringUtils.isNotBlank(mortgageGroupsStr)) {
			mortgageGroupsStr = mortgageGroupsStr.trim();
			mortgageGroupsStr = StringUtils.removeEnd(mortgageGroupsStr, "]");
			mortgageGroupsStr = StringUtils.removeStart(mortgageGroupsStr, "[");
			for (String loanGroup : mortgageGroupsStr.split(","))
				mortgageGroups.add(loanGroup.trim());
		}
		return mortgageGroups;
	}

	/**
	 * Logs every input at info level; an array shorter than two or a non-Map second element is
	 * turned into ERR_73015.
	 */
	private void logPayload(Object[] inputArray) throws OnBoardingException {
		try {
			Map inputmap = (Map) inputArray[1];
			logger.info("### ProductSelectionResourceImpl : inputmap : " + mapToJSON(inputmap).toString());
		} catch (Exception exception) {
			String errorMsg = "Error in ProductSelectionResourceImpl : logPayload : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73015);
		}
	}

	/*
	 * Converts the input map to JSON; values that parse as JSON arrays are
	 * kept as arrays, the rest as strings.
	 */
	private JSONObject mapToJSON(Map inputmap) {
		Set parentKey = inputmap.keySet();
		Iterator iterator = parentKey.iterator();
		JSONObject jsonObject = new JSONObject();
		while (iterator.hasNext()) {
			Object key = (Object) iterator.next();
			String keyInString = key.toString();
			Object value = inputmap.get(key);
			// org.json's put with a null value removes the key, so inputs with null values do not
			// appear in the logged JSON.
			if (value == null) {
				jsonObject.put(keyInString, value);
			} else {
				String valueInString = value.toString();
				// The value is parsed twice, once to test it and once to keep the array.
				if (isStringAJSONArray(valueInString)) {
					JSONArray jsonArray = new JSONArray(valueInString);
					jsonObject.put(keyInString, jsonArray);

				} else {
					jsonObject.put(keyInString, valueInString);
				}
			}
		}
		return jsonObject;
	}
	
	/**
	 * Any parse failure counts as false: "[1,2]" gives true, "abc" gives false.
	 */
	private boolean isStringAJSONArray(String stringContent) {
		try {
			new JSONArray(stringContent);
			return true;
		} catch (Exception e) {
			return false;
		}

	}
}
