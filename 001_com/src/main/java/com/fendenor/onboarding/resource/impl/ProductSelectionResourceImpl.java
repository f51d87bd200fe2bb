/*
 * Serves onboarding requests that save and read the "ProductSelection" section of an application,
 * and computes loan simulations. The save paths follow a fixed order. They log the input map,
 * validate the request, read the application id and form code from the session, and copy every
 * request parameter into a JSON payload. Storage then receives that payload as section data and as
 * metadata; updateProductSelection first replaces overdraft and loan figures with values from
 * MarketingCatalogBusinessDelegate. The read paths fetch the stored section and turn it into a
 * Result. createLoanSimulation chains the static helpers: a repayment schedule, a level payment
 * from per-period rate factors, charges merged into a dated cash flow, then an iterated APR.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.MarketingCatalogBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.ProductSelectionDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.ChargeDetails;
import com.fendenor.onboarding.model.Interest;
import com.fendenor.onboarding.model.InterestDetails;
import com.fendenor.onboarding.model.ProductCondition;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;
import com.fendenor.onboarding.resource.api.ProductSelectionResource;
import com.fendenor.onboarding.utilities.OnboardingConstants;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state. Each entry point builds its own Result and payload, and the static
 * simulation helpers pass lists and JSON objects between them; several helpers modify the objects
 * they receive in place.
 */
public class ProductSelectionResourceImpl implements ProductSelectionResource{

	/**
	 * Day-basis codes in this group make daysCalculator count actual elapsed days.
	 */
	private static final ArrayList<String> DAYBASISTYPE1 = new ArrayList<>(Arrays.asList("B", "C", "E"));
	/**
	 * Day-basis codes counted on 30-day months; getDays treats day 31 as 30 for them.
	 */
	private static final ArrayList<String> DAYBASISTYPE2 = new ArrayList<>(Arrays.asList("A", "A1", "D", "F", "F1"));
	/**
	 * Also counted on 30-day months; getDays treats day 28 or 29 in February as 30 for these
	 * codes.
	 */
	private static final ArrayList<String> DAYBASISTYPE3 = new ArrayList<>(Arrays.asList("A2", "F2"));
	private static final Logger logger = LogManager.getLogger(ProductSelectionResourceImpl.class);

	/**
	 * Saves the product selection after enriching it with catalogue data. The Result is empty on
	 * success. On failure it carries either the code of the OnBoardingException raised along the
	 * way or ERR_73200 for any other exception. The session lookups and validation come before the
	 * storage delegate is touched.
	 */
	@Override
	public Result updateProductSelection(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse) {
		Result result = new Result();
		try{
			logPayload(inputArray);

			// Data validation
			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, dcRequest, result);

			// Get application id and entity definition code from session
			String trackingCode = SessionManager.APPLICATION_ID.retreiveFromSession( dcRequest );
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession( dcRequest );

			// Every request parameter is copied as a string, so "Products" is still raw JSON text
			// here and updateSensitiveInfoFromMCMS parses it. A parameter whose value is null
			// leaves no key, because org.json removes a key put with null.
			JSONObject payload = new JSONObject();
			Iterator<String> it = dcRequest.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, dcRequest.getParameter(key));
			}

			// Update object in onboarding storage
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			// Enrichment runs before both storage calls, so the section and the metadata receive
			// catalogue values rather than what the client sent. A catalogue failure raises
			// OnBoardingException and stops the save; a malformed "Products" value is only logged,
			// and the payload is then stored unchanged.
			payload = updateSensitiveInfoFromMCMS(payload, entityDefintionCode);
			// The section is written before the metadata update, and both use the same payload and
			// section name; if this call throws, the metadata is not updated.
			storageBusinessDelegate.createProductSelectionInfo(entityDefintionCode, trackingCode, payload, "ProductSelection");

			// Update meta data
			storageBusinessDelegate.updateMetaData(entityDefintionCode, trackingCode, payload, "ProductSelection");  

		}   	 
		catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : updateProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Parses "Products" as {"Product":[...]} and enriches each element in place.
	 * OnBoardingException from the enrichers propagates. Any other failure, such as a missing or
	 * unparsable "Products" parameter, is logged, and the payload is returned as it came.
	 */
	private JSONObject updateSensitiveInfoFromMCMS(JSONObject payload, String entityDefinitionCode) throws OnBoardingException {
		try {
			JSONObject products = new JSONObject(payload.getString("Products"));
			JSONArray productsArr = products.getJSONArray("Product");

			for (int i = 0; i < productsArr.length(); i++) {
				JSONObject currentProduct = productsArr.getJSONObject(i);
				// A product with both keys goes only through the overdraft path; products with
				// neither key are written back unchanged.
				if (currentProduct.has("OverdraftInfo")) {
					currentProduct = updateOverDraftInfo(currentProduct);
				} else if(currentProduct.has("Loan")){
					currentProduct = updateLoanInfo(currentProduct, entityDefinitionCode);
				}
				productsArr.put(i, currentProduct);
			}
			products.put("Product", productsArr);
			// Serialised back to text, so "Products" keeps the same string form as every other
			// payload value.
			payload.put("Products", products.toString());
		} catch (OnBoardingException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error occured in update overdraft info from MCMS : " + e.getMessage());
		}
		return payload;
	}

	/**
	 * Looks the product up by ProductRef and BranchReference, then writes ChargeCurrency,
	 * ChargeAmount and InterestRate into the product's OverdraftInfo object. Any non-OnBoarding
	 * failure becomes ERR_73200.
	 */
	private JSONObject updateOverDraftInfo(JSONObject currentProduct) throws OnBoardingException{
		try {
			MarketingCatalogBusinessDelegate mcbd = DBPAPIAbstractFactoryImpl.getBusinessDelegate(MarketingCatalogBusinessDelegate.class);
			Product product = new Product()
					.setProductRef(currentProduct.getString("ProductRef"))
					.setBranchRef(currentProduct.getString("BranchReference"));
			ProductDetails productDetails = mcbd.getProductDetails(product);
			// Only the first condition, first charge, first interest details and first debit
			// interest are read; an empty list or a missing key throws and ends as ERR_73200.
			ProductCondition productCondition = productDetails.getProductConditions().get(0);
			ChargeDetails charges =  productCondition.getChargeDetails().get(0);
			currentProduct.getJSONObject("OverdraftInfo").put("ChargeCurrency", charges.getChargeCurrency());
			currentProduct.getJSONObject("OverdraftInfo").put("ChargeAmount", Integer.toString(charges.getFixedAmount()));
			InterestDetails interestDetails = productCondition.getInterestDetails().get(0);
			Interest debitInterest = interestDetails.getDebitInterests().get(0);
			// The rate is written as its text form followed by a percent sign, so a fixed rate of
			// 7.5 becomes "7.5%".
			currentProduct.getJSONObject("OverdraftInfo").put("InterestRate", debitInterest.getFixedRate() + "%");
			return currentProduct;
		} catch (OnBoardingException exception) {
			throw exception;
		} catch(Exception e) {
			logger.error("Error occured in update overdraft info from MCMS : " + e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}
	/**
	 * Sends the first loan simulation to the catalogue delegate and overwrites it with the reply.
	 * The simulation receives Charges, InterestRate, APR and InstallmentAmount, plus the payment
	 * dates when present. The purpose sent is derived from the entity definition code. Any
	 * non-OnBoarding failure becomes ERR_73200.
	 */
	private JSONObject updateLoanInfo(JSONObject currentProduct, String entityDefinitionCode) throws OnBoardingException{
		try {
			MarketingCatalogBusinessDelegate mcbd = DBPAPIAbstractFactoryImpl.getBusinessDelegate(MarketingCatalogBusinessDelegate.class);
			// Only the first entry of Loan.Simulations is read and updated. It must hold
			// LoanAmount and Term, and the product needs ProductRef, BranchReference and
			// ProductCurrencyId, or getString throws.
			JSONObject loanInfo = currentProduct.getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(0);
			Product product = new Product()
					.setProductRef(currentProduct.getString("ProductRef"))
					.setBranchRef(currentProduct.getString("BranchReference"))
					.setCurrency(currentProduct.getString("ProductCurrencyId"))
					.setAmount(loanInfo.getString("LoanAmount"))
					.setTerm(loanInfo.getString("Term"))
					.setPurpose(OnboardingUtilities.getMarketingCatalogPurposeForEntityDefintion(entityDefinitionCode));

			JSONObject simulationDetails = mcbd.getSimulationDetails(product);

			String chargeAmountStr = "";
			// Charges falls back to an empty string when the reply has no charges. Otherwise the
			// first charge amount is truncated to an int, so 150.75 becomes "150" and a missing
			// amount becomes "0".
			if(simulationDetails.getJSONArray("charges").length() > 0) {
				int chargeAmount = simulationDetails.getJSONArray("charges").getJSONObject(0).optInt("amount");
				chargeAmountStr = String.valueOf(chargeAmount);
			}
			loanInfo.put("Charges", chargeAmountStr);
			// optDouble yields NaN when the first interest entry has no rate, and that value goes
			// unchanged to the two-decimal formatter.
			double interestRate = simulationDetails.getJSONArray("interestDetails").getJSONObject(0).optDouble("rate");
			loanInfo.put("InterestRate", OnboardingUtilities.formatToTwoDecimalPlaces(interestRate));
			loanInfo.put("APR", simulationDetails.optString("apr")); 

			String paymentStartDate = simulationDetails.getJSONObject("repaymentDetails").optString("repaymentStartDate");
			String paymentEndDate = simulationDetails.getJSONObject("repaymentDetails").optString("repaymentEndDate");
			// A missing monthlyPayment also becomes NaN, stored as the text "NaN".
			loanInfo.put("InstallmentAmount", String.valueOf(simulationDetails.optDouble("monthlyPayment")));
			// A blank repayment date is skipped, leaving any PaymentStartDate or PaymentEndDate
			// already in the simulation untouched. A present one is converted from the detailed
			// format to ISO.
			if(StringUtils.isNotBlank(paymentStartDate)) {
				loanInfo.put("PaymentStartDate", OnboardingUtilities.convertDateFormat(paymentStartDate, OnboardingConstants.DATE_FORMAT_DETAILED, OnboardingConstants.DATE_FORMAT_ISO));
			}
			if(StringUtils.isNotBlank(paymentEndDate)) {
				loanInfo.put("PaymentEndDate", OnboardingUtilities.convertDateFormat(paymentEndDate, OnboardingConstants.DATE_FORMAT_DETAILED, OnboardingConstants.DATE_FORMAT_ISO));
			}
			// loanInfo is the same object as the array's first element, so this put re-stores the
			// values already written above.
			currentProduct.getJSONObject("Loan").getJSONArray("Simulations").put(0, loanInfo);
			return currentProduct;
		} catch (OnBoardingException exception) {
			throw exception;
		} catch(Exception e) {
			logger.error("Error occured in update loan info from MCMS : " + e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}		
	}

	/**
	 * Same save flow as updateProductSelection, but without catalogue enrichment, so the products
	 * are stored exactly as the request sent them.
	 */
	@Override
	public Result updateProductSelectionHierarchy(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			logPayload(inputArray);

			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, dcRequest, result);

			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession( dcRequest );
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession( dcRequest );

			JSONObject payload = new JSONObject();
			Iterator<String> it = dcRequest.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, dcRequest.getParameter(key));
			}

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			storageBusinessDelegate.createProductSelectionInfo(entityDefintionCode, applicationId, payload, "ProductSelection");
			// Update meta data
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "ProductSelection");  
		} 
		catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : updateProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Returns the stored section converted to a Result; failures other than OnBoardingException
	 * are reported as ERR_75615.
	 */
	@Override
	public Result getProductSelection(String methodID, Object[] inputArray, DataControllerRequest dcRequest, 
			DataControllerResponse dcResponse){
		Result result = new Result();
		try{
			logPayload(inputArray);

			// Get application id and entity definition code from session
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession( dcRequest );
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession( dcRequest );

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "ProductSelection");
			return CommonUtils.getResultObjectFromJSONObject(responseObj);
		} 
		catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : getProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75615.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Same read as getProductSelection, except that unexpected failures are reported as ERR_73400
	 * instead of ERR_75615.
	 */
	@Override
	public Result getProductSelectionHierarchy(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) {
		Result result = new Result();
		try{
			logPayload(inputArray);

			// Get application id and entity definition code from session
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession( dcRequest );
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession( dcRequest );

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "ProductSelection");
			return CommonUtils.getResultObjectFromJSONObject(responseObj);
		} 
		catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : getProductSelection : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73400.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Populate ProductSelectionDTO from DataControllerRequest
	 * @param dcRequest
	 * @return ProductSelectionDTO
	 * @throws OnBoardingException
	 */
	protected ProductSelectionDTO populateProductSelectionHierarchyDTO(DataControllerRequest dcRequest) throws OnBoardingException {
		// ProgressStatus must pass isValidName and NoOfProducts must pass isValidNumber, else
		// ERR_73207; NoOfProducts is never compared with the product count. Only the "Product"
		// array of the first element is kept. For example, '{"Product":[{},{}]}' gives a two-item
		// productArray, while "[]" or a first element without "Product" gives an empty one.
		ProductSelectionDTO productSelectionDTO = new ProductSelectionDTO();
		try {
			String progressStatus = dcRequest.getParameter("ProgressStatus");
			String noOfProducts = dcRequest.getParameter("NoOfProducts");
			String productsStr = dcRequest.getParameter("Products");

			if(!isValidName(progressStatus)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			if(!isValidNumber(noOfProducts)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			productSelectionDTO.setProgressStatus(progressStatus);
			productSelectionDTO.setNoOfProducts(noOfProducts);

			JSONArray productArray = new JSONArray();
			JSONArray products =  new JSONArray();

			if(isValidJSONArray(productsStr)) {
				products = new JSONArray(productsStr);
			} else if(isValidJSONObject(productsStr)) {
				// A single object is wrapped into a one-element array, so both accepted forms
				// reach the same first-element lookup below.
				products = new JSONArray().put(0, new JSONObject((productsStr)));

			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			if(products.length() > 0) {
				JSONObject productsJson = products.getJSONObject(0);
				if(productsJson.has("Product")) {
					productArray = productsJson.getJSONArray("Product");
				}
			}
			productSelectionDTO.setProductArray(productArray);
			logger.info("### productSelection DTO : " + productSelectionDTO.toString());				
			return productSelectionDTO;
		} 

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : populateProductSelectionDTO : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Populate product selection JSONObject from DataControllerRequest
	 * @param dcRequest
	 * @return JSONObject
	 * @throws OnBoardingException
	 */
	protected JSONObject populateProductSelectionHierarchyJSONObject(DataControllerRequest dcRequest) throws OnBoardingException {
		// Applies the same checks and error codes as populateProductSelectionHierarchyDTO but
		// returns plain JSON. Here "Products" is set directly to the extracted array, not to an
		// object holding a "Product" key.
		JSONObject productSelection = new JSONObject();
		try {
			String progressStatus = dcRequest.getParameter("ProgressStatus");
			String noOfProducts = dcRequest.getParameter("NoOfProducts");
			String productsStr = dcRequest.getParameter("Products");

			if(!isValidName(progressStatus)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			if(!isValidNumber(noOfProducts)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			productSelection.put("ProgressStatus", progressStatus);
			productSelection.put("NoOfProducts", noOfProducts);

			JSONArray productArray = new JSONArray();
			JSONArray products =  new JSONArray();

			if(isValidJSONArray(productsStr)) {
				products = new JSONArray(productsStr);
			} else if(isValidJSONObject(productsStr)) {
				products = new JSONArray().put(0, new JSONObject((productsStr)));

			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73207);
			}
			if(products.length() > 0) {
				JSONObject productsJson = products.getJSONObject(0);
				if(productsJson.has("Product")) {
					productArray = productsJson.getJSONArray("Product");
				}
			}
			productSelection.put("Products", productArray);
			return productSelection;
		} 

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : populateProductSelectionDTO : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Get ProductSelectionDTO from JM Service
	 * @param jmsObject
	 * @return Result
	 * @throws OnBoardingException
	 */
	protected Result getFromJMHierarchy(JMSessionDTO jmsObject) throws OnBoardingException {
		// Resolves the JM delegate through the factory instance on each call and reshapes its DTO
		// with constructProductSelectionHierarchyResult. OnBoardingException passes through
		// unchanged; other failures become ERR_73400.
		try {
			JMBusinessDelegate jmBusinessDelegate = ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class))
					.getBusinessDelegate(JMBusinessDelegate.class);

			ProductSelectionDTO productSelectionDTO = jmBusinessDelegate.getProductSelectionHierarchy(jmsObject);
			Result productSelectionResult = constructProductSelectionHierarchyResult(jmsObject.getTrackingId(), productSelectionDTO);
			return productSelectionResult;
		} 

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : getFromJM : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73400);
		}
	}


	/**
	 * Update ProductSelection in Journey Manager
	 * @param jmsObject
	 * @param productSelectionDTO
	 * @return JSONObject
	 * @throws OnBoardingException
	 */
	protected JSONObject updateInJM(JMSessionDTO jmsObject, ProductSelectionDTO productSelectionDTO) throws OnBoardingException {
		// Hands the DTO and session to the JM delegate and returns its response as is.
		// Non-OnBoarding failures, including one raised while logging the response, become
		// ERR_73200.
		try {
			JMBusinessDelegate jmBusinessDelegate = ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class))
					.getBusinessDelegate(JMBusinessDelegate.class);
			JSONObject jmUpdateResponse = jmBusinessDelegate.updateProductSelection(productSelectionDTO, jmsObject);
			logger.info("jmUpdateResponse : " + jmUpdateResponse.toString());
			return jmUpdateResponse;
		} 

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : updateInJM : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}   	

	}

	/**
	 * Looks up the storage delegate and returns an empty JSONObject; no data is updated
	 * @param applicationId
	 * @param productSelectionData
	 * @param lastEditedSectionProgressStatus
	 * @return JSONObject
	 * @throws OnBoardingException
	 */
	protected JSONObject updateInJMHierarchy(String applicationId, JSONObject productSelectionData, String lastEditedSectionProgressStatus) throws OnBoardingException {
		try {
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			return new JSONObject();
		} 

		catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : updateInJM : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}   	

	}

	/**
	 * Populate ProductSelectionDTO from DataControllerRequest
	 * @param dcRequest
	 * @return ProductSelectionDTO
	 * @throws OnBoardingException
	 */
	protected ProductSelectionDTO populateProductSelectionDTO(DataControllerRequest dcRequest) throws OnBoardingException {
		// Reads five fixed slots, ProductID1 to ProductID5. Each ID parameter must be present,
		// because a null value fails isEmpty and the call ends with ERR_73200. Only slots with a
		// non-empty ID add their ID, name and currency, so the three lists stay compact and
		// index-aligned. For example, IDs "P1", "", "P3", "", "" give productIds [P1, P3] with the
		// names and currencies of slots 1 and 3.
		ProductSelectionDTO productSelectionDTO = new ProductSelectionDTO();
		try {
			List<String> productIds = new ArrayList<>();
			List<String> productNames = new ArrayList<>();
			List<String> productCurrencies = new ArrayList<>();

			String p1 = dcRequest.getParameter("ProductID1");
			if(!p1.isEmpty()) {
				productIds.add(p1);
				productNames.add(dcRequest.getParameter("ProductName1"));
				productCurrencies.add(dcRequest.getParameter("ProductCurrency1"));
			}

			String p2 = dcRequest.getParameter("ProductID2");
			if(!p2.isEmpty()) {
				productIds.add(p2);
				productNames.add(dcRequest.getParameter("ProductName2"));
				productCurrencies.add(dcRequest.getParameter("ProductCurrency2"));
			}

			String p3 = dcRequest.getParameter("ProductID3");
			if(!p3.isEmpty()) {
				productIds.add(p3);
				productNames.add(dcRequest.getParameter("ProductName3"));
				productCurrencies.add(dcRequest.getParameter("ProductCurrency3"));
			}

			String p4 = dcRequest.getParameter("ProductID4");
			if(!p4.isEmpty()) {
				productIds.add(p4);
				productNames.add(dcRequest.getParameter("ProductName4"));
				productCurrencies.add(dcRequest.getParameter("ProductCurrency4"));
			}

			String p5 = dcRequest.getParameter("ProductID5");
			if(!p5.isEmpty()) {
				productIds.add(p5);
				productNames.add(dcRequest.getParameter("ProductName5"));
				productCurrencies.add(dcRequest.getParameter("ProductCurrency5"));
			}

			// The comma list is built from all five raw IDs, and concateProductIds skips empty and
			// whitespace-only ones. An ID of only spaces therefore passes the isEmpty check above
			// and enters productIds, but not dbxProductIds. With the example above, dbxProductIds
			// is "P1,P3".
			String[] dbxProductIdsArray = new String[5];
			dbxProductIdsArray[0] = p1;
			dbxProductIdsArray[1] = p2;
			dbxProductIdsArray[2] = p3;
			dbxProductIdsArray[3] = p4;
			dbxProductIdsArray[4] = p5;
			String dbxProductIds = concateProductIds(dbxProductIdsArray);
			productSelectionDTO.setDbxProductIds(dbxProductIds);

			productSelectionDTO.setProductIds(productIds);
			productSelectionDTO.setProductNames(productNames);
			productSelectionDTO.setProductCurrencies(productCurrencies);
			logger.info("### productSelection DTO : " + productSelectionDTO.toString());				
			return productSelectionDTO;
		} catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : populateProductSelectionDTO : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Construct Result for ProductSelection
	 * @param productSelectionDTO
	 * @return Result
	 * @throws OnBoardingException
	 */
	protected Result constructProductSelectionResult(String application_id, ProductSelectionDTO productSelectionDTO) throws OnBoardingException{
		// Always emits Application_id plus fifteen keys, ProductIDn, ProductNamen and
		// ProductCurrencyn for n from 1 to 5. Slots past the list size get empty strings, so the
		// output shape does not depend on how many products were chosen. Entries beyond the fifth
		// are ignored. The name and currency lists must be at least as long as productIds, or the
		// index error is reported as ERR_73400.
		Result productSelectionResult = new Result();
		try {
			JSONObject productSelectionJson = new JSONObject();
			productSelectionJson.put("Application_id", application_id);

			List<String> productIds = productSelectionDTO.getProductIds();
			List<String> productNames = productSelectionDTO.getProductNames();
			List<String> productCurrencies = productSelectionDTO.getProductCurrencies();

			for (int i = 0; i < 5; i++) {
				if (i+1 <= productIds.size()) {
					productSelectionJson.put("ProductID" + (i+1), productIds.get(i));
					productSelectionJson.put("ProductName" + (i+1), productNames.get(i));
					productSelectionJson.put("ProductCurrency" + (i+1), productCurrencies.get(i));
				} else {
					productSelectionJson.put("ProductID" + (i+1), "");
					productSelectionJson.put("ProductName" + (i+1), "");
					productSelectionJson.put("ProductCurrency" + (i+1), "");
				}				
			}

			logger.info("### constructProductSelectionResult : productSelectionJson: " + productSelectionJson.toString());

			productSelectionResult = CommonUtils.getResultObjectFromJSONObject(productSelectionJson);
			return productSelectionResult;
		} catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : constructProductSelectionResult : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73400);
		}
	}

	/**
	 * Construct Result for ProductSelection Hierarchy
	 * @param productSelectionDTO
	 * @return Result
	 * @throws OnBoardingException
	 */
	protected Result constructProductSelectionHierarchyResult(String application_id, ProductSelectionDTO productSelectionDTO) throws OnBoardingException{
		// Rewraps the DTO's product array as {"Products":{"Product":[...]}} with ProgressStatus
		// beside it. That is the same nesting the populate methods accept in the Products
		// parameter.
		Result productSelectionResult = new Result();
		try {
			JSONObject productSelectionJson = new JSONObject();
			productSelectionJson.put("Products", (new JSONObject()).put("Product", productSelectionDTO.getProductArray()));
			productSelectionJson.put("ProgressStatus", productSelectionDTO.getProgressStatus());
			logger.info("### constructProductSelectionResult : productSelectionJson: " + productSelectionJson.toString());
			productSelectionResult = CommonUtils.getResultObjectFromJSONObject(productSelectionJson);
			return productSelectionResult;
		} catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : constructProductSelectionResult : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73400);
		}
	}


	/**
	 * Logs the payload for Debbugging
	 * @param inputArray
	 * @throws OnBoardingException
	 */
	private void logPayload(Object[] inputArray) throws OnBoardingException {
		// Expects the input map at inputArray[1]. A short array, a non-Map value or a null map
		// each end the request with ERR_73015 before any validation runs.
		try{
			Map inputmap = (Map)inputArray[1];
			logger.info("### ProductSelectionResourceImpl : inputmap : " + mapToJSON(inputmap).toString());
		} catch(Exception exception){
			String errorMsg = "Error in ProductSelectionResourceImpl : logPayload : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73015);
		}
	}

	/**
	 * Copies the map into JSON for logging. A value whose text parses as a JSON array becomes a
	 * nested array, and any other value is stored as its toString text. A null value leaves no
	 * key, because org.json removes a key put with null.
	 */
	private JSONObject mapToJSON(Map inputmap){

		Set parentKey = inputmap.keySet();
		Iterator iterator = parentKey.iterator();
		JSONObject jsonObject = new JSONObject();

		while(iterator.hasNext())
		{
			Object key = iterator.next();
			String keyInString = key.toString();
			Object value = inputmap.get(key);
			if(value == null)
			{
				jsonObject.put(keyInString, value);
			}
			else {
				String valueInString = value.toString();
				if(isStringAJSONArray(valueInString))
				{
					JSONArray jsonArray = new JSONArray(valueInString);
					jsonObject.put(keyInString, jsonArray);
				}
				else {
					jsonObject.put(keyInString, valueInString);
				}
			}

		}
		return jsonObject;
	}


	/**
	 * Catches every exception type, so any text org.json cannot parse as an array, such as "12" or
	 * a plain word, reports false.
	 */
	private boolean isStringAJSONArray(String stringContent) 
	{
		try 
		{
			new JSONArray(stringContent);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Joins the non-blank IDs with commas and no leading separator: ["A", "", "  ", null, "B"]
	 * gives "A,B", and all-blank input gives an empty string.
	 */
	private String concateProductIds(String[] productIds) {
		String result = "";
		for (int i = 0; i < productIds.length; i++) {
			String productId = productIds[i];

			if (productId == null || productId.trim().isEmpty()) {
				continue;
			}

			if (result.isEmpty()) {
				result = result + productId;
			} else {
				result = result + "," + productId;
			}
		}
		return result;
	}	

	/**
	 * Matches one or more Unicode letters, spaces, dots, apostrophes or hyphens. "In Progress"
	 * passes, while "Step2" or an empty string fails, and null returns false.
	 */
	private boolean isValidName(String name) throws OnBoardingException {
		try {
			String regx = "^[\\p{L} .'-]+$";
			return validateRegex(name, regx);
		}

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
	}

	/**
	 * At least one ASCII digit and nothing else: "03" passes; "-1", "2.5" and "" fail.
	 */
	private boolean isValidNumber(String numberString) throws OnBoardingException {
		try {
			String regx = "^[0-9]+$";
			return validateRegex(numberString, regx);

		}

		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		} 
	}

	/**
	 * Null returns false without matching. The pattern is compiled on each call; a compile failure
	 * becomes an OnBoardingException carrying ERR_73200's code string and the logged message.
	 */
	private boolean validateRegex(String value, String regx) throws OnBoardingException {
		try {

			Pattern pat = Pattern.compile(regx);
			if (value == null)
				return false;
			return pat.matcher(value).matches();
		}

		catch (Exception exception) {

			String errorMsg = "Error in DataValidator : validateRegex : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * Unlike isStringAJSONArray, only JSONException counts as invalid here; any other exception
	 * from parsing propagates to the caller.
	 */
	private boolean isValidJSONArray(String str) {
		try {
			new JSONArray(str);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * The populate methods try this only after the array check has failed.
	 */
	private boolean isValidJSONObject(String str) {
		try {
			new JSONObject(str);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getProductSimulationDetails(DataControllerRequest dcRequest) {
		JSONObject payload = new JSONObject();
		payload.put("productId",dcRequest.getParameter("productId"));
		payload.put("currencyId",dcRequest.getParameter("currencyId"));
		payload.put("branchRef",dcRequest.getParameter("branchRef"));
		payload.put("principalAmount",dcRequest.getParameter("principalAmount"));
		payload.put("term", dcRequest.getParameter("term"));
		payload.put("group", dcRequest.getParameter("group"));

		logger.info("Loan Simulater MS Request payload"+payload);

		String response = null;
		try {
			response = DBPServiceExecutorBuilder.builder()
					.withServiceId("MarketingCatalogAPIs")
					.withOperationId("getLoanSimulation")
					.withRequestParameters(CommonUtils.convertJSONtoMap(payload))
					.build().getResponse();
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}
		logger.info(response);
		return new JSONObject(response);
	}

	@Override
	public JSONObject createLoanSimulation(DataControllerRequest dcRequest,JSONObject productResponse,
			JSONObject ProductCondition) {

		ArrayList<Date> cashflowDates = new ArrayList<Date>();
		JSONObject loanSimulationObj = new JSONObject();
		JSONArray productCharges = productResponse.getJSONArray("charges");
		try {
			
			String matDateType ="";
			// A non-empty matDateType selects the "INTEREST-PAYMENT.END.DATE" schedule label,
			// otherwise "INTEREST". Both labels contain "INTEREST", which buildRepaymentDates
			// checks when choosing its first date.
			if(!ProductCondition.get("matDateType").toString().isEmpty() && ProductCondition.get("matDateType").toString()!=null) {
				matDateType = "INTEREST-PAYMENT.END.DATE";
			}
			else {
				matDateType = "INTEREST";
			}
			// The condition's repaymentFrequency is used when non-empty, else the product default.
			// The frequency is four space-separated tokens, for years, months, weeks and days.
			// Each token's count sits between its first and last characters, so a token such as
			// "e1M" gives 1.
			String repaymentFrequency= !(ProductCondition.get("repaymentFrequency").toString()).isEmpty()?ProductCondition.get("repaymentFrequency").toString():productResponse.getString("repaymentFrequency");

			JSONObject repaymentDetailsObj = new JSONObject();
			JSONObject interestDetails = new JSONObject();
			Object termValue;

			Date repaymentDate = parseDate(productResponse.getString("repaymentDate"));
			String[] frequencyArray = repaymentFrequency.split(" ");
			// freqYear is the year token's count; "e1Y" gives 1. The division below truncates, so
			// a term of 18 becomes 1 and 30 becomes 2. With freqYear 0 the term stays the request
			// string, and addMonths parses it later.
			int freqYear = Integer.parseInt(frequencyArray[0].substring(1, frequencyArray[0].length() - 1));

			// Yearly frequency: term given in months is converted to years
			if(freqYear!= 0) {
				termValue = Integer.parseInt(dcRequest.getParameter("term")) /12;
			}else {	termValue =dcRequest.getParameter("term");}

			// cashflowDates holds an anchor date at index 0 followed by the scheduled repayment
			// dates. The same list object later sits inside paymentCalculator's result, and
			// getCashflowDetails extends it with charge dates.
			cashflowDates = buildRepaymentDates(repaymentDate,termValue,repaymentFrequency,matDateType);

			JSONObject interestConditionsObj = productResponse.getJSONObject("interestConditions");
			JSONArray intrestArr = interestConditionsObj.getJSONArray("interest");
			// transformInterestDetails edits interestConditionsObj in place. It adds
			// initialPrincipal and turns tier start dates into Date objects, which
			// calculatePaymentForRate and getInterestRate cast, so it must run before
			// paymentCalculator.
			interestDetails = transformInterestDetails(interestConditionsObj,dcRequest,ProductCondition);
			// repaymentDetails is [period start dates, amounts beginning with the principal, the
			// repayment date list]. The day-basis code read here is reused for the APR.
			ArrayList<Object> repaymentDetails = paymentCalculator(cashflowDates.get(0), interestDetails,cashflowDates,interestConditionsObj.get("daybasis").toString());

			int termIntVal= Integer.parseInt(termValue.toString());
			// termIntVal is the possibly year-converted term. The first and last schedule dates
			// serve as the charge base date and as the maturity date used for R_MATURITY. feesData
			// is [total of Adhoc charges, list of scheduled charges].
			JSONArray feesData = transformChargeDetails(productResponse.get("charges"),cashflowDates.get(0), termIntVal,cashflowDates.get(cashflowDates.size() - 1));
			// getCashflowDetails returns [dates, amounts]. It also removes the loan start and the
			// principal from the lists inside repaymentDetails.
			ArrayList<Object> cashFlowData = getCashflowDetails(feesData.getInt(0), feesData.getJSONArray(1),repaymentDetails);
			// The APR iteration is seeded with the first interest tier's rate, in percent.
			double apr = calculateAPR(cashFlowData.get(0), cashFlowData.get(1), Float.parseFloat(intrestArr.getJSONObject(0).get("rate").toString()),interestConditionsObj.get("daybasis").toString());

			// getCashflowDetails has already removed the loan start from this list, so index 0 now
			// holds the first repayment date.
			ArrayList<Date> repaymentStartArray =  (ArrayList<Date>) repaymentDetails.get(0);
			repaymentDetailsObj.put("repaymentStartDate",repaymentStartArray.get(0));

			// Index 2 is the list getCashflowDetails extended with charge dates, so its last entry
			// is the latest date in the merged cash flow.
			ArrayList<Date> repaymentDateArray =  (ArrayList<Date>) repaymentDetails.get(2);
			repaymentDetailsObj.put("repaymentEndDate", repaymentDateArray.get(repaymentDateArray.size()-1));

			loanSimulationObj.put("repaymentDetails", repaymentDetailsObj);
			loanSimulationObj.put("apr",apr);
			loanSimulationObj.put("charges",productCharges);
			loanSimulationObj.put("interestDetails",interestDetails.getJSONArray("interest"));
			JSONArray cashFlowAmt = (JSONArray) cashFlowData.get(1);
			// Amount index 1 is the first flow after the opening one, which getCashflowDetails
			// filled with the highest computed repayment. It is rounded here to two decimals.
			loanSimulationObj.put("monthlyPayment", decimalRoundOff(Double.valueOf((double) cashFlowAmt.get(1)), 2));

		} catch (Exception exception) {
			String errorMsg = "Simulation Error : Result from do Simuation: " + loanSimulationObj + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}
		return loanSimulationObj;
	}

	// Parses a yyyy-MM-dd date string to a Date at midnight
	private static Date parseDate(String date) {

		Calendar mycalobj = Calendar.getInstance();
		// Expects "yyyy-MM-dd". Fewer than three "-"-separated parts throw
		// ArrayIndexOutOfBoundsException, and an empty day part throws
		// StringIndexOutOfBoundsException.
		String[] splitfreq = date.split("-");
		String daychars = splitfreq[2];
		char firstChar = daychars.charAt(0);
		String day = null ;
		if(firstChar ==  '0'){
			day = daychars.substring(1);
		}
		else{
			day = daychars;
		}
		int dayVal = Integer.parseInt(day);
		int yearVal = Integer.parseInt(splitfreq[0]);
		int monthVal = Integer.parseInt(splitfreq[1]);
		// Calendar months are zero-based, so a month part of 03 is set as index 2.
		mycalobj.set(yearVal, monthVal-1, dayVal, 0, 0, 0);
		return mycalobj.getTime();
	}


	/**
	 * Returns an anchor date followed by schedule dates. term is either an end Date or a month
	 * count added with addMonths. Each step applies the frequency to the latest date. A failed
	 * step, such as one with an unsupported frequency, is logged and the dates built so far are
	 * returned. Example: a "CHARGE" schedule from S, ending three months later, steps monthly with
	 * "e0Y e1M e0W e0D". S+1, S+2 and S+3 months are kept, and S+4 is dropped.
	 */
	private static ArrayList<Date> buildRepaymentDates(Date date, Object term, String frequency, String scheduleType) 
	{
		ArrayList<Date> repaymentDate = new ArrayList<Date>();	
		ArrayList<Date> dates = new ArrayList<Date>();
		ArrayList<Date> temprepaymentDate = new ArrayList<Date>();
		try {

			Calendar currDate = Calendar.getInstance();
			currDate.set(Calendar.HOUR_OF_DAY, 0);
			currDate.set(Calendar.MINUTE, 0);
			currDate.set(Calendar.SECOND, 0);
			currDate.set(Calendar.MILLISECOND, 0);
			Date startDate = date == null? currDate.getTime():date;

			String[] splitfreq = frequency.split(" ");
			int flag =0;
			Date endDate;
			if(term instanceof Date){
				endDate = (Date) term;
			}else{
				endDate = addMonths(startDate, term);
			}

			if(scheduleType.toUpperCase().indexOf("INTEREST")!= -1 && startDate!= currDate.getTime() )
			{
				repaymentDate.add(currDate.getTime());
				endDate = addMonths(currDate.getTime(),term);
			}else{
				repaymentDate.add(startDate);
			}

			// Adding one day turns the inclusive end date into an exclusive bound, so a step
			// landing exactly on the end date still passes the before() test.
			Calendar calObj  = Calendar.getInstance();
			calObj.setTime(endDate);
			calObj.add(Calendar.DATE, 1);
			endDate = calObj.getTime();

			// dates carries [start, bound] for pushData, which reads it only when its termflag is
			// false.
			dates.add(startDate);
			dates.add(endDate);

			//	generate repayment dates
			if(scheduleType.toUpperCase()== "INTEREST-PAYMENT.END.DATE"){
				int noofTerms = Integer.parseInt(term.toString())+1;
				while(repaymentDate.size() < noofTerms)
				{

					temprepaymentDate = getRepaymentDates(startDate, splitfreq,flag, dates,true);
					repaymentDate = pushData(repaymentDate,temprepaymentDate,dates,true);
					startDate = repaymentDate.get(repaymentDate.size()-1);

					flag++;
				}
			}else{
				while(startDate.before(endDate))
				{
					temprepaymentDate = getRepaymentDates(startDate, splitfreq,flag,dates,false);
					repaymentDate = pushData(repaymentDate,temprepaymentDate,dates,true);
					startDate = repaymentDate.get(repaymentDate.size()-1);
					flag++;
				}
				// The loop exits only after adding a date on or past the bound, and that date is
				// removed here; if the loop never ran, the anchor itself is removed.
				repaymentDate.remove(repaymentDate.size()-1);
			}			
		}
		catch (Exception exception) {
			String errorMsg = "Date Calulation Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}

		return repaymentDate;
	}

	/**
	 * Advances the date by the year count, then monthCalculation adds the months, weeks and days.
	 * An empty result means the month, week or day token did not start with 'e'. It becomes an
	 * IllegalArgumentException, which buildRepaymentDates catches.
	 */
	private static ArrayList<Date> getRepaymentDates(Date startDate,String[] splitfreq,int flag,ArrayList<Date> dates,boolean termflag){
		ArrayList<Date> tempyearDate = new ArrayList<Date>();
		Calendar calObj = Calendar.getInstance();
		calObj.setTime(startDate);
		int yearsAdd = Integer.parseInt(splitfreq[0].substring(1, splitfreq[0].length() - 1));
		calObj.add(Calendar.YEAR,yearsAdd);
		startDate = calObj.getTime();
		tempyearDate = monthCalculation(startDate,splitfreq,flag,dates,termflag);
		if(tempyearDate.isEmpty()) {
			throw new IllegalArgumentException("Unsupported repayment frequency : " + String.join(" ", splitfreq));
		}
		return tempyearDate;
	}

	/**
	 * A month token starting with 'e' adds its count through addMonths, which clamps to the month
	 * end, and then hands on to the week and day step. Any other first character returns an empty
	 * list.
	 */
	private static ArrayList<Date> monthCalculation(Date startDate,String[] splitfreq,int flag,ArrayList<Date> dates,boolean termflag){
		ArrayList<Date> tempmonthDate = new ArrayList<Date>();
		String tempValue = splitfreq[1];
		if( tempValue.charAt(0) == 'e'){
			startDate = addMonths(startDate,Integer.parseInt(tempValue.substring(1, tempValue.length() - 1)));
			tempmonthDate = weekandDayCalculation(startDate, splitfreq,flag);
		}
		return tempmonthDate;
	}

	/**
	 * With termflag true every generated date is appended; both calls in buildRepaymentDates pass
	 * true. With false, dates strictly between dates[0] and dates[1] are kept, dates on or after
	 * dates[1] are replaced by dates[1], and dates on or before dates[0] are dropped. The list
	 * passed in is modified and returned.
	 */
	private static ArrayList<Date> pushData(ArrayList<Date> repaymentDates,ArrayList<Date> tempDates,ArrayList<Date> dates,boolean termflag){
		for(int g=0;g <tempDates.size();g++){
			if(termflag){
				repaymentDates.add(tempDates.get(g));
			}else{

				if((tempDates.get(g).after(dates.get(0)) && (tempDates.get(g).before(dates.get(1)))))
				{
					repaymentDates.add(tempDates.get(g));
				}
				else if((tempDates.get(g).after(dates.get(1))) || (tempDates.get(g).getTime() == dates.get(1).getTime() ))
				{
					repaymentDates.add(dates.get(1));
				}
			}
		}
		return repaymentDates;
	}

	/**
	 * Adds term months, parsed from its text form. Calendar.add already clamps to the month's last
	 * day, and the check sets that day when the day number changed: day 31 plus one month into a
	 * 30-day month gives day 30. A day clamped once is not moved back up, so later steps from it
	 * stay on that day.
	 */
	private static Date addMonths(Date date, Object term) {

		Calendar temp = Calendar.getInstance();

		// initialize Calendar with date
		temp.setTime(date);

		int d = temp.get(Calendar.DAY_OF_MONTH);

		int monthsToAdd = Integer.parseInt(term.toString());
		temp.add(Calendar.MONTH, monthsToAdd);

		// day of month changed by the addition: move to the last day of the month
		if (temp.get(Calendar.DAY_OF_MONTH) != d) {
			temp.set(Calendar.DAY_OF_MONTH, temp.getActualMaximum(Calendar.DAY_OF_MONTH));

		}
		return temp.getTime();

	}

	private static Date setMonthsOnDate(Date date, int months) {

		Calendar calObj = Calendar.getInstance();
		calObj.setTime(date);
		calObj.add(Calendar.MONTH, months);
		return calObj.getTime();

	}

	private static Date setDaysOnDate(Date date, int days) {

		Calendar calObj = Calendar.getInstance();
		calObj.setTime(date);
		calObj.add(Calendar.DATE, days);
		return calObj.getTime();

	}

	/**
	 * Only a week token and a day token that both start with 'e' produce a date: the start plus
	 * weeks times seven plus days. "e2W" and "e3D" give a date 17 days later. Every other
	 * combination returns an empty list, which getRepaymentDates rejects.
	 */
	private static ArrayList<Date> weekandDayCalculation(Date startDate,String[] splitfreq,int flag){
		ArrayList<Date> tempRepayamentDays = new ArrayList<Date>();
		char dayType = splitfreq[3].charAt(0);
		char weekType = splitfreq[2].charAt(0);
		String noofWeeks = splitfreq[2].substring(1, splitfreq[2].length() - 1);
		String noofDays = splitfreq[3].substring(1, splitfreq[3].length() - 1);

		if(weekType == 'o'){
		}else if(weekType == 'e' && dayType == 'o'){
		}else if(weekType == 'e' && dayType == 'e'){

			int daysCount = (Integer.parseInt(noofWeeks)* 7) + Integer.parseInt(noofDays) ;
			tempRepayamentDays.add(setDaysOnDate(startDate,daysCount));	

		}

		return tempRepayamentDays;
	}

	/**
	 * Adds the request's principalAmount as initialPrincipal. When the product condition's
	 * interest is empty, each tier keeps its rate, and its "yyyy-MM-dd" startDate is replaced by a
	 * Date. Otherwise the tiers are replaced by one tier with the condition's rate, starting
	 * today. The object passed in is modified and also returned.
	 */
	private static JSONObject transformInterestDetails(JSONObject interestDetails, DataControllerRequest simulationData,
			JSONObject productConditions){

		interestDetails.put("initialPrincipal",simulationData.getParameter("principalAmount"));
		JSONArray interests = interestDetails.getJSONArray("interest");
		JSONArray interestsTemp = new JSONArray();
		if(productConditions.get("interest").toString().isEmpty() || productConditions.get("interest")==null) {
			for(int i=0;i<interests.length(); i++){
				JSONObject intobj = interests.getJSONObject(i);
				Date startDate = parseDate(intobj.getString("startDate"));
				intobj.put("startDate", startDate);
			}
		}else {
			JSONObject intobj = new JSONObject();
			intobj.put("startDate", getToday().getTime());
			intobj.put("rate",productConditions.get("interest"));
			interestsTemp.put(intobj);
			interestDetails.put("interest", interestsTemp);

		}
		return interestDetails;
	}


	/**
	 * Returns [start dates, amounts, repaymentDates]; amounts begins with the principal and adds
	 * one repayment per interest tier, rounded to three decimals. The first tier's payment comes
	 * from the principal. Each later tier is recomputed over the same dates from the balance the
	 * previous call returned, and startDates receives repaymentDates[1] for every tier. An
	 * exception is logged, and an empty list is returned.
	 */
	private static ArrayList<Object> paymentCalculator(Date startDate,JSONObject interestDetails,ArrayList<Date> repaymentDates,String dayBasis){
		int interestIndex = 0;
		ArrayList<Object> paymentResult = new ArrayList<Object>();
		ArrayList<Date> startDates = new ArrayList<Date>();
		ArrayList<Double> repaymentAmounts = new ArrayList<Double>();
		JSONArray paymentAmounts = new JSONArray();
		ArrayList<Date> repaymentDateForRate = repaymentDates;
		try{
			startDates.add(startDate);
			repaymentAmounts.add(Double.parseDouble(interestDetails.get("initialPrincipal").toString()));

			float initialPrincipal = Float.parseFloat(interestDetails.get("initialPrincipal").toString());

			paymentAmounts = calculatePaymentForRate(interestDetails, repaymentDateForRate,dayBasis,initialPrincipal);

			startDates.add(repaymentDates.get(1));
			Double amountRoundOff = decimalRoundOff(Double.parseDouble(paymentAmounts.get(1).toString()), 3);
			repaymentAmounts.add(amountRoundOff);

			repaymentDateForRate = repaymentDates; 

			for(int i = 1; i < interestDetails.getJSONArray("interest").length(); i++)
			{
				paymentAmounts = calculatePaymentForRate(interestDetails, repaymentDateForRate, dayBasis, (double) paymentAmounts.get(0));
				startDates.add(repaymentDateForRate.get(1));
				amountRoundOff = decimalRoundOff(Double.parseDouble(paymentAmounts.get(1).toString()), 3);
				repaymentAmounts.add(amountRoundOff);
				repaymentDateForRate = repaymentDates; 
			}

			paymentResult.add(startDates);
			paymentResult.add(repaymentAmounts);
			paymentResult.add(repaymentDates);

		} catch (Exception exception) {
			String errorMsg = "Payment Calulation Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}
		return paymentResult;

	}

	/**
	 * Derives a level payment from per-period rate factors f. The numerator is the product of
	 * (1+f) and the denominator follows D = 1 + D(1+f), so for equal factors the payment is
	 * B(1+f)^n f / ((1+f)^n - 1). For B = 1000, f = 0.01 and two periods, the numerator is 1.0201,
	 * D runs 1 then 2.01, and the payment is about 507.51. Index 0 of repaymentDates only opens
	 * the first period.
	 */
	private static JSONArray calculatePaymentForRate(JSONObject interestDetails, ArrayList<Date> repaymentDates, String dayBasis,
			double balanceAmount) 
	{

		JSONArray result = new JSONArray();
		int interestIndex = 0;

		double numeratorFactor = 1.0;
		double denominatorFactor = 0.0;
		JSONArray rateFactors = new JSONArray();

		for(int i = 1; i < repaymentDates.size(); i++)
		{
			double interestRate = getInterestRate(repaymentDates.get(0), repaymentDates.get(i), repaymentDates.get(i - 1), interestDetails, dayBasis);
			int [] daysDifferenceWithYear = daysCalculator(repaymentDates.get(i - 1), repaymentDates.get(i), dayBasis);			
			// calculate rate factor
			double factors = calculateRateFactor(interestRate, daysDifferenceWithYear, interestDetails);
			rateFactors.put(factors);
			// Calculate principal balance and repayment amount
			numeratorFactor = numeratorFactor * (1 + factors);
			denominatorFactor = 1 + (denominatorFactor * (1 + factors)) ;
		}
		double repaymentAmount = balanceAmount * numeratorFactor / denominatorFactor;
		double principalBalance = balanceAmount;

		// Applies interest and subtracts the payment period by period, stopping before the last
		// period, when no later interest tier exists, or once a repayment date passes the tier
		// start. With a single tier it stops at once, and the returned balance equals
		// balanceAmount. The result is [balance, payment, repaymentDates].
		for(int currentDate = 1; currentDate < repaymentDates.size(); currentDate++){
			double interestAmount = principalBalance * Double.parseDouble((rateFactors.get(currentDate - 1).toString()));
			Date intrestStartDate = (Date)interestDetails.getJSONArray("interest").getJSONObject(interestIndex).get("startDate");
			if(currentDate + 1 >= repaymentDates.size() || interestIndex + 1 >= interestDetails.getJSONArray("interest").length() ||
					repaymentDates.get(currentDate).compareTo(intrestStartDate) > 0) {
				break;
			}
			principalBalance = (principalBalance + interestAmount - repaymentAmount);
		}
		result.put(principalBalance);
		result.put(repaymentAmount);
		result.put(repaymentDates);
		return result;
	}

	/**
	 * Only the first interest tier (index 0) is read. Its rate applies whether that tier starts
	 * before or after the loan start.
	 */
	private static double getInterestRate(Date startDate, Date repaymentDate, Date previousRepaymentDate, JSONObject interestDetails, String dayBasis){

		int interestIndex = 0;
		double interestRate;
		JSONArray intrestArr = interestDetails.getJSONArray("interest");

		Date intrestStartDate = (Date)intrestArr.getJSONObject(interestIndex).get("startDate");

		if(intrestStartDate.compareTo(startDate)>=0)
		{
			interestRate = intrestArr.getJSONObject(interestIndex).getDouble("rate");
		}
		else
		{
			interestIndex = interestIndex + 1;
			interestRate = intrestArr.getJSONObject(interestIndex - 1).getDouble("rate");
		}
		return interestRate;
	}

	/**
	 * Returns {days between the dates, days in the year} for the day basis. DAYBASISTYPE1 codes
	 * count elapsed days, adding the zone and daylight-saving offset difference so a 23-hour or
	 * 25-hour day still counts as one. DAYBASISTYPE2 and DAYBASISTYPE3 codes use 360 per year, 30
	 * per month and the getDays difference, so day 15 to day 15 of the next month gives 30. Any
	 * other code prints a message and counts zero days.
	 */
	private static int[] daysCalculator(Date startDate,Date endDate,String dayBasis){
		int noOfDays = 0;
		Calendar startDateObj = Calendar.getInstance();
		Calendar endDateObj = Calendar.getInstance();
		startDateObj.setTime(startDate);
		endDateObj.setTime(endDate);

		if(DAYBASISTYPE1.contains(dayBasis))
		{
			// 86,400,000 stays within int range, so the int multiplication does not overflow
			// before it is widened to long.
			long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
			long zoneShift = (endDateObj.get(Calendar.ZONE_OFFSET) + endDateObj.get(Calendar.DST_OFFSET))
					- (startDateObj.get(Calendar.ZONE_OFFSET) + startDateObj.get(Calendar.DST_OFFSET));
			noOfDays = (int)((endDate.getTime() - startDate.getTime() + zoneShift) / DAY_IN_MILLIS);
		}else if(DAYBASISTYPE2.contains(dayBasis) || DAYBASISTYPE3.contains(dayBasis)){

			int differenceInYear = (endDateObj.get(Calendar.YEAR) - startDateObj.get(Calendar.YEAR)) * 360;
			int differenceInMonths = (endDateObj.get(Calendar.MONTH) - startDateObj.get(Calendar.MONTH)) * 30;
			int differenceInDays = (getDays(endDateObj, dayBasis) - getDays(startDateObj, dayBasis));
			noOfDays = differenceInYear + differenceInMonths + differenceInDays;
		}
		else{
			System.out.println("Interest basis not supported");
		}
		int daysInYear = getDaysInYear(startDateObj, endDateObj, dayBasis);
		int [] result  = {noOfDays, daysInYear};
		return result;
	}

	/**
	 * For DAYBASISTYPE3 codes, day 28 or 29 in February counts as 30; for DAYBASISTYPE2 codes, day
	 * 31 counts as 30; otherwise the calendar day is used.
	 */
	private static int getDays(Calendar date, String dayBasis){
		int days = 0;
		if(DAYBASISTYPE3.contains(dayBasis) && (date.get(Calendar.MONTH) == 1) && ((date.get(Calendar.DAY_OF_MONTH) == 28) || 
				date.get(Calendar.DAY_OF_MONTH) == 29 || date.get(Calendar.DAY_OF_MONTH) == 31))
		{
			days = 30;
		}
		else if(DAYBASISTYPE2.contains(dayBasis) &&	(date.get(Calendar.DAY_OF_MONTH) == 31))
		{
			days = 30;
		}
		else
		{
			days = date.get(Calendar.DAY_OF_MONTH);
		}
		return days;
	}

	/**
	 * Only the first character of the code is used. A, A1, A2 and B give 360, and E gives 365. C,
	 * D, F, F1, F2 and any other code fall to getDaysInYearFromDate. An empty code throws
	 * StringIndexOutOfBoundsException.
	 */
	private static int getDaysInYear(Calendar startDate,Calendar endDate,String dayBasis){
		dayBasis = dayBasis.substring(0, 1);
		int noOfDays = 0;
		switch(dayBasis){
		case "A":
			noOfDays = 360;
			break;
		case "B":
			noOfDays = 360;
			break;
		case "E":
			noOfDays = 365;
			break;
		default:
			noOfDays = getDaysInYearFromDate(startDate,endDate);
			break;
		}
		return noOfDays;
	}

	/**
	 * Within one calendar year the count is 366 when the year is divisible by 4 and 365 otherwise.
	 * Across years it averages each year's length, weighted by that year's share of the elapsed
	 * time, and rounds. A period split evenly between a 365-day and a 366-day year gives 365.5,
	 * which Math.round turns into 366.
	 */
	private static int getDaysInYearFromDate(Calendar startDate,Calendar endDate){
		int noOfDays = 0;
		if((startDate.get(Calendar.YEAR) - endDate.get(Calendar.YEAR)) == 0){
			noOfDays = (((startDate.get(Calendar.YEAR) % 4) == 0) ? 366 : 365) ;
		}
		else {
			long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
			Date start = startDate.getTime();
			Date end = endDate.getTime();
			int actualDays = (int)((end.getTime() - start.getTime()) / DAY_IN_MILLIS);
			int noOfYears = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
			double weightedDays = 0.0;
			Calendar calculatedStartDate = startDate;
			for(int year = 0; year <= noOfYears; year++){
				Calendar calculatedEndDate = Calendar.getInstance();
				calculatedEndDate.clear();
				calculatedEndDate.set((calculatedStartDate.get(Calendar.YEAR) + 1), 0, 1);
				if(calculatedEndDate.getTime().compareTo(endDate.getTime()) >= 0){
					calculatedEndDate = endDate;
				}
				double shareOfPeriod = (double)(calculatedEndDate.getTimeInMillis() - calculatedStartDate.getTimeInMillis()) / (end.getTime() - start.getTime());
				int daysForYear = ((calculatedStartDate.get(Calendar.YEAR) % 4) == 0) ? 366 : 365;
				weightedDays += shareOfPeriod * daysForYear;
				calculatedStartDate = calculatedEndDate;
			}
			noOfDays = (int) Math.round(weightedDays);


		}
		return noOfDays;
	}

	/**
	 * Converts a percent rate and {days, daysInYear} into the growth for one period. Without
	 * compounding it is simple interest: 12 over 30/360 gives 0.01. With compoundingYield the
	 * annual rate is raised to a fractional power, giving about 0.009489 for the same input.
	 * Otherwise the rate is split into compoundingFrequency parts, so a frequency of 12 over
	 * 30/360 gives 0.01. The flags must be present as booleans and the frequency as an int.
	 */
	public static double calculateRateFactor(double interestRate, int[] daysDifferenceWithYear, JSONObject interestDetails) {
		double rateFactor = 0.0;
		if((boolean)interestDetails.get("compounding")){
			if((boolean)interestDetails.get("compoundingYield")){
				rateFactor = Math.pow(1 + interestRate/100, ((double) daysDifferenceWithYear[0] / daysDifferenceWithYear[1])) - 1;				
			}else{
				rateFactor = Math.pow(1 + (interestRate/100 / (int)interestDetails.get("compoundingFrequency")), 
						((int)interestDetails.get("compoundingFrequency") * (double) daysDifferenceWithYear[0] / daysDifferenceWithYear[1])) - 1;
			}
		}
		else{
			rateFactor = (interestRate/100) * (daysDifferenceWithYear[0]) / (daysDifferenceWithYear[1]);
		}
		return rateFactor;
	}

	/**
	 * Splits the charges into [total of "Adhoc" amounts, scheduled charges]. Each non-Adhoc charge
	 * keeps property as chargeType, plus amount and frequency. Its start and end dates are
	 * resolved by calculateDate against the first repayment date and the maturity date. Adhoc
	 * amounts are parsed as integers, so "50" adds 50 while "50.5" throws. On an exception the
	 * error is logged and the array is returned empty.
	 */
	private static JSONArray transformChargeDetails(Object chargesObj,Date repaymentDate,int term,Date maturityDate){
		JSONArray allCharges = new JSONArray();
		try {
			JSONArray scheduledCharges = new JSONArray();	
			int adhocCharges = 0;

			JSONArray charges  =  (JSONArray) chargesObj;
			for(int i=0;i< charges.length();i++) {		
				JSONObject chargeObj =  charges.getJSONObject(i);
				if(!chargeObj.get("type").toString().equals("Adhoc")) {
					JSONObject chargeDetail = new JSONObject();	
					chargeDetail.put("chargeType", chargeObj.get("property"));
					chargeDetail.put("chargeAmount", chargeObj.get("amount"));
					chargeDetail.put("frequency", chargeObj.get("frequency"));
					chargeDetail.put("startDate", calculateDate(chargeObj.get("startDate").toString(),term,repaymentDate,maturityDate));
					chargeDetail.put("endDate", calculateDate( chargeObj.get("endDate")==null?"R_MATURITY":chargeObj.get("endDate").toString(),term,repaymentDate,maturityDate));
					scheduledCharges.put(chargeDetail);
				}else {
					adhocCharges +=Integer.parseInt(chargeObj.get("amount").toString());
				}

			}
			allCharges.put(adhocCharges);
			allCharges.put(scheduledCharges);
		}

		catch(Exception exception){
			String errorMsg = "Transform Charges : Result" + allCharges +"Input Obj" +chargesObj + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}
		return allCharges;

	}

	/**
	 * Resolves a charge date code. "R_ARRANGEMENT" followed by an operator and a period, as in
	 * "R_ARRANGEMENT + 3M", gives today shifted by that period, not startDate shifted.
	 * "R_MATURITY", in any case, gives maturityDate. Any other code, or R_ARRANGEMENT without
	 * exactly three tokens, gives startDate, or today when startDate is null. A null code returns
	 * null.
	 */
	private static Date calculateDate(String payDate,int term,Date startDate,Date maturityDate) {
		Date todayDate = getToday().getTime();

		Date today =  startDate == null?todayDate :startDate;

		if(payDate==null)
			return null;
		if( payDate.startsWith("R_ARRANGEMENT")) {
			String[] payDates = payDate.split(" ");
			today = (payDates.length == 3) ? calculatePeriod(payDates[1], payDates[2]):today ;
		}else if(payDate.toUpperCase().equals("R_MATURITY")){
			today =maturityDate;
		}
		return today;

	}

	/**
	 * Midnight of the current day in the default time zone; both HOUR and HOUR_OF_DAY are zeroed.
	 */
	private static Calendar getToday() {

		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}

	/**
	 * Splits the period into count and unit, so "3M" gives 3 and "M"; "-" negates the count and
	 * "+" keeps it. Any other operator, or a unit addPeriod does not handle, leaves the result at
	 * today.
	 */
	private static Date calculatePeriod(String operator, String period) {
		Calendar date = getToday();
		int periodCount = Integer.parseInt(period.substring(0, period.length() - 1));
		String periodIndicator = period.substring(period.length() - 1, period.length());
		if (operator.trim().equals("-")) {
			date = addPeriod((periodCount * -1), periodIndicator);
		} else if (operator.trim().equals("+")) {
			date = addPeriod(periodCount, periodIndicator);
		}
		return date.getTime();
	}

	/**
	 * Units are Y, M, W and D, each added to today's midnight; W goes through WEEK_OF_MONTH, which
	 * Calendar.add treats as whole weeks.
	 */
	private static Calendar addPeriod(int period, String indicator) {
		Calendar date = getToday();
		switch (indicator) {
		case "Y":
			date.add(Calendar.YEAR, period);
			break;
		case "M":
			date.add(Calendar.MONTH, period);
			break;
		case "W":
			date.add(Calendar.WEEK_OF_MONTH, period);
			break;
		case "D":
			date.add(Calendar.DATE, period);
			break;
		}
		return date;
	}

	/**
	 * Builds the dated flow for the APR and edits the lists inside repaymentDetails, removing the
	 * loan start and the principal. The opening flow is the negated principal plus the Adhoc
	 * total, and every later date gets the highest repayment. So principal 1000, Adhoc 50 and
	 * three repayments of 340 give [-950, 340, 340, 340]. Each scheduled charge is then merged: a
	 * matching date adds the charge to that flow, and a new date is inserted with its amount. An
	 * exception is logged, and an empty list is returned.
	 */
	private static ArrayList<Object> getCashflowDetails(int openingFees, JSONArray fees, ArrayList<Object> repaymentDetails) 
	{
		ArrayList<Object> cashFlowResult = new ArrayList<Object>();
		try
		{
			JSONArray cashflowAmounts = new JSONArray();
			ArrayList<Date> repaymentDates = (ArrayList<Date>) repaymentDetails.get(0);
			ArrayList<Double> repaymentAmounts = (ArrayList<Double>) repaymentDetails.get(1);
			ArrayList<Date> cashflowDates = (ArrayList<Date>) repaymentDetails.get(2);

			repaymentDates.remove(0);
			cashflowAmounts.put(((repaymentAmounts.get(0) * - 1) + openingFees));
			repaymentAmounts.remove(0);
			double highestRepaymentAmount = getHighestRepaymentAmount(repaymentAmounts);
			for(int repayment = 1; repayment < cashflowDates.size(); repayment++) 
			{
				cashflowAmounts.put(highestRepaymentAmount);			
			}

			ArrayList<Date> chargeDates = new ArrayList<Date>();
			for(int charge = 0; charge < fees.length(); charge++) {
				Date startDate = (Date)fees.getJSONObject(charge).get("startDate");
				// The charge dates come from buildRepaymentDates with the "CHARGE" label, so the
				// charge start itself is the first entry.
				chargeDates = buildRepaymentDates(startDate, fees.getJSONObject(charge).get("endDate"), fees.getJSONObject(charge).get("frequency").toString(),"CHARGE");
				int index = 0;
				if(fees.getJSONObject(charge).get("startDate").equals(null)) {
					index = 1;
				}
				for (; index < chargeDates.size(); index++) 
				{
					Date chargeDate = chargeDates.get(index);
					ArrayList<Object> insertData =  insertCharges(chargeDate, cashflowDates);
					if((boolean)insertData.get(0)) 
					{
						double currentVal = (double)cashflowAmounts.get((int)insertData.get(1));
						cashflowAmounts.put((int)insertData.get(1),(currentVal + Double.parseDouble(fees.getJSONObject(charge).get("chargeAmount").toString())));
					}
					else 
					{
						cashflowDates.add((int)insertData.get(1), chargeDate);
						// Amounts are shifted one place right from the insertion point before the
						// charge is written there, keeping amounts aligned with cashflowDates:
						// [a0, a1, a2] with charge c inserted at 1 becomes [a0, c, a1, a2].
						for(int shift = cashflowAmounts.length(); shift > (int)insertData.get(1); shift--) {
							cashflowAmounts.put(shift, cashflowAmounts.get(shift - 1));
						}
						cashflowAmounts.put((int)insertData.get(1), fees.getJSONObject(charge).get("chargeAmount"));		
					}
				}
			}
			cashFlowResult.add(cashflowDates);
			cashFlowResult.add(cashflowAmounts);
		}
		catch(Exception exception) {

			String errorMsg = "Cashflow Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}
		return cashFlowResult;
	}


	static int count = 1;
	/**
	 * Scans cashflowDates in order and returns [found, position]. A date equal to the charge date,
	 * ignoring seconds and milliseconds, gives true and its index. Otherwise false comes with an
	 * insertion point: the index of the first later date, or the list size when none is later. The
	 * scan relies on cashflowDates being in ascending order.
	 */
	private static ArrayList<Object> insertCharges(Date chargeDate, ArrayList<Date> cashflowDates) {
		boolean isDateFound = false;
		Calendar compareCalendar1 = Calendar.getInstance();
		Calendar compareCalendar2 = Calendar.getInstance();
		compareCalendar1.setTime(chargeDate);
		compareCalendar1.set(Calendar.MILLISECOND, 0);
		compareCalendar1.set(Calendar.SECOND, 0);
		ArrayList<Object> result = new ArrayList<Object>();
		int datePos = 0;
		for (datePos = 0; datePos < cashflowDates.size(); datePos++) 
		{
			compareCalendar2.setTime(cashflowDates.get(datePos));
			compareCalendar2.set(Calendar.MILLISECOND, 0);
			compareCalendar2.set(Calendar.SECOND, 0);
			if(compareCalendar1.compareTo(compareCalendar2) == 0) {
				isDateFound = true;
				break;
			}
			if(chargeDate.compareTo(cashflowDates.get(datePos)) < 0) {
				break;
			}
		}
		result.add(isDateFound);
		result.add(datePos);
		return result;
	}

	/**
	 * An empty list makes Optional.get throw NoSuchElementException, which getCashflowDetails
	 * catches and logs.
	 */
	private static double getHighestRepaymentAmount(ArrayList<Double> repaymentAmounts)
	{
		Double f = repaymentAmounts.stream().max(Double::compare).get();
		return f;

	}

	// calculate APR
	private static double calculateAPR(Object cashflowDatesObj, Object cashFlowAmountsObj, double currRate, String dayBasis){

		ArrayList<Date> cashflowDates = (ArrayList<Date>) cashflowDatesObj;
		JSONArray cashFlowAmounts = (JSONArray) cashFlowAmountsObj;
		double calcAPR = 0.0;
		calcAPR = calculateAPRForGivenRate(cashflowDates, cashFlowAmounts, currRate, dayBasis);
		double error = 0.0001;
		try {
			calcAPR = decimalRoundOff((calcAPR), 4);

			while(Math.abs(calcAPR - currRate) > error)
			{
				currRate = calcAPR;
				calcAPR = calculateAPRForGivenRate(cashflowDates, cashFlowAmounts, currRate, dayBasis);
			}
			calcAPR = decimalRoundOff((calcAPR), 4);

		} catch (Exception exception) {
			String errorMsg = "APR Calulation Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
		}

		return calcAPR;

	}

	/**
	 * Evaluates the net present value of the flows at currRate percent and its derivative with
	 * respect to the rate. Flow i is discounted by (1 + r)^(days/daysInYear), counted from the
	 * first date; the first flow is undiscounted, with zero derivative. The next estimate is r +
	 * (NPV / NPV') × (NPV / first flow − 1), returned in percent.
	 */
	private static double calculateAPRForGivenRate(ArrayList<Date> cashflowDates, JSONArray cashFlowAmounts, double currRate, String dayBasis) {

		double netCashflowNPV = 0;
		double netCashflowDerivative = 0;
		ArrayList<Double> cashflowNPV = new ArrayList<Double>();
		ArrayList<Double> cashflowDerivative = new ArrayList<Double>();

		cashflowNPV.add(0, Double.parseDouble((cashFlowAmounts.get(0).toString())));

		cashflowDerivative.add(0, Double.parseDouble("0"));

		for(int i = 1; i < cashflowDates.size(); i++){
			Calendar startDate = Calendar.getInstance();
			Calendar currentDate = Calendar.getInstance();
			startDate.setTime(cashflowDates.get(0));
			currentDate.setTime(cashflowDates.get(i));
			int[] daysCalculated = daysCalculator(startDate.getTime(), currentDate.getTime(), dayBasis);
			int noOfDays = daysCalculated[0];
			int daysInYear = daysCalculated[1];
			double cashFlowAmt = Double.parseDouble(cashFlowAmounts.get(i).toString());

			double cashflowNPVValue = cashFlowAmt/(Math.pow((1 + currRate/100), ((double)noOfDays/daysInYear)));
			cashflowNPV.add(cashflowNPVValue);

			double cashflowDerivativeVal = -1 * ((double)noOfDays/daysInYear) * (cashFlowAmt/(Math.pow((1 + currRate/100), (1 + ((double)noOfDays/daysInYear)))));

			cashflowDerivative.add(cashflowDerivativeVal);
		}

		for(int i = 0; i < cashflowNPV.size(); i++){
			netCashflowNPV += cashflowNPV.get(i);
		}

		for(int i = 0; i < cashflowDerivative.size(); i++){
			netCashflowDerivative += cashflowDerivative.get(i);
		}

		double cashFlowAmt = Double.parseDouble((cashFlowAmounts.get(0)).toString());
		double apr = (currRate/100 + (netCashflowNPV / netCashflowDerivative) *((netCashflowNPV/cashFlowAmt) - 1)) * 100;

		return apr;
	}

	/**
	 * Rounds half up at the given scale on the exact binary value of the double. 1.25 at scale 1
	 * gives 1.3, but 2.675 at scale 2 gives 2.67, because the double holding 2.675 is slightly
	 * below it.
	 */
	private static double decimalRoundOff(double value, int numberOfDigitsAfterDecimalPoint) {

		BigDecimal bigDecimal = new BigDecimal(value);
		bigDecimal = bigDecimal.setScale(numberOfDigitsAfterDecimalPoint,  BigDecimal.ROUND_HALF_UP);
		return bigDecimal.doubleValue();

	}

}
