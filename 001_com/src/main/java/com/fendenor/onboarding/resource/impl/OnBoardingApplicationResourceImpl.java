/*
 * Runs the lifecycle of onboarding applications: it creates them, updates, resumes, abandons and
 * completes them, reads them back, and routes storage events to PAM processes. Creation takes one
 * of two paths. When an accountId is sent, it assembles a full set of entity items from customer,
 * party and lead records; otherwise it stores request fields directly. Business delegates are
 * fetched per call, and the class keeps no instance state. State shared between calls lives in the
 * session through SessionManager: createApplication stores the application ID, form code, bundle
 * name and product group, which later calls such as updateApplication, updateIDVDecisions and
 * getApplicationMeta read back.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.jayway.jsonpath.JsonPath;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PAMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PartyBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.SalesForceBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.configuration.SpotlightConfiguration;
import com.fendenor.onboarding.crypto.PasswordGenerator;
import com.fendenor.onboarding.dto.ApplicationDTO;
import com.fendenor.onboarding.dto.CustomerApplicationDTO;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.pam.PAMProcessInstanceState;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.AnalyticsUtils;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the static logger, the class has no fields. Most builders produce entity items of the
 * same shape: a name, type "JSON", entityItemDefinitionName, userType and an entry that is a JSON
 * document serialized to a string. These are stored through StorageBusinessDelegate and later
 * found again by name in getApplication and getEntityItemEntry.
 */
public class OnBoardingApplicationResourceImpl implements OnBoardingApplicationResource {
	private static final Logger logger = LogManager.getLogger(OnBoardingApplicationResourceImpl.class);

	/**
	 * Reads the LENDING_PRODUCT_GROUPS configuration for the bundle currently in session and
	 * splits it into group names. createApplication uses the list to decide whether an application
	 * is "Lending" or "Onboarding". The bundle name must already be in session, which is why
	 * createApplication calls setBundleNameToSession before this runs.
	 */
	private List<String> fetchLoanGroupConfig(DataControllerRequest requestManager) throws DBPApplicationException {
		List<String> loanGroups = new ArrayList<>();
		String bundleName = SessionManager.BUNDLE_NAME.retreiveFromSession(requestManager);
		String loanGroupsStr = "";
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("bundle_name", bundleName);
		requestParameters.put("config_key", SpotlightConfiguration.LENDING_PRODUCT_GROUPS.name());
		JSONObject configurations = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
				requestParameters);
		// getJSONObject throws if the response has no "Configuration" object. optString yields ""
		// when "value" is absent, and a blank value leaves the returned list empty.
		loanGroupsStr = configurations.getJSONObject("Configuration").optString("value");
		if (StringUtils.isNotBlank(loanGroupsStr)) {
			loanGroupsStr = loanGroupsStr.trim();
			// Only one trailing "]" and one leading "[" are removed, then the text is split on
			// commas. For example, "[Loans,Mortgage]" gives ["Loans", "Mortgage"]. Elements are
			// not trimmed, so "[A, B]" gives "A" and " B", and only exact matches count in the
			// contains check later.
			loanGroupsStr = StringUtils.removeEnd(loanGroupsStr, "]");
			loanGroupsStr = StringUtils.removeStart(loanGroupsStr, "[");
			for (String loanGroup : loanGroupsStr.split(",")) {
				loanGroups.add(loanGroup);
			}
		}
		return loanGroups;
	}

	/**
	 * Starts a new application and returns its tracking code as "id". When accountId is present,
	 * it delegates to createEntityItemsForSFDC. Otherwise it writes a MetaData and a
	 * ProductSelection item built from the request. On success, both paths store the product
	 * group, application ID and form code in session and send an analytics event. An
	 * OnBoardingException becomes its own error result; any other exception is logged and mapped
	 * to ERR_71000.
	 */
	@Override
	public Result createApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException, Exception {
		Result result = new Result();
		try {
			String trackingCode = null;
			String entityItemName = "MetaData";
			// Set Bundle Name to session
			String formCode = request.getParameter("FormCode");
			if (StringUtils.isBlank(formCode)) {
				formCode = request.getParameter("formCode");
			}
			String accountId = request.getParameter("accountId");
			String bankReference = request.getParameter("BankReference");
			// An accountId without a BankReference marks the request as coming from "SFDC". This
			// value steers the bundle name and the BankReference written to metadata.
			if (StringUtils.isNotEmpty(accountId) && StringUtils.isEmpty(bankReference)) {
				bankReference = "SFDC";
			}
			// This must run before fetchLoanGroupConfig, which reads BUNDLE_NAME from session to
			// pick the configuration bundle.
			setBundleNameToSession(request, formCode, bankReference);

			// Analytics Data
			result = AnalyticsUtils.injectAnaltyicsData(result, request);
			String analyticsTransactionId = SessionManager.FORM_TRANSACTION_ID.retreiveFromSession(request);
			String analyticsSessionId = SessionManager.FORM_SESSION_ID.retreiveFromSession(request);

			// For SFDC
			if (StringUtils.isNotEmpty(accountId)) {
				Result createMultipleEntityItemsRes = createEntityItemsForSFDC(request, formCode, accountId,
						bankReference);
				trackingCode = createMultipleEntityItemsRes.getParamValueByName("trackingCode");
				// A missing tracking code means the helper returned an error result. Its params
				// are appended and returned without touching the session.
				if (StringUtils.isEmpty(trackingCode)) {
					result.appendResult(createMultipleEntityItemsRes);
					return result;
				} else {
					result.addParam("id", trackingCode);
					// This branch reads "productGroupRef" in lower camel case, while the assisted
					// path below reads "ProductGroupRef" from the payload.
					SessionManager.PRODUCT_GROUP_SELECTED.insertIntoSession(request.getParameter("productGroupRef"),
							request);
					SessionManager.APPLICATION_ID.insertIntoSession(trackingCode, request);
					SessionManager.FORM_CODE.insertIntoSession(formCode, request);
					// The event is sent after APPLICATION_ID is stored, because
					// sendEventstoAnalytics reads the application ID from session.
					sendEventstoAnalytics(request);
					return result;
				}
			}
			// For Assisted Onboarding
			JSONObject payload = new JSONObject();
			JSONObject metadata = new JSONObject();
			List<String> loanProductGroups = fetchLoanGroupConfig(request);
			/**
			 * Populating MetaData Entity Item
			 * 
			 */
			metadata.put("StartDate", request.getParameter("StartDate"));
			metadata.put("Status", "InProgress");
			metadata.put("ApplicationStage", "Started");
			metadata.put("ConsentIdentifier", request.getParameter("ConsentIdentifier"));
			metadata.put("AcceptanceStatus", request.getParameter("AcceptanceStatus"));
			metadata.put("analyticsTransactionId", analyticsTransactionId);
			metadata.put("analyticsSessionId", analyticsSessionId);
			// A blank or missing BankReference is recorded as "Infinity". On this path,
			// bankReference can only be "SFDC" when the caller supplied it explicitly.
			metadata.put("BankReference", StringUtils.isNotBlank(bankReference) ? bankReference : "Infinity");
			// The product group decides the type: a ProductGroupRef found in the configured loan
			// groups gives "Lending", anything else, including null, gives "Onboarding".
			metadata.put("ProductType", loanProductGroups.contains(request.getParameter("ProductGroupRef"))
					? "Lending"
					: "Onboarding");
			// Only the retail onboarding entity definition gives "Retail". Every other form code,
			// including an unknown one, is labelled "SME".
			if (StringUtils.equals(formCode, EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				metadata.put("ApplicationType", "Retail");
			} else {
				metadata.put("ApplicationType", "SME");
			}
			// The value must be a JSON array string. Otherwise the JSONArray constructor throws,
			// which the generic catch turns into ERR_71000.
			if (request.getParameter("ConsentIdentifiers") != null) {
				JSONArray array = new JSONArray(request.getParameter("ConsentIdentifiers"));
				metadata.put("ConsentIdentifiers", array);
			}
			/**
			 * Populating ProductSelection Entity Item
			 * 
			 */
			Iterator<String> it = request.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, request.getParameter(key));
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			// trackingCode is still null here. The storage call creates the MetaData item and the
			// response supplies the new tracking code, which every later write uses.
			JSONObject responseObj = storageBusinessDelegate.createMetaData(formCode, trackingCode, "MetaData",
					"MetaData", "");
			trackingCode = responseObj.getString("trackingCode");
			// The metadata fields are written after creation, under the "MetaData" item. Product
			// selection is then stored under the same tracking code.
			storageBusinessDelegate.updateMetaData(formCode, trackingCode, metadata, entityItemName);
			storageBusinessDelegate.createProductSelection(formCode, responseObj.getString("trackingCode"), payload,
					"ProductSelection");
			result.addParam("id", trackingCode);
			SessionManager.PRODUCT_GROUP_SELECTED.insertIntoSession(payload.optString("ProductGroupRef"), request);
			SessionManager.APPLICATION_ID.insertIntoSession(trackingCode, request);
			SessionManager.FORM_CODE.insertIntoSession(formCode, request);
			sendEventstoAnalytics(request);
			return result;
		} catch (OnBoardingException onBoardingException) {
			return onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : createApplication : " + exception.toString();
			logger.error(errorMsg);
			return ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
	}

	/**
	 * Maps the form code to a configuration bundle. The retail definition gives "Retail
	 * Origination_SFDC" when bankReference is "SFDC" and "Retail Origination_Infinity" otherwise.
	 * The SME definition gives "SME Origination_Infinity". Any other code stores an empty string,
	 * so later configuration lookups run with a blank bundle name.
	 */
	private void setBundleNameToSession(DataControllerRequest request, String formCode, String bankReference) {
		String bundleName = "";
		if (StringUtils.equals(formCode, EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
			bundleName = StringUtils.equals(bankReference, "SFDC") ? "Retail Origination_SFDC"
					: "Retail Origination_Infinity";
		} else if (StringUtils.equals(formCode,
				EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
			bundleName = "SME Origination_Infinity";
		}
		SessionManager.BUNDLE_NAME.insertIntoSession(bundleName, request);
	}

	/**
	 * Returns true only when the input parses as a JSON array whose elements are all JSON objects.
	 * An empty array "[]" passes, while "[1]" or "{}" fail. Gson's syntax errors are
	 * JsonParseException subclasses, so malformed text is also caught and reported as false.
	 */
	private boolean isValidJsonArray(String input) {
		try {
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(input);
			if (!jsonElement.isJsonArray()) {
				return false;
			}

			JsonArray jsonArray = jsonElement.getAsJsonArray();
			// A non-object element throws inside forEach. The exception reaches this thread even
			// on a parallel stream and becomes false in the catch.
			StreamSupport.stream(jsonArray.spliterator(), true).map(n -> n).forEach(n -> {
				if (!n.isJsonObject()) {
					throw new JsonParseException("Not a JSON Object");
				}
			});
		} catch (JsonParseException e) {
			return false;
		}
		return true;
	}

	/**
	 * Builds and stores the complete set of entity items for a request with an accountId: the
	 * primary applicant, co-applicants, employment data, and details pulled from party records for
	 * existing customers or lead items for prospects. It first validates the IDs, then resolves
	 * backend identifiers, then reads seeds from the "onboarding" entity definition, and finally
	 * writes everything in one createMultipleEntityItems call. Validation failures throw
	 * OnBoardingException codes that the catch turns into error results. The returned Result
	 * carries "trackingCode" only on success.
	 */
	private Result createEntityItemsForSFDC(DataControllerRequest request, String formCode, String accountId,
			String bankReference) throws OnBoardingException, Exception {
		Result result = new Result();
		try {
			// DigitalProfileIds collects every applicant ID in insertion order, with duplicates
			// collapsed. existingCustomers and prospects are work lists that shrink as backend
			// records are consumed. CoApplicantSet holds the entity item names the metadata lists
			// as co-applicants.
			LinkedHashSet<String> DigitalProfileIds = new LinkedHashSet<>();
			LinkedHashSet<String> prospects = new LinkedHashSet<>();
			LinkedHashSet<String> existingCustomers = new LinkedHashSet<>();
			LinkedHashSet<String> CoApplicantSet = new LinkedHashSet<>();
			JSONObject resGetEntityDef = new JSONObject();
			JSONArray backendIdentifier = new JSONArray();
			JSONArray EntityItems = new JSONArray();
			JSONArray PersonalInfo = new JSONArray();
			JSONArray AddressInfo = new JSONArray();
			JSONArray IdentityInfo = new JSONArray();
			JSONArray IncomeEmploymentInfo = new JSONArray();
			JSONArray leadPersonalInfo = new JSONArray();
			JSONArray leadAddressMobileInfo = new JSONArray();
			JSONArray leadAddressEmaillInfo = new JSONArray();
			JSONObject officeAddressInfo = new JSONObject();
			String backendId = null;
			String backendType = null;
			String mainApplicantBackendId = null;
			int noOfCoApplicants = 0;
			// Primary Party Details
			String partyId = request.getParameter("partyId");
			// A primary partyId is mandatory; without it, nothing is fetched or written.
			if (StringUtils.isEmpty(partyId)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79209);
			}
			// Check Customer exists or prospect
			JSONArray CoApplicants = new JSONArray();
			LinkedHashSet<String> CoApplicantsDigitalProfileIDs = new LinkedHashSet<>();
			// Only a case-insensitive "true" makes the primary an existing customer; any other
			// value makes it a prospect.
			String isExistingCustomer = request.getParameter("isExistingCustomer").toString();
			if ("true".equalsIgnoreCase(isExistingCustomer)) {
				existingCustomers.add(partyId);
			} else {
				prospects.add(partyId);
			}
			DigitalProfileIds.add(partyId);

			// Employments must be an array of objects, or ERR_79216 is thrown. Only its first
			// element becomes an income item for the primary applicant.
			if (request.getParameter("Employments") != null) {
				if (!isValidJsonArray(request.getParameter("Employments").toString())) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_79216);
				}
				if (new JSONArray(request.getParameter("Employments")).length() > 0) {
					JSONObject EmploymentObj = new JSONArray(request.getParameter("Employments")).getJSONObject(0);
					IncomeEmploymentInfo.put(new JSONObject()
							.put("EmploymentStatus", EmploymentObj.optString("EmploymentStatus"))
							.put("Occupation", EmploymentObj.optString("Occupation"))
							.put("IncomePeriod", EmploymentObj.optString("IncomePeriod"))
							.put("Salary", EmploymentObj.optString("Salary"))
							.put("MonthlyIncome", EmploymentObj.optString("MonthlyIncome"))
							.put("OrganizationName", EmploymentObj.optString("OrganizationName"))
							.put("AddressLine1", EmploymentObj.optString("AddressLine1"))
							.put("AddressLine2", EmploymentObj.optString("AddressLine2"))
							.put("Country", EmploymentObj.optString("Country"))
							.put("State", EmploymentObj.optString("State"))
							.put("City", EmploymentObj.optString("City"))
							.put("ZipCode", EmploymentObj.optString("ZipCode"))
							.put("CountryCode", EmploymentObj.optString("CountryCode"))
							.put("PhoneNumber", EmploymentObj.optString("PhoneNumber")).put("DigitalProfileId", partyId));
				}
			}
			// coApplicants must be an array of objects, or ERR_79217 is thrown. Each entry sorts
			// its partyId into the customer or prospect list in the same way as the primary. It
			// records the name "ApplicantMetaData_<partyId>", and it contributes its first
			// employment, if any, tagged with its own partyId.
			if (request.getParameter("coApplicants") != null) {
				if (!isValidJsonArray(request.getParameter("coApplicants").toString())) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_79217);
				}

				if (new JSONArray(request.getParameter("coApplicants")).length() > 0) {
					CoApplicants = new JSONArray(request.getParameter("coApplicants").toString());
					noOfCoApplicants = CoApplicants.length();
					StreamSupport.stream(CoApplicants.spliterator(), false).map(CoApplicant -> (JSONObject) CoApplicant)
							.forEach(CoApplicant -> {
								String customerId = CoApplicant.get("partyId").toString();
								CoApplicantsDigitalProfileIDs.add(customerId);
								CoApplicantSet.add("ApplicantMetaData_" + customerId);
								String isCoAppExistingCutomer = CoApplicant.opt("isExistingCustomer").toString();
								if ("true".equalsIgnoreCase(isCoAppExistingCutomer)) {
									existingCustomers.add(customerId);
								} else {
									prospects.add(customerId);
								}
								// Empty IDs are kept out of DigitalProfileIds. The blank check and
								// the size check below then reject the request.
								if (!StringUtils.isEmpty(customerId)) {
									DigitalProfileIds.add(customerId);
								}
								if (CoApplicant.optJSONArray("Employments") != null && isValidJsonArray(CoApplicant.optJSONArray("Employments").toString())
										&& CoApplicant.optJSONArray("Employments").length() > 0) {
									IncomeEmploymentInfo.put(new JSONObject()
											.put("EmploymentStatus", CoApplicant.optJSONArray("Employments")
													.optJSONObject(0).optString("EmploymentStatus"))
											.put("Occupation", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("Occupation"))
											.put("IncomePeriod", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("IncomePeriod"))
											.put("Salary", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("Salary"))
											.put("MonthlyIncome", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("MonthlyIncome"))
											.put("OrganizationName", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("OrganizationName"))
											.put("AddressLine1", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("AddressLine1"))
											.put("AddressLine2", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("AddressLine2"))
											.put("Country", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("Country"))
											.put("State", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("State"))
											.put("City", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("City"))
											.put("ZipCode", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("ZipCode"))
											.put("CountryCode", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("CountryCode"))
											.put("PhoneNumber", CoApplicant.optJSONArray("Employments").optJSONObject(0).optString("PhoneNumber"))
											.put("DigitalProfileId", CoApplicant.optString("partyId")));
								}
							});
				}
			}

			// This runs after the loop, so every co-applicant has already been visited. Any entry
			// with a blank or missing partyId yields ERR_79211.
			Optional<Object> emptyPartyId = StreamSupport.stream(CoApplicants.spliterator(), true)
					.filter(n -> StringUtils.isAllBlank(((JSONObject) n).optString("partyId"))).findAny();

			if (emptyPartyId.isPresent()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79211);
			}

			List<String> CustomerIdslist = DigitalProfileIds.stream().map(CustomerId -> CustomerId)
					.collect(Collectors.toList());
			// Duplicates are detected through the set size. For example, with primary "P1" and
			// co-applicants "P2" and "P1", the set holds 2 IDs against an expected 3, so ERR_79210
			// is thrown.
			if (CustomerIdslist.size() != CoApplicants.length() + 1) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79210);
			}
			JSONObject customerDetails = new JSONObject();
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			JSONObject allCustomerDetails = new JSONObject();
			// When the customer lookup returns a "customer" array, it must hold exactly one record
			// per applicant, or ERR_79218 is thrown. A response without that key skips the check.
			allCustomerDetails = dbxUserBusinessDelegate.getdbxCustomersForMultipleCustomerIds(DigitalProfileIds,
					CommonUtils.getKonyAuthToken(request));
			JSONArray customerRes = new JSONArray();
			if (allCustomerDetails.has("customer")) {
				customerRes = new JSONArray(allCustomerDetails.get("customer").toString());
				if (!(customerRes.length() == noOfCoApplicants + 1)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_79218);
				}
			}
			customerDetails = dbxUserBusinessDelegate.getdbxBackendIdentifierForMultipleCustomerIds(DigitalProfileIds,
					CommonUtils.getKonyAuthToken(request));
			if (customerDetails.has("backendidentifier")) {
				backendIdentifier = new JSONArray(customerDetails.get("backendidentifier").toString());
			}

			// Each backend identifier record links a Customer_id to a BackendId of some
			// BackendType. A "Party" or "Lead" record supplies the primary's backend ID and each
			// matching co-applicant's "BackendId", which the applicant metadata builders later
			// store as PartyId or LeadId. If several such records exist for one customer, the last
			// one wins.
			for (int i = 0; i < backendIdentifier.length(); i++) {
				backendId = backendIdentifier.getJSONObject(i).get("BackendId").toString();
				backendType = backendIdentifier.getJSONObject(i).get("BackendType").toString();
				String CustomerId = backendIdentifier.getJSONObject(i).get("Customer_id").toString();
				if (partyId.equalsIgnoreCase(CustomerId)) {
					if ((backendType.equalsIgnoreCase("Party") || backendType.equalsIgnoreCase("Lead"))) {
						mainApplicantBackendId = backendId;
					}
				}
				for (int j = 0; j < CoApplicants.length(); j++) {
					if ((((String) CoApplicants.getJSONObject(j).get("partyId")).equalsIgnoreCase(CustomerId))) {
						if ((backendType.equalsIgnoreCase("Party") || backendType.equalsIgnoreCase("Lead"))) {
							CoApplicants.getJSONObject(j).put("BackendId", backendId);
						}
					}
				}
				// Removing the ID from its work list makes only the first matching Party or Lead
				// record per customer trigger a fetch. The else-if sends each customer down just
				// one branch, chosen by the flag captured earlier.
				if (existingCustomers.contains(CustomerId)) {
					if (backendType.equalsIgnoreCase("Party")) {
						existingCustomers.remove(CustomerId);
						JSONObject partyRes = dbxUserBusinessDelegate.getParty(backendId);
						// Party personal info is tagged with the DigitalProfileId so
						// getPersonalInfoEntityItemPayload can name the item after the applicant.
						if (partyRes.has("PersonalInfo") && !partyRes.get("PersonalInfo").equals("{}")) {
							JSONObject personalInfoEntityItem = new JSONObject(partyRes.get("PersonalInfo").toString());
							personalInfoEntityItem.put("DigitalProfileId", CustomerId);
							PersonalInfo.put(personalInfoEntityItem);
						}
						if (partyRes.has("Addresses") && !partyRes.get("Addresses").equals("[]")) {
							JSONArray addressInfoArray = new JSONArray(partyRes.get("Addresses").toString());
							// Only addresses typed "Home" become AddressInfo items, each tagged
							// with the applicant ID. An "office" address is kept in
							// officeAddressInfo and otherwise left aside.
							for (int k = 0; k < addressInfoArray.length(); k++) {
								String addressType = addressInfoArray.getJSONObject(k).optString("addressType");
								if (StringUtils.isNotEmpty(addressType) && addressType.equalsIgnoreCase("Home")) {
									JSONObject addressInfoEntityItem = addressInfoArray.getJSONObject(k);
									addressInfoEntityItem.put("DigitalProfileId", CustomerId);
									AddressInfo.put(addressInfoEntityItem);
								} else if (StringUtils.isNotEmpty(addressType) && addressType.equalsIgnoreCase("office")) {
									officeAddressInfo = addressInfoArray.getJSONObject(k);
								}
							}
						}
						if (partyRes.has("Identity") && !partyRes.get("Identity").equals("[]")) {
							JSONArray identityArray = new JSONArray(partyRes.get("Identity").toString());
							JSONObject identityInfoEntityItem = new JSONObject();
							String TaxIdNum = null;
							// For identities, the last non-"Social Security Number" entry becomes
							// the item. The SSN's identifierNumber is carried separately as
							// TaxIdNum. If only an SSN is present, the item holds just
							// DigitalProfileId and TaxIdNum.
							for (int k = 0; k < identityArray.length(); k++) {
								String identityType = identityArray.getJSONObject(k).optString("identityType");
								if (StringUtils.isNotEmpty(identityType)
										&& !identityType.equalsIgnoreCase("Social Security Number")) {
									identityInfoEntityItem = identityArray.getJSONObject(k);
									identityInfoEntityItem.put("DigitalProfileId", CustomerId);
								} else if (identityType.equalsIgnoreCase("Social Security Number")) {
									TaxIdNum = identityArray.getJSONObject(k).optString("identifierNumber");
								}
							}
							identityInfoEntityItem.put("DigitalProfileId", CustomerId);
							identityInfoEntityItem.put("TaxIdNum", TaxIdNum);
							IdentityInfo.put(identityInfoEntityItem);
						}
					}
				} else if (prospects.contains(CustomerId)) {
					// For a prospect with a Lead backend, the lead's entity items are read from
					// the configured lead definition. Three of them are mapped: "lead" gives name
					// and birth date, "Address_Mobile_Home" gives the phone, and
					// "Address_Email_Home" gives the email. Each is tagged with the applicant ID
					// so they can be joined per person later.
					if (backendType.equalsIgnoreCase("Lead")) {
						prospects.remove(CustomerId);
						String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION
								.getValue(request);
						JSONArray leadEntityItems = storageBusinessDelegate.getLeadEntityItems(leadEntityDefinitionCode,
								backendId);
						for (int l = 0; l < leadEntityItems.length(); l++) {
							JSONObject entity = leadEntityItems.getJSONObject(l);
							if (StringUtils.equalsAnyIgnoreCase(entity.optString("name"),
									"lead",
									"Address_Mobile_Home",
									"Address_Email_Home")) {
								if (entity.optString("name")
										.equalsIgnoreCase("lead")) {
									JSONObject leadEntry = new JSONObject(entity.get("entry").toString());
									JSONObject leadPIEntityToBeSaved = new JSONObject();
									leadPIEntityToBeSaved.put("title", leadEntry.optString("title"));
									leadPIEntityToBeSaved.put("firstName", leadEntry.optString("firstName"));
									leadPIEntityToBeSaved.put("middleName", leadEntry.optString("middleName"));
									leadPIEntityToBeSaved.put("lastName", leadEntry.optString("lastName"));
									leadPIEntityToBeSaved.put("dateOfBirth", leadEntry.optString("dateOfBirth"));
									leadPIEntityToBeSaved.put("DigitalProfileId", CustomerId);
									leadPersonalInfo.put(leadPIEntityToBeSaved);
								}
								if (entity.optString("name").equalsIgnoreCase(
										"Address_Mobile_Home")) {
									JSONObject addressMobileEntry = new JSONObject(entity.get("entry").toString());
									JSONObject leadAddressMobile = new JSONObject();
									// The lead stores the dialling prefix as iddPrefixPhone. Here
									// it is renamed to countryCode, which
									// getLeadPersonalInfoEntityItemPayload reads back.
									leadAddressMobile.put("countryCode",
											addressMobileEntry.optString("iddPrefixPhone"));
									leadAddressMobile.put("phoneNo", addressMobileEntry.optString("phoneNo"));
									leadAddressMobile.put("DigitalProfileId", CustomerId);
									leadAddressMobileInfo.put(leadAddressMobile);
								}
								if (entity.optString("name").equalsIgnoreCase(
										"Address_Email_Home")) {
									JSONObject addressEmailEntry = new JSONObject(entity.get("entry").toString());
									JSONObject leadAddressEmail = new JSONObject();
									leadAddressEmail.put("email", addressEmailEntry.optString("electronicAddress"));
									leadAddressEmail.put("DigitalProfileId", CustomerId);
									leadAddressEmaillInfo.put(leadAddressEmail);
								}
							}

						}

					}

				}
			}
			// Each item definition in the "onboarding" entity definition carries a "seed" JSON
			// string used as the starting entry. A missing definition or seed throws
			// JSONException, which becomes ERR_71000.
			resGetEntityDef = storageBusinessDelegate.getEntityDefinitionByCode("onboarding");
			JSONObject EntityItemDefinitions = new JSONObject(resGetEntityDef.get("entityItemDefinitions").toString());
			String ApplicantMetaDataSeed = new JSONObject(
					EntityItemDefinitions.get("ApplicantMetaData").toString())
							.getString("seed");
			String MetaDataSeed = new JSONObject(
					EntityItemDefinitions.get("MetaData").toString())
							.getString("seed");
			String ProductSelectionSeed = new JSONObject(
					EntityItemDefinitions.get("ProductSelection").toString())
							.getString("seed");
			String PersonalInfoSeed = new JSONObject(EntityItemDefinitions
					.get("PersonalInfo").toString())
							.getString("seed");
			String AddressInfoSeed = new JSONObject(EntityItemDefinitions
					.get("AddressInfo").toString()).getString("seed");
			String IdentityInfoSeed = new JSONObject(EntityItemDefinitions
					.get("IdentityInfo").toString())
							.getString("seed");
			String IncomeEmploymentInfoSeed = new JSONObject(EntityItemDefinitions
					.get("IncomeEmployment").toString())
							.getString("seed");
			// co Applicants
			if (CoApplicants.length() > 0) {
				JSONArray ApplicantDataEntityItems = getApplicantDataEntityItemPayload(
						"ApplicantMetaData",
						"CoApplicant", new JSONObject(ApplicantMetaDataSeed),
						CoApplicants);
				ApplicantDataEntityItems.forEach(ApplicantDataEntity -> EntityItems.put(ApplicantDataEntity));
			}
			// Meta Data
			JSONObject metaDataEntityItem = getMetaDataEntityItemPayload(
					"MetaData",
					"MetaData", new JSONObject(MetaDataSeed), request,
					CoApplicants, CoApplicantSet);
			EntityItems.put(metaDataEntityItem);
			// Product Selection
			JSONObject ProductSelectionEntityItem = getProductSelectionEntityItemPayload(
					"ProductSelection",
					"ProductSelection", request, new JSONObject(ProductSelectionSeed));
			EntityItems.put(ProductSelectionEntityItem);
			// Main Applicant
			JSONObject MainApplicantEntityItem = getMainApplicantEntityItemPayload(
					"ApplicantMetaData",
					"Applicant", request,
					new JSONObject(ApplicantMetaDataSeed), mainApplicantBackendId);
			EntityItems.put(MainApplicantEntityItem);

			// Personal, Address and Identity Info of Main applicant and CO-Applicants
			if (PersonalInfo.length() > 0) {
				JSONArray PersonalInfoEntityItems = getPersonalInfoEntityItemPayload(
						"PersonalInfo",
						"PersonalInfo",
						new JSONObject(PersonalInfoSeed), PersonalInfo);

				StreamSupport.stream(PersonalInfoEntityItems.spliterator(), false)
						.map(PersonalInfoEntity -> (JSONObject) PersonalInfoEntity)
						.forEach(PersonalInfoEntity -> EntityItems.put(PersonalInfoEntity));
			}
			if (AddressInfo.length() > 0) {
				JSONArray AddressInfoEntityItems = getAddressInfoEntityItemPayload(
						"AddressInfo",
						"AddressInfo", new JSONObject(AddressInfoSeed),
						AddressInfo);
				StreamSupport.stream(AddressInfoEntityItems.spliterator(), false)
						.map(AddressInfoEntity -> (JSONObject) AddressInfoEntity)
						.forEach(AddressInfoEntity -> EntityItems.put(AddressInfoEntity));
			}
			if (IdentityInfo.length() > 0) {
				JSONArray IdentityInfoEntityItems = getIdentityInfoEntityItemPayload(
						"IdentityInfo",
						"IdentityInfo",
						new JSONObject(IdentityInfoSeed), IdentityInfo);
				StreamSupport.stream(IdentityInfoEntityItems.spliterator(), false)
						.map(IdentityInfoEntity -> (JSONObject) IdentityInfoEntity)
						.forEach(IdentityInfoEntity -> EntityItems.put(IdentityInfoEntity));
			}
			// income and employment

			if (IncomeEmploymentInfo.length() > 0) {
				JSONArray IncomeEmploymentInfoEntityItems = getIncomeEmploymentInfoEntityItemPayload(
						"IncomeEmployment",
						"IncomeEmployment",
						new JSONObject(IncomeEmploymentInfoSeed), IncomeEmploymentInfo);
				StreamSupport.stream(IncomeEmploymentInfoEntityItems.spliterator(), false)
						.map(IdentityInfoEntity -> (JSONObject) IdentityInfoEntity)
						.forEach(IdentityInfoEntity -> EntityItems.put(IdentityInfoEntity));
			}
			// Prospect Personal info
			if (leadPersonalInfo.length() > 0) {
				JSONArray ProspectPersonalInfoEntityItems = getLeadPersonalInfoEntityItemPayload(
						"PersonalInfo",
						"PersonalInfo", EntityItemDefinitions,
						leadPersonalInfo, leadAddressMobileInfo, leadAddressEmaillInfo);
				StreamSupport.stream(ProspectPersonalInfoEntityItems.spliterator(), false)
						.map(ProspectPersonalInfoEntity -> (JSONObject) ProspectPersonalInfoEntity)
						.forEach(ProspectPersonalInfoEntity -> EntityItems.put(ProspectPersonalInfoEntity));
			}
			// All items go to storage in a single call with an empty first argument and the form
			// code. createApplication then reads "trackingCode" from the converted result.
			JSONObject response = storageBusinessDelegate.createMultipleEntityItems("", formCode, EntityItems);
			return JSONToResult.convert(response.toString());
		} catch (OnBoardingException onBoardingException) {
			return onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : createEntityItemsForSFDC : "
					+ exception.toString();
			logger.error(errorMsg);
			return ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
	}

	/**
	 * Produces one PersonalInfo item per lead record, named "PersonalInfo_<DigitalProfileId>". The
	 * lead's name fields are merged with the email and mobile entries that carry the same
	 * DigitalProfileId. A person with no email or mobile record gets empty strings for those
	 * fields.
	 */
	private JSONArray getLeadPersonalInfoEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject EntityItemDefinitions, JSONArray PersonalInfo, JSONArray leadAddressMobileInfo,
			JSONArray leadAddressEmaillInfo) {
		JSONArray entityItems = new JSONArray();
		for (int i = 0; i < PersonalInfo.length(); i++) {
			JSONObject entry = new JSONObject();
			// A new seed object is parsed on every iteration, so no field carries over from the
			// previous lead.
			entry = new JSONObject(EntityItemDefinitions.getJSONObject("PersonalInfo").getString("seed"));
			entry.put("Title", PersonalInfo.getJSONObject(i).optString("title"));
			entry.put("FirstName", PersonalInfo.getJSONObject(i).optString("firstName"));
			entry.put("MiddleName", PersonalInfo.getJSONObject(i).optString("middleName"));
			entry.put("LastName", PersonalInfo.getJSONObject(i).optString("lastName"));
			entry.put("DateOfBirth", PersonalInfo.getJSONObject(i).optString("dateOfBirth"));
			String digitalProfileId = PersonalInfo.getJSONObject(i).get("DigitalProfileId").toString();
			// The join is by DigitalProfileId. For example, the lead "P2" takes the email of the
			// entry whose DigitalProfileId is "P2"; with no such entry, the empty object gives "".
			JSONObject emailInfo = findByDigitalProfileId(leadAddressEmaillInfo, digitalProfileId);
			JSONObject mobileInfo = findByDigitalProfileId(leadAddressMobileInfo, digitalProfileId);
			entry.put("Email", emailInfo.optString("email"));
			entry.put("MobileCountryCode", mobileInfo.optString("countryCode"));
			entry.put("MobileNumber", mobileInfo.optString("phoneNo"));
			entityItems.put(new JSONObject()
					.put("name", entityItemDefinitionName + "_"
							+ PersonalInfo.getJSONObject(i).get("DigitalProfileId").toString())
					.put("entityItemDefinitionName", entityItemDefinitionName).put("type", "JSON").put("userType", userType)
					.put("entry", entry.toString()));
		}
		return entityItems;
	}

	/**
	 * Linear search that returns the first JSON object whose DigitalProfileId equals the given ID,
	 * skipping non-object elements. When nothing matches, it returns a new empty object, so
	 * callers can use optString without a null check.
	 */
	private JSONObject findByDigitalProfileId(JSONArray items, String digitalProfileId) {
		for (int k = 0; k < items.length(); k++) {
			JSONObject item = items.optJSONObject(k);
			if (item != null && StringUtils.equals(item.optString("DigitalProfileId"), digitalProfileId)) {
				return item;
			}
		}
		return new JSONObject();
	}

	/**
	 * Produces one IncomeEmployment item per collected employment record, named after its
	 * DigitalProfileId. The same seed object is refilled for every record. This works because each
	 * entry is serialized with toString before the next iteration changes the seed, and every
	 * field is rewritten each time. Fields read with optString become "" when the record lacks
	 * them.
	 */
	private JSONArray getIncomeEmploymentInfoEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject IncomeEmploymentInfoSeed, JSONArray IncomeEmploymentInfo) {
		JSONArray entityItems = new JSONArray();
		for (int i = 0; i < IncomeEmploymentInfo.length(); i++) {
			JSONObject entityItem = new JSONObject();
			JSONObject addressInfo = new JSONObject();
			entityItem.put("name", entityItemDefinitionName + "_"
					+ IncomeEmploymentInfo.getJSONObject(i).get("DigitalProfileId").toString());
			entityItem.put("type", "JSON");
			entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
			entityItem.put("userType", userType);
			IncomeEmploymentInfoSeed.put("EmploymentStatus",
					IncomeEmploymentInfo.getJSONObject(i).optString("EmploymentStatus"));
			IncomeEmploymentInfoSeed.put("Occupation", IncomeEmploymentInfo.getJSONObject(i).optString("Occupation"));
			IncomeEmploymentInfoSeed.put("IncomePeriod",
					IncomeEmploymentInfo.getJSONObject(i).optString("IncomePeriod"));
			IncomeEmploymentInfoSeed.put("Salary", IncomeEmploymentInfo.getJSONObject(i).optString("Salary"));
			IncomeEmploymentInfoSeed.put("HoursPerWeek",
					IncomeEmploymentInfo.getJSONObject(i).optString("HoursPerWeek"));
			IncomeEmploymentInfoSeed.put("MonthlyIncome",
					IncomeEmploymentInfo.getJSONObject(i).optString("MonthlyIncome"));
			IncomeEmploymentInfoSeed.put("OrganizationName",
					IncomeEmploymentInfo.getJSONObject(i).optString("OrganizationName"));
			IncomeEmploymentInfoSeed.put("CountryCode", IncomeEmploymentInfo.getJSONObject(i).optString("CountryCode"));

			// The employer address fields are nested under "Address" instead of sitting flat in
			// the entry.
			addressInfo.put("AddressLine1", IncomeEmploymentInfo.getJSONObject(i).optString("AddressLine1"));
			addressInfo.put("AddressLine2", IncomeEmploymentInfo.getJSONObject(i).optString("AddressLine2"));
			addressInfo.put("Country", IncomeEmploymentInfo.getJSONObject(i).optString("Country"));
			addressInfo.put("State", IncomeEmploymentInfo.getJSONObject(i).optString("State"));
			addressInfo.put("City", IncomeEmploymentInfo.getJSONObject(i).optString("City"));
			addressInfo.put("ZipCode", IncomeEmploymentInfo.getJSONObject(i).optString("ZipCode"));
			IncomeEmploymentInfoSeed.put("Address", addressInfo);
			entityItem.put("entry", IncomeEmploymentInfoSeed.toString());
			entityItems.put(entityItem);
		}
		return entityItems;
	}

	/**
	 * Builds the primary applicant's metadata item, named "ApplicantMetaData_<partyId>". This is
	 * the name getMetaDataEntityItemPayload records as PrimaryApplicant. The backend ID is stored
	 * as PartyId for an existing customer (a case-insensitive "true") and as LeadId otherwise.
	 */
	private JSONObject getMainApplicantEntityItemPayload(String entityItemDefinitionName, String userType,
			DataControllerRequest request, JSONObject applicantMetaDataSeedObj, String BackendId) {
		JSONObject entityItem = new JSONObject();
		entityItem.put("name", entityItemDefinitionName + "_" + request.getParameter("partyId"));
		entityItem.put("type", "JSON");
		entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
		entityItem.put("userType", userType);
		applicantMetaDataSeedObj.put("Type", "Owner");
		// Index is the current time in milliseconds as a string. Co-applicants get a similar value
		// with their position appended.
		applicantMetaDataSeedObj.put("Index", String.valueOf((System.currentTimeMillis())));
		applicantMetaDataSeedObj.put("IsExistingCustomer", request.getParameter("isExistingCustomer"));
		applicantMetaDataSeedObj.put("SFDCAccountId", request.getParameter("accountId"));
		applicantMetaDataSeedObj.put("DigitalProfileId", request.getParameter("partyId"));
		if (request.getParameter("isExistingCustomer").toString().equalsIgnoreCase("true")) {
			applicantMetaDataSeedObj.put("PartyId", BackendId);
		} else {
			applicantMetaDataSeedObj.put("LeadId", BackendId);
		}
		entityItem.put("entry", applicantMetaDataSeedObj.toString());
		return entityItem;
	}

	/**
	 * Maps party address fields onto the seed's field names: buildingName to AddressLine1,
	 * streetName to AddressLine2, town to City, countrySubdivision to State, country to Country,
	 * and postalOrZipCode to Zipcode. The shared seed is serialized per record, so each entry
	 * holds only that record's values.
	 */
	private JSONArray getAddressInfoEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject AddressInfoSeedObj, JSONArray AddressInfo) {
		JSONArray entityItems = new JSONArray();
		for (int i = 0; i < AddressInfo.length(); i++) {
			JSONObject entityItem = new JSONObject();
			entityItem.put("name", entityItemDefinitionName + "_"
					+ AddressInfo.getJSONObject(i).get("DigitalProfileId").toString());
			entityItem.put("type", "JSON");
			entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
			entityItem.put("userType", userType);
			AddressInfoSeedObj.put("AddressLine1", AddressInfo.getJSONObject(i).optString("buildingName"));
			AddressInfoSeedObj.put("AddressLine2", AddressInfo.getJSONObject(i).optString("streetName"));
			AddressInfoSeedObj.put("City", AddressInfo.getJSONObject(i).optString("town"));
			AddressInfoSeedObj.put("State", AddressInfo.getJSONObject(i).optString("countrySubdivision"));
			AddressInfoSeedObj.put("Country", AddressInfo.getJSONObject(i).optString("country"));
			AddressInfoSeedObj.put("Zipcode", AddressInfo.getJSONObject(i).optString("postalOrZipCode"));
			entityItem.put("entry", AddressInfoSeedObj.toString());
			entityItems.put(entityItem);
		}
		return entityItems;
	}

	/**
	 * Maps party identity fields to the seed: identifierNumber to IdNumber, identityType to
	 * IDType, the issue and expiry dates, the issuing country and state, and the TaxIdNum taken
	 * from the SSN entry earlier. Every field is overwritten for each record before serialization.
	 */
	private JSONArray getIdentityInfoEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject IdentityInfoSeedObj, JSONArray IdentityInfo) {
		JSONArray entityItems = new JSONArray();
		for (int i = 0; i < IdentityInfo.length(); i++) {
			JSONObject entityItem = new JSONObject();
			entityItem.put("name", entityItemDefinitionName + "_"
					+ IdentityInfo.getJSONObject(i).get("DigitalProfileId").toString());
			entityItem.put("type", "JSON");
			entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
			entityItem.put("userType", userType);
			IdentityInfoSeedObj.put("IdNumber", IdentityInfo.getJSONObject(i).optString("identifierNumber"));
			IdentityInfoSeedObj.put("IDType", IdentityInfo.getJSONObject(i).optString("identityType"));
			IdentityInfoSeedObj.put("IssuedDate", IdentityInfo.getJSONObject(i).optString("issuedDate"));
			IdentityInfoSeedObj.put("ExpirationDate", IdentityInfo.getJSONObject(i).optString("expiryDate"));
			IdentityInfoSeedObj.put("IssuedCountry", IdentityInfo.getJSONObject(i).optString("issuingCountry"));
			IdentityInfoSeedObj.put("IssuedState", IdentityInfo.getJSONObject(i).optString("issuingState"));
			IdentityInfoSeedObj.put("TaxIdNum", IdentityInfo.getJSONObject(i).optString("TaxIdNum"));
			entityItem.put("entry", IdentityInfoSeedObj.toString());
			entityItems.put(entityItem);
		}
		return entityItems;
	}

	/**
	 * Copies the party's personal info into PersonalInfo items, one per applicant. email,
	 * countryCode and phoneNo come from the same PersonalInfo object, so a party record without
	 * them writes empty strings.
	 */
	private JSONArray getPersonalInfoEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject PersonalInfoSeedObj, JSONArray PersonalInfo) {
		JSONArray entityItems = new JSONArray();
		for (int i = 0; i < PersonalInfo.length(); i++) {
			JSONObject entityItem = new JSONObject();
			entityItem.put("name", entityItemDefinitionName + "_"
					+ PersonalInfo.getJSONObject(i).get("DigitalProfileId").toString());
			entityItem.put("type", "JSON");
			entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
			entityItem.put("userType", userType);
			PersonalInfoSeedObj.put("Title", PersonalInfo.getJSONObject(i).optString("title"));
			PersonalInfoSeedObj.put("FirstName", PersonalInfo.getJSONObject(i).optString("firstName"));
			PersonalInfoSeedObj.put("MiddleName", PersonalInfo.getJSONObject(i).optString("middleName"));
			PersonalInfoSeedObj.put("LastName", PersonalInfo.getJSONObject(i).optString("lastName"));
			PersonalInfoSeedObj.put("DateOfBirth", PersonalInfo.getJSONObject(i).optString("dateOfBirth"));
			PersonalInfoSeedObj.put("Email", PersonalInfo.getJSONObject(i).optString("email"));
			PersonalInfoSeedObj.put("MobileCountryCode", PersonalInfo.getJSONObject(i).optString("countryCode"));
			PersonalInfoSeedObj.put("MobileNumber", PersonalInfo.getJSONObject(i).optString("phoneNo"));
			entityItem.put("entry", PersonalInfoSeedObj.toString());
			entityItems.put(entityItem);
		}
		return entityItems;
	}

	/**
	 * Builds one ApplicantMetaData item per co-applicant, named "ApplicantMetaData_<partyId>",
	 * matching the names placed in CoApplicantSet. Fields come from the co-applicant's own input
	 * plus the BackendId attached during backend resolution. get throws JSONException for a
	 * missing type, isExistingCustomer or accountId.
	 */
	private JSONArray getApplicantDataEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject applicantMetaDataSeedObj, JSONArray CoApplicants) {
		JSONArray entityItems = new JSONArray();
		// The untouched copy restores the seed's original PartyId or LeadId each round. Without
		// it, a prospect following an existing customer would keep that customer's PartyId,
		// because the seed object is reused across iterations.
		JSONObject initialSeedObj = new JSONObject(applicantMetaDataSeedObj.toString());
		for (int i = 0; i < CoApplicants.length(); i++) {
			String customerId = CoApplicants.getJSONObject(i).get("partyId").toString();
			String CoApplicantType = CoApplicants.getJSONObject(i).get("type").toString();
			String isCustomer = CoApplicants.getJSONObject(i).get("isExistingCustomer").toString();
			String SFaccountId = CoApplicants.getJSONObject(i).get("accountId").toString();
			String BackendId = CoApplicants.getJSONObject(i).optString("BackendId");
			JSONObject entityItem = new JSONObject();
			entityItem.put("name", entityItemDefinitionName + "_" + customerId);
			entityItem.put("type", "JSON");
			entityItem.put("entityItemDefinitionName", entityItemDefinitionName);
			entityItem.put("userType", userType);
			applicantMetaDataSeedObj.put("Type", CoApplicantType);
			// String concatenation, not addition: a clock value of 5000 with i = 2 gives "50002".
			// Each co-applicant gets a distinct Index within one call.
			applicantMetaDataSeedObj.put("Index", String.valueOf((System.currentTimeMillis())) + i);
			applicantMetaDataSeedObj.put("IsExistingCustomer", isCustomer);
			applicantMetaDataSeedObj.put("SFDCAccountId", SFaccountId);
			applicantMetaDataSeedObj.put("DigitalProfileId", customerId);
			if (isCustomer.equalsIgnoreCase("true")) {
				applicantMetaDataSeedObj.put("PartyId", BackendId);
				applicantMetaDataSeedObj.put("LeadId", initialSeedObj.opt("LeadId"));
			} else {
				applicantMetaDataSeedObj.put("LeadId", BackendId);
				applicantMetaDataSeedObj.put("PartyId", initialSeedObj.opt("PartyId"));
			}

			entityItem.put("entry", applicantMetaDataSeedObj.toString());
			entityItems.put(entityItem);
		}
		return entityItems;
	}

	/**
	 * Builds the single "MetaData" item for an SFDC-created application. It validates
	 * LastEditedSection and fills in status, analytics IDs, bank reference, opportunity, and the
	 * co-applicant count and names. Every call labels the application "Retail" with ApplicantType
	 * "Applicant".
	 */
	private JSONObject getMetaDataEntityItemPayload(String entityItemDefinitionName, String userType,
			JSONObject metaDataSeedObj, DataControllerRequest request, JSONArray CoApplicants,
			LinkedHashSet<String> CoApplicantSet) throws OnBoardingException {
		JSONObject metaDataEntityItem = new JSONObject();
		String branchReference = StringUtils.isNotEmpty(request.getParameter("branchReference"))
				? request.getParameter("branchReference")
				: EnvironmentConfiguration.IOB_DEFAULT_BRANCH_REFERENCE.getValue(request);
		String lastEditedSection;
		// Only "PersonalInfoModule|frmPersonalInfo" and
		// "InitialDashboardModule|frmLandingDashboard" are accepted; any other non-empty value
		// throws ERR_73023. An absent value defaults to the personal info section.
		if (StringUtils.isNotEmpty(request.getParameter("LastEditedSection"))) {
			lastEditedSection = request.getParameter("LastEditedSection");
			if (!(StringUtils.equals(lastEditedSection, "PersonalInfoModule|frmPersonalInfo")
					|| StringUtils.equals(lastEditedSection, "InitialDashboardModule|frmLandingDashboard"))) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73023);
			}
		} else {
			lastEditedSection = "PersonalInfoModule|frmPersonalInfo";
		}

		String bankReference = request.getParameter("BankReference");
		String accountId = request.getParameter("accountId");
		if (StringUtils.isNotEmpty(accountId) && StringUtils.isEmpty(bankReference)
				) {
			bankReference = "SFDC";
		}
		String opportunityId = request.getParameter("opportunityId");
		metaDataEntityItem.put("name", entityItemDefinitionName);
		metaDataEntityItem.put("type", "JSON");
		metaDataEntityItem.put("entityItemDefinitionName", entityItemDefinitionName);
		metaDataEntityItem.put("userType", userType);
		String analyticsTransactionId = SessionManager.FORM_TRANSACTION_ID.retreiveFromSession(request);
		String analyticsSessionId = SessionManager.FORM_SESSION_ID.retreiveFromSession(request);
		// The seed must already contain LastEditedSection.EditedDetails with at least one object,
		// otherwise getJSONObject throws. The primary partyId is recorded as LastEditedBy.
		metaDataSeedObj.getJSONObject("LastEditedSection").put("LastEditedBy", request.getParameter("partyId"))
				.getJSONArray("EditedDetails").getJSONObject(0).put("ResponsiveWeb", lastEditedSection);
		metaDataSeedObj.put("StartDate", request.getParameter("StartDate"));
		metaDataSeedObj.put("Status", "InProgress");
		metaDataSeedObj.put("ApplicationStage", "Started");
		metaDataSeedObj.put("analyticsTransactionId", analyticsTransactionId);
		metaDataSeedObj.put("analyticsSessionId", analyticsSessionId);
		metaDataSeedObj.put("BankReference", bankReference);
		metaDataSeedObj.put("IsExistingCustomer", request.getParameter("isExistingCustomer"));
		metaDataSeedObj.put("ApplicationType", "Retail");
		metaDataSeedObj.put("OpportunityId", opportunityId);
		// This second put replaces the request's StartDate with today's date in ISO form, such as
		// "2000-01-31".
		metaDataSeedObj.put("StartDate", LocalDate.now().toString());
		metaDataSeedObj.put("ApplicantType", "Applicant");
		metaDataSeedObj.put("SectionProgress", "InProgress");
		metaDataSeedObj.put("BankReference", bankReference);
		metaDataSeedObj.put("CoApplicantCount", String.valueOf(CoApplicants.length()));
		// The co-applicant names come from the set in input order, and PrimaryApplicant below
		// follows the same "ApplicantMetaData_" pattern. getApplication later resolves both lists
		// of names back to entity entries.
		metaDataSeedObj.put("CoApplicants", CoApplicantSet.toArray());
		metaDataSeedObj.put("PrimaryApplicant", "ApplicantMetaData_" + request.getParameter("partyId"));
		metaDataEntityItem.put("entry", metaDataSeedObj.toString());
		return metaDataEntityItem;
	}

	/**
	 * Fills the first product of the seed's "Products" array with productRef and productGroupRef.
	 * The seed must hold at least one product object, otherwise getJSONObject throws.
	 */
	private JSONObject getProductSelectionEntityItemPayload(String entityItemDefinitionName, String userType,
			DataControllerRequest request, JSONObject ProductSelectionSeed) {
		JSONObject ProductSelectionEntityItem = new JSONObject();
		ProductSelectionEntityItem.put("name", entityItemDefinitionName);
		ProductSelectionEntityItem.put("type", "JSON");
		ProductSelectionEntityItem.put("entityItemDefinitionName", entityItemDefinitionName);
		ProductSelectionEntityItem.put("userType", userType);
		JSONArray products = ProductSelectionSeed.optJSONArray("Products");
		products.getJSONObject(0).put("ProductRef", request.getParameter("productRef"));
		products.getJSONObject(0).put("ProductGroupRef", request.getParameter("productGroupRef"));
		ProductSelectionSeed.put("Products", products);
		ProductSelectionEntityItem.put("entry", ProductSelectionSeed.toString());
		return ProductSelectionEntityItem;

	}

	/**
	 * Maps the response's trackingCode, requestKey and JSESSIONID into a DTO with status
	 * "InProgress". The supplied default date of birth becomes the saved challenge answer.
	 * getString throws if any of the three keys is missing.
	 */
	public CustomerApplicationDTO populateCustomerApplicationDto(JSONObject jmResponse, String defaultDOB) {
		CustomerApplicationDTO customerApplicationDTO = new CustomerApplicationDTO();
		customerApplicationDTO.setApplicationId(jmResponse.getString("trackingCode"));
		customerApplicationDTO.setRequestKey(jmResponse.getString("requestKey"));
		customerApplicationDTO.setjSessionId(jmResponse.getString("JSESSIONID"));
		customerApplicationDTO.setSaveChallengeAnswer(defaultDOB);
		customerApplicationDTO.setApplicationStatus("InProgress");
		return customerApplicationDTO;
	}

	/**
	 * Sends a "Metadata" event for the application ID in session asynchronously. A
	 * DBPApplicationException is only logged, so a failed analytics call never fails application
	 * creation.
	 */
	private void sendEventstoAnalytics(DataControllerRequest request) {
		try {
			Map<String, Object> MetadataRequestParameters = new HashMap<>();
			MetadataRequestParameters.put("eventType", "Metadata");
			MetadataRequestParameters.put("ApplicationId", SessionManager.APPLICATION_ID.retreiveFromSession(request));
			OnboardingServices.SEND_ANALYTICS_EVENTS.invokeAsyncService(null, MetadataRequestParameters, request);
		} catch (DBPApplicationException e) {
			logger.error("Error in sendEventstoAnalytics :" + e.getMessage(), e);
		}
	}

	/**
	 * Copies every request parameter into the MetaData item of the application identified by the
	 * session's APPLICATION_ID and FORM_CODE. It returns that ID as "id". Validation or storage
	 * errors produce an error result instead of propagating.
	 */
	@Override
	public Result updateApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws JSONException, DBPApplicationException, Exception {
		Result result = new Result();
		// Read before the try block, so the session value is available even when validation fails.
		String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
		try {
			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, request, result);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			Iterator<String> it = request.getParameterNames();
			while (it.hasNext()) {
				String key = it.next();
				payload.put(key, request.getParameter(key));
			}
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "MetaData");
			result.addParam(new Param("id", applicationId));
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			// Logs the exception and its first stack frame before mapping to ERR_75104.
			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75104.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Loads a stored application and primes the session for continuing it. Co-applicants are
	 * stored as a JSON object mapping each Index to a DigitalProfileId. The first product's
	 * ProductGroupRef becomes the selected product group. The response must contain SectionStatus
	 * with CoApplicants and ProductSelection.Products, otherwise getJSONObject or getJSONArray
	 * throws to the caller.
	 */
	@Override
	public Result resumeApplication(DataControllerRequest request) throws OnBoardingException, Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefintionCode = request.getParameter("FormCode");
		String applicationId = request.getParameter("Application_id");
		JSONObject resumeResponse = storageBusinessDelegate.resumeApplication(entityDefintionCode, applicationId);
		JSONObject copartyIdJSON = new JSONObject();
		// For example, co-applicants with Index "50000" and "50001" for "P2" and "P3" become
		// {"50000":"P2","50001":"P3"} in DIGITAL_PROFILE_IDS.
		for (int i = 0; i < resumeResponse.getJSONObject("SectionStatus").getJSONArray("CoApplicants")
				.length(); i++) {
			String Index = resumeResponse.getJSONObject("SectionStatus").getJSONArray("CoApplicants").getJSONObject(i)
					.get("Index").toString();
			String digitalProfileId = resumeResponse.getJSONObject("SectionStatus").getJSONArray("CoApplicants")
					.getJSONObject(i).get("DigitalProfileId").toString();
			copartyIdJSON.put(Index, digitalProfileId);
		}

		String productGroup = resumeResponse.getJSONObject("SectionStatus").getJSONObject("ProductSelection")
				.getJSONArray("Products").getJSONObject(0).optString("ProductGroupRef");
		SessionManager.PRODUCT_GROUP_SELECTED.insertIntoSession(productGroup, request);
		SessionManager.DIGITAL_PROFILE_IDS.insertIntoSession(copartyIdJSON.toString(), request);
		Result result = CommonUtils.getResultObjectFromJSONObject(resumeResponse);
		return result;
	}

	/**
	 * Abandons an application in one of two modes. With a "context" parameter, the input is an
	 * event: the applicationId comes from the context, the metadata comes from the body's "entry",
	 * and only the linked opportunity is cancelled. Without it, the stored MetaData is loaded and
	 * only the application status is set to "Abandoned". In both modes, open PAM processes are
	 * aborted first.
	 */
	@Override
	public Result abandonApplication(DataControllerRequest request) throws OnBoardingException, Exception {
		Result result = new Result();
		String applicationId = null;
		try {
			if (request.getParameter("context") != null) {
				JSONObject contextJson = new JSONObject(request.getParameter("context").toString());
				applicationId = contextJson.optString("applicationId");
				if (StringUtils.isBlank(applicationId)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73007);
				}
				// A context without a body, or a body without "entry", returns the still-empty
				// Result.
				if (request.getParameter("body") != null) {
					JSONObject payload = new JSONObject(request.getParameter("body").toString());
					if (payload.has("entry")) {
						JSONObject entry = new JSONObject(payload.get("entry").toString());
						result = abortThePamProcessandUpdateApporOppStatus(request, entry, false, applicationId, true);
					}
				}
			} else {
				// Only a null applicationId is rejected here; an empty string reaches the storage
				// lookup.
				if (request.getParameter("applicationId") == null) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73007);
				}
				String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject response = storageBusinessDelegate.getSection(entityDefintionCode,
						request.getParameter("applicationId"), "MetaData");
				result = abortThePamProcessandUpdateApporOppStatus(request, response, true,
						request.getParameter("applicationId"), false);
			}
			return result;
		} catch (OnBoardingException onBoardingException) {
			result.addParam("ApplicationId", applicationId);
			return onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in abandon application" + exception.toString();
			logger.error(errorMsg);
			result.addParam("ApplicationId", applicationId);
			return ErrorCodeEnum.ERR_78008.updateResultObject(result);
		}
	}

	/**
	 * Aborts every distinct PAM process listed in ProcessDetails that is neither COMPLETED nor
	 * ABORTED. It then optionally marks the application "Abandoned" and optionally cancels the
	 * linked opportunity. The entry must contain a "ProcessDetails" array, or ERR_78008 is
	 * returned. Every outcome carries ApplicationId.
	 */
	private Result abortThePamProcessandUpdateApporOppStatus(DataControllerRequest request, JSONObject response,
			boolean updateApplicationStatus, String ApplicationId, boolean updateOpportunityStatus)
			throws OnBoardingException, Exception {
		Result result = new Result();
		LinkedHashSet<String> processIds = new LinkedHashSet<>();
		try {
			PAMBusinessDelegate pamBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(PAMBusinessDelegate.class);
			// The LinkedHashSet keeps the first-seen order and drops repeated IDs, so each process
			// is looked up and aborted only once. Blank IDs are skipped.
			for (int i = 0; i < response.getJSONArray("ProcessDetails").length(); i++) {
				String processId = response.getJSONArray("ProcessDetails").getJSONObject(i).getString("ProcessId");
				if (!StringUtils.isBlank(processId)) {
					processIds.add(processId);
				}
			}
			if (!processIds.isEmpty()) {
				Iterator<String> it = processIds.iterator();
				while (it.hasNext()) {
					String pamProcessId = it.next();
					JSONObject pamProcessDetails = pamBusinessDelegate.getProcessInstanceDetails(pamProcessId,
							EnvironmentConfiguration.PAM_CONTAINER_ID.getValue(request));
					// Processes whose details lack a state are left alone.
					if (pamProcessDetails.has("process-instance-state")) {
						PAMProcessInstanceState instanceState = PAMProcessInstanceState
								.from(pamProcessDetails.getInt("process-instance-state"));
						if (!instanceState.equals(PAMProcessInstanceState.COMPLETED)
								&& !instanceState.equals(PAMProcessInstanceState.ABORTED)) {
							pamBusinessDelegate.abortMultipleProcessInstances(pamProcessId,
									EnvironmentConfiguration.PAM_CONTAINER_ID.getValue(request));
						}
					}
				}
			}

			// The status check comes after the aborts, so processes are aborted even when the
			// application then fails with ERR_78011 (already "Abandoned") or ERR_78009 (any other
			// non-"InProgress" status).
			if (updateApplicationStatus) {
				if (!response.getString("Status")
						.equalsIgnoreCase("InProgress")) {
					if (response.getString("Status")
							.equalsIgnoreCase("Abandoned")) {
						throw new OnBoardingException(ErrorCodeEnum.ERR_78011);
					}
					throw new OnBoardingException(ErrorCodeEnum.ERR_78009);
				}

				JSONObject payload = new JSONObject();
				payload.put("Status", "Abandoned");
				String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				storageBusinessDelegate.updateMetaData(entityDefintionCode, ApplicationId, payload, "");
			}
			// Without an OpportunityId, a message result is returned without opstatus. A blank
			// event ID from the update is treated as failure and mapped to ERR_78008.
			if (updateOpportunityStatus) {
				String OpportunityId = response.optString("OpportunityId");
				if (!StringUtils.isNotEmpty(OpportunityId)) {
					result.addStringParam("Message", "Opportunity is not created for this application" + ApplicationId);
					return result;
				} else {
					String updateEventId = updateOpportunityStatus(OpportunityId,
							"Cancelled");
					if (!StringUtils.isBlank(updateEventId)) {
						result.addOpstatusParam(0);
						result.addHttpStatusCodeParam(200);
						result.addParam("ApplicationId", ApplicationId);
						result.addStringParam("message", "Opportunity Status updated successfully as Cancelled");
						return result;
					}
					throw new OnBoardingException(ErrorCodeEnum.ERR_78008);
				}
			}
			// Reached when no opportunity update was requested, that is, in the direct mode.
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			result.addParam("ApplicationId", ApplicationId);
			result.addStringParam("message", "Application abandoned successfully");
			return result;
		} catch (OnBoardingException onBoardingException) {
			result.addParam("ApplicationId", ApplicationId);
			return onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in abandon application" + exception.toString();
			logger.error(errorMsg);
			result.addParam("ApplicationId", ApplicationId);
			return ErrorCodeEnum.ERR_78008.updateResultObject(result);
		}
	}

	/**
	 * Sends {"ApplicationStatus": <status>} to update the opportunity, using "ApplicationDecision"
	 * as the third argument. It returns the event ID that the caller checks for blankness.
	 */
	private String updateOpportunityStatus(String sfdcOpportunityId, String opportunityStatus)
			throws OnBoardingException, Exception {
		JSONObject updateOpportunityPayload = new JSONObject();
		updateOpportunityPayload.put("ApplicationStatus", opportunityStatus);
		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		String updateEventId = salesForceBusinessDelegate.updateSalesForceOpportunity(updateOpportunityPayload,
				sfdcOpportunityId, "ApplicationDecision");
		return updateEventId;
	}

	/**
	 * Marks a retail application's stage "Completed", using the retail entity definition and an
	 * empty entity item name, and returns a fixed success result. Storage errors propagate to the
	 * caller.
	 */
	@Override
	public Result completeOnboardingApplication(DataControllerRequest request) throws Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String applicationId = request.getParameter("ApplicationId");
		String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
		JSONObject payload = new JSONObject();
		payload.put("ApplicationStage", "Completed");
		storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "");
		Result result = new Result();
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		result.addStringParam("message", "Application completed successfully");
		return result;
	}

	/**
	 * Builds the user DTO from request parameters and passes it, with the auth token from
	 * CommonUtils, to createDBXUser.
	 */
	@Override
	public JSONObject createDBXApplicant(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		DBXUserDTO dbxUserDTO = populateDBXUser(request);
		DBXUserBusinessDelegate dbxUserBusinessDelegate = (DBXUserBusinessDelegate) DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		return dbxUserBusinessDelegate.createDBXUser(dbxUserDTO, CommonUtils.getKonyAuthToken(request));
	}

	/**
	 * Fetches a party by ID, passing both the auth token from CommonUtils and a JWT from
	 * AuthenticationOnboarding.
	 */
	@Override
	public PartyDTO getPartyById(String partyId, DataControllerRequest request) throws Exception {
		PartyBusinessDelegate partyBusinessDelegate = (PartyBusinessDelegate) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(PartyBusinessDelegate.class);
		AuthenticationOnboarding auth = AuthenticationOnboarding.getInstance();
		// flowType "PreLogin" is added to the request before the JWT is requested from it.
		request.addRequestParam_("flowType", "PreLogin");
		String jwtToken = auth.getAuthToken(request);
		return partyBusinessDelegate.getPartyById(partyId, CommonUtils.getKonyAuthToken(request), jwtToken);
	}

	/**
	 * Returns the raw MetaData section for the FormCode and Application_id given in the request.
	 */
	@Override
	public JSONObject getApplicationStatus(DataControllerRequest request) throws OnBoardingException, Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefintionCode = request.getParameter("FormCode");
		return storageBusinessDelegate.getSection(entityDefintionCode, request.getParameter("Application_id"),
				"MetaData");
	}

	/**
	 * Reads personal info for the given applicant type through the session's JM session DTO.
	 * OnBoardingException passes through unchanged; any other failure is logged and rethrown as
	 * ERR_73400.
	 */
	@Override
	public PersonalInfoDTO getPersonalInfo(String applicationId, String applicantType, DataControllerRequest request)
			throws OnBoardingException {
		try {
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(request);
			JMBusinessDelegate jmBusinessDelegate = (JMBusinessDelegate) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(JMBusinessDelegate.class);
			return jmBusinessDelegate.getPersonalInfo(jmsObject, applicantType);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : getPersonalInfo : "
					+ exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}

	/**
	 * Captures only CoApplicantCount from the request and fixes the last section to
	 * "PersonalInfo".
	 */
	protected ApplicationDTO populateApplication(DataControllerRequest request) {
		ApplicationDTO applicationDTO = new ApplicationDTO();
		applicationDTO.setCoapplicantCount(request.getParameter("CoApplicantCount"));
		applicationDTO.setLastSection("PersonalInfo");
		return applicationDTO;
	}

	/**
	 * Prefers the "id" key when present in the request and falls back to "Application_id".
	 * Party_id is copied as is, and status starts as "InProgress".
	 */
	protected CustomerApplicationDTO populateCustomerApplication(DataControllerRequest request)
			throws OnBoardingException, Exception {
		CustomerApplicationDTO customerApplicationDTO = new CustomerApplicationDTO();
		String app_id = "";
		if (request.containsKeyInRequest("id")) {
			app_id = request.getParameter("id");
		} else {
			app_id = request.getParameter("Application_id");
		}
		String party_id = request.getParameter("Party_id");
		customerApplicationDTO.setApplicationId(app_id);
		customerApplicationDTO.setParty_id(party_id);
		customerApplicationDTO.setApplicationStatus("InProgress");
		return customerApplicationDTO;
	}

	protected PersonalInfoDTO populatePersonalInfo(DataControllerRequest request) {
		PersonalInfoDTO personalInfoDTO = new PersonalInfoDTO();
		personalInfoDTO.setDateOfBirth(request.getParameter("DateOfBirth"));
		personalInfoDTO.setFirstName(request.getParameter("FirstName"));
		personalInfoDTO.setLastName(request.getParameter("LastName"));
		personalInfoDTO.setEmail(request.getParameter("Email"));
		personalInfoDTO.setMobileCountryCode(request.getParameter("MobileCountryCode"));
		personalInfoDTO.setMobileNumber(request.getParameter("MobileNumber"));
		return personalInfoDTO;
	}

	/**
	 * Gathers all parameters into a JSONObject, then reads required fields with get. Missing
	 * Email, MobileCountryCode, MobileNumber, FirstName, LastName, DateOfBirth or BranchReference
	 * throws JSONException. The user ID comes from the session, not the request.
	 */
	protected DBXUserDTO populateDBXUser(DataControllerRequest request) {
		DBXUserDTO dbxUserDTO = new DBXUserDTO();
		JSONObject payload = new JSONObject();
		Iterator<String> it = request.getParameterNames();
		while (it.hasNext()) {
			String key = it.next();
			payload.put(key, request.getParameter(key));
		}
		dbxUserDTO.setEmail(payload.get("Email").toString());
		// The phone number joins the country code and number with a hyphen, so "44" and "7000000"
		// become "44-7000000".
		dbxUserDTO.setPhoneNumber(payload.get("MobileCountryCode") + "-" + payload.get("MobileNumber"));
		dbxUserDTO.setFirstName(payload.get("FirstName").toString());
		dbxUserDTO.setLastName(payload.get("LastName").toString());
		dbxUserDTO.setDateOfbirth(payload.get("DateOfBirth").toString());
		dbxUserDTO.setId(IdentityUtilities.getUserIdFromSession(request));
		dbxUserDTO.setBranchRef(payload.get("BranchReference").toString());
		return dbxUserDTO;
	}

	/**
	 * Copies the six contact and identity fields one by one; missing parameters stay null in the
	 * DTO.
	 */
	protected PartyDTO populatePartyDetails(DataControllerRequest request) {
		PartyDTO partyDTO = new PartyDTO();
		partyDTO.setDateOfBirth(request.getParameter("DateOfBirth"));
		partyDTO.setFirstName(request.getParameter("FirstName"));
		partyDTO.setLastName(request.getParameter("LastName"));
		partyDTO.setEmail(request.getParameter("Email"));
		partyDTO.setMobileCountryCode(request.getParameter("MobileCountryCode"));
		partyDTO.setMobileNumber(request.getParameter("MobileNumber"));
		return partyDTO;
	}

	@Override
	public JSONObject getDBXUserData(String userId, String userName, String password) {
		return null;
	}

	/**
	 * Checks the JM session for the request's Application_id through the JM delegate.
	 */
	@Override
	public boolean verifyJmSession(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		String application_id = request.getParameter("Application_id");
		JMBusinessDelegate jmBusinessDelegate = (JMBusinessDelegate) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(JMBusinessDelegate.class);
		return jmBusinessDelegate.verifyJMSession(application_id);
	}

	/**
	 * Submits the application through JM using a session DTO that carries only the tracking ID.
	 * Non-OnBoardingException failures are logged and rethrown as ERR_73400.
	 */
	@Override
	public JSONObject submitApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		try {
			JMSessionDTO jmsObject = new JMSessionDTO();
			jmsObject.setTrackingId(request.getParameter("Application_id"));
			JMBusinessDelegate jmBusinessDelegate = (JMBusinessDelegate) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(JMBusinessDelegate.class);
			return jmBusinessDelegate.submitApplication(jmsObject);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : submitApplication : "
					+ exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}

	/**
	 * Writes the given form status and last edited section into the MetaData item of the
	 * application in session. Errors are wrapped in the same way as submitApplication.
	 */
	@Override
	public JSONObject updateIDVDecisions(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response, String formStatus, String lastUpdatedSection) throws OnBoardingException {
		JSONObject payload = new JSONObject();
		payload.put("Status", formStatus);
		payload.put("LastEditedSection", lastUpdatedSection);
		String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
		try {
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			return storageBusinessDelegate.updateMetaData(entityDefintionCode,
					SessionManager.APPLICATION_ID.retreiveFromSession(request), payload, "MetaData");
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : updateIDVDecisions : "
					+ exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}

	/**
	 * Combines the identity-verification and selfie decisions held in session into a request to
	 * the rules engine. It then renames the returned status: Approved becomes AutoApproved, Denied
	 * becomes AutoDenied, and "Under Review" becomes UnderReview. "Submitted" and any other status
	 * are returned unchanged.
	 */
	@Override
	public JSONObject getApplicationDecision(DataControllerRequest request) throws OnBoardingException {
		try {
			// Both session attributes are removed right after reading, so a second call in the
			// same session sees neither and sends empty status arrays.
			JSONObject idvDecisionObject = (JSONObject) request.getSession().getAttribute("idvDecisionObject");
			JSONObject selfieDecisionObject = (JSONObject) request.getSession().getAttribute("selfieDecisionObject");
			request.getSession().removeAttribute("idvDecisionObject");
			request.getSession().removeAttribute("selfieDecisionObject");
			String applicantDecision = "";
			String selfieapplicantDecision = "";
			List<String> selfieCoApplicantsDecisions = new ArrayList<>();
			List<String> coApplicantsDecisions = new ArrayList<>();
			if (idvDecisionObject != null) {

				// Position 0 of each status array is the primary applicant; positions 1 and up are
				// co-applicants. The output arrays keep that order, with the primary first when
				// its decision is non-empty.
				if (idvDecisionObject.has("ApplicantStatus")
						&& idvDecisionObject.getJSONArray("ApplicantStatus").length() > 0) {
					applicantDecision = idvDecisionObject.getJSONArray("ApplicantStatus").getJSONObject(0)
							.getString("Decision");
				}
				if (idvDecisionObject.has("ApplicantStatus")
						&& idvDecisionObject.getJSONArray("ApplicantStatus").length() > 1) {
					for (int i = 1; i < idvDecisionObject.getJSONArray("ApplicantStatus").length(); i++) {
						coApplicantsDecisions.add(idvDecisionObject.getJSONArray("ApplicantStatus")
								.getJSONObject(i).getString("Decision"));
					}
				}

			}
			if (selfieDecisionObject != null) {
				if (selfieDecisionObject.has("SelfieStatus")
						&& selfieDecisionObject.getJSONArray("SelfieStatus").length() > 0) {
					selfieapplicantDecision = selfieDecisionObject.getJSONArray("SelfieStatus").getJSONObject(0)
							.getString("Decision");
				}
				if (selfieDecisionObject.has("SelfieStatus")
						&& selfieDecisionObject.getJSONArray("SelfieStatus").length() > 1) {
					for (int i = 1; i < selfieDecisionObject.getJSONArray("SelfieStatus").length(); i++) {
						selfieCoApplicantsDecisions.add(selfieDecisionObject.getJSONArray("SelfieStatus")
								.getJSONObject(i).getString("Decision"));
					}
				}
			}
			JSONObject applicantIdvDecision = new JSONObject();
			JSONObject coApplicantIdvDecision = new JSONObject();
			JSONObject applicantSelfieDecision = new JSONObject();
			JSONObject coApplicantSelfieDecision = new JSONObject();
			JSONArray status = new JSONArray();
			JSONArray selfieStatus = new JSONArray();
			if (applicantDecision.length() > 0) {
				applicantIdvDecision.put("decision", applicantDecision);
				status.put(applicantIdvDecision);
			}
			if (coApplicantsDecisions.size() > 0) {
				for (int i = 0; i < coApplicantsDecisions.size(); i++) {
					if (coApplicantsDecisions.get(i) != null) {
						coApplicantIdvDecision = new JSONObject();
						coApplicantIdvDecision.put("decision", coApplicantsDecisions.get(i));
						status.put(coApplicantIdvDecision);
					}
				}
			}

			if (selfieapplicantDecision.length() > 0) {
				applicantSelfieDecision.put("decision", selfieapplicantDecision);
				selfieStatus.put(applicantSelfieDecision);
			}
			if (selfieCoApplicantsDecisions.size() > 0) {
				for (int i = 0; i < selfieCoApplicantsDecisions.size(); i++) {
					if (selfieCoApplicantsDecisions.get(i) != null) {
						coApplicantSelfieDecision = new JSONObject();
						coApplicantSelfieDecision.put("decision", selfieCoApplicantsDecisions.get(i));
						selfieStatus.put(coApplicantSelfieDecision);
					}
				}
			}
			// firstName, IsDataChanged and ProductType come from the current request; the
			// decisions come from the session.
			JSONObject IDVDecision = new JSONObject();
			IDVDecision.put("decisionName", "ApplicationStatusRuleEngine");
			IDVDecision.put("idologyStatus", status);
			IDVDecision.put("selfieStatus", selfieStatus);
			IDVDecision.put("firstName", request.getParameter("FirstName"));
			IDVDecision.put("isDataChanged", request.getParameter("IsDataChanged"));
			IDVDecision.put("productType", request.getParameter("ProductType"));
			RulesEngineBusinessDelegate rulesEngineBusinessDelegate = (RulesEngineBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(RulesEngineBusinessDelegate.class);
			JSONObject decisionResponse = rulesEngineBusinessDelegate.getApplicationDecision(IDVDecision, request);
			String formStatus = decisionResponse.getString("ApplicationStatus");
			if (formStatus.equalsIgnoreCase("Approved")) {
				decisionResponse.put("ApplicationStatus", "AutoApproved");
			} else if (formStatus.equalsIgnoreCase("Denied")) {
				decisionResponse.put("ApplicationStatus", "AutoDenied");
			} else if (formStatus.equalsIgnoreCase("Under Review")) {
				// Removing whitespace turns "Under Review" into "UnderReview". The comparison
				// above ignores case.
				decisionResponse.put("ApplicationStatus",
						"Under Review".replaceAll("\\s", ""));
			} else if (formStatus.equalsIgnoreCase("Submitted")) {
				decisionResponse.put("ApplicationStatus", "Submitted");
			}
			return decisionResponse;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in OnBoardingApplicationResourceImpl : getApplicationDecision : "
					+ exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}

	/**
	 * Party mode counts as enabled when the session holds a non-empty party ID.
	 */
	@Override
	public boolean isPartyMSEnabled(DataControllerRequest dcRequest) throws Exception {
		String party_id = IdentityUtilities.getPartyIdFromSession(dcRequest);
		return StringUtils.isNotEmpty(party_id);
	}

	/**
	 * Returns the MetaData section of the application in session, reduced to its scalar fields by
	 * getApplicationData. OnBoardingException builds a fresh error result; other failures map to
	 * ERR_75603.
	 */
	@Override
	public Result getApplicationMeta(String methodID, Object[] inputArray, DataControllerRequest dcrequest,
			DataControllerResponse dcresponse) {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcrequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcrequest);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject metadata = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "MetaData");
			JSONObject applicationData = getApplicationData(metadata);
			result = CommonUtils.getResultObjectFromJSONObject(applicationData);
			return result;
		} catch (OnBoardingException onBoardingException) {
			logger.error("Error in getJMApplicationMeta");
			result = onBoardingException.constructResultObject();
			return result;
		} catch (Exception exception) {
			logger.error("Error in getJMApplicationMeta");
			result = ErrorCodeEnum.ERR_75603.updateResultObject(result);
			return result;
		}
	}

	/**
	 * Validates and stores the last edited section for the application in session. The value must
	 * be non-blank (ERR_73022) and contain a "|", as in "Module|form" (ERR_73023). On success, the
	 * returned result carries only what validation added.
	 */
	@Override
	public Result updateLastEditedSection(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, request, result);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			String lastEditedSection = request.getParameter("LastUpdatedSection");
			if (lastEditedSection == null || lastEditedSection.trim().isEmpty())
				throw new OnBoardingException(ErrorCodeEnum.ERR_73022);
			if (!lastEditedSection.contains("|"))
				throw new OnBoardingException(ErrorCodeEnum.ERR_73023);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			// CoApplicantCount is written only when the key is in the request, so an absent key
			// leaves the stored count untouched.
			if (request.containsKeyInRequest("CoApplicantCount")) {
				String coApplicantCount = request.getParameter("CoApplicantCount");
				payload.put("CoApplicantCount", coApplicantCount);
			}
			payload.put("LastEditedSection", lastEditedSection);
			storageBusinessDelegate.updateLastEditedSection(entityDefintionCode, applicationId, payload);
			return result;
		} catch (OnBoardingException e) {
			return e.constructResultObject();
		} catch (Exception exception) {
			logger.error("Error in updateLastEditedSection " + exception.toString());
			result = ErrorCodeEnum.ERR_75104.updateResultObject(result);
			return result;
		}
	}

	/**
	 * Creates a prospect customer with a random ID and the session's application ID as its second
	 * argument, a password from PasswordGenerator, and fixed type and status codes. Failures
	 * become error results, with ERR_77229 for unexpected exceptions.
	 */
	@Override
	public Result createUser(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			PasswordGenerator passwordGen = new PasswordGenerator();
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			dbxBusinessDelegate.createCustomer(CommonUtils.getRandomId(),
					SessionManager.APPLICATION_ID.retreiveFromSession(request),
					passwordGen.generatePassword(request), "TYPE_ID_PROSPECT",
					"SID_CUS_NEW");
			result = CommonUtils.withSuccessParams(result);
		} catch (OnBoardingException e) {
			result = CommonUtils.withErrorParams(e.constructResultObject());
		} catch (Exception e) {
			logger.error("Error in createUser " + e.toString());
			result = CommonUtils.withErrorParams(ErrorCodeEnum.ERR_77229.constructResultObject());
		}
		return result;
	}

	/**
	 * Assembles a stored application into one JSON result. MetaData comes first, with
	 * PrimaryApplicant and CoApplicants name references (and, for SMEOnboarding, Company and
	 * RelatedCompany) replaced by the entries they name. Each section listed in
	 * ApplicationSequence is then expanded into its entity entries. Any exception, including a
	 * missing PrimaryApplicant or ApplicationSequence, yields ERR_71000.
	 */
	@Override
	public Result getApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String trackingCode = inputParams.get("ApplicationId");
			String FormCode = inputParams.get("FormCode");
			String entityDefinitionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			// Only the exact form code "SMEOnboarding" switches the definition; any other value,
			// or none, uses the retail definition.
			if (FormCode != null && FormCode.equals("SMEOnboarding")) {
				entityDefinitionCode = "SMEOnboarding";
			}
			StorageBusinessDelegate storageDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONArray entityItems = storageDelegate.getApplication(entityDefinitionCode, trackingCode);
			JSONObject metadataJSON = getEntityDataByName(entityItems, "MetaData");
			// The entry's PrimaryApplicant holds a name such as "ApplicantMetaData_P1". It is
			// replaced by that item's parsed entry, or by an empty object when no item has that
			// name.
			JSONObject primaryApplicantMetaData = getEntityDataByName(entityItems,
					metadataJSON.getString("PrimaryApplicant"));
			metadataJSON.put("PrimaryApplicant", primaryApplicantMetaData);
			if (entityDefinitionCode.equals("SMEOnboarding")) {
				JSONObject companyMetaData = getEntityDataByName(entityItems, metadataJSON.getString("Company"));
				metadataJSON.put("Company", companyMetaData);
				JSONObject relatedCompanyMetaData = getEntityDataByName(entityItems,
						metadataJSON.getString("RelatedCompany"));
				metadataJSON.put("RelatedCompany", relatedCompanyMetaData);
			}
			JSONArray coApplicantMetaDataArr = new JSONArray();
			for (int i = 0; i < metadataJSON.getJSONArray("CoApplicants").length(); i++) {
				coApplicantMetaDataArr.put(getEntityDataByName(entityItems,
						metadataJSON.getJSONArray("CoApplicants").getString(i)));
			}
			metadataJSON.put("CoApplicants", coApplicantMetaDataArr);
			// ApplicationSequence lists MetaData keys to expand. Keys missing from MetaData, or
			// holding scalar values, are skipped.
			JSONArray appSequences = metadataJSON.getJSONArray("ApplicationSequence");
			JSONObject resultObject = new JSONObject();
			resultObject.put("MetaData", metadataJSON);
			for (Object sequence : appSequences) {
				String sequenceStr = (String) sequence;
				if (metadataJSON.has(sequenceStr)) {
					Object sequenceObj = metadataJSON.get(sequenceStr);
					if (sequenceObj instanceof JSONObject)
						resultObject.put(sequenceStr, processEntity(entityItems, (JSONObject) sequenceObj));
					else if (sequenceObj instanceof JSONArray)
						resultObject.put(sequenceStr, processEntity(entityItems, (JSONArray) sequenceObj));
				}
			}
			return CommonUtils.withSuccessParams(JSONToResult.convert(resultObject.toString()));
		} catch (Exception exception) {
			logger.error("Error while invoking getApplication : " + exception);
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_71000.constructResultObject());
		}
	}

	/**
	 * Returns the parsed entry of the first item whose name equals entityName, ignoring case. An
	 * empty name or no match gives an empty object. findFirst keeps array order even on the
	 * parallel stream.
	 */
	private JSONObject getEntityDataByName(JSONArray entityItems, String entityName) {
		if (StringUtils.isEmpty(entityName))
			return new JSONObject();
		Optional<Object> metadataEntity = StreamSupport.stream(entityItems.spliterator(), true)
				.filter(item -> ((JSONObject) item).getString("name").equalsIgnoreCase(entityName)).findFirst();
		if (metadataEntity.isPresent()) {
			JSONObject entityJSON = (JSONObject) metadataEntity.get();
			return new JSONObject(entityJSON.getString("entry"));
		}
		return new JSONObject();
	}

	/**
	 * Expands one section descriptor into a map from definition name to entry. For example,
	 * {"EntityItems":[{"EntityItemDefinition":"PersonalInfo","EntityItemName":"PersonalInfo_P1"}]}
	 * becomes {"PersonalInfo": <entry of PersonalInfo_P1>}. A descriptor without EntityItems is
	 * treated as a single item. Two items with the same definition keep the later one.
	 */
	private JSONObject processEntity(JSONArray entityItems, JSONObject entity) {
		JSONObject resultObj = new JSONObject();
		if (entity.has("EntityItems")) {
			JSONArray entityItemArr = entity.getJSONArray("EntityItems");
			for (Object item : entityItemArr) {
				JSONObject itemJSON = (JSONObject) item;
				resultObj.put(itemJSON.getString("EntityItemDefinition"), processSimpleEntity(entityItems, itemJSON));
			}
		} else {
			resultObj.put(entity.getString("EntityItemDefinition"), processSimpleEntity(entityItems, entity));
		}
		return resultObj;
	}

	/**
	 * Applies the object form to each descriptor and keeps the results in order.
	 */
	private JSONArray processEntity(JSONArray entityItems, JSONArray entities) {
		JSONArray resultArr = new JSONArray();
		for (Object item : entities) {
			resultArr.put(processEntity(entityItems, (JSONObject) item));
		}
		return resultArr;
	}

	/**
	 * Looks up the item named by EntityItemName; getString throws when that key is absent.
	 */
	private JSONObject processSimpleEntity(JSONArray entityItems, JSONObject simpleEntity) {
		String entityName = simpleEntity.getString("EntityItemName");
		return getEntityDataByName(entityItems, entityName);
	}

	/**
	 * Keeps only scalar metadata values, each converted to a string. For example,
	 * {"Status":"InProgress","CoApplicantCount":2,"CoApplicants":[...]} gives
	 * {"Status":"InProgress","CoApplicantCount":"2"}.
	 */
	@Override
	public JSONObject getApplicationData(JSONObject metadata) throws OnBoardingException {
		JSONObject applicationData = new JSONObject();
		Iterator<String> keys = metadata.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!(metadata.get(key) instanceof JSONObject) && !(metadata.get(key) instanceof JSONArray)) {
				applicationData.put(key, metadata.get(key).toString());
			}
		}
		return applicationData;
	}

	/**
	 * Handles a storage event by matching it against the PAM configuration for its entity
	 * definition. A matching "create" entry starts a process, and a matching "resume" entry
	 * signals one. A create is skipped in favour of the error process when an identifier is
	 * already recorded; a resume needs a recorded process ID. Missing payload fields or container
	 * ID give status 400. Otherwise the response is 200, with a message saying whether any process
	 * was invoked.
	 */
	@Override
	public Result filterEventsForRhPam(String methodId, Object[] input, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException, Exception {
		Result result = new Result();
		Boolean pamInvoked = false;
		// Without both body and context nothing is evaluated, and the response is the
		// "Configuration not found" message.
		if (request.getParameter("body") != null && request.getParameter("context") != null) {
			JSONObject contextJson = new JSONObject(request.getParameter("context").toString());
			JSONObject payload = new JSONObject(request.getParameter("body").toString());
			String entityItemDefinitionName = payload.optString("entityItemDefinitionName");
			String entityDefinitionCode = payload.optString("entityDefinitionCode");
			String name = payload.optString("name");
			String eventType = payload.optString("eventType");
			String applicationId = contextJson.optString("applicationId");
			// Configurations match on the combined key. For example, event "UPDATE" on definition
			// "PersonalInfo" gives "UPDATE-PersonalInfo", compared with each config's eventType
			// and entityItemDefinitionName joined the same way.
			String eventIdentifier = eventType + "-" + entityItemDefinitionName;
			String containerId = EnvironmentConfiguration.PAM_CONTAINER_ID.getValue(request);

			if (!payload.has("entityItemDefinitionName") || !payload.has("entityDefinitionCode")
					|| !payload.has("name") || !payload.has("eventType") || !contextJson.has("applicationId")) {
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(400);
				result.addStringParam("message", "event configurations missing in payload");
				return result;
			}
			if (StringUtils.isEmpty(containerId)) {
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(400);
				result.addStringParam("message", "Unable to fetch the container Id");
				return result;
			}

			JSONArray configurations = fetchPamConfigurations(entityDefinitionCode);
			JSONArray applicationDetails = fetchODMSDetails(entityDefinitionCode, applicationId);
			// The MetaData entry provides the already recorded process identifiers, so a process
			// is not started twice.
			JSONObject metaDataEntry = getEntityItemEntry("MetaData", applicationDetails, "MetaData");
			Map<String, String> processIdentifierDetails = getProcessIdentifierFromMS(metaDataEntry);
			for (Object obj : configurations) {
				JSONObject config = new JSONObject(obj.toString());
				if (!(config.has("eventType") && config.has("entityItemDefinitionName") && config.has("processDetails")
						&& eventIdentifier.equals(config.get("eventType") + "-" + config.get("entityItemDefinitionName"))
						&& config.optJSONObject("processDetails").has("processType"))) {
					continue;
				}

				Boolean continueProcessing = false;
				String fieldName = null;
				// A configuration with fieldName, fieldValue and operand runs only when the
				// expression holds on the event's entity item. Configurations without a condition
				// always run.
				if (config.has("fieldName") && config.has("fieldValue") && config.has("operand")
						&& StringUtils.isNotEmpty(config.optString("fieldName"))) {
					fieldName = config.optString("fieldName");
					continueProcessing = evaluateExpression(applicationId, applicationDetails, entityDefinitionCode,
							entityItemDefinitionName, name, fieldName, config.optString("fieldValue"),
							config.optString("operand"));
				} else {
					continueProcessing = true;
				}
				if (continueProcessing) {
					// The identifier records which rule started the process. For example,
					// definition "PersonalInfo", event "UPDATE", field "$.Status" and name
					// "PersonalInfo_P1" give "PersonalInfo_UPDATE_$.Status_PersonalInfo_P1". When
					// there is no field, the text "null" takes its place.
					String processIdentifier = entityItemDefinitionName + "_" + eventType + "_" + fieldName + "_"
							+ name;
					JSONObject processDetails = config.optJSONObject("processDetails");
					String processType = processDetails.optString("processType");
					if (processType.equalsIgnoreCase("create")
							&& processDetails.has("processId")) {
						String processId = processDetails.optString("processId");
						String processContainerId = processDetails.optString("containerId");
						// The override is assigned to the shared containerId variable, so later
						// matching configurations in this loop also use it.
						if (StringUtils.isNotBlank(processContainerId)) {
							containerId = processContainerId;
						}
						Boolean temp = instantiatePamProcess(request, processId, containerId, applicationId,
								entityDefinitionCode, processIdentifierDetails, processIdentifier, metaDataEntry);
						if (!pamInvoked && temp) {
							pamInvoked = true;
						}
					} else if (processType.equalsIgnoreCase("resume")
							&& processDetails.has("signalName")
							&& processIdentifierDetails.containsKey(processIdentifier)) {
						String resumePid = processIdentifierDetails.get(processIdentifier).toString();
						Boolean temp = resumePamProcess(request, resumePid, processDetails, containerId, applicationId,
								entityDefinitionCode, name);
						if (!pamInvoked && temp) {
							pamInvoked = true;
						}
					}
				}
			}

		}
		if (pamInvoked) {
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			result.addStringParam("message", "Invoked PAM process successfully");
		} else {
			logger.debug("PAM Configuration not found ");
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			result.addStringParam("message", "Configuration not found");

		}
		return result;
	}

	/**
	 * Reads a single value from the named entity item's entry with JsonPath and compares it to
	 * fieldValue. EQ and NE compare strings. LT, LE, GT and GE parse both sides as integers, and
	 * give false when either side is blank. Unknown operands, and paths containing a "[?]" filter,
	 * give false.
	 */
	private Boolean evaluateExpression(String applicationId, JSONArray applicationDetails, String entityDefCode,
			String entityItemDefinitionName, String name, String jsonPath, String fieldValue, String operand)
			throws DBPApplicationException, Exception {
		Boolean evalResult = false;
		if (StringUtils.contains(jsonPath, "[?]")) {
			return evalResult;
		}
		JSONObject entry = getEntityItemEntry(entityItemDefinitionName, applicationDetails, name);
		String actValue = JsonPath.parse(entry.getString("entry")).read(jsonPath);
		logger.debug("Evaluating expression ActualValue " + actValue + " FieldValue : " + fieldValue);
		// For example, with actual value "17" and field value "18", EQ is false, NE is true and LT
		// is true. Integer.valueOf throws NumberFormatException for values such as "17.5".
		if (operand.equals("EQ")) {
			evalResult = actValue.equals(fieldValue);
		} else if (operand.equals("NE")) {
			evalResult = !actValue.equals(fieldValue);
		} else if (operand.equals("LT")
				&& !StringUtils.isAnyBlank(actValue, fieldValue)) {
			evalResult = Integer.valueOf(actValue) < Integer.valueOf(fieldValue);
		} else if (operand.equals("LE")
				&& !StringUtils.isAnyBlank(actValue, fieldValue)) {
			evalResult = Integer.valueOf(actValue) <= Integer.valueOf(fieldValue);
		} else if (operand.equals("GT")
				&& !StringUtils.isAnyBlank(actValue, fieldValue)) {
			evalResult = Integer.valueOf(actValue) > Integer.valueOf(fieldValue);
		} else if (operand.equals("GE")
				&& !StringUtils.isAnyBlank(actValue, fieldValue)) {
			evalResult = Integer.valueOf(actValue) >= Integer.valueOf(fieldValue);
		}

		return evalResult;
	}

	/**
	 * Fetches the version before the given entry, matched by name and type. For example, version 3
	 * fetches version 2. Version 1, or an entry without type or version, returns null.
	 */
	@Override
	public JSONObject getOdmsPreviousEntry(String entityDefCode, String applicationId, String name,
			JSONObject entityItemEntry) throws DBPApplicationException, Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);

		if (entityItemEntry.has("type") && entityItemEntry.has("version")
				&& entityItemEntry.optInt("version") > 1) {
			int prevVersion = entityItemEntry.optInt("version") - 1;
			logger.debug("Previous entry obtained");
			return storageBusinessDelegate.getEntityItemByKeyNameVersionType(entityDefCode, applicationId, name,
					String.valueOf(prevVersion), entityItemEntry.optString("type"));
		}
		return null;
	}

	/**
	 * Starts a PAM process when the identifier has no recorded process ID. The result is recorded
	 * in the MetaData: a numeric reply is stored as the process ID, and a non-numeric reply is
	 * stored as the error message with ID 0. Both count as invoked. When the identifier already
	 * exists, the configured error process is started instead and false is returned.
	 */
	private Boolean instantiatePamProcess(DataControllerRequest request, String processId, String containerId,
			String applicationId, String entityDefinitionCode, Map<String, String> processIdentifierDetails,
			String processIdentifier, JSONObject metaDataEntry) throws DBPApplicationException, Exception {
		Boolean pamInvoked = false;
		PAMBusinessDelegate pamBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(PAMBusinessDelegate.class);
		Long pid = 0L;
		if (!processIdentifierDetails.containsKey(processIdentifier)) {
			String pidStr = pamBusinessDelegate.startPAMProcess(processId, containerId, applicationId,
					entityDefinitionCode);
			logger.debug("Instantiated PAM process for Process : " + containerId + " / " + processId + "pid : " + pid);
			try {
				pid = Long.valueOf(pidStr);
				updateProcessIdentifierInODMS(metaDataEntry, processIdentifier, null, pid, entityDefinitionCode,
						applicationId);
				pamInvoked = true;
			} catch (NumberFormatException e) {
				updateProcessIdentifierInODMS(metaDataEntry, processIdentifier, pidStr, pid, entityDefinitionCode,
						applicationId);
				pamInvoked = true;
			}
		} else {
			logger.debug("Trying to instantiate existing process");
			String errorProcessId = EnvironmentConfiguration.PAM_ERROR_PROCESS_ID.getValue(request);
			pamBusinessDelegate.startPAMProcess(errorProcessId, containerId, applicationId, entityDefinitionCode);
		}
		return pamInvoked;
	}

	/**
	 * Sends a signal to an existing process, but only when the process is in state "1" and that
	 * signal is among the ones it is waiting for. Returns true only when the signal was sent.
	 */
	private Boolean resumePamProcess(DataControllerRequest request, String resumePid, JSONObject processDetails,
			String containerId, String applicationId, String entityDefinitionCode, String name)
			throws DBPApplicationException, Exception {
		String signalName = processDetails.optString("signalName");
		// A unique signal is made specific to the item and application. For example,
		// "DocsUploaded" for item "PersonalInfo_P1" and application "A1" becomes
		// "DocsUploaded_PersonalInfo_P1_A1".
		if (processDetails.has("uniqueSignalRequired") && processDetails.optBoolean("uniqueSignalRequired")) {
			signalName = signalName + "_" + name + "_" + applicationId;
		}
		Boolean pamInvoked = false;
		PAMBusinessDelegate pamBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(PAMBusinessDelegate.class);
		JSONObject processDetailsResponse = pamBusinessDelegate.getProcessInstanceDetails(resumePid, containerId);
		if (processDetailsResponse.has("process-instance-state")
				&& processDetailsResponse.optString("process-instance-state").equals("1")) {
			Boolean signalNameFound = false;
			JSONArray signalNames = pamBusinessDelegate.getAwaitingSignalForProcessInstance(resumePid, containerId);
			for (int index = 0; index < signalNames.length(); index++) {
				if (signalNames.optString(index).equals(signalName)) {
					signalNameFound = true;
					break;
				}
			}
			if (signalNameFound) {
				logger.debug("Resumed PAM process for signal : " + signalName + "and pid : " + resumePid);
				pamBusinessDelegate.invokeSignalForProcessInstance(signalName, resumePid, containerId, applicationId,
						entityDefinitionCode);
				pamInvoked = true;
			}
		} else {
			return pamInvoked;
		}
		return pamInvoked;
	}

	/**
	 * Loads the ENTITY_ITEM_PAM_CONFIG array for the bundle matching the entity definition. A
	 * definition that is neither retail nor SME sends no bundle_name. The configuration value must
	 * be a JSON array string, or JSONArray throws. Service failures become an OnBoardingException
	 * carrying the service's error code and message.
	 */
	private JSONArray fetchPamConfigurations(String entityDefinitionCode) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			if (EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue().equals(entityDefinitionCode)) {
				requestParameters.put("bundle_name", "Retail Origination_Infinity");
			} else if (EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue()
					.equals(entityDefinitionCode)) {
				requestParameters.put("bundle_name", "SME Origination_Infinity");
			}
			requestParameters.put("config_key", "ENTITY_ITEM_PAM_CONFIG");
			JSONObject configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			String value = configValue.getJSONObject("Configuration").optString("value");
			return new JSONArray(value);
		} catch (DBPApplicationException e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(), e.getDBPError().getErrorMessage());
		}
	}

	/**
	 * Records the identifier with its process ID, or with an error message, on the MetaData entry
	 * through storage, and logs the response at debug level.
	 */
	private void updateProcessIdentifierInODMS(JSONObject metaDataEntry, String processIdentifier, String errorMessage,
			Long pid, String entityDefinitionCode, String applicationId)
			throws DBPApplicationException, Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
		JSONObject response = storageBusinessDelegate.updateProcessIdentifier(metaDataEntry, processIdentifier,
				errorMessage, pid, entityDefinitionCode, applicationId);
		logger.debug("updated processIdentifier in ODMS. Response : " + response);
	}

	/**
	 * Builds a map from Identifier to ProcessId out of the MetaData entry's ProcessDetails,
	 * skipping rows with an empty value in either field. If identifiers repeat, the later row
	 * wins.
	 */
	private Map<String, String> getProcessIdentifierFromMS(JSONObject entry) {
		Map<String, String> processIdentifierDetails = new HashMap<>();
		JSONObject metaDataEntry = new JSONObject(entry.optString("entry"));
		if (metaDataEntry.has("ProcessDetails")) {
			JSONArray processDetails = metaDataEntry.optJSONArray("ProcessDetails");
			if (processDetails != null && processDetails.length() > 0) {
				for (int index = 0; index < processDetails.length(); index++) {
					JSONObject value = processDetails.getJSONObject(index);
					if (value.has("Identifier") && value.has("ProcessId")
							&& !StringUtils.isEmpty(value.optString("Identifier"))
							&& !StringUtils.isEmpty(value.optString("ProcessId"))) {
						processIdentifierDetails.put(value.optString("Identifier"), value.optString("ProcessId"));
					}
				}
			}
		}
		return processIdentifierDetails;
	}

	/**
	 * Finds the item whose name and entityItemDefinitionName both match exactly, and returns a
	 * copy with its entry, id, type, version, name and entryHash as strings. Returns null when
	 * there is no match.
	 */
	@Override
	public JSONObject getEntityItemEntry(String entityItemDefinitionName, JSONArray entityItems, String name) {
		JSONObject entry = new JSONObject();
		Optional<Object> s = StreamSupport.stream(entityItems.spliterator(), true)
				.filter(item -> StringUtils.equals(((JSONObject) item).optString("name"), name)
						&& StringUtils.equals(((JSONObject) item).optString("entityItemDefinitionName"),
								entityItemDefinitionName))
				.findFirst();
		if (!s.isPresent()) {
			return null;
		}
		JSONObject obj = (JSONObject) s.get();
		entry.put("entry", obj.optString("entry"));
		entry.put("id", obj.optString("id"));
		entry.put("type", obj.optString("type"));
		entry.put("version", obj.optString("version"));
		entry.put("name", obj.optString("name"));
		entry.put("entryHash", obj.optString("entryHash"));
		return entry;
	}

	/**
	 * Returns every entity item of the application, which filterEventsForRhPam searches by name.
	 */
	@Override
	public JSONArray fetchODMSDetails(String entityDefinitionCode, String applicationId)
			throws DBPApplicationException, Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
		return storageBusinessDelegate.getApplication(entityDefinitionCode, applicationId);
	}

	/**
	 * Stores the hash of NewTemporaryPassword for the session user through the user delegate, then
	 * keeps the supplied value in session under TEMPORARY_KEY. The returned result is empty.
	 */
	@Override
	public Result updateProspectCredential(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException, Exception {
		Result result = new Result();
		String newTemporaryPassword = request.getParameter("NewTemporaryPassword");
		PasswordGenerator passwordGen = new PasswordGenerator();
		DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		dbxBusinessDelegate.updateTempPassword(IdentityUtilities.getUserIdFromSession(request),
				passwordGen.hashPassword(newTemporaryPassword), CommonUtils.getKonyAuthToken(request));
		SessionManager.TEMPORARY_KEY.insertIntoSession(newTemporaryPassword, request);
		return result;
	}

	/**
	 * Reports the PAM state of the first recorded process whose Identifier contains EventId. The
	 * match is a substring match, so "UPDATE" matches "PersonalInfo_UPDATE_null_PersonalInfo_P1".
	 * A missing process, a missing state or an unknown state gives ERR_79100. All failures return
	 * the error-flagged result without an error code.
	 */
	@Override
	public Result getProcessStatus(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			String applicationId = inputParams.get("ApplicationId");
			String eventId = inputParams.get("EventId");
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject metaData = storageBusinessDelegate.getSection(
					EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(), applicationId, "MetaData");
			JSONArray processDetails = metaData.getJSONArray("ProcessDetails");
			Optional<Object> processDetail = StreamSupport.stream(processDetails.spliterator(), true)
					.filter(item -> StringUtils.contains(((JSONObject) item).optString("Identifier"), eventId))
					.findFirst();
			if (!processDetail.isPresent()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79100);
			}
			JSONObject processDetailJSON = (JSONObject) processDetail.get();
			String pid = processDetailJSON.optString("ProcessId");
			PAMBusinessDelegate pamBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(PAMBusinessDelegate.class);
			JSONObject pamProcessDetails = pamBusinessDelegate.getProcessInstanceDetails(pid,
					EnvironmentConfiguration.PAM_CONTAINER_ID.getValue(request));
			if (!pamProcessDetails.has("process-instance-state")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79100);
			}
			PAMProcessInstanceState instanceState = PAMProcessInstanceState
					.from(pamProcessDetails.getInt("process-instance-state"));
			if (instanceState == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79100);
			}
			result.addParam("Status", instanceState.toString());
			return CommonUtils.withSuccessParams(result);
		} catch (OnBoardingException e) {
			logger.error("Error in getProcessStatus : " + e.toString());
			return CommonUtils.withErrorParams(result);
		} catch (Exception e) {
			logger.error("Error in getProcessStatus : " + e.toString());
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * The SME counterpart of completeOnboardingApplication: it sets ApplicationStage to
	 * "Completed" under the SME entity definition and returns the same success result.
	 */
	@Override
	public Result completeSMEOnboardingApplication(DataControllerRequest request) throws Exception {
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		String applicationId = request.getParameter("ApplicationId");
		String entityDefintionCode = EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request);
		JSONObject payload = new JSONObject();
		payload.put("ApplicationStage", "Completed");
		storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "");
		Result result = new Result();
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		result.addStringParam("message", "Application completed successfully");
		return result;
	}
}
