/*
 * Carries out the server-side steps of an onboarding application. Each service method reads its
 * inputs from a JSON request or from the map CommonUtils builds out of the Object[] input array,
 * loads the stored application as entity items through the storage delegate, and builds payloads
 * for the user, accounts, payment or JM delegates. Identifiers that come back, such as party ids,
 * CIFs, account numbers and payment references, are written back into the stored application, and
 * later steps read them from there: createAccount refuses an empty primary-applicant CIF, and the
 * payment, fulfilment and profile-upgrade methods read AccountNumber values from the stored
 * product selection. Lists the backend takes as text (phones, identities, addresses, accounts,
 * co-applicants) are JSON arrays turned into strings with every double quote replaced by a single
 * quote. Most service methods turn failures into a returned Result carrying error params instead
 * of throwing.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.AccountsBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PaymentBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.impl.AccountsBusinessDelegateImpl;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.dto.ProductDTO;
import com.fendenor.onboarding.dto.WorkspaceDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.transact.ProductLine;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.EnvironmentConfigurationsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the logger. Every method fetches its business delegates from
 * DBPAPIAbstractFactoryImpl on each call and keeps request data in local variables, so calls share
 * data only through the stored application, the session and the delegates' backends.
 */
public class WorkflowResourceImpl  implements WorkflowResource{
	private final Logger logger = LogManager.getLogger(WorkflowResourceImpl.class);


	/**
	 * Updates ApplicationID and ApplicationStatus in DBX.
	 */
	@Override
	public Result updateDbxApplicationStatus(JSONObject request) throws Exception {
		// ApplicationId, ApplicationStatus and AuthToken must all be present, since getString and
		// get throw JSONException for a missing key and nothing here catches it. The delegate's
		// reply is only logged: once the update call returns, the caller gets the fixed success
		// Result from constructSuccessResult whatever that reply contains.
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		String applicationId = request.getString("ApplicationId");
		String applicationStatus = request.getString("ApplicationStatus");
		JSONObject result = dbxUserBusinessDelegate.updateApplicationStatusCallback(applicationId, applicationStatus,
				request.get("AuthToken").toString());
		logger.info("DBXUpdateSuccess" + result);
		return constructSuccessResult();
	}

	/**
	 * Builds the address DTO from addressObj and sends it with the request's dbxUserId and
	 * AuthToken. The empty string is returned whenever the update call returns; a missing key or a
	 * delegate failure comes out as an exception instead of a return value.
	 */
	@Override
	public String updateAddressInDbx(JSONObject idObj, JSONObject request, JSONObject addressObj) throws Exception {
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		dbxUserBusinessDelegate.updateAddress(contructAddressDTO(addressObj),
				request.get("dbxUserId").toString(), request.get("AuthToken").toString());
		return "";
	}

	/**
	 * All six keys must exist, because JSONObject.get throws JSONException for a missing key. A
	 * key holding JSON null is accepted and becomes the text "null" through toString, and a number
	 * is turned into text too, so a ZipCode given as 12345 is stored as "12345".
	 */
	private AddressInfoDTO contructAddressDTO(JSONObject addressInfo) {
		AddressInfoDTO addressInfoDTO = new AddressInfoDTO();
		addressInfoDTO.setAddressLine1(addressInfo.get("AddressLine1").toString());
		addressInfoDTO.setAddressLine2(addressInfo.get("AddressLine2").toString());
		addressInfoDTO.setState(addressInfo.get("State").toString());
		addressInfoDTO.setCity(addressInfo.get("City").toString());
		addressInfoDTO.setCountry(addressInfo.get("Country").toString());
		addressInfoDTO.setZipCode(addressInfo.get("ZipCode").toString());
		return addressInfoDTO;
	}



	/**
	 * Returns the new account ids in product order: two products giving A1 and A2 return "A1,A2",
	 * and an empty product list returns "". If one creation fails the exception propagates, and
	 * accounts already opened during this call are not reported back to the caller.
	 */
	@Override
	public String createProduct(JSONObject request) throws Exception {
		AccountsBusinessDelegate t24ProductCreationBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(AccountsBusinessDelegate.class);
		// ProductSelection arrives as a JSON string, so it is parsed before Products.Product is
		// read; CommonUtils.covertJsonObjectToJsonArray hands the loop a JSONArray to iterate.
		JSONObject productSelection = new JSONObject(request.getString("ProductSelection"));
		JSONArray products = CommonUtils.covertJsonObjectToJsonArray(productSelection.getJSONObject("Products").get("Product"));
		// One account is opened in the banking core for the request's customer per product; the
		// new account ids are answered comma separated.
		String applicantCif = getCustomerId(request);
		List<String> accountIds = new ArrayList<>();
		       // The request object is changed as a side effect: CurrencyId and Product_id are
		       // overwritten on every pass, so after a EUR product and then a USD product the
		       // request is left holding USD and the last product's id. Each element must be a
		       // JSONObject with ProductCurrency and ProductId, or the cast or getString throws.
		       for (Object product : products) {
			JSONObject item = (JSONObject) product;
			request.put("CurrencyId", item.getString("ProductCurrency"));
			request.put("Product_id", item.getString("ProductId"));
			ProductDTO productDTO = new ProductDTO();
			productDTO.setApplicantCif(applicantCif);
			productDTO.setProductId(item.getString("ProductId"));
			productDTO.setCurrencyId(item.getString("ProductCurrency"));
			accountIds.add(t24ProductCreationBusinessDelegate.createAccount(productDTO));
		       }
		
		return String.join(",", accountIds);
	}

	

	@Override
	public Result customerUpdate(JSONObject request) throws Exception {
		AccountsBusinessDelegateImpl t24CustomerUpdateBusinessDelegate = new AccountsBusinessDelegateImpl();
		JSONObject resultJSON = new JSONObject();
		if ((int) resultJSON.get("httpStatusCode") == 200)
			return CommonUtils.getResultObjectFromJSONObject(resultJSON);
		else
			throw new OnBoardingException(ErrorCodeEnum.ERR_73209);
	}

	/**
	 * Converts a JSON object holding httpStatusCode 200 and opstatus 0 into a Result through
	 * CommonUtils; updateDbxApplicationStatus and updateDbxFundingStatus return it on success.
	 */
	public Result constructSuccessResult() throws OnBoardingException {
		Result successResult = new Result();
		JSONObject successJson = new JSONObject();
		successJson.put("httpStatusCode", 200);
		successJson.put("opstatus", 0);
		successResult = CommonUtils.getResultObjectFromJSONObject(successJson);
		return successResult;
	}

	/**
	 * Parses the formData string and walks a fixed chain of nested objects from Root down to
	 * Applicant.PersonalInfo. Each level and each of the six fields must exist, or getJSONObject
	 * and get throw JSONException, which is not caught here. DoB fills the date of birth and
	 * CountryCode the mobile country code; values are copied as text without checks.
	 */
	protected PersonalInfoDTO populatePersonalInfoDTO(JSONObject dcRequest) throws OnBoardingException {
		PersonalInfoDTO personalInfoDTO = new PersonalInfoDTO();	
		JSONObject payload = new JSONObject(dcRequest.getString("formData"));
		
		JSONObject personalData = (((payload.getJSONObject("Root")
				.getJSONObject("AvokaSmartForm")).getJSONObject("Application")).getJSONObject("Applicant")).getJSONObject("PersonalInfo");
		personalInfoDTO.setFirstName(personalData.get("FirstName").toString());
		personalInfoDTO.setLastName(personalData.get("LastName").toString());
		personalInfoDTO.setDateOfBirth(personalData.get("DoB").toString());
		personalInfoDTO.setEmail(personalData.get("Email").toString());
		personalInfoDTO.setMobileCountryCode((personalData.get("CountryCode").toString()));
		personalInfoDTO.setMobileNumber(
				(personalData.get("MobileNumber").toString()));
	

		return personalInfoDTO;
	}
	
	
	/**
	 * Writes the caller's TransactionStatus, with the consent fields when given, into the stored
	 * application and then reports a completed milestone to analytics. A typed OnBoardingException
	 * keeps its own code in the Result, while any other exception becomes ERR_75106; nothing is
	 * thrown to the caller from inside the try.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result submitApplication(String methodId, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) throws OnBoardingException {
		com.konylabs.middleware.dataobject.Result result = new com.konylabs.middleware.dataobject.Result();
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("applicationId");
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			payload.put("TransactionStatus", inputParams.get("TransactionStatus"));
			// The consent fields are stored only as a pair: both keys must be in the input map
			// with non-null values, so a ConsentIdentifier sent without AcceptanceStatus leaves
			// both out of the payload.
			if (inputParams.containsKey("ConsentIdentifier") && inputParams.containsKey("AcceptanceStatus") && inputParams.get("ConsentIdentifier")!=null && inputParams.get("AcceptanceStatus")!=null) {
				payload.put("ConsentIdentifier", inputParams.get("ConsentIdentifier"));
				payload.put("AcceptanceStatus", inputParams.get("AcceptanceStatus"));
			}
			// TransactionStatus is always put, even when the input lacks it; JSONObject.put with a
			// null value stores no key, so the payload then carries only any consent fields.
			storageBusinessDelegate.updateTransactionStatus(entityDefintionCode, applicationId, payload);
			result = CommonUtils.withSuccessParams(result);
			// Analytics runs after the status is stored and after the result is marked successful.
			// sendEventstoAnalytics absorbs a DBPApplicationException, but any other exception
			// from it reaches the generic catch below and turns the result into ERR_75106 although
			// the update was already written.
			sendEventstoAnalytics(request);
		}catch(OnBoardingException onBoardingException) {
			result = CommonUtils.withErrorParams(onBoardingException.updateResultObject(result));
		} catch (Exception exception) {
			logger.error("Error in JMCallbackActionResourceImpl : submitApplication : "+exception.toString());
			result = CommonUtils.withErrorParams(ErrorCodeEnum.ERR_75106.updateResultObject(result));
		}
		return result;
	}
	
	/**
	 * Fires an asynchronous Milestone event with sub_type Completed through the
	 * SEND_ANALYTICS_EVENTS service, passing the request for context and null as the first
	 * argument. A DBPApplicationException is logged with its stack trace and not rethrown, so that
	 * failure does not reach the caller.
	 */
	private void sendEventstoAnalytics(DataControllerRequest request) {
		
		try {
			Map<String, Object> MilestoneRequestParameters = new HashMap<String, Object>();
			MilestoneRequestParameters.put("eventType", "Milestone");
			MilestoneRequestParameters.put("sub_type", "Completed");
			OnboardingServices.SEND_ANALYTICS_EVENTS.invokeAsyncService(null, MilestoneRequestParameters, request);
		} catch (DBPApplicationException e) {
			logger.error("Error in sendEventstoAnalytics :" + e.getMessage(), e);

		}
		
	}
	
	/**
	 * IsExistingCustomer is compared to YES ignoring case: Yes or yes selects DBX_LOGIN_LINK, and
	 * any other value, No or an empty string included, selects DBX_ENROLL_LINK. The link is read
	 * from the environment configuration of the given event data; a missing IsExistingCustomer key
	 * throws JSONException before any lookup.
	 */
	protected String populateOLBLink(JSONObject request, EventData eventData ) {
		JSONObject payload = new JSONObject(request.getString("formData"));
		String isExistingCustomer = (payload.getJSONObject("Root")
				.getJSONObject("AvokaSmartForm")).getJSONObject("Application").get("IsExistingCustomer").toString();
		String OLBLink= null;
		
		if(isExistingCustomer.equalsIgnoreCase("YES")) {
			  OLBLink = EnvironmentConfigurationsHandler.getValue("DBX_LOGIN_LINK", eventData);
		}else {
			 OLBLink = EnvironmentConfigurationsHandler.getValue("DBX_ENROLL_LINK", eventData);
		}

		return OLBLink;
	}

	
	/**
	 * Returns the applicant's DoB exactly as held in formData, with no reformatting.
	 * updateApplicationStatus builds its own challenge answer from the application id, a dash and
	 * the party id or CIF instead.
	 */
	protected String getSaveChallengeAnswer(JSONObject request ) {
		JSONObject payload = new JSONObject(request.getString("formData"));
		
		JSONObject personalData = (((payload.getJSONObject("Root")
				.getJSONObject("AvokaSmartForm")).getJSONObject("Application")).getJSONObject("Applicant")).getJSONObject("PersonalInfo");
		
		return personalData.get("DoB").toString();
	}



	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" gives true
	 * while "yes" or "1" gives false. A missing backendType key throws JSONException from
	 * getString rather than returning false.
	 */
	@Override
	public boolean isPartyMSEnabled(JSONObject request) {
		return Boolean.parseBoolean(request.getString("backendType"));
	}


	/**
	 * Asks the user delegate to map the request's dbxUserId, authorised with its AuthToken, to the
	 * backend core customer id; createProduct uses the answer as the applicant CIF for every
	 * product it opens.
	 */
	@Override
	public String getCustomerId(JSONObject request) throws Exception {
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		
		return dbxUserBusinessDelegate.hitDBXBackEndIdentifierForCorCustomerId(request.get("dbxUserId").toString(),
				request.get("AuthToken").toString());
	}
	
	/**
	 * ApplicationId comes from the request parameters and the auth token from CommonUtils, not
	 * from a JSON body.
	 */
	@Override
	public String getApplicationStatus(DataControllerRequest request) throws Exception {
		String applicationId=request.getParameter("ApplicationId");
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		String status=dbxUserBusinessDelegate.getApplicationStatus(applicationId, 
				CommonUtils.getKonyAuthToken(request));
		String actualStatus=null;
		// The delegate's status is collapsed into two values: Approved or Denied in any letter
		// case become Done, and every other status, such as Submitted, becomes InProgress.
		if(status.equalsIgnoreCase("Approved") || status.equalsIgnoreCase("Denied")) {
			actualStatus= "Done";
		}else {
			actualStatus= "InProgress";
		}
		return actualStatus;
	}
	
	/**
	 * Opens the core account for one selected product, named by ProductRef, of a stored
	 * application. ApplicationId and ProductRef are required and give ERR_73202 when absent;
	 * CdPlanId is used only when the matching product has a CD selection. The primary applicant
	 * named in MetaData supplies the CIF and the BranchReference passed as company id. Typed
	 * OnBoardingException codes reach the Result unchanged, while any other failure, such as a
	 * missing JSON key, becomes ERR_77227.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createAccount(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		try {
			Result result = new Result();
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			String productRef = inputParams.get("ProductRef");
			String cdPlanId = inputParams.get("CdPlanId");
			if(applicationId==null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if(productRef==null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");

			JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems,
					metadata.getString("PrimaryApplicant"));
			String applicantCif = primaryApplicantObj.getString("CIF");
			String companyId=primaryApplicantObj.getString("BranchReference");
			// CoApplicants must exist as an array, since getJSONArray throws otherwise. Each
			// element is an entity name looked up again in entityItems and reduced to its CIF and
			// Type; an empty array gives the string "[]".
			JSONArray coApplicantArray = metadata.getJSONArray("CoApplicants");
			JSONArray coApplicants = new JSONArray();
			coApplicantArray.forEach(item -> {
				JSONObject coApplicantObj = CommonUtils.getEntityDataByName(entityItems, (String) item);
				coApplicants.put(new JSONObject()
				.put("cif", coApplicantObj.getString("CIF"))
				.put("type", coApplicantObj.getString("Type")));
			});

			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			// ProductSelection is checked before the CIF. The CIF was read above with getString,
			// so a missing CIF key has already thrown and ends as ERR_77227; only a present but
			// empty CIF reaches ERR_74103.
			if (productSelectionObject == null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);

				
			if (StringUtils.isEmpty(applicantCif)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_74103);
			}
			JSONArray products = productSelectionObject.getJSONArray("Products");

			// The co-applicant list travels as text with double quotes swapped for single quotes,
			// so an entry {"cif":"100","type":"T"} is sent as {'cif':'100','type':'T'}.
			createAccounts(applicantCif,coApplicants.toString().replaceAll("\"", "'"), products,companyId, productRef,cdPlanId,
					request, applicationId);
			return CommonUtils.withSuccessParams(result);
		}
		catch (OnBoardingException e) 
		{
			logger.error("Error in CreateAccount :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		}
		catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_77227);
			logger.error("Error in CreateAccount :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}
	
	/**
	 * Issues a credit card for the product named by ProductRef, capped by the optional CreditLimit
	 * input. A missing ApplicationId raises ERR_73211 and a missing ProductRef ERR_73212, but both
	 * catch blocks below log the error and return ERR_78006, so every failure, those two included,
	 * reaches the caller as ERR_78006.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createCreditCard(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		try {
			Result result = new Result();
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			String productRef = inputParams.get("ProductRef");
			String creditLimit = inputParams.get("CreditLimit");
			if (applicationId==null) 
				throw new OnBoardingException(ErrorCodeEnum.ERR_73211);
			if(productRef==null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73212);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONArray entityItems = storageBusinessDelegate
					.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems,
					metadata.getString("PrimaryApplicant"));
			// The primary applicant's DigitalProfileId is the suffix of the PersonalInfo_ and
			// AddressInfo_ entity names read next, and is also sent as the card's userId;
			// BranchReference becomes bankName.
			String digitalProfileId = primaryApplicantObj.getString("DigitalProfileId");
			String companyId = primaryApplicantObj.getString("BranchReference"); 

			JSONObject personalInfo= CommonUtils.getEntityDataByName(entityItems,
					"PersonalInfo_" + digitalProfileId);
			JSONObject addressInfo= CommonUtils.getEntityDataByName(entityItems,
					"AddressInfo_" + digitalProfileId);	
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			if (productSelectionObject == null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);

			JSONArray products = productSelectionObject.getJSONArray("Products");
			
			createCreditCards(products,personalInfo,addressInfo ,productRef,creditLimit,companyId,digitalProfileId,request);
			return CommonUtils.withSuccessParams(result);
		} catch (OnBoardingException e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78006);
			logger.error("Error in Creating Credit Card in createCreditCard methos :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78006);
			logger.error("Error in Creating Credit Card in createCreditCard methos :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}
	
	/**
	 * Sends one card request per product whose ProductRef equals productRefparam ignoring case;
	 * products without ProductRef are skipped. Each payload carries the card product name, the
	 * holder's name and billing address built from the stored entities, the lower of the two
	 * credit limits, the configured currency code and the protection flag. Any failure is logged
	 * and rethrown as ERR_78006.
	 */
	private void createCreditCards(JSONArray products,JSONObject personalInfo,JSONObject addressInfo,String productRefparam,String creditLimit,String companyId,String customerId,DataControllerRequest request) throws Exception {
		
		try {
			String currencyCode = fetchCurrencyCodeConfiguration();
			// These values live outside the product loop, so when two products match, a Yes for
			// protection or a CARD.LIMIT read for the first also applies to the second;
			// productName carries over the same way when the second has no ProductName.
			String isCardProtectionEnabled = "false";
			// 2147483647 is held as a float and rounds to 2147483648 (2.14748365E9); when neither
			// CreditLimit nor CARD.LIMIT is given, that value is what Math.min sends as
			// creditLimit.
			float userCreditLimit = 2147483647;
			// When CreditLimit is absent the selected CARD.LIMIT is sent. Example: CreditLimit
			// "5000" with CARD.LIMIT "3,000" sends 3000.0.
			float parsedCreditLimit = userCreditLimit;
			String productName=productRefparam;
			if(creditLimit!=null)
				parsedCreditLimit = Float.parseFloat(creditLimit);
			for(Object item :products){
				JSONObject product = (JSONObject)item;
				if(product.has("ProductRef"))
				{
					if(productRefparam.equalsIgnoreCase(product.getString("ProductRef")))
					{	
						JSONObject payload = new JSONObject();
						// The holder name is FirstName, a space, then LastName: "A" and "B" give
						// "A B"; with only LastName present the name starts with a space, as in "
						// B".
						String cardHoldeName="";
						String billingAddress="";
						if(product.has("ProductName")){
							productName=product.getString("ProductName");
						}
						if(personalInfo.has("FirstName") && personalInfo.get("FirstName")!=null) {
							cardHoldeName+=personalInfo.get("FirstName").toString();
						}
						if(personalInfo.has("LastName") && personalInfo.get("LastName")!=null) {
							cardHoldeName+=" "+personalInfo.get("LastName").toString();
						}
						if(addressInfo.has("AddressLine1") && addressInfo.get("AddressLine1")!=null) {
							billingAddress+=addressInfo.getString("AddressLine1");
						}
						if(addressInfo.has("AddressLine2") && addressInfo.get("AddressLine2")!=null) {
							billingAddress+=","+addressInfo.getString("AddressLine2");
						}
						if(addressInfo.has("City") && addressInfo.get("City")!=null) {
							billingAddress+=","+addressInfo.getString("City");
						}
						if(addressInfo.has("State") && addressInfo.get("State")!=null) {
							billingAddress+=","+addressInfo.getString("State");
						}
						if(addressInfo.has("Zipcode") && addressInfo.get("Zipcode")!=null) {
							billingAddress+=","+addressInfo.getString("Zipcode");
						}
						if(addressInfo.has("Country") && addressInfo.get("Country")!=null) {
							billingAddress+=","+addressInfo.getString("Country");
						}
						// The feature list must follow the FeatureSelection.Features.Feature
						// shape, ending in an array of objects; getJSONObject or getJSONArray
						// throws on any other shape. Only two FeatureIds matter: CARD.PROTECTION
						// with a SelectedValue of exactly Yes turns protection on, and CARD.LIMIT
						// with a non-blank SelectedValue sets the feature limit.
						if(product.has("FeatureSelection") && product.get("FeatureSelection")!=null) {
							JSONObject productFeatures = product.getJSONObject("FeatureSelection");
							if(productFeatures.has("Features") && productFeatures.get("Features")!=null) {
								JSONObject features = productFeatures.getJSONObject("Features");
								if(features.has("Feature") && features.get("Feature")!=null) {
									JSONArray featureList = features.getJSONArray("Feature");
									if(featureList!=null && featureList.length()>0) { 
										for(Object featureValue : featureList) {
											JSONObject featureObject = (JSONObject)featureValue;
											if(featureObject.has("FeatureId") && featureObject.get("FeatureId")!=null) {
												String fetaureId = featureObject.get("FeatureId").toString();
												if(fetaureId.equals("CARD.PROTECTION") && featureObject.has("SelectedValue") && featureObject.get("SelectedValue")!=null) {
													if(featureObject.get("SelectedValue").toString().equals("Yes")) {
														isCardProtectionEnabled="true";
													}	
												}
												// Commas are removed before parsing, so "3,000"
												// becomes 3000.0; a later CARD.LIMIT entry in the
												// same list overwrites an earlier one.
												if(fetaureId.equals("CARD.LIMIT") && featureObject.has("SelectedValue") && StringUtils.isNotBlank(featureObject.get("SelectedValue").toString())) {
													String creditLimitUser = featureObject.get("SelectedValue").toString();
													creditLimitUser=creditLimitUser.replace(",", "");
													userCreditLimit=Float.parseFloat(creditLimitUser);
												}				
											}
										}
									}				
								}		
							}
						}
						payload.put("cardProductName", productName);
						payload.put("userId", customerId);
						// Math.min sends whichever limit is lower; a limit that was never given
						// keeps the float maximum, so it cannot win against one that was.
						payload.put("creditLimit", Math.min(parsedCreditLimit, userCreditLimit));
						payload.put("bankName", companyId);
						payload.put("cardHolderName", cardHoldeName);
						payload.put("currencyCode", currencyCode);
						payload.put("billingAddress", billingAddress);
						payload.put("creditCardProtection", isCardProtectionEnabled);
						DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
								.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
								.getBusinessDelegate(DBXUserBusinessDelegate.class);
						JSONObject creatCreditCardResponse = dbxUserBusinessDelegate.createDbxCreditCard(payload);
						// A reply with no opstatus counts as success; only an opstatus present
						// with text other than "0" raises ERR_78007.
						if (creatCreditCardResponse.has("opstatus") && !(creatCreditCardResponse.get("opstatus").toString().equals("0"))) {
							throw new OnBoardingException(ErrorCodeEnum.ERR_78007);
						}
					}
				}
			}
					
		}catch (OnBoardingException e) {
			// Both catches log the specific code, such as ERR_78007 or one from
			// fetchCurrencyCodeConfiguration, and then replace it with ERR_78006.
			logger.error("Error while Creating Credit Card in createCreditCards method :" + e.getMessage(), e);
			throw new OnBoardingException(ErrorCodeEnum.ERR_78006);
		} catch (Exception e) {
			logger.error("Error while Creating Credit Card in createCreditCards method " + e.getMessage(), e);
			throw new OnBoardingException(ErrorCodeEnum.ERR_78006);
		}
		
	}
	
	/**
	 * Reads CURRENCY_CODE from the retail configuration bundle through FETCH_CONFIGURATIONS.
	 * optString yields "" when Configuration has no value key, so an unset code is sent as an
	 * empty currencyCode rather than failing, while a missing Configuration object throws and
	 * becomes ERR_79006. A DBPApplicationException keeps its own code and message in the
	 * OnBoardingException thrown.
	 */
	private String fetchCurrencyCodeConfiguration() throws OnBoardingException {

		try {
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			requestParameters.put("bundle_name", "Retail Origination_Infinity");
			requestParameters.put("config_key", "CURRENCY_CODE");
			JSONObject configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			String value = (configValue.getJSONObject("Configuration")).optString("value");
			return value;

		} catch (DBPApplicationException e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(), e.getDBPError().getErrorMessage());
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_79006);
		}
		
	}

	/**
	 * Creates at most one account for each product whose ProductRef matches productRefparam
	 * ignoring case, and stores each new number at once through updateAccountNumber, before the
	 * next product. Both branches first look at the product's AccountNumber and skip creation when
	 * the loaded data already shows a number. Nothing is caught here; createAccount maps what
	 * propagates.
	 */
	public void createAccounts(String applicantCif, String coApplicants,JSONArray products,String companyId,
			String productRefparam,String cdPlanIdparam, DataControllerRequest request, String applicationId) throws Exception {

		AccountsBusinessDelegate accountsBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(AccountsBusinessDelegate.class);
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);

		for (Object item : products) {
			JSONObject product = (JSONObject) item;
			if(productRefparam.equalsIgnoreCase(product.getString("ProductRef"))){
				// A product with CDSelection keeps AccountNumber as an object keyed by CD plan id,
				// such as {"12":"ACC1"}, which getCreditAccountId and
				// checkAccountNumbersForProducts read the same way; optJSONObject gives null when
				// that value is absent or is not an object.
				if (product.has("CDSelection")){
					JSONObject currentAccountNumberJson = product.optJSONObject("AccountNumber");
					JSONArray cdPlans = product.getJSONObject("CDSelection")
					.getJSONObject("CDPlans").getJSONArray("CDPlan");
					for (Object cdPlan : cdPlans) {
						JSONObject cdPlanJson = (JSONObject) cdPlan;
						// optInt gives 0 for a missing or non-numeric CDPlanId, and the != 0 test
						// skips such plans before cdPlanIdparam is parsed. Integer.valueOf throws
						// NumberFormatException for a null or non-numeric CdPlanId, ending as
						// ERR_77227. With CdPlanId "12" and plans 11 then 12, plan 11 is passed
						// over and plan 12 is handled, after which the loop stops.
						int cdPlanId = cdPlanJson.optInt("CDPlanId");
						if(cdPlanId!=0 && cdPlanId == Integer.valueOf(cdPlanIdparam)){
							// When AccountNumber already holds a key for the matched plan id, such
							// as "12", the loop stops without creating an account.
							if(currentAccountNumberJson!=null && (currentAccountNumberJson == null || currentAccountNumberJson.has(String.valueOf(cdPlanId))))
								break;
							String accountNumber = accountsBusinessDelegate.createAccount(getProductDTO(applicantCif,coApplicants, product, cdPlanJson,companyId));
							JSONObject payload = new JSONObject();
							payload.put("ProductRef", productRefparam);
							payload.put("CDPlanId", cdPlanIdparam);
							payload.put("AccountNumber", accountNumber);
							storageBusinessDelegate.updateAccountNumber(entityDefintionCode, applicationId, payload);
							break;
						}
					}	
				} else {
					// A non-CD product must carry an AccountNumber key, since getString throws
					// otherwise; only a blank value such as "" or " " leads to a new account.
					// CDPlanId is still put and may be null, in which case JSONObject.put leaves
					// the key out.
					String currentAccountNumber = product.getString("AccountNumber");
					if(StringUtils.isBlank(currentAccountNumber)){
						String accountNumber = accountsBusinessDelegate.createAccount(getProductDTO(applicantCif,coApplicants, product, null,companyId));
						JSONObject payload = new JSONObject();
						payload.put("ProductRef", productRefparam);
						payload.put("CDPlanId", cdPlanIdparam);
						payload.put("AccountNumber", accountNumber);
						storageBusinessDelegate.updateAccountNumber(entityDefintionCode, applicationId, payload);
					}
				}
			}
		}	
	}

	/**
	 * Builds the DTO sent to createAccount: ProductRef becomes the product id and
	 * ProductCurrencyId the currency, and the product line starts as ACCOUNTS. When
	 * FeatureSelection is present its Features.Feature array is passed along, and both nested
	 * levels must exist. A CD plan switches the line to DEPOSITS and adds Term and the
	 * DepositAmount with commas removed, so "10,000" becomes "10000".
	 */
	public ProductDTO getProductDTO(String applicantCif,String coApplicants, JSONObject product, JSONObject cdPlan,String companyId)
			throws Exception {
		ProductDTO productDTO = new ProductDTO();
		productDTO.setApplicantCif(applicantCif);
		productDTO.setCoApplicantCif(coApplicants);
		productDTO.setCurrencyId(product.getString("ProductCurrencyId"));
		productDTO.setProductId(product.getString("ProductRef"));
		productDTO.setProductLine(ProductLine.ACCOUNTS);
		productDTO.setCompanyId(companyId);
		if (product.has("FeatureSelection") && product.get("FeatureSelection")!=null) 
			productDTO.setFeatures(product.getJSONObject("FeatureSelection")
				.getJSONObject("Features")
				.getJSONArray("Feature"));

		if (cdPlan != null) {
			productDTO.setProductLine(ProductLine.DEPOSITS);
			productDTO.setTerm(cdPlan.getString("Term"));
			productDTO.setAmount(StringUtils.replace(cdPlan.getString("DepositAmount"), ",", ""));
		}
		return productDTO;
	}

	/**
	 * Resolves a party id in two lookups: first to the user record, whose dbxUserId is read, then
	 * from that user id to the core customer id. Any failure in either step, typed or not, is
	 * rethrown as ERR_75312 and the original exception is not attached.
	 */
	public String getCoreIdfromPartyId(String partyId,String authToken) throws OnBoardingException {
		try {
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			JSONObject customerdetails= dbxUserBusinessDelegate.getUserIdAndUserNameWithPartyId(partyId,authToken);
			String  customerId= customerdetails.get("dbxUserId").toString();
			String coreId=dbxUserBusinessDelegate.hitDBXBackEndIdentifierForCorCustomerId(customerId,authToken);
			return coreId;
		} catch(OnBoardingException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75312);
		}
		catch (Exception exception) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75312);
		}

	}

	/**
	 * Looks up the user name for a digital profile; every failure, whatever its type, is rethrown
	 * as ERR_75317 without the original cause.
	 */
	@Override
	public String getUserNameFromCustomer(String digitalProfileId,String authToken) throws OnBoardingException {
		try {
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			return dbxUserBusinessDelegate.getUserName(digitalProfileId,authToken);
			
		} catch(OnBoardingException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75317);
		}
		catch (Exception exception) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75317);
		}
	}
	
	
	
	/**
	 * Registers one applicant, named by DigitalProfileId, as a customer and stores the returned
	 * party id and CIF against that applicant in the application. The payload comes from the
	 * applicant's PersonalInfo_, IdentityInfo_, AddressInfo_ and ApplicantMetaData_ entities, plus
	 * the lead's gender and the employment details when configuration asks for them. Empty
	 * ApplicationId gives ERR_73202, empty DigitalProfileId ERR_74103, a reply with neither id
	 * ERR_77230, and any other exception ERR_77226.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createCustomer(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		com.konylabs.middleware.dataobject.Result result = new com.konylabs.middleware.dataobject.Result();
		try {
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String applicationId = inputMap.get("ApplicationId");
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONObject requestPayload = new JSONObject();
			if (StringUtils.isEmpty(applicationId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if (StringUtils.isEmpty(digitalProfileId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_74103);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			// Status AutoApproved or Approved, matched with exact case, makes the customer ACTIVE;
			// anything else, an empty or missing Status included, makes it PROSPECT.
			// updateCustomer compares ignoring case instead.
			String applicationStatus=metadata.optString("Status");
			if (StringUtils.equalsAny(applicationStatus, "AutoApproved", "Approved")) {
				requestPayload.put("status", "ACTIVE");
			} else {
				requestPayload.put("status", "PROSPECT");
			}
			JSONObject personalInfo = CommonUtils.getEntityDataByName(entityItems,
					"PersonalInfo_" + digitalProfileId);
			// userType is Retail unless the entity definition code is exactly SMEOnboarding, which
			// gives SME.
			requestPayload.put("userType", "Retail");
			if(StringUtils.equals(entityDefintionCode, "SMEOnboarding")) {
				requestPayload.put("userType", "SME");
			}
			requestPayload.put("dateOfBirth", personalInfo.getString("DateOfBirth"));
			requestPayload.put("lastName", personalInfo.getString("LastName"));
			requestPayload.put("firstName", personalInfo.getString("FirstName"));
			String phoneNumber = personalInfo.getString("MobileNumber");
			// Only the country code is trimmed; the phone number is sent as stored. The phone
			// entry is fixed as primary with the Home extension.
			String phoneCountryCode = personalInfo.getString("MobileCountryCode").trim();
			JSONObject phoneNumberObject = new JSONObject().put("Extension", "Home")
					.put("isPrimary", "1").put("phoneNumber",phoneNumber)
					.put("phoneCountryCode",phoneCountryCode);
			JSONArray phoneNumbersJSON = new JSONArray().put(phoneNumberObject);
			String phoneString = phoneNumbersJSON.toString();
			// The array is sent as text with double quotes turned into single quotes, so
			// [{"phoneNumber":"555"}] becomes [{'phoneNumber':'555'}]; a double quote inside a
			// value is swapped too.
			phoneString = phoneString.replaceAll("\"", "'");
			requestPayload.put("phoneNumbers", phoneString);
			requestPayload.put("email", personalInfo.getString("Email"));
			JSONObject identityInfo = CommonUtils.getEntityDataByName(entityItems,
					"IdentityInfo_" + digitalProfileId);
			// All seven identity keys must exist, as getString throws for any missing one. Issue
			// and expiry dates go out as stored, whereas updateCustomer converts them to
			// MM-dd-yyyy.
			requestPayload.put("TaxId", identityInfo.getString("TaxIdNum"));
			String identityType = identityInfo.getString("IDType");
			String identityNumber = identityInfo.getString("IdNumber");
			String issuingState = identityInfo.getString("IssuedState");
			String issuingCountry = identityInfo.getString("IssuedCountry");
			String issueDate = identityInfo.getString("IssuedDate");
			String expiryDate = identityInfo.getString("ExpirationDate");
			JSONObject identityObject = new JSONObject().put("IssuingState", issuingState)
					.put("IssuingCountry", issuingCountry)
					.put("IdentityNumber", identityNumber)
					.put("IdentityType", identityType)
					.put("IssueDate", issueDate)
					.put("ExpiryDate", expiryDate);
			JSONArray identitiesJSON = new JSONArray().put(identityObject);
			String identitiesString = identitiesJSON.toString();
			identitiesString = identitiesString.replaceAll("\"", "'");
			requestPayload.put("identities", identitiesString);
			JSONObject addressInfo = CommonUtils.getEntityDataByName(entityItems,
					"AddressInfo_" + digitalProfileId);
			// The stored address uses the key Zipcode, and its City and State are sent as City_id
			// and Region_id; the entry is marked primary, Home, Physical and MailingAddress.
			String addrLine1 = addressInfo.getString("AddressLine1");
			String addrLine2 = addressInfo.getString("AddressLine2");
			String cityId = addressInfo.getString("City");
			String regionId = addressInfo.getString("State");
			String zipCode = addressInfo.getString("Zipcode");
			String countryid = addressInfo.getString("Country");
			JSONObject addressObject = new JSONObject()
					.put("addrLine1", addrLine1)
					.put("addrLine2", addrLine2)
					.put("City_id", cityId)
					.put("Region_id", regionId)
					.put("ZipCode", zipCode)
					.put("countryCode", countryid).put("isPrimary", "1")
					.put("Addr_type", "Home")
					.put("communicationNature", "Physical")
					.put("communicationType", "MailingAddress");
			JSONArray addressJSON = new JSONArray().put(addressObject);
			String addressString = addressJSON.toString();
			addressString = addressString.replaceAll("\"", "'");
			requestPayload.put("addresses", addressString);
			JSONObject applicantObject = CommonUtils.getEntityDataByName(entityItems,
					"ApplicantMetaData_" + digitalProfileId);
			String companyId = applicantObject.getString("BranchReference");
			requestPayload.put("companyId", companyId);
			// optString sends "" when the applicant metadata has no account id, while
			// BranchReference above is required and throws when absent.
			requestPayload.put("accountId", applicantObject.optString("SFDCAccountId"));
			requestPayload.put("id", digitalProfileId);
			// Gender is added only when the applicant has a LeadId and the lead entry holds
			// gender; getLeadEntryByLeadId returns an empty object on any failure, so an
			// unreadable lead only leaves gender out.
			if(applicantObject.has("LeadId")){
				String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
				JSONObject leadEntry = getLeadEntryByLeadId(applicantObject.getString("LeadId"),
						leadEntityDefinitionCode);
				if (leadEntry.has("gender")) {
					requestPayload.put("gender", leadEntry.get("gender"));
				}
			}
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			JSONObject productList = CommonUtils.getEntityDataByName(entityItems, "ProductSelection");
			JSONObject employmetAdressesObject = new JSONObject();
			// When a selected product's group is in the configured INCOME_EMPLOYMENT_REQUIRED
			// list, the IncomeEmployment_ entity is read and eight employment fields are sent,
			// each "" when blank, with EmploymentStatus falling back to Unemployed. occupationType
			// is sent only when present. MonthlyIncome and Salary lose their commas, so "4,500" is
			// sent as "4500".
			if(isEmploymentDetailsRequired(productList, entityDefintionCode)) {
				JSONObject employmentInfo = CommonUtils.getEntityDataByName(entityItems,
						"IncomeEmployment_" + digitalProfileId);
				String hoursPerWeek="";
				String monthlyincome="";
				String employerName="";
				String salaryFrequency="";
				String salary="";
				String employmentTypeId="";
				String occupationType="";
				String employerOfficePhoneCode="";
				String employerOfficePhone="";
				if(employmentInfo.has("HoursPerWeek") && employmentInfo.get("HoursPerWeek")!=null 
						&& StringUtils.isNotBlank(employmentInfo.get("HoursPerWeek").toString())) {
					hoursPerWeek = employmentInfo.get("HoursPerWeek").toString();
				}
				if(employmentInfo.has("MonthlyIncome") && employmentInfo.get("MonthlyIncome")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("MonthlyIncome").toString())) {
					monthlyincome = employmentInfo.get("MonthlyIncome").toString();
					monthlyincome=monthlyincome.replace(",", "");
				}
				if(employmentInfo.has("OrganizationName")&& employmentInfo.get("OrganizationName")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("OrganizationName").toString())) {
					employerName = employmentInfo.get("OrganizationName").toString();
				}
				if(employmentInfo.has("IncomePeriod")&& employmentInfo.get("IncomePeriod")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("IncomePeriod").toString())) {
					salaryFrequency = employmentInfo.get("IncomePeriod").toString();
				}
				if(employmentInfo.has("Salary")&& employmentInfo.get("Salary")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("Salary").toString())) {
					salary = employmentInfo.get("Salary").toString();
					salary=salary.replace(",", "");
				}
				if(employmentInfo.has("EmploymentStatus")&& employmentInfo.get("EmploymentStatus")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("EmploymentStatus").toString())) {
					employmentTypeId=employmentInfo.get("EmploymentStatus").toString();
				}else {
					employmentTypeId="Unemployed";
				}
				if(employmentInfo.has("Occupation")&& employmentInfo.get("Occupation")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("Occupation").toString())) {
					occupationType = employmentInfo.get("Occupation").toString();
					requestPayload.put("occupationType",occupationType);
				}
				if(employmentInfo.has("CountryCode")&& employmentInfo.get("CountryCode")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("CountryCode").toString())) {
					employerOfficePhoneCode = employmentInfo.get("CountryCode").toString();
				}
				if(employmentInfo.has("PhoneNumber")&& employmentInfo.get("PhoneNumber")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("PhoneNumber").toString())) {
					employerOfficePhone = employmentInfo.get("PhoneNumber").toString();
				}
				requestPayload.put("hoursPerWeek",hoursPerWeek);
				requestPayload.put("monthlyIncome", monthlyincome);			
				requestPayload.put("employerName", employerName);
				requestPayload.put("employerOfficePhoneCode", employerOfficePhoneCode);	
				requestPayload.put("employerOfficePhone", employerOfficePhone);
				requestPayload.put("salaryFrequency", salaryFrequency);
				requestPayload.put("salary", salary);
				requestPayload.put("employmentTypeId", employmentTypeId);
				JSONObject address = null;
				if(employmentInfo.has("Address") && employmentInfo.get("Address")!=null
						&& StringUtils.isNotBlank(employmentInfo.get("Address").toString())) {
					// Address is itself a JSON string inside the employment entity and is parsed
					// here; malformed text throws and the whole call ends as ERR_77226.
					address = new JSONObject(employmentInfo.get("Address").toString());
				}
				String buildingName="";
				String countryCode="";
				String postalOrZipCode="";
				String flatNumber="";
				String countrySubdivision="";
				String town="";
				// The office address counts as present only when Country or ZipCode is found; City
				// and the address lines alone do not add it. AddressLine1 is sent as flatNumber
				// and AddressLine2 as buildingName.
				Boolean isAddressPresent=false;
				if(address!=null) {
					if(address.has("AddressLine1")&&address.get("AddressLine1")!=null) {
						flatNumber = address.get("AddressLine1").toString();
					}
					if(address.has("AddressLine2")&&address.get("AddressLine2")!=null) {
						buildingName = address.get("AddressLine2").toString();
					}
					if(address.has("City")&&address.get("City")!=null) {
						town = address.get("City").toString();
					}
					if(address.has("Country")&&address.get("Country")!=null) {
						countryCode = address.get("Country").toString();
						isAddressPresent=true;
					}
					if(address.has("State")&&address.get("State")!=null) {
						countrySubdivision = address.get("State").toString();
					}
					if(address.has("ZipCode")&&address.get("ZipCode")!=null) {
						postalOrZipCode = address.get("ZipCode").toString();
						isAddressPresent=true;
					}
				}
				if(isAddressPresent) {
					employmetAdressesObject.put("buildingName", buildingName);
					employmetAdressesObject.put("countryCode", countryCode);
					employmetAdressesObject.put("postalOrZipCode", postalOrZipCode);
					employmetAdressesObject.put("flatNumber", flatNumber);
					employmetAdressesObject.put("countrySubdivision", countrySubdivision);
					employmetAdressesObject.put("town", town);
					employmetAdressesObject.put("addresstype", "Office");
					employmetAdressesObject.put("communicationNature", "Physical");
					employmetAdressesObject.put("communicationType", "MailingAddress");
				}
			}
			// employerAddresses is sent in every case, as the one-element text [{}] when
			// employment details were not required or no office address was found.
			JSONArray employerAddressJSON = new JSONArray().put(employmetAdressesObject);
			String employerAddressString = employerAddressJSON.toString();
			employerAddressString = employerAddressString.replaceAll("\"", "'");
			requestPayload.put("employerAddresses", employerAddressString);
			JSONObject serviceResponse = dbxBusinessDelegate.createCustomer(requestPayload);
			// Success needs a non-blank coreCustomerId or partyID; the other may be missing and is
			// then stored as "", so a reply of {"partyID":"P1"} stores party P1 with an empty CIF.
			if (StringUtils.isAllBlank(serviceResponse.optString("coreCustomerId"),
					serviceResponse.optString("partyID")))
				throw new OnBoardingException(ErrorCodeEnum.ERR_77230);
			String partyId = serviceResponse.optString("partyID", "");
			String cif = serviceResponse.optString("coreCustomerId", "");
			storageBusinessDelegate.updatePartyIdentifier(entityDefintionCode, applicationId, digitalProfileId, partyId,
					cif);
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in create Customer :" + e.getMessage(), e);
			result = CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_77226);
			logger.error("Error in create Customer :" + e.getMessage(), e);
			result = CommonUtils.withErrorParams(obException.constructResultObject());
		}
		return result;
	}
	
	/**
	 * Reads the Lead section of the lead entity in JSON form and parses the entry string of its
	 * first entity item. Exceptions are logged and swallowed, and every path without a first item
	 * ends in a new empty object, so callers get either the entry or {} and never null.
	 */
	private JSONObject getLeadEntryByLeadId(String leadId, String leadEntityDefinitionCode) {

		try {
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
	
			JSONObject responseObj = storageBusinessDelegate.getSectionByType(leadEntityDefinitionCode, leadId,
					"Lead", "JSON");
		
			if (responseObj.has("entityItems")) {
				JSONArray entityItemArray = responseObj.getJSONArray("entityItems");
				if (entityItemArray.length() != 0) {
					JSONObject responseObj2 = (JSONObject) entityItemArray.get(0);
					String entry = responseObj2.getString("entry");
					return new JSONObject(entry);
				}
			}

		} catch (Exception e) {
			logger.error("Error in getting lead entityItem :" + e.getMessage(), e);
		}

		return new JSONObject();

	}
	
	/**
	 * Finds the applicant's LeadId in ApplicantMetaData_, asks the user delegate to delete the
	 * backend identifier tied to that lead and digital profile, then deletes the prospect in the
	 * lead store with reason COMPLETED.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result deleteLead(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		com.konylabs.middleware.dataobject.Result result = new com.konylabs.middleware.dataobject.Result();
		try {
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String applicationId = inputMap.get("ApplicationId");
			String digitalProfileId = inputMap.get("DigitalProfileId");
			// The form code saved in the session decides the entity definition; without it
			// ApplicationType Retail maps to onboarding and SME to SMEOnboarding, and any other
			// type leaves it unset for the lookup below.
			String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			if (StringUtils.isEmpty(entityDefinitionCode)) {
				String applicationType = inputMap.get("ApplicationType");
				if (StringUtils.equals(applicationType, "Retail")) {
					entityDefinitionCode = "onboarding";
				} else if (StringUtils.equals(applicationType, "SME")) {
					entityDefinitionCode = "SMEOnboarding";
				}
			}
			String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
			// ApplicationId and DigitalProfileId fall back to the request parameters
			// Application_id and DigitalProfileId when missing from the input map; ERR_73202 or
			// ERR_74103 follows only if both sources are empty.
			if(StringUtils.isEmpty(applicationId)) {
				applicationId=request.getParameter("Application_id");
			}
			if(StringUtils.isEmpty(digitalProfileId)) {
				digitalProfileId=request.getParameter("DigitalProfileId");
			}
			if (StringUtils.isEmpty(applicationId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if (StringUtils.isEmpty(digitalProfileId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_74103);
			
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefinitionCode, applicationId);
			JSONObject applicantMetaData = CommonUtils.getEntityDataByName(entityItems,
					"ApplicantMetaData_" + digitalProfileId);
			String prospectId = applicantMetaData.getString("LeadId");
			String deletedReason = "COMPLETED";
			
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			// The backend identifier is deleted before the lead. If the lead deletion then fails,
			// the first deletion has already happened and the call still reports ERR_78015.
			dbxBusinessDelegate.hitDBXBackEndIdentifierDeleteWithLeadId(prospectId, digitalProfileId,CommonUtils.getKonyAuthToken(request));
			JSONObject leadResponse = storageBusinessDelegate.deleteProspectInLead(leadEntityDefinitionCode, prospectId, deletedReason, applicationId);
			logger.debug("LeadResponse"+leadResponse);
			// && binds tighter than ||, so this reads as (opstatus present and not 0) or
			// dbpErrCode present; getInt throws for a non-numeric opstatus, which the generic
			// catch also reports as ERR_78015.
			if (leadResponse.has("opstatus") && leadResponse.getInt("opstatus") != 0 || leadResponse.has("dbpErrCode"))
				throw new OnBoardingException(ErrorCodeEnum.ERR_78015);
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in deleteLead: " + e.getMessage(), e);
			result = CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78015);
			logger.error("Error in delete Lead :" + e.getMessage(), e);
			result = CommonUtils.withErrorParams(obException.constructResultObject());
		}
		return result;
	}
	
	/**
	 * Reads INCOME_EMPLOYMENT_REQUIRED from the retail bundle, or from the SME bundle when the
	 * code is exactly SMEOnboarding, and returns true at the first product whose ProductGroupRef
	 * is in that comma-separated list; false means no product matched. A DBPApplicationException
	 * keeps its code, and any other failure, such as a missing Products array, becomes ERR_79006.
	 */
	private Boolean isEmploymentDetailsRequired(JSONObject productList, String entityDefintionCode) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			requestParameters.put("bundle_name", "Retail Origination_Infinity");
			if(entityDefintionCode.equals("SMEOnboarding")) {
				requestParameters.put("bundle_name", "SME Origination_Infinity");
			}
			requestParameters.put("config_key", "INCOME_EMPLOYMENT_REQUIRED");
			JSONObject configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			String value = (configValue.getJSONObject("Configuration")).optString("value");
			// split does not trim, so a value of "A, B" yields "A" and " B" and group B does not
			// match. contains compares with the object get returns, so only a string
			// ProductGroupRef can match, and an empty value yields [""], which matches only an
			// empty group.
			List<String> requiredProduct = Arrays.asList(value.split(","));
			
			JSONArray productArray = productList.getJSONArray("Products");
			for(Object item : productArray) {
				JSONObject product = (JSONObject)item;
				if(product.has("ProductGroupRef")&&requiredProduct.contains(product.get("ProductGroupRef"))) {
					return true;
				}
			}
		}
		catch (DBPApplicationException e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(), e.getDBPError().getErrorMessage());
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_79006);
		}
		
		return false;
	}
	
	/**
	 * Sends the stored applicant data to an existing customer named by PartyId or CIF; at least
	 * one is required (ERR_74103) and each given one is included. The start date, date of birth
	 * and identity dates are converted from yyyy-MM-dd to MM-dd-yyyy, so 1990-04-25 becomes
	 * 04-25-1990. An opstatus other than "0" or any dbpErrCode in the reply gives ERR_77228, and
	 * other exceptions ERR_77226.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result updateCustomer(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		// The input map is built outside the try, so a failure there propagates to the caller
		// instead of becoming an error Result.
		Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
		JSONObject updateCustomerPayload = new JSONObject();
		try {
			String  partyId= inputMap.get("PartyId");
			String  CIF= inputMap.get("CIF");
			String applicationId = inputMap.get("ApplicationId");
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			if (StringUtils.isEmpty(applicationId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if (StringUtils.isAllEmpty(partyId,CIF))
				throw new OnBoardingException(ErrorCodeEnum.ERR_74103);
			if(StringUtils.isNotEmpty(partyId)) {
				updateCustomerPayload.put("partyID", partyId);
			}
			if(StringUtils.isNotEmpty(CIF)) {
				updateCustomerPayload.put("coreCustomerID", CIF);
			}
			// A PartyId wins over a CIF. The applicant holding that id gives the digital profile id,
			// the suffix of the PersonalInfo_, IdentityInfo_ and AddressInfo_ entities below.
			String backendId = StringUtils.isNotEmpty(partyId) ? partyId : CIF;
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			String startDate = metadata.optString("StartDate");
			if(StringUtils.isNotEmpty(startDate)) {
				updateCustomerPayload.put("startDate", CommonUtils.
												convertDateFormat(startDate, "yyyy-MM-dd","MM-dd-yyyy"));
			}
			String applicationStatus=metadata.optString("Status");
			// No status is sent when MetaData has none; otherwise AutoApproved or Approved in any
			// letter case gives ACTIVE and any other value PROSPECT.
			if(StringUtils.isNotEmpty(applicationStatus)) {
			if (!applicationStatus.equalsIgnoreCase("AutoApproved") && !applicationStatus.equalsIgnoreCase("Approved")) {
				updateCustomerPayload.put("status", "PROSPECT");
			} else {
				updateCustomerPayload.put("status", "ACTIVE");
			}
			}
			JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems, metadata.getString("PrimaryApplicant"));
			// optJSONArray hands back the stored CoApplicants array itself when present, so put
			// appends the primary applicant to that loaded array; without CoApplicants a new array
			// holds only the primary. Each applicant's PartyId, or CIF when no PartyId was given,
			// is compared to backendId, and a match switches backendId to that applicant's
			// DigitalProfileId. If none matches, the raw PartyId or CIF stays and is used as the
			// entity suffix.
			for (Object applicant : metadata.optJSONArray("CoApplicants", new JSONArray()).put(metadata.getString("PrimaryApplicant"))) {
				JSONObject applicantObj = CommonUtils.getEntityDataByName(entityItems, (String) applicant);
				if (backendId.equals(applicantObj.optString(StringUtils.isNotEmpty(partyId) ? "PartyId" : "CIF")))
					backendId = applicantObj.getString("DigitalProfileId");
			}
			String companyId = primaryApplicantObj.getString("BranchReference");
			updateCustomerPayload.put("companyId", companyId);
			JSONObject personalInfo = CommonUtils.getEntityDataByName(entityItems,
					"PersonalInfo_" + backendId);
			String dateOfBirth = personalInfo.getString("DateOfBirth");
			if(StringUtils.isNotEmpty(dateOfBirth)) {
				updateCustomerPayload.put("dateOfBirth", CommonUtils.convertDateFormat(dateOfBirth, "yyyy-MM-dd","MM-dd-yyyy"));
			}
			updateCustomerPayload.put("LastName", personalInfo.getString("LastName"));
			updateCustomerPayload.put("FirstName", personalInfo.getString("FirstName"));
			JSONObject identityInfo = CommonUtils.getEntityDataByName(entityItems,
					"IdentityInfo_" + backendId);
			updateCustomerPayload.put("TaxId", identityInfo.getString("TaxIdNum"));
			String identityType = identityInfo.getString("IDType");
			String identityNumber = identityInfo.getString("IdNumber");
			String issuingState = identityInfo.getString("IssuedState");
			String issuingCountry = identityInfo.getString("IssuedCountry");
			String issueDate = identityInfo.getString("IssuedDate");
			String expiryDate = identityInfo.getString("ExpirationDate");
			if(StringUtils.isNotEmpty(issueDate)) {
				issueDate=CommonUtils.convertDateFormat(issueDate, "yyyy-MM-dd","MM-dd-yyyy");
			}
			if(StringUtils.isNotEmpty(expiryDate)) {
				expiryDate=CommonUtils.convertDateFormat(expiryDate, "yyyy-MM-dd","MM-dd-yyyy");		
			}
			JSONObject identityObject = new JSONObject()
					.put("IssuingState", issuingState)
					.put("IssuingCountry", issuingCountry)
					.put("IdentityNumber", identityNumber)
					.put("IdentityType", identityType)
					.put("IssueDate", issueDate)
					.put("ExpiryDate", expiryDate);
			JSONArray identitiesJSON = new JSONArray().put(identityObject);
			String identitiesString = identitiesJSON.toString();
			identitiesString = identitiesString.replaceAll("\"", "'");
			updateCustomerPayload.put("identities", identitiesString);
			String emailId = personalInfo.getString("Email");
			// The email goes out as a one-entry list named EmailIds with the Personal extension,
			// unlike createCustomer's single email field.
			JSONObject emailObject = new JSONObject().put("isPrimary", "1")
					.put("Extension", "Personal").put("value", emailId);
			JSONArray emailIdsJSON = new JSONArray().put(emailObject);
			String emailString = emailIdsJSON.toString();
			emailString = emailString.replaceAll("\"", "'");
			updateCustomerPayload.put("EmailIds", emailString);
			String phoneNumber = personalInfo.getString("MobileNumber");
			String phoneCountryCode = personalInfo.getString("MobileCountryCode").trim();
			JSONObject phoneNumberObject = new JSONObject()
					.put("Extension", "Personal")
					.put("isPrimary", "1")
					.put("phoneNumber", phoneNumber)
					.put("phoneCountryCode", phoneCountryCode);
			JSONArray phoneNumbersJSON = new JSONArray().put(phoneNumberObject);
			String phoneString = phoneNumbersJSON.toString();
			phoneString = phoneString.replaceAll("\"", "'");
			updateCustomerPayload.put("phoneNumbers", phoneString);
			JSONObject addressInfo = CommonUtils.getEntityDataByName(entityItems,
					"AddressInfo_" + backendId);
			String addrLine1 = addressInfo.getString("AddressLine1");
			String addrLine2 = addressInfo.getString("AddressLine2");
			String cityId = addressInfo.getString("City");
			String regionId = addressInfo.getString("State");
			String zipCode = addressInfo.getString("Zipcode");
			String countryid = addressInfo.getString("Country");
			// Addr_type here is ADR_TYPE_CURRENT, without the communication fields createCustomer
			// adds; the stored Zipcode is sent as ZipCode.
			JSONObject addressObject = new JSONObject().put("addrLine1", addrLine1)
					.put("addrLine2", addrLine2).put("City_id", cityId)
					.put("Region_id", regionId).put("ZipCode", zipCode).put("countryCode", countryid)
					.put("isPrimary", "1")
					.put("Addr_type", "ADR_TYPE_CURRENT");
			JSONArray addressJSON = new JSONArray().put(addressObject);
			String addressString = addressJSON.toString();
			addressString = addressString.replaceAll("\"", "'");
			updateCustomerPayload.put("Addresses", addressString);
			logger.info("updateCustomer payload : "+updateCustomerPayload);
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			// The delegate answers with a string that must be valid JSON: text that does not parse
			// throws and ends as ERR_77226, not ERR_77228.
			String dbxUpdateCustomerResponse = dbxUserBusinessDelegate.dbpUpdateCustomer(updateCustomerPayload);
			JSONObject updateCustomerResponse = new JSONObject(dbxUpdateCustomerResponse);
			if (updateCustomerResponse.has("opstatus") && !(updateCustomerResponse.get("opstatus").toString().equals("0"))) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_77228);
			}
			if(updateCustomerResponse.has("dbpErrCode")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_77228);
			}
			logger.info("Update Customer Respponse from Dbp service "+dbxUpdateCustomerResponse);
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in Update Customer :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_77226);
			logger.error("Error in Update Customer :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}


	/**
	 * Reads fundingStatus and applicationId from the request parameters rather than the input
	 * array; a null, empty or blank applicationId gives ERR_73021, while fundingStatus is passed
	 * on even when null. Failures are returned through constructResultObject without
	 * withErrorParams, unlike most methods here.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result updateDbxFundingStatus(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) throws Exception {
		try {
			String fundingStatus = request.getParameter("fundingStatus");
			String applicationId = request.getParameter("applicationId");
			if (applicationId == null || applicationId.trim().isEmpty())
				throw new OnBoardingException(ErrorCodeEnum.ERR_73021);
			JSONObject updateStatusPayload = new JSONObject();
			updateStatusPayload.put("ApplicationId", applicationId);
			updateStatusPayload.put("FundingStatus", fundingStatus);
			logger.info("dbxUserBusinessDelegate - updateFundingStatus Method is called with payload " + updateStatusPayload);
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			dbxUserBusinessDelegate.updateFundingStatus(applicationId, fundingStatus,
					CommonUtils.getKonyAuthToken(request));
			return constructSuccessResult();
		} catch (OnBoardingException e) {
			logger.error("Error in Updating Funding status :" + e.getMessage(), e);
			return e.constructResultObject();
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_75302);
			logger.error("Error in Updating Funding status :" + e.getMessage(), e);
			return obException.constructResultObject();
		}
	}
	
	/**
	 * Pays from the applicant's own debit account through executeIntraPayment, by passing false
	 * for outsideAccount.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result executeIntraPaymentInstruction(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		return executePaymentInstruction(inputArray, request, false);
	}

	/** Pays the chosen funding item once: from an own account, or from its outside account through ExecutePayment. */
	private Result executePaymentInstruction(Object[] inputArray, DataControllerRequest request, boolean outsideAccount) {
		// Loads the application, picks the Funding entry for ProductRef, narrowed by CdPlanId when
		// given, and pays it only if it has no PaymentReference yet, so a repeated call once a
		// reference is stored returns success without paying. With no CdPlanId the first entry for
		// ProductRef is used. No entry at all makes get(0) or findFirst().get() throw, and the
		// call ends as ERR_78001.
		try {
			Result result = new Result();
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			String productRef = inputParams.get("ProductRef");
			String cdPlanId = inputParams.get("CdPlanId");
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			String authToken = CommonUtils.getKonyAuthToken(request);
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			JSONObject fundingObj = CommonUtils.getEntityDataByName(entityItems, "Funding");
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems,
					metadata.getString("PrimaryApplicant"));
			String applicantCif = primaryApplicantObj.getString("CIF");
			JSONArray fundingProductArray = fundingObj.getJSONArray("FundingProducts");
			String companyId = primaryApplicantObj.getString("BranchReference");
			// The filtering runs on parallel streams, but collect keeps encounter order and
			// findFirst returns the first match in that order, so the pick matches a sequential
			// scan of the stored list.
			List<Object> fundingProductList = StreamSupport.stream(fundingProductArray.spliterator(), true)
					.filter(item -> ((JSONObject) item).optString("FundingProductId").equals(productRef))
					.collect(Collectors.toList());
			JSONObject fundingItem;
			if (StringUtils.isNotEmpty(cdPlanId)) {
				fundingItem = (JSONObject) fundingProductList.parallelStream()
						.filter(item -> ((JSONObject) item).optString("FundingCDPlanId").equals(cdPlanId))
						.findFirst().get();
			} else {
				fundingItem = (JSONObject) fundingProductList.get(0);
			}
			// An empty reference means the payment call returned none; performIntraPayment then
			// stores nothing, and ERR_75617 is raised.
			if (StringUtils.isEmpty(fundingItem.optString("PaymentReference"))) {
				String paymentReference = performIntraPayment(fundingItem, productSelectionObject, request, companyId,
						applicationId, applicantCif, authToken, outsideAccount);
			
				if(StringUtils.isEmpty(paymentReference))
					throw new OnBoardingException(ErrorCodeEnum.ERR_75617);						
			}
			return CommonUtils.withSuccessParams(result);
		} catch (OnBoardingException e) {
			logger.error("Error in executeIntraPaymentInstruction :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78001);
			logger.error("Error in executeIntraPaymentInstruction :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}
	
	/**
	 * Builds the funding DTO, makes the payment and, when a reference comes back, stores it with
	 * the item's FundingProductId and FundingCDPlanId. The write follows the payment, so a failed
	 * or reference-less payment leaves storage unchanged.
	 */
	private String performIntraPayment(JSONObject fundingProductItem, JSONObject productSelectionObject,
			DataControllerRequest request, String companyId,String applicationId,  String coreCustomerId, 
			String authToken, boolean outsideAccount) throws DBPApplicationException, Exception {
		
		FundingDTO fundingDTO = constructFundingDTOforPayment(fundingProductItem, productSelectionObject, companyId, coreCustomerId, authToken);
		PaymentBusinessDelegate paymentBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(PaymentBusinessDelegate.class);
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
		// ExecutePayment returns the reference directly; executeIntraPayment returns JSON whose
		// Payment_reference field is read, "" when absent.
		String paymentReference = outsideAccount ? paymentBusinessDelegate.ExecutePayment(fundingDTO, authToken)
				: paymentBusinessDelegate.executeIntraPayment(fundingDTO).optString("Payment_reference");
		if(!StringUtils.isEmpty(paymentReference)) {
			JSONObject payload = new JSONObject();
			payload.put("ProductRef", fundingProductItem.optString("FundingProductId"));
			payload.put("CdPlanId", fundingProductItem.optString("FundingCDPlanId"));
			payload.put("PaymentReference", paymentReference);
			storageBusinessDelegate.updatePaymentReference(entityDefintionCode, applicationId, payload);
		}
		return paymentReference;
	}
	
	/**
	 * The primary applicant's CIF, passed as coreCustomerId, is looked up to get the user name and
	 * dbxUserId, each "" when missing. Debit details are copied with optString, while
	 * FundingAmount and FundingCurrency must exist. Without a credit account number no DTO is
	 * returned and ERR_73202 is thrown.
	 */
	private FundingDTO constructFundingDTOforPayment(JSONObject fundingProductItem, JSONObject productSelectionObject,
			String companyId, String coreCustomerId, String authToken) throws Exception	{
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		JSONObject result = dbxUserBusinessDelegate.getUserIdAndUserNameWithPartyId(coreCustomerId, authToken);
		String debitAccountId = fundingProductItem.optString("DebitAccount");
		String fundingProductId=fundingProductItem.optString("FundingProductId");
		String fundingCdPlanId=fundingProductItem.optString("FundingCDPlanId");
		FundingDTO fundingDTO = new FundingDTO();
		fundingDTO.setUserName(result.optString("userName"));
		fundingDTO.setCustomerId(result.optString("dbxUserId"));
		fundingDTO.setCoreCustomerId(coreCustomerId);
		fundingDTO.setDebitAccount(debitAccountId);
		fundingDTO.setDebitIBAN(fundingProductItem.optString("DebitIBAN"));
		fundingDTO.setDebitRoutingNumber(fundingProductItem.optString("DebitRoutingNumber"));
		fundingDTO.setBankName(fundingProductItem.optString("BankName"));
		// Commas are stripped from the amount, so "1,250.00" becomes "1250.00".
		fundingDTO.setFundingAmount(
				StringUtils.replace(fundingProductItem.getString("FundingAmount"), ",", ""));
		fundingDTO.setFundingCurrency(fundingProductItem.getString("FundingCurrency"));
		fundingDTO.setCompanyId(companyId);
		
		String creditAccountId = getCreditAccountId(productSelectionObject, fundingProductId, fundingCdPlanId);
		if(StringUtils.isNotEmpty(creditAccountId)) {
			// Prefix the credit account with the company code carried by the debit account
			if (StringUtils.contains(debitAccountId,"-")) {
				// A debit account "ABC-123" with credit account "456" gives "ABC-456"; a debit
				// account without a dash leaves the credit account as read.
				String companycode = StringUtils.substringBefore(debitAccountId, "-");
				creditAccountId=companycode+"-"+creditAccountId;
			}
			fundingDTO.setCreditAccount(creditAccountId);
			return fundingDTO;
		}
		else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			
		}
	}
	
	/**
	 * Finds the first product whose ProductRef equals fundingProductId with exact case, unlike the
	 * case-insensitive match in createAccounts; no such product makes get throw
	 * NoSuchElementException. A missing AccountNumber throws JSONException rather than returning
	 * empty, so the caller's empty check catches only a stored empty string.
	 */
	private String getCreditAccountId(JSONObject productSelectionObject, String fundingProductId, String fundingCdPlanId){
		JSONArray products = productSelectionObject.getJSONArray("Products");
		JSONObject selectedProduct = (JSONObject) StreamSupport.stream(products.spliterator(), true).filter(item -> ((JSONObject)item).getString("ProductRef").equals(fundingProductId))
			.findFirst().get();
		if(StringUtils.isNotEmpty(fundingCdPlanId)) {
			JSONObject accountNumberJSON = selectedProduct.getJSONObject("AccountNumber");
			// For a CD plan the number sits under the plan id, so {"12":"ACC1"} with plan "12"
			// gives ACC1; otherwise AccountNumber is read as a plain string.
			return accountNumberJSON.getString(fundingCdPlanId);
		}
		return selectedProduct.getString("AccountNumber");
	}
	

	/**
	 * Pays from the outside account through ExecutePayment; executeManualPaymentInstruction takes
	 * the same path with the same flag.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result executeInterPaymentInstruction(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		return executePaymentInstruction(inputArray, request, true);
	}

	/**
	 * Same call as executeInterPaymentInstruction: the manual instruction also passes true and
	 * pays through ExecutePayment.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result executeManualPaymentInstruction(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		return executePaymentInstruction(inputArray, request, true);
	}

	/**
	 * Extends the workflow session timeout for the current application.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result updateWorkflowTimeOut(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		// The session DTO is assembled from the request by CommonUtils.getApplicationJMSessionDTO;
		// typed failures keep their code, other exceptions become ERR_75104.
		try {
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(request);
			jmBusinessDelegate.updateWorkflowTimeOut(jmsObject);
			return CommonUtils.withSuccessParams(new Result());			
		} catch (OnBoardingException e) {
			logger.error("Error in Updating worklfow timeout :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());

		} catch (Exception e) {
			logger.error("Error in Updating worklfow timeout :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_75104.constructResultObject());

		}
	}

	/**
	 * Creates a workspace task for the given email and tracking code.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createWorkspaceTask(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		// email and trackingCode are passed on as given, null included, and the delegate's JSON
		// reply becomes the success Result's content. Typed failures keep their code and other
		// exceptions become ERR_75107.
		try {
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String email = inputMap.get("email");
			String trackingCode = inputMap.get("trackingCode");
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(JMBusinessDelegate.class);
			WorkspaceDTO workspaceDTO = new WorkspaceDTO();
			workspaceDTO.setContactEmailAddress(email);
			workspaceDTO.setTransRefNumber(trackingCode);
			JSONObject jsonResponse = jmBusinessDelegate.createWorkspaceTask(workspaceDTO);
			return CommonUtils.withSuccessParams(CommonUtils.getResultObjectFromJSONObject(jsonResponse));
		}catch(OnBoardingException e) {
			logger.error("Error in createWorkspaceTask :"+e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());

		}catch(Exception e) {
			logger.error("Error in createWorkspaceTask :"+e.getMessage(), e);
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_75107.constructResultObject());

		}
	}

	/**
	 * Updates the application status in Journey Manager and stores the new session details.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result updateApplicationStatus(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		try
		{
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String status = inputMap.get("Status");
			String applicationId = inputMap.get("Application_id");
			// isAllEmpty is true only when both are empty, so one missing value passes this check:
			// Status "X" with no Application_id goes on to the delegate calls.
			if (StringUtils.isAllEmpty(status, applicationId)) 
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(JMBusinessDelegate.class);
			JSONObject transactionDetails = jmBusinessDelegate.getTransactionDetails(applicationId);
			// dataExtracts must be a non-empty array, since getJSONObject(0) throws otherwise, and
			// the call then ends as ERR_75104.
			JSONObject dataExtracts = transactionDetails.getJSONArray("dataExtracts").getJSONObject(0);
			String  partyId= dataExtracts.optString("PartyID");
			String  cif= dataExtracts.optString("CIF");
			String backendId = StringUtils.isNotEmpty(partyId) ? partyId : cif;
			// PartyID wins over CIF: application A1 with party P9 gives "A1-P9", and with neither
			// the answer is "A1-". The new session id, request key and this answer are saved to
			// the session below.
			String saveChallengeAnswer = applicationId+"-"+backendId;
			JMSessionDTO jmsObject = new JMSessionDTO();
			jmsObject.setFormCode(EnvironmentConfiguration.JOURNEYMANAGER_FORM_NAME.getValue(request));
			jmsObject.setTrackingId(applicationId);
			jmsObject.setSaveChallengeAnswer(saveChallengeAnswer);
			JMSessionDTO newJmsObject = jmBusinessDelegate.updateApplicationStatus(jmsObject, status);
			CommonUtils.setApplicationInfoToSession(request, applicationId, newJmsObject.getJSESSIONID(),
					newJmsObject.getRequestKey(),
					saveChallengeAnswer);
			com.konylabs.middleware.dataobject.Result result = new Result();
			result.addParam(new Param("Application_id", applicationId));
			return CommonUtils.withSuccessParams(result);
		} catch(OnBoardingException e) {
			logger.error("Error in updateApplicationStatus :"+e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		}catch (Exception e) {
			logger.error("Error in updateApplicationStatus :"+e.getMessage(), e);
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_75104.constructResultObject());
		}
	}
	
	
	
	/**
	 * The method returns the Spotlight Configurations
	 * 
	 * @param methodID
	 * @param inputArray
	 * @param request
	 * @param response
	 * @return the integer spotlight config value for the given bundle and key
	 */
	@Override
	public Result fetchSpotlightConfiguration(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		// bundle_name and config_key are forwarded unchanged, null included. A
		// DBPApplicationException keeps its code and message; any other exception returns the
		// Result with error params but no error code.
		Result result = new Result();
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String bundleName = inputParams.get("bundle_name");
			String configKey = inputParams.get("config_key");
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			requestParameters.put("bundle_name", bundleName);
			requestParameters.put("config_key", configKey);
			JSONObject configurations = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			// optInt returns 0 when the value is missing or not a number, so "abc" and an unset
			// key both come back as value 0, the same as a stored 0.
			int value =  (configurations.getJSONObject("Configuration")).optInt("value");
			result.addIntParam("value",value);
			result = CommonUtils.withSuccessParams(result);
			logger.info("[JMCallbackActionResourceImpl] Retreived Spotlight config value of:"+ value+" for key:"+configKey);
		} catch (DBPApplicationException e) {
			OnBoardingException obException = new OnBoardingException(e.getDBPError().getErrorCodeAsString(),
					e.getDBPError().getErrorMessage());
			result = CommonUtils.withErrorParams(obException.constructResultObject());
		} catch (Exception e) {
			result = CommonUtils.withErrorParams(result);
		}
		return result;
	}

	/**
	 * The method returns if Accounts has been fulfilled for an onboarding journey
	 * @param methodID
	 * @param inputArray
	 * @param request
	 * @param response
	 * @return whether every selected product has an account number
	 */
	@Override
	public Result checkAccountsFulfillment(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		// Only the stored ProductSelection section is loaded, with getSection rather than the
		// whole application, and its Products decide the answer.
		Result result = new Result();
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			if (StringUtils.isEmpty(applicationId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONObject productSelectionJSON = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"ProductSelection");
			JSONArray products = productSelectionJSON.getJSONArray("Products");
			result.addParam("AccountsFulfilled",
					Boolean.toString(checkAccountNumbersForProducts(products)));
			return  CommonUtils.withSuccessParams(result);
		} catch(Exception e){
			logger.error("Error in checkAccountsFulfillment : "+e.getMessage());
			// Every failure, a missing ApplicationId (ERR_73202) or ProductSelection included, is
			// reported as a success Result with AccountsFulfilled false, so the caller sees false
			// instead of an error code.
			result.addParam("AccountsFulfilled","false");
			return CommonUtils.withSuccessParams(result);
		}
	}
	    
	/**
	 * Returns false at the first product without a number and true when all have one, an empty
	 * list included. Every product is checked, credit cards too. A CD product needs an
	 * AccountNumber object with a key for each of its plan ids; other products need a non-blank
	 * AccountNumber string.
	 */
	private Boolean checkAccountNumbersForProducts(JSONArray products)
	{
		for(Object product : products){
			JSONObject productJSON = (JSONObject)product;
			if(productJSON.has("CDSelection")) {
				JSONObject accountNumberJSON = productJSON.optJSONObject("AccountNumber");
				if(accountNumberJSON == null ){
					return false;
				}
				JSONArray cdPlans = productJSON.getJSONObject("CDSelection").getJSONObject("CDPlans").getJSONArray("CDPlan");
				for(Object cdPlan : cdPlans)
				{
					JSONObject cdPlanJSON = (JSONObject)cdPlan;
					int cdPlanId = cdPlanJSON.optInt("CDPlanId");
					// Plans 11 and 12 need keys "11" and "12"; a plan without a numeric CDPlanId
					// is looked up under "0".
					if(!accountNumberJSON.has(String.valueOf(cdPlanId)))
						return false;
				}
			}
			else {
				String accountNumber = productJSON.optString("AccountNumber");
				if(StringUtils.isBlank(accountNumber))
					return false;
			}

		}
		return true;
	}

	/**
	 * Links the application's non-credit-card accounts to the digital profile named by
	 * DigitalProfileId. Products without ProductGroupRef are skipped; CD products add one entry
	 * per key of their AccountNumber object, and others one entry for their AccountNumber string.
	 * An empty number or ProductName raises ERR_73202. When no account is collected the upgrade
	 * service is not called and success is returned.
	 */
	@Override
	public Result upgradeDigitalProfile(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
		try {
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String applicationId = inputMap.get("ApplicationId");
			String accountNumber = null;
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			if (StringUtils.isEmpty(digitalProfileId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONObject upgradeProfile = new JSONObject();
			JSONArray accounts = new JSONArray();
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode,
					applicationId);
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			logger.info("productSelection = "+productSelectionObject);
			if (productSelectionObject == null) {

				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONArray products = productSelectionObject.getJSONArray("Products");
			int size = products.length();
			for (int i=0; i < size; i++) {
				// ProductName is read before the group checks, so a product without that key fails
				// the whole call as ERR_78005 even when it would be skipped.
				String productName = products.getJSONObject(i).getString("ProductName");
				if(products.getJSONObject(i).has("ProductGroupRef") && products.getJSONObject(i).get("ProductGroupRef")!=null) {
					if(!(products.getJSONObject(i).get("ProductGroupRef").toString().equals("CREDIT.CARDS")))
					{ 
						if(products.getJSONObject(i).has("CDSelection")) {
							JSONObject AccountJSON = new JSONObject();
							AccountJSON = products.getJSONObject(i).getJSONObject("AccountNumber");
							// Each plan's account goes in under the same product name, so a CD
							// product with plans 11 and 12 adds two entries named after that
							// product.
							Iterator<?> itr = AccountJSON.keySet().iterator();
							while(itr.hasNext()) { 
								String key = (String) itr.next();
								accountNumber = AccountJSON.optString(key).toString();
								if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(productName)) {
									throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
								}
								accounts = constructJSONArray(accounts, productName, accountNumber);
							}
						}
						else {
							accountNumber = products.getJSONObject(i).getString("AccountNumber");
							if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(productName)) {
								throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
							}
							accounts = constructJSONArray(accounts, productName, accountNumber);
							
						}
					}
				}
			}
				// The account list travels as text with single quotes, as in
				// [{'accountId':'ACC1','accountName':'N',...}].
				String accountsString = accounts.toString().replaceAll("\"", "'");
				DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				upgradeProfile.put("customerId", digitalProfileId);
				// customerId is set even when nothing is sent; the upgrade call and its reply
				// checks run only when at least one account was found, and an opstatus other than
				// "0" or a dbpErrCode gives ERR_78005.
				if (accounts.length() > 0) {
					upgradeProfile.put("accounts", accountsString);
					logger.info("Upgrade Profile JSON Request = "+upgradeProfile);
					String dbxUpgradeDigitalProfileResponse = dbxBusinessDelegate.dbpUpgradeDigitalProfile(upgradeProfile);
					JSONObject UpgradeDigitalProfileResponse = new JSONObject(dbxUpgradeDigitalProfileResponse);
					if (UpgradeDigitalProfileResponse.has("opstatus") && !(UpgradeDigitalProfileResponse.get("opstatus").toString().equals("0"))) {
						throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
					}
					if(UpgradeDigitalProfileResponse.has("dbpErrCode")) {
						throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
					}
					logger.info("Upgrade Digital profile Response "+dbxUpgradeDigitalProfileResponse);
				}
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78005);
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
				
	}


	/**
	 * SME form of upgradeDigitalProfile: reads the SME entity definition, sends coreCustomerId
	 * along with customerId, and reads each non-credit-card product's AccountNumber as a single
	 * value, with no CD branch.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result upgradeSMEDigitalProfile(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
		try {
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String applicationId = inputMap.get("ApplicationId");
			String accountNumber = null;
			String coreCustomerId = null;
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request);
			if (StringUtils.isEmpty(digitalProfileId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONObject upgradeProfile = new JSONObject();
			JSONArray accounts = new JSONArray();
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode,
					applicationId);
			// The company profile is "<applicationId>_Company" (as createSMECustomer names it) or
			// "Company". Any other id uses the primary applicant's CIF.
			if(StringUtils.equalsAnyIgnoreCase(digitalProfileId, "Company", applicationId + "_Company"))
			{
				JSONObject companyMetaData = CommonUtils.getEntityDataByName(entityItems,
						"ApplicantMetaData_Company");
				coreCustomerId = companyMetaData.getString("CIF");
			}
			else
			{
				JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
				JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems,
						metadata.getString("PrimaryApplicant"));
				coreCustomerId = primaryApplicantObj.getString("CIF");
			}
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			logger.info("productSelection = "+productSelectionObject);
			if (productSelectionObject == null) {

				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONArray products = productSelectionObject.getJSONArray("Products");
			int size = products.length();
			for (int i=0; i < size; i++) {
				String productName = products.getJSONObject(i).getString("ProductName");
				if(products.getJSONObject(i).has("ProductGroupRef") && products.getJSONObject(i).get("ProductGroupRef")!=null) {
					if(!(products.getJSONObject(i).get("ProductGroupRef").toString().equals("CREDIT.CARDS")))
					{ 
							// getString requires the key, so a non-credit-card product without
							// AccountNumber ends the call as ERR_78005 rather than ERR_73202.
							accountNumber = products.getJSONObject(i).getString("AccountNumber");
							if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(productName)) {
								throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
							}
							accounts = constructJSONArray(accounts, productName, accountNumber);
							
						}
					}
				}
			String accountsString = accounts.toString().replaceAll("\"", "'");
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			upgradeProfile.put("customerId", digitalProfileId);
			// coreCustomerId is sent in the payload even when no account is found, but the upgrade
			// call itself runs only for a non-empty account list.
			upgradeProfile.put("coreCustomerId", coreCustomerId);
			if (accounts.length() > 0) {
				upgradeProfile.put("accounts", accountsString);
				logger.info("Upgrade Profile JSON Request = "+upgradeProfile);
				String dbxUpgradeDigitalProfileResponse = dbxBusinessDelegate.dbpUpgradeSMEDigitalProfile(upgradeProfile);
				JSONObject UpgradeDigitalProfileResponse = new JSONObject(dbxUpgradeDigitalProfileResponse);
				if (UpgradeDigitalProfileResponse.has("opstatus") && !(UpgradeDigitalProfileResponse.get("opstatus").toString().equals("0"))) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
				}
				if(UpgradeDigitalProfileResponse.has("dbpErrCode")) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
				}
				logger.info("Upgrade Digital profile Response "+dbxUpgradeDigitalProfileResponse);
			}
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78005);
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
		
	}

	/**
	 * Links the same non-credit-card accounts to a co-applicant's profile, sending the primary
	 * applicant's id with the co-applicant's. Entries carry only accountId, without the name,
	 * flags and owner fields constructJSONArray adds for the other upgrades.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result upgradeCoApplicantDigitalProfile(String methodID,
			Object[] inputArray, DataControllerRequest request, DataControllerResponse response) {
		Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
		try {
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String applicationId = inputMap.get("ApplicationId");
			String accountNumber = null;
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			if (StringUtils.isEmpty(digitalProfileId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONObject upgradeProfile = new JSONObject();
			JSONArray accounts = new JSONArray();
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode,
					applicationId);
			
			JSONObject metaData = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			// The primary applicant id is the part after the first underscore of the MetaData
			// PrimaryApplicant name: "P_ABC" gives "ABC" and "A_B_C" gives "B". A name without an
			// underscore makes index 1 throw, ending as ERR_78005.
			String primaryApplicantId = metaData.getString("PrimaryApplicant").split("_")[1];
			if (StringUtils.isEmpty(primaryApplicantId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			
			
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			logger.info("productSelection = "+productSelectionObject);
			if (productSelectionObject == null) {

				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONArray products = productSelectionObject.getJSONArray("Products");
			int size = products.length();
			for (int i=0; i < size; i++) {
				String productName = products.getJSONObject(i).getString("ProductName");
				if(products.getJSONObject(i).has("ProductGroupRef") && products.getJSONObject(i).get("ProductGroupRef")!=null) {
					if(!(products.getJSONObject(i).get("ProductGroupRef").toString().equals("CREDIT.CARDS")))
					{ 
						if(products.getJSONObject(i).has("CDSelection")) {
							JSONObject AccountJSON = new JSONObject();
							AccountJSON = products.getJSONObject(i).getJSONObject("AccountNumber");
							Iterator<?> itr = AccountJSON.keySet().iterator();
							while(itr.hasNext()) { 
								String key = (String) itr.next();
								accountNumber = AccountJSON.optString(key).toString();
								if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(productName)) {
									throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
								}
								accounts.put(new JSONObject().put("accountId", accountNumber));
							}
						}
						else {
							accountNumber = products.getJSONObject(i).getString("AccountNumber");
							if (StringUtils.isEmpty(accountNumber) || StringUtils.isEmpty(productName)) {
								throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
							}
							accounts.put(new JSONObject().put("accountId", accountNumber));
						}
					}
				}
			}
			String accountsString = accounts.toString().replaceAll("\"", "'");
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			upgradeProfile.put("primaryApplicantId", primaryApplicantId);
			upgradeProfile.put("coApplicantId", digitalProfileId);
			if (accounts.length() > 0) {
				upgradeProfile.put("accounts", accountsString);
				logger.info("Upgrade Profile JSON Request = "+upgradeProfile);
				String dbxUpgradeDigitalProfileResponse = dbxBusinessDelegate.dbpUpgradeCoApplicantDigitalProfile(upgradeProfile);
				JSONObject UpgradeDigitalProfileResponse = new JSONObject(dbxUpgradeDigitalProfileResponse);
				if (UpgradeDigitalProfileResponse.has("opstatus") && !(UpgradeDigitalProfileResponse.get("opstatus").toString().equals("0"))) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
				}
				if(UpgradeDigitalProfileResponse.has("dbpErrCode")) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
				}
				logger.info("Upgrade Digital profile Response "+dbxUpgradeDigitalProfileResponse);
			}
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_78005);
			logger.error("Error in Upgrade Digital profile :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}
	/**
	 * Appends one entry to the array it is given and returns that same array, so the callers'
	 * reassignment keeps one list. Each entry names the account after its product, marks it
	 * enabled and owned, and uses typeId "2".
	 */
	private JSONArray constructJSONArray(JSONArray accounts, String productName, String accountNumber) {
		accounts.put(new JSONObject()
				.put("accountId", accountNumber)
				.put("accountName", productName)
				.put("isEnabled", "true")
				.put("typeId", "2")
				.put("ownerType", "Owner")
				);	
		return accounts;
	}

	/**
	 * Creates a customer for one party of an SME application and stores the returned party id and
	 * CIF against DigitalProfileId. The party type comes from DigitalProfileId: a person (SME) by
	 * default, Company or RelatedCompany for the two reserved suffixes, and each type fills the
	 * payload from its own entities. Status follows MetaData as in createCustomer, and errors map
	 * to the same codes.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createSMECustomer(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		com.konylabs.middleware.dataobject.Result result = new com.konylabs.middleware.dataobject.Result();
		try {
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String applicationId = inputMap.get("ApplicationId");
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String FormCode = inputMap.get("FormCode");
			String entityDefintionCode = EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONObject requestPayload = new JSONObject();
			if (StringUtils.isEmpty(applicationId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if (StringUtils.isEmpty(digitalProfileId))
				throw new OnBoardingException(ErrorCodeEnum.ERR_74103);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			String applicationStatus=metadata.optString("Status");
			if (StringUtils.equalsAny(applicationStatus, "AutoApproved", "Approved")) {
				requestPayload.put("status", "ACTIVE");
			} else {
				requestPayload.put("status", "PROSPECT");
			}
			requestPayload.put("userType", "SME");
			// With ApplicationId A1, A1_Company selects Company and A1_RelatedCompany selects
			// RelatedCompany; a bare Company stays SME here, though upgradeSMEDigitalProfile
			// accepts it.
			if(digitalProfileId.equals(applicationId+"_Company")) {
				requestPayload.put("userType", "Company");
			}
			else if(digitalProfileId.equals(applicationId+"_RelatedCompany")) {
				requestPayload.put("userType", "RelatedCompany");
			}
			// The three userType blocks below are exclusive, since userType holds exactly one of
			// SME, Company or RelatedCompany at this point.
			if(requestPayload.getString("userType").equals("SME")) {
				JSONObject personalInfo = CommonUtils.getEntityDataByName(entityItems,
						"PersonalInfo_" + digitalProfileId);
				requestPayload.put("dateOfBirth", personalInfo.getString("DateOfBirth"));
				requestPayload.put("lastName", personalInfo.getString("LastName"));
				requestPayload.put("firstName", personalInfo.getString("FirstName"));
				// getString throws when RelationshipWithCompany is missing, so every person entity
				// needs that key. A non-empty value adds a relationship to the company, which
				// needs PartyId and CIF in ApplicantMetaData_Company; it is sent as a single
				// quote-swapped object, not an array.
				if(personalInfo.getString("RelationshipWithCompany") != null && StringUtils.isNotEmpty(personalInfo.getString("RelationshipWithCompany")))
				{
					JSONObject companyMetadata = CommonUtils.getEntityDataByName(entityItems,
							"ApplicantMetaData_Company");
					JSONObject relationshipObject = new JSONObject()
							.put("partyId", companyMetadata.getString("PartyId"))
							.put("cif",companyMetadata.getString("CIF"))
							.put("partyRelationship",personalInfo.getString("RelationshipWithCompany"));
					String relationshipString = relationshipObject.toString();
					relationshipString = relationshipString.replaceAll("\"", "'");
					requestPayload.put("relationship", relationshipString);
				}
				String phoneNumber = personalInfo.getString("MobileNumber");
				String phoneCountryCode = personalInfo.getString("MobileCountryCode").trim();
				JSONObject phoneNumberObject = new JSONObject().put("Extension", "Home")
						.put("isPrimary", "1").put("phoneNumber",phoneNumber)
						.put("phoneCountryCode",phoneCountryCode);
				JSONArray phoneNumbersJSON = new JSONArray().put(phoneNumberObject);
				String phoneString = phoneNumbersJSON.toString();
				phoneString = phoneString.replaceAll("\"", "'");
				requestPayload.put("phoneNumbers", phoneString);
				requestPayload.put("email", personalInfo.getString("Email"));
				JSONObject identityInfo = CommonUtils.getEntityDataByName(entityItems,
						"IdentityInfo_" + digitalProfileId);
				requestPayload.put("TaxId", identityInfo.getString("TaxIdNum"));
				String identityType = identityInfo.getString("IDType");
				String identityNumber = identityInfo.getString("IdNumber");
				String issuingState = identityInfo.getString("IssuedState");
				String issuingCountry = identityInfo.getString("IssuedCountry");
				String issueDate = identityInfo.getString("IssuedDate");
				String expiryDate = identityInfo.getString("ExpirationDate");
				JSONObject identityObject = new JSONObject().put("IssuingState", issuingState)
						.put("IssuingCountry", issuingCountry)
						.put("IdentityNumber", identityNumber)
						.put("IdentityType", identityType)
						.put("IssueDate", issueDate)
						.put("ExpiryDate", expiryDate);
				JSONArray identitiesJSON = new JSONArray().put(identityObject);
				String identitiesString = identitiesJSON.toString();
				identitiesString = identitiesString.replaceAll("\"", "'");
				requestPayload.put("identities", identitiesString);
				JSONObject addressInfo = CommonUtils.getEntityDataByName(entityItems,
						"AddressInfo_" + digitalProfileId);
				String addrLine1 = addressInfo.getString("AddressLine1");
				String addrLine2 = addressInfo.getString("AddressLine2");
				String cityId = addressInfo.getString("City");
				String regionId = addressInfo.getString("State");
				String zipCode = addressInfo.getString("Zipcode");
				String countryid = addressInfo.getString("Country");
				JSONObject addressObject = new JSONObject()
						.put("addrLine1", addrLine1)
						.put("addrLine2", addrLine2)
						.put("City_id", cityId)
						.put("Region_id", regionId)
						.put("ZipCode", zipCode)
						.put("countryCode", countryid).put("isPrimary", "1")
						.put("Addr_type", "Home")
						.put("communicationNature", "Physical")
						.put("communicationType", "MailingAddress");
				JSONArray addressJSON = new JSONArray().put(addressObject);
				String addressString = addressJSON.toString();
				addressString = addressString.replaceAll("\"", "'");
				requestPayload.put("addresses", addressString);
				JSONObject applicantObject = CommonUtils.getEntityDataByName(entityItems,
						"ApplicantMetaData_" + digitalProfileId);
				String companyId = applicantObject.getString("BranchReference");
				requestPayload.put("companyId", companyId);
				requestPayload.put("accountId", applicantObject.optString("SFDCAccountId"));
				requestPayload.put("id", digitalProfileId);
				if(applicantObject.has("LeadId")){
					String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
					JSONObject leadEntry = getLeadEntryByLeadId(applicantObject.getString("LeadId"),
							leadEntityDefinitionCode);
					if (leadEntry.has("gender")) {
						requestPayload.put("gender", leadEntry.get("gender"));
					}
				}
				DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				JSONObject productList = CommonUtils.getEntityDataByName(entityItems, "ProductSelection");
				JSONObject employmetAdressesObject = new JSONObject();
				// Same employment block as createCustomer. The bundle is picked from
				// entityDefintionCode, so the SME bundle is used only when the configured SME
				// definition code is exactly SMEOnboarding.
				if(isEmploymentDetailsRequired(productList, entityDefintionCode)) {
					JSONObject employmentInfo = CommonUtils.getEntityDataByName(entityItems,
							"IncomeEmployment_" + digitalProfileId);
					String hoursPerWeek="";
					String monthlyincome="";
					String employerName="";
					String salaryFrequency="";
					String salary="";
					String employmentTypeId="";
					String occupationType="";
					String employerOfficePhoneCode="";
					String employerOfficePhone="";
					if(employmentInfo.has("HoursPerWeek") && employmentInfo.get("HoursPerWeek")!=null 
							&& StringUtils.isNotBlank(employmentInfo.get("HoursPerWeek").toString())) {
						hoursPerWeek = employmentInfo.get("HoursPerWeek").toString();
					}
					if(employmentInfo.has("MonthlyIncome") && employmentInfo.get("MonthlyIncome")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("MonthlyIncome").toString())) {
						monthlyincome = employmentInfo.get("MonthlyIncome").toString();
						monthlyincome=monthlyincome.replace(",", "");
					}
					if(employmentInfo.has("OrganizationName")&& employmentInfo.get("OrganizationName")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("OrganizationName").toString())) {
						employerName = employmentInfo.get("OrganizationName").toString();
					}
					if(employmentInfo.has("IncomePeriod")&& employmentInfo.get("IncomePeriod")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("IncomePeriod").toString())) {
						salaryFrequency = employmentInfo.get("IncomePeriod").toString();
					}
					if(employmentInfo.has("Salary")&& employmentInfo.get("Salary")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("Salary").toString())) {
						salary = employmentInfo.get("Salary").toString();
						salary=salary.replace(",", "");
					}
					if(employmentInfo.has("EmploymentStatus")&& employmentInfo.get("EmploymentStatus")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("EmploymentStatus").toString())) {
						employmentTypeId=employmentInfo.get("EmploymentStatus").toString();
					}else {
						employmentTypeId="Unemployed";
					}
					if(employmentInfo.has("Occupation")&& employmentInfo.get("Occupation")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("Occupation").toString())) {
						occupationType = employmentInfo.get("Occupation").toString();
						requestPayload.put("occupationType",occupationType);
					}
					if(employmentInfo.has("CountryCode")&& employmentInfo.get("CountryCode")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("CountryCode").toString())) {
						employerOfficePhoneCode = employmentInfo.get("CountryCode").toString();
					}
					if(employmentInfo.has("PhoneNumber")&& employmentInfo.get("PhoneNumber")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("PhoneNumber").toString())) {
						employerOfficePhone = employmentInfo.get("PhoneNumber").toString();
					}
					requestPayload.put("hoursPerWeek",hoursPerWeek);
					requestPayload.put("monthlyIncome", monthlyincome);			
					requestPayload.put("employerName", employerName);
					requestPayload.put("employerOfficePhoneCode", employerOfficePhoneCode);	
					requestPayload.put("employerOfficePhone", employerOfficePhone);
					requestPayload.put("salaryFrequency", salaryFrequency);
					requestPayload.put("salary", salary);
					requestPayload.put("employmentTypeId", employmentTypeId);
					JSONObject address = null;
					if(employmentInfo.has("Address") && employmentInfo.get("Address")!=null
							&& StringUtils.isNotBlank(employmentInfo.get("Address").toString())) {
						address = new JSONObject(employmentInfo.get("Address").toString());
					}
					String buildingName="";
					String countryCode="";
					String postalOrZipCode="";
					String flatNumber="";
					String countrySubdivision="";
					String town="";
					Boolean isAddressPresent=false;
					if(address!=null) {
						if(address.has("AddressLine1")&&address.get("AddressLine1")!=null) {
							flatNumber = address.get("AddressLine1").toString();
						}
						if(address.has("AddressLine2")&&address.get("AddressLine2")!=null) {
							buildingName = address.get("AddressLine2").toString();
						}
						if(address.has("City")&&address.get("City")!=null) {
							town = address.get("City").toString();
						}
						if(address.has("Country")&&address.get("Country")!=null) {
							countryCode = address.get("Country").toString();
							isAddressPresent=true;
						}
						if(address.has("State")&&address.get("State")!=null) {
							countrySubdivision = address.get("State").toString();
						}
						if(address.has("ZipCode")&&address.get("ZipCode")!=null) {
							postalOrZipCode = address.get("ZipCode").toString();
							isAddressPresent=true;
						}
					}
					if(isAddressPresent) {
						employmetAdressesObject.put("buildingName", buildingName);
						employmetAdressesObject.put("countryCode", countryCode);
						employmetAdressesObject.put("postalOrZipCode", postalOrZipCode);
						employmetAdressesObject.put("flatNumber", flatNumber);
						employmetAdressesObject.put("countrySubdivision", countrySubdivision);
						employmetAdressesObject.put("town", town);
						employmetAdressesObject.put("addresstype", "Office");
						employmetAdressesObject.put("communicationNature", "Physical");
						employmetAdressesObject.put("communicationType", "MailingAddress");
					}
				}
				// Only person payloads carry employerAddresses; Company and RelatedCompany
				// payloads have none.
				JSONArray employerAddressJSON = new JSONArray().put(employmetAdressesObject);
				String employerAddressString = employerAddressJSON.toString();
				employerAddressString = employerAddressString.replaceAll("\"", "'");
				requestPayload.put("employerAddresses", employerAddressString);
			}
			// Company data comes from the fixed entities PersonalInfo_Company and
			// ApplicantMetaData_Company, while the payload id is DigitalProfileId.
			if(requestPayload.getString("userType").equals("Company")) {
				JSONObject companyPersonalInfo = CommonUtils.getEntityDataByName(entityItems,
						"PersonalInfo_Company");
				requestPayload.put("firstName", companyPersonalInfo.getString("CompanyName"));
				requestPayload.put("entityName", companyPersonalInfo.getString("CompanyName"));
				requestPayload.put("incorporationCountry", companyPersonalInfo.getString("CountryIncorporation"));
				requestPayload.put("EmployeeCount", companyPersonalInfo.getString("EmployeeCount"));
				requestPayload.put("dateOfIncorporation", companyPersonalInfo.getString("RegistrationDate"));
				JSONObject classificationsObject = new JSONObject();
				// The classification code joins industry and sub-industry with a dash, so "K" and
				// "64" give "K-64"; taxType is fixed to Income Tax.
				classificationsObject.put("classificationCode", companyPersonalInfo.getString("IndustryType") + "-" + companyPersonalInfo.getString("SubIndustryType"));
				JSONArray classificationsJSON = new JSONArray().put(classificationsObject);
				String classificationsString = classificationsJSON.toString();
				classificationsString = classificationsString.replaceAll("\"", "'");
				requestPayload.put("classifications", classificationsString);
				requestPayload.put("taxType", "Income Tax");
				requestPayload.put("taxId", companyPersonalInfo.getString("TaxIdNumber"));
				JSONObject companyMetadata = CommonUtils.getEntityDataByName(entityItems,
						"ApplicantMetaData_Company");
				requestPayload.put("id", digitalProfileId);
				requestPayload.put("companyId", companyMetadata.getString("BranchReference"));
				// Each name in AddressList is looked up as an entity, and one with no fields is
				// skipped. Every address kept is marked primary and Office and carries the
				// company's MobileNumber and Email, so two kept addresses both go out as primary.
				JSONArray AddressList = companyMetadata.getJSONArray("AddressList");
				JSONArray companyAddressJSON = new JSONArray();
				for (int i = 0; i < AddressList.length(); i++) {
					JSONObject companyAddressInfo = CommonUtils.getEntityDataByName(entityItems,
							AddressList.getString(i));
					if(companyAddressInfo.length() != 0) {
					String AddressLine1 = companyAddressInfo.getString("AddressLine1");
					String AddressLine2 = companyAddressInfo.getString("AddressLine2");
					String City = companyAddressInfo.getString("City");
					String State = companyAddressInfo.getString("State");
					String Zipcode = companyAddressInfo.getString("Zipcode");
					String Country = companyAddressInfo.getString("Country");
					JSONObject companyAddressObject = new JSONObject()
							.put("addrLine1", AddressLine1)
							.put("addrLine2", AddressLine2)
							.put("City_id", City)
							.put("Region_id", State)
							.put("ZipCode", Zipcode)
							.put("countryCode", Country).put("isPrimary", "1")
							.put("Addr_type", "Office")
							.put("communicationNature", "Physical")
							.put("communicationType", "MailingAddress")
							.put("phoneNo",companyPersonalInfo.getString("MobileNumber"))
							.put("electronicAddress",companyPersonalInfo.getString("Email"));
					companyAddressJSON.put(companyAddressObject);
					}
				}
				String companyAddressString = companyAddressJSON.toString();
				companyAddressString = companyAddressString.replaceAll("\"", "'");
				requestPayload.put("addresses", companyAddressString);
				
				
			}
			// Related-company data comes from the fixed entities PersonalInfo_RelatedCompany and
			// ApplicantMetaData_RelatedCompany rather than from names built on DigitalProfileId.
			if(requestPayload.getString("userType").equals("RelatedCompany")) {
				JSONObject relatedCompanyPersonalInfo = CommonUtils.getEntityDataByName(entityItems,
						"PersonalInfo_RelatedCompany");
				requestPayload.put("firstName", relatedCompanyPersonalInfo.getString("CompanyName"));
				requestPayload.put("entityName", relatedCompanyPersonalInfo.getString("CompanyName"));
				requestPayload.put("dateOfIncorporation", relatedCompanyPersonalInfo.getString("RegistrationDate"));
				requestPayload.put("incorporationCountry", relatedCompanyPersonalInfo.getString("CountryIncorporation"));
				requestPayload.put("EmployeeCount", relatedCompanyPersonalInfo.getString("EmployeeCount"));
				requestPayload.put("taxType", "Income Tax");
				requestPayload.put("taxId", relatedCompanyPersonalInfo.getString("TaxIdNumber"));
				JSONObject relatedCompanyMetadata = CommonUtils.getEntityDataByName(entityItems,
						"ApplicantMetaData_RelatedCompany");
				requestPayload.put("id", digitalProfileId);
				requestPayload.put("companyId", relatedCompanyMetadata.getString("BranchReference"));
				relatedCompanyMetadata.getJSONArray("AddressList");
				// The related company's address always comes from the entity named
				// AddressInfo_RelatedCompany_RCA1 and is sent as a one-entry list.
				JSONObject relatedCompanyAddressInfo = CommonUtils.getEntityDataByName(entityItems,
						"AddressInfo_RelatedCompany_RCA1");
					String AddressLine1 = relatedCompanyAddressInfo.getString("AddressLine1");
					String AddressLine2 = relatedCompanyAddressInfo.getString("AddressLine2");
					String City = relatedCompanyAddressInfo.getString("City");
					String State = relatedCompanyAddressInfo.getString("State");
					String Zipcode = relatedCompanyAddressInfo.getString("Zipcode");
					String Country = relatedCompanyAddressInfo.getString("Country");
					JSONObject relatedcompanyAddressObject = new JSONObject()
							.put("addrLine1", AddressLine1)
							.put("addrLine2", AddressLine2)
							.put("City_id", City)
							.put("Region_id", State)
							.put("ZipCode", Zipcode)
							.put("countryCode", Country).put("isPrimary", "1")
							.put("Addr_type", "Office")
							.put("communicationNature", "Physical")
							.put("communicationType", "MailingAddress")
							.put("phoneNo",relatedCompanyPersonalInfo.getString("MobileNumber"))
							.put("electronicAddress",relatedCompanyPersonalInfo.getString("Email"));
					JSONArray relatedCompanyAddressJSON = new JSONArray().put(relatedcompanyAddressObject);
					String relatedCompanyAddressString = relatedCompanyAddressJSON.toString();
					relatedCompanyAddressString = relatedCompanyAddressString.replaceAll("\"", "'");
					requestPayload.put("addresses", relatedCompanyAddressString);
					// The relationship links the related company to the Company's PartyId and CIF,
					// in the same shape as the person branch; RelationshipWithCompany must exist
					// as a key, since getString throws when it is missing.
					if(relatedCompanyPersonalInfo.getString("RelationshipWithCompany") != null && StringUtils.isNotEmpty(relatedCompanyPersonalInfo.getString("RelationshipWithCompany")))
					{
						JSONObject companyMetadata = CommonUtils.getEntityDataByName(entityItems,
								"ApplicantMetaData_Company");
						JSONObject relationshipObject = new JSONObject()
								.put("partyId", companyMetadata.getString("PartyId"))
								.put("cif",companyMetadata.getString("CIF"))
								.put("partyRelationship",relatedCompanyPersonalInfo.getString("RelationshipWithCompany"));
						String relationshipString = relationshipObject.toString();
						relationshipString = relationshipString.replaceAll("\"", "'");
						requestPayload.put("relationship", relationshipString);
					}
			}
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			JSONObject serviceResponse = dbxBusinessDelegate.createCustomer(requestPayload);
			// Same success rule as createCustomer: a non-blank coreCustomerId or partyID is
			// enough, and a missing one is stored as "".
			if (StringUtils.isAllBlank(serviceResponse.optString("coreCustomerId"),
					serviceResponse.optString("partyID")))
				throw new OnBoardingException(ErrorCodeEnum.ERR_77230);
			String partyId = serviceResponse.optString("partyID", "");
			String cif = serviceResponse.optString("coreCustomerId", "");
			storageBusinessDelegate.updatePartyIdentifier(entityDefintionCode, applicationId, digitalProfileId, partyId,
					cif);
			return CommonUtils.withSuccessParams(new com.konylabs.middleware.dataobject.Result());
		} catch (OnBoardingException e) {
			logger.error("Error in create Customer :" + e.getMessage(), e);
			result = CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_77226);
			logger.error("Error in create Customer :" + e.getMessage(), e);
			result = CommonUtils.withErrorParams(obException.constructResultObject());
		}
		return result;
	}

	/**
	 * Opens the SME account for ProductRef under the company's CIF from ApplicantMetaData_Company.
	 * Co-applicants and then the primary applicant form the holder list, with types mapped before
	 * sending. Null ApplicationId or ProductRef gives ERR_73202; other typed errors keep their
	 * code and untyped ones become ERR_77227.
	 */
	@Override
	public com.konylabs.middleware.dataobject.Result createSMEAccount(String methodID, Object[] inputArray,
			DataControllerRequest request, DataControllerResponse response) {
		try {
			Result result = new Result();
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			String productRef = inputParams.get("ProductRef");
			String companyCif = null;
			if(applicationId==null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			if(productRef==null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String entityDefintionCode = EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request);
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			JSONObject primaryApplicantObj = CommonUtils.getEntityDataByName(entityItems,
					metadata.getString("PrimaryApplicant"));
			String applicantCif = primaryApplicantObj.getString("CIF");
			String applicantType = primaryApplicantObj.getString("Type");
			JSONObject companyMetaData = CommonUtils.getEntityDataByName(entityItems,
					"ApplicantMetaData_Company");
			companyCif = companyMetaData.getString("CIF");
			String companyId=primaryApplicantObj.getString("BranchReference");
			JSONArray coApplicantArray = metadata.getJSONArray("CoApplicants");
			JSONArray coApplicants = new JSONArray();
			coApplicantArray.forEach(item -> {
				JSONObject coApplicantObj = CommonUtils.getEntityDataByName(entityItems, (String) item);
				String type = coApplicantObj.getString("Type");
				// Non Signer maps to PARTICIPANT and Co-Borrower to SECONDARY.OWNER, both ignoring
				// case; any other type is upper-cased as is, so Signer becomes SIGNER.
				if (type.equalsIgnoreCase("Non Signer")) {
					type = "PARTICIPANT";
				} else if (type.equalsIgnoreCase("Co-Borrower")) {
					type = "SECONDARY.OWNER";
				} 
				coApplicants.put(new JSONObject()
				.put("cif", coApplicantObj.getString("CIF"))
				.put("type", type.toUpperCase()));
			});
			// The primary applicant is appended last, and only when its CIF is not blank, with the
			// same type mapping.
			if (StringUtils.isNotBlank(applicantCif)) {
				JSONObject applicantObj = new JSONObject();
				applicantObj.put("cif", applicantCif);
				if (applicantType.equalsIgnoreCase("Non Signer")) {
					applicantType = "PARTICIPANT";
				} else if (applicantType.equalsIgnoreCase("Co-Borrower")) {
					applicantType = "SECONDARY.OWNER";
				} 
				applicantObj.put("type", applicantType.toUpperCase()); 
				coApplicants.put(applicantObj); 
				
			}
			JSONObject productSelectionObject = CommonUtils.getEntityDataByName(entityItems,
					"ProductSelection");
			if (productSelectionObject == null)
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			JSONArray products = productSelectionObject.getJSONArray("Products");
			// The company CIF, not the primary applicant's, is passed as the account's main CIF.
			createSMEAccounts(companyCif, coApplicants.toString().replaceAll("\"", "'"), products, companyId, productRef, request, applicationId,entityDefintionCode);
			return CommonUtils.withSuccessParams(result);
		}catch (OnBoardingException e) {
			logger.error("Error in CreateAccount :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(e.constructResultObject());
		}
		catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_77227);
			logger.error("Error in CreateAccount :" + e.getMessage(), e);
			return CommonUtils.withErrorParams(obException.constructResultObject());
		}
	}
	
	/**
	 * Opens an account for every product whose ProductRef matches ignoring case and stores each
	 * number without a CDPlanId. There is no CD handling and no check for an existing
	 * AccountNumber, so each call creates a new account for a matching product.
	 */
	public void createSMEAccounts(String applicantCif, String coApplicants,JSONArray products,String companyId,
			String productRefparam, DataControllerRequest request, String applicationId, String formCode) throws Exception {

		AccountsBusinessDelegate accountsBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(AccountsBusinessDelegate.class);
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefintionCode = EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request);

		for (Object item : products) {
			JSONObject product = (JSONObject) item;
			if(productRefparam.equalsIgnoreCase(product.getString("ProductRef"))){
				String accountNumber = accountsBusinessDelegate.createAccount(getProductDTO(applicantCif,coApplicants, product, null,companyId));
				JSONObject payload = new JSONObject();
				payload.put("ProductRef", productRefparam);
				payload.put("AccountNumber", accountNumber);
				storageBusinessDelegate.updateAccountNumber(entityDefintionCode, applicationId, payload);
			}
		}	
	}
}
