/*
 * Handles the funding step of an onboarding application: reading and updating the funding data,
 * recording the payment details and the funding allocation, executing the payment, and loading the
 * user's holdings. Each entry point reads identifiers from the session or the request parameters
 * and hands a JSON payload or a FundingDTO to the storage, JMBusinessDelegate, payment or accounts
 * delegate. The session keys APPLICATION_ID and FORM_CODE locate the stored "Funding" section.
 * ACCOUNT_IDS is written here only by getHoldings and read by every non-manual debit-account
 * check, so getHoldings must run earlier in the same session. Update and create methods throw
 * OnBoardingException, while the get methods turn failures into an error Result.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.registry.AppRegistryException;
import com.fendenor.onboarding.businessdelegate.api.AccountsBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PartyBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.PaymentBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.FundingApplicationResource;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the static logger, and each method fetches its delegates from the
 * factory on every call, so one instance can serve concurrent requests without sharing data.
 */
public class FundingApplicationResourceImpl implements FundingApplicationResource {

	private static final Logger logger = LogManager.getLogger(FundingApplicationResourceImpl.class);

	/**
	 * Copies all request parameters into a JSON payload and checks the debit account against the
	 * funding type already stored in the "Funding" section. It then creates the funding data and
	 * updates that section's metadata with the same payload, returning the created record's "id".
	 */
	@Override
	public Result updateFundingData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = (String) SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = (String) SessionManager.FORM_CODE.retreiveFromSession(request);
			// Only null is rejected here, so an empty application id or form code still reaches
			// storage, unlike getFundingType, which uses isEmpty.
			if (applicationId != null && entityDefintionCode != null) {
				JSONObject payload = new JSONObject();
				// Every parameter is copied as a string with no filtering, so whatever the client
				// sends is stored in the funding data and the metadata.
				Iterator<String> it = request.getParameterNames();
				while (it.hasNext()) {
					String key = it.next();
					payload.put(key, request.getParameter(key));
				}

				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject fundingResponse = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"Funding");

				// The check runs only when the stored section already has a FundingType and the
				// request carries DebitAccount; otherwise the payload is stored without any
				// account validation.
				if (fundingResponse.has("FundingType")) {
					String fundingType = fundingResponse.get("FundingType").toString();
					if (payload.has("DebitAccount")) {
						String debitAccount = request.getParameter("DebitAccount");

						// "Manual" (in any case) means the DataValidator checks the inputs. Any
						// other type requires an exact match in the comma-separated ACCOUNT_IDS
						// list. For example, with "1001,1002" stored, DebitAccount "1002" passes
						// and "1003" raises ERR_75614.
						if (fundingType.equalsIgnoreCase("Manual")) {
							DataValidator dataValidator = new DataValidator();
							dataValidator.validateData(inputArray, request, result);
						} else {
							List<String> accountList = Arrays
									.asList(((String) SessionManager.ACCOUNT_IDS.retreiveFromSession(request))
											.split(","));
							if (!accountList.contains(debitAccount)) {
								throw new OnBoardingException(ErrorCodeEnum.ERR_75614);
							}

						}

					}
				}

				// Creation comes before the metadata update. If the response has no "id",
				// getString throws and the generic catch reports ERR_75606.
				JSONObject responseObj = storageBusinessDelegate.createFundingData(entityDefintionCode, applicationId,
						payload);
				storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "Funding");
				result.addParam("id", responseObj.getString("id"));
				return result;
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : updateFundingType : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75606);
		}

	}

	/**
	 * Builds a FundingDTO from the applicant and co-applicant data in the existing application and
	 * creates a funding application under a second form. It then puts the returned tracking
	 * details into the session and returns the response without the requestKey and JSESSIONID
	 * fields.
	 */
	@Override
	public Result createFundingApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			FundingDTO fundingObject = new FundingDTO();
			String applicationId = request.getParameter("Application_id");
			// The Application_id parameter must equal the session's APPLICATION_ID, so a client
			// cannot start funding for another application. A missing parameter fails the same
			// way, with ERR_71009.
			if (applicationId == null || !applicationId.equals(SessionManager.APPLICATION_ID.retreiveFromSession(request))) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			fundingObject.setApplicationId(applicationId);
			fundingObject.setStartDate(request.getParameter("StartDate"));
			// A new funding application always starts as "Initiated" within an "InProgress"
			// application, whatever the request sends.
			fundingObject.setFundingStatus("Initiated");
			fundingObject.setApplicationStatus("InProgress");
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);

			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			String authToken = CommonUtils.getKonyAuthToken(request);

			String formId = EnvironmentConfiguration.JOURNEYMANAGER_FORM_NAME.getValue(request);

			// Addresses the existing application: the form code from JOURNEYMANAGER_FORM_NAME, the
			// application id as tracking id, and a challenge answer derived by CommonUtils from
			// that same id.
			JMSessionDTO applicationSession = new JMSessionDTO();
			applicationSession.setFormCode(formId);
			applicationSession.setTrackingId(applicationId);
			applicationSession.setSaveChallengeAnswer(CommonUtils.getSaveChallengeAnswer(applicationId));
			JSONObject applicationData = jmBusinessDelegate.getJMApplicationData(applicationSession);

			// Each getJSONObject or getString throws JSONException when a key is absent. Any
			// missing applicant field therefore ends in ERR_75603 instead of a partly filled
			// party.
			JSONObject ApplicantInfo = applicationData.getJSONObject("AvokaSmartForm").getJSONObject("Application")
					.getJSONObject("Applicant");
			PartyDTO ApplicantParty = new PartyDTO();
			ApplicantParty.setCif(ApplicantInfo.getString("CIF"));
			ApplicantParty.setPartyId(ApplicantInfo.getString("PartyID"));

			ApplicantParty.setFirstName(ApplicantInfo.getJSONObject("PersonalInfo").getString("FirstName"));
			ApplicantParty.setLastName(ApplicantInfo.getJSONObject("PersonalInfo").getString("LastName"));
			ApplicantParty.setEmail(ApplicantInfo.getJSONObject("PersonalInfo").getString("Email"));
			fundingObject.setApplicantParty(ApplicantParty);

			// CoApplicantCount arrives as a string. A value of exactly 1 adds the co-applicant, 0
			// or any other number leaves it unset, and a non-numeric value throws
			// NumberFormatException, reported as ERR_75603.
			int coApplicantCount = Integer.parseInt(applicationData.getJSONObject("AvokaSmartForm")
					.getJSONObject("Application").getString("CoApplicantCount"));
			if (coApplicantCount == 1) {
				JSONObject coApplicantInfo = applicationData.getJSONObject("AvokaSmartForm")
						.getJSONObject("Application").getJSONObject("CoApplicant");
				PartyDTO coApplicantParty = new PartyDTO();
				coApplicantParty.setCif(coApplicantInfo.getString("CIF"));
				coApplicantParty.setPartyId(coApplicantInfo.getString("PartyID"));

				coApplicantParty.setFirstName(coApplicantInfo.getJSONObject("PersonalInfo").getString("FirstName"));
				coApplicantParty.setLastName(coApplicantInfo.getJSONObject("PersonalInfo").getString("LastName"));
				coApplicantParty.setEmail(coApplicantInfo.getJSONObject("PersonalInfo").getString("Email"));
				fundingObject.setCoApplicantParty(coApplicantParty);
			}

			// This second session object carries only the funding form code from
			// JOURNEYMANAGER_FUNDING_FORM_NAME, with no tracking id, because it targets the
			// application being created.
			JMSessionDTO jmsObject = new JMSessionDTO();
			jmsObject.setFormCode(EnvironmentConfiguration.JOURNEYMANAGER_FUNDING_FORM_NAME.getValue(request));

			logger.info("FundingApplicationResourceImpl : createFundingApplication : fundingObject : "
					+ new JSONObject(fundingObject).toString());
			JSONObject responseJSON = jmBusinessDelegate.createFundingApplication(jmsObject, fundingObject);
			// Stores the new trackingCode, JSESSIONID and requestKey in the session, with null as
			// the fourth argument. The next two lines remove requestKey and JSESSIONID from the
			// response, so the client receives only the remaining fields.
			CommonUtils.setApplicationInfoToSession(request, responseJSON.getString("trackingCode"),
					responseJSON.getString("JSESSIONID"), responseJSON.getString("requestKey"), null);
			responseJSON.remove("requestKey");
			responseJSON.remove("JSESSIONID");
			result = CommonUtils.getResultObjectFromJSONObject(responseJSON);
			return result;
		} catch (OnBoardingException onboardingException) {
			throw onboardingException;
		} catch (Exception exception) {
			logger.error(
					"Error in FundingApplicationResourceImpl : createFundingApplication : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75603);
		}
	}

	/**
	 * Loads the party by partyId. For the "PARTY" backend it resolves the CIF in two steps,
	 * partyId to customer id and customer id to CIF. For any other backend it uses the partyId
	 * itself as the CIF.
	 */
	public static PartyDTO getPartyDetails(DataControllerRequest request, PartyBusinessDelegate partyBusinessDelegate,
			DBXUserBusinessDelegate dbxUserBusinessDelegate, String applicationId, String partyId, String authToken,
			String jwtToken) throws OnBoardingException, Exception {
		PartyDTO party = new PartyDTO();
		party = partyBusinessDelegate.getPartyById(partyId, authToken, jwtToken);
		// getBackendType may call a remote delegate, so each call here can cost an extra backend
		// lookup.
		if (getBackendType(request).equalsIgnoreCase("PARTY")) {
			party.setPartyId(partyId);
			String customerId = dbxUserBusinessDelegate.hitDBXBackEndIdentifierGetWithPartyId(partyId, authToken);
			party.setCif(dbxUserBusinessDelegate.hitDBXBackEndIdentifierForCorCustomerId(customerId, authToken));
		} else
			party.setCif(partyId);
		return party;
	}

	/**
	 * Returns "PARTY" straight away when both the Party_id and CIF request parameters are
	 * non-empty. Otherwise it asks DBXUserBusinessDelegate, passing Party_id, which may be null or
	 * empty. For example, Party_id "P1" with an empty CIF still goes to the delegate.
	 */
	private static String getBackendType(DataControllerRequest dcRequest) throws Exception {
		String party_id = dcRequest.getParameter("Party_id");
		String cif = dcRequest.getParameter("CIF");
		if (StringUtils.isNotEmpty(party_id) && StringUtils.isNotEmpty(cif))
			return "PARTY";
		else {

			DBXUserBusinessDelegate dbxUserBusinessDelegate = (DBXUserBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl
					.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(DBXUserBusinessDelegate.class);
			return dbxUserBusinessDelegate
					.getBackendType(party_id, CommonUtils.getKonyAuthToken(dcRequest));
		}
	}

	/**
	 * The lookup key depends on the backend: partyId for "PARTY", the CIF otherwise. Both
	 * identifiers on the returned DTO are then overwritten with the caller's values, whatever the
	 * lookup returned.
	 */
	public static PartyDTO getExistingPartyDetails(DataControllerRequest request,
			PartyBusinessDelegate partyBusinessDelegate, DBXUserBusinessDelegate dbxUserBusinessDelegate,
			String applicationId, String partyId, String cif, String authToken, String jwtToken)
			throws OnBoardingException, Exception {
		PartyDTO party = new PartyDTO();
		String backendId = getBackendType(request).equalsIgnoreCase("PARTY") ? partyId : cif;
		party = partyBusinessDelegate.getPartyById(backendId, authToken, jwtToken);
		party.setPartyId(partyId);
		party.setCif(cif);
		return party;
	}

	/**
	 * Returns only the FundingProducts and ID fields of the stored "Funding" section. Failures
	 * come back inside the Result rather than as a thrown exception.
	 */
	@Override
	public Result getFundingProducts(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = (String) SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = (String) SessionManager.FORM_CODE.retreiveFromSession(request);
			if (applicationId != null && entityDefintionCode != null) {
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"Funding");
				JSONObject resultObj = new JSONObject();
				// JSONObject.get throws when a key is absent, so a section without FundingProducts
				// or ID gives ERR_73200 rather than a partial result.
				resultObj.put("FundingProducts", responseObj.get("FundingProducts"));
				resultObj.put("ID", responseObj.get("ID"));
				return CommonUtils.getResultObjectFromJSONObject(resultObj);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
		} catch (OnBoardingException onBoardingException) {
			// updateResultObject writes the exception's error details into the Result, so the
			// caller receives an error response instead of an exception.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in FundingApplicationResourceImpl : getFundingType : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Requires a non-empty FundingType parameter, otherwise ERR_73202. It sends a FundingDTO with
	 * only that field set and returns an empty Result on success.
	 */
	@Override
	public Result updateFundingType(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			// The session DTO is built before the parameter check. A failure while building it is
			// not an OnBoardingException and is reported as ERR_75606.
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(request);
			FundingDTO fundingObject = new FundingDTO();
			String fundingType = request.getParameter("FundingType");
			if (fundingType != null && !fundingType.isEmpty()) {
				fundingObject.setFundingType(fundingType);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			jmBusinessDelegate.updateFundingType(fundingObject, jmsObject);
			return result;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : updateFundingType : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75606);
		}

	}

	/**
	 * Unlike getFundingProducts, the entity definition code comes from the
	 * ONBOARDING_ENTITY_DEFINTION configuration rather than the session's FORM_CODE. Both values
	 * are also rejected when empty, not only when null.
	 */
	@Override
	public Result getFundingType(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = (String) SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = (String) EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION
					.getValue(request);
			if (!StringUtils.isEmpty(applicationId) && !StringUtils.isEmpty(entityDefintionCode)) {
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"Funding");
				JSONObject resultObj = new JSONObject();
				// FundingType and ID must both exist in the section, because get throws on a
				// missing key, which gives ERR_75605.
				resultObj.put("FundingType", responseObj.get("FundingType"));
				resultObj.put("ID", responseObj.get("ID"));
				return CommonUtils.getResultObjectFromJSONObject(resultObj);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in FundingApplicationResourceImpl : getFundingType : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_75605.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Reads the "ProductSelection" section rather than "Funding" and returns only its Products
	 * field, with missing keys or storage failures reported as ERR_73200.
	 */
	@Override
	public Result getProductsSelected(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = (String) SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = (String) SessionManager.FORM_CODE.retreiveFromSession(request);

			if (applicationId != null && entityDefintionCode != null) {
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"ProductSelection");
				JSONObject resultObj = new JSONObject();
				resultObj.put("Products", responseObj.get("Products"));
				return CommonUtils.getResultObjectFromJSONObject(resultObj);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in FundingApplicationResourceImpl : getFundingType : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Follows the same pattern as updateFundingType, but for FundingStatus. An empty or missing
	 * status gives ERR_73202, and other failures give ERR_75606.
	 */
	@Override
	public Result updateFundingStatus(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(request);
			FundingDTO fundingObject = new FundingDTO();
			String fundingStatus = request.getParameter("FundingStatus");
			if (fundingStatus != null && !fundingStatus.isEmpty()) {
				fundingObject.setFundingStatus(fundingStatus);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			jmBusinessDelegate.updateFundingStatus(fundingObject, jmsObject);
			return result;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : updateFundingStatus : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75606);
		}

	}

	/**
	 * Copies optional bank fields only when they are non-empty and requires DebitAccount. It reads
	 * the funding type from JMBusinessDelegate rather than from storage and applies the same
	 * manual or account-list check before sending the payment details.
	 */
	@Override
	public Result updatePaymentDetails(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) throws OnBoardingException {
		Result result = new Result();
		try {
			String debitAccount = dcRequest.getParameter("DebitAccount");
			String debitCurrency = dcRequest.getParameter("DebitCurrency");
			String debitIBAN = dcRequest.getParameter("DebitIBAN");
			String bankName = dcRequest.getParameter("BankName");
			String debitRoutingNumber = dcRequest.getParameter("DebitRoutingNumber");
			String debitAccountType = dcRequest.getParameter("DebitAccountType");
			FundingDTO fundingDTO = new FundingDTO();
			if (debitCurrency != null && !debitCurrency.isEmpty()) {
				fundingDTO.setDebitCurrency(debitCurrency);
			}
			if (debitIBAN != null && !debitIBAN.isEmpty()) {
				fundingDTO.setDebitIBAN(debitIBAN);
			}

			if (bankName != null && !bankName.isEmpty()) {
				fundingDTO.setBankName(bankName);
			}

			if (debitRoutingNumber != null && !debitRoutingNumber.isEmpty()) {
				fundingDTO.setDebitRoutingNumber(debitRoutingNumber);
			}

			if (debitAccountType != null && !debitAccountType.isEmpty()) {
				fundingDTO.setDebitAccountType(debitAccountType);
			}
			// DebitAccount is checked after the optional fields, but any failure still stops the
			// call before a delegate is reached.
			if (debitAccount != null && !debitAccount.isEmpty()) {
				fundingDTO.setDebitAccount(debitAccount);
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(dcRequest);

			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			FundingDTO fundingObject = jmBusinessDelegate.getFundingType(jmsObject);
			String fundingType = fundingObject.getFundingType();

			// A null funding type fails on equalsIgnoreCase, and the generic catch reports it as
			// ERR_75606.
			if (fundingType.equalsIgnoreCase("Manual")) {
				DataValidator dataValidator = new DataValidator();
				dataValidator.validateData(inputArray, dcRequest, result);
			} else {
				List<String> accountList = Arrays
						.asList(((String) SessionManager.ACCOUNT_IDS.retreiveFromSession(dcRequest)).split(","));
				if (!accountList.contains(debitAccount)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_75614);
				}

			}

			// The update runs only after the account check has passed, so a debit account missing
			// from ACCOUNT_IDS is never sent.
			jmBusinessDelegate.updatePaymentDetails(fundingDTO, jmsObject);
			result = constructSuccessResult();
			return result;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : updatePaymentDetails : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75606);
		}
	}

	/**
	 * Builds the fixed success payload, httpStatusCode 200 and opstatus 0, converted into a
	 * Result.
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
	 * Parses FundingProducts as a JSON array and uses only the "FundingProduct" array of its first
	 * element; later elements are ignored. For example, [{"FundingProduct":[{...},{...}]},{...}]
	 * validates and sends the two inner objects.
	 */
	@Override
	public Result updateFundingAllocation(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			FundingDTO fundingDTO = new FundingDTO();
			String fundingProductsStr = dcRequest.getParameter("FundingProducts");
			// A missing parameter gives ERR_73202. Malformed JSON makes the JSONArray constructor
			// throw, which is reported as ERR_75607.
			if (fundingProductsStr == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
			}
			JSONArray fundingProducts = new JSONArray(fundingProductsStr);
			if (fundingProducts.length() > 0) {
				JSONObject fundingProductJson = fundingProducts.getJSONObject(0);
				if (fundingProductJson.has("FundingProduct")) {
					fundingDTO.setFundingProduct(fundingProductJson.getJSONArray("FundingProduct"));
				}
			}

			validateUpdateFundingAllocationData(fundingDTO, dcRequest, response, result);

			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(dcRequest);

			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			jmBusinessDelegate.updateFundingAllocation(fundingDTO, jmsObject);
			return result;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : updateFundingAllocation : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75607);
		}
	}

	/**
	 * Validates each funding product separately by turning the JSON object into a map and passing
	 * it to the DataValidator. The first OnBoardingException stops the loop and reaches the
	 * caller. Each element must be a JSONObject, or the cast throws.
	 */
	@SuppressWarnings("unchecked")
	private void validateUpdateFundingAllocationData(FundingDTO funding, DataControllerRequest dcRequest,
			DataControllerResponse response, Result result) throws Exception {
		DataValidator dataValidator = new DataValidator();
		for (Object obj : funding.getFundingProduct()) {
			try {
				// the validator reads the input map from the second slot
				Object[] objArr = new Object[2];
				objArr[1] = CommonUtils.convertJSONtoMap((JSONObject) obj);
				dataValidator.validateData(objArr, dcRequest, result);
			} catch (OnBoardingException onBoardingException) {
				throw onBoardingException;
			}
		}
	}

	/**
	 * Has no try block, so any exception from the delegates or session reads propagates as thrown.
	 * The parameter names are lower camel case, unlike the capitalised names read by
	 * updatePaymentDetails. The delegate's string response is returned as is.
	 */
	@Override
	public String executePayment(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) throws OnBoardingException {

		FundingDTO fundingDTO = new FundingDTO();
		String debitAccount = dcRequest.getParameter("debitAccount");
		String debitCurrency = dcRequest.getParameter("debitCurrency");
		String debitIBAN = dcRequest.getParameter("debitIBAN");
		String bankName = dcRequest.getParameter("bankName");
		String debitRoutingNumber = dcRequest.getParameter("debitRoutingNumber");
		String debitAccountType = dcRequest.getParameter("debitAccountType");
		String fundingCurrency = dcRequest.getParameter("fundingCurrency");
		String fundingAmount = dcRequest.getParameter("fundingAmount");
		String creditAccount = dcRequest.getParameter("creditAccount");

		// Mandatory fields are checked in a fixed order: debitAccount, debitCurrency,
		// fundingCurrency, fundingAmount, creditAccount. The first one missing or empty raises
		// ERR_73202. fundingAmount is passed on as the raw string, without parsing.
		if (debitAccount != null && !debitAccount.isEmpty()) {
			fundingDTO.setDebitAccount(debitAccount);
		} else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
		}

		if (debitCurrency != null && !debitCurrency.isEmpty()) {
			fundingDTO.setDebitCurrency(debitCurrency);
		} else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
		}

		if (fundingCurrency != null && !fundingCurrency.isEmpty()) {
			fundingDTO.setFundingCurrency(fundingCurrency);
		} else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
		}

		if (fundingAmount != null && !fundingAmount.isEmpty()) {
			fundingDTO.setFundingAmount(fundingAmount);
		} else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
		}

		if (creditAccount != null && !creditAccount.isEmpty()) {
			fundingDTO.setCreditAccount(creditAccount);
		} else {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73202);
		}
		
		if (debitIBAN != null && !debitIBAN.isEmpty()) {
			fundingDTO.setDebitIBAN(debitIBAN);
		} 

		if (bankName != null && !bankName.isEmpty()) {
			fundingDTO.setBankName(bankName);
		} 

		if (debitRoutingNumber != null && !debitRoutingNumber.isEmpty()) {
			fundingDTO.setDebitRoutingNumber(debitRoutingNumber);
		} 

		if (debitAccountType != null && !debitAccountType.isEmpty()) {
			fundingDTO.setDebitAccountType(debitAccountType);
		}
		// The account check runs before the payment delegate is called, so a rejected debit
		// account never reaches the payment.
		validateDebitAccount(debitAccount, dcRequest);
		 PaymentBusinessDelegate paymentBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(
		            PaymentBusinessDelegate.class);
		 String PaymentResponse=paymentBusinessDelegate.ExecutePayment(fundingDTO, CommonUtils.getKonyAuthToken(dcRequest));
		 
		 return PaymentResponse;
		
	}

	/**
	 * For a "Manual" funding type this accepts any debit account without further checks. Otherwise
	 * the account must appear in the session's ACCOUNT_IDS list. Unexpected failures become
	 * ERR_75606.
	 */
	private void validateDebitAccount(String debitAccount, DataControllerRequest dcRequest)
			throws OnBoardingException {
		try {
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(dcRequest);
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			String fundingType = jmBusinessDelegate.getFundingType(jmsObject).getFundingType();
			if (!fundingType.equalsIgnoreCase("Manual")) {
				List<String> accountList = Arrays
						.asList(((String) SessionManager.ACCOUNT_IDS.retreiveFromSession(dcRequest)).split(","));
				if (!accountList.contains(debitAccount)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_75614);
				}
			}
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in FundingApplicationResourceImpl : executePayment : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75606);
		}
	}

	/**
	 * Loads holdings for the logged-in user's UserName attribute, stores the returned account ids
	 * in the session and returns the whole response. Every failure is returned as an error Result,
	 * not thrown.
	 */
	@Override
	public Result getHoldings(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse response) throws OnBoardingException, AppRegistryException, MiddlewareException {

		Result result = new Result();
		try {
			Map<String, Object> userAttributesjson = dcRequest.getServicesManager().getIdentityHandler()
					.getUserAttributes();

			// A missing UserName attribute makes toString throw, which ends in ERR_75613.
			String username = userAttributesjson.get("UserName").toString();

			AccountsBusinessDelegate accountsBusinessDelegate = (AccountsBusinessDelegate) ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class)).getBusinessDelegate(
							AccountsBusinessDelegate.class);
			JSONObject HoldingsResponse = accountsBusinessDelegate.getHoldings(username);

			// opstatus is compared as a string, so both 0 and "0" pass and an absent opstatus is
			// accepted. Any dbpErrCode key fails the call with ERR_75612, whatever opstatus says.
			if (HoldingsResponse.has("opstatus")) {
				if (!HoldingsResponse.get("opstatus").toString().equals("0")) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_75612);
				}
			}
			if (HoldingsResponse.has("dbpErrCode")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75612);
			}

			logger.info("Get Holdings Respponse from Dbp service " + HoldingsResponse);

			// The session is updated only after both error checks pass, so a failed lookup leaves
			// the earlier ACCOUNT_IDS in place.
			UpdateAccountsInSession(HoldingsResponse, dcRequest);

			result = constructHoldingsSuccessResult(HoldingsResponse);
			return result;

		} catch (OnBoardingException e) {
			logger.error("Error in Get Holdings :" + e.getMessage(), e);
			return e.constructResultObject();
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_75613);
			logger.error("Error in Get Holdings :" + e.getMessage(), e);
			return obException.constructResultObject();
		}

	}

	/**
	 * Replaces ACCOUNT_IDS with the comma-joined "accountID" of every entry in "Accounts". For
	 * example, [{"accountID":"A1"},{"accountID":"A2"}] gives "A1,A2", and an empty array stores an
	 * empty string. A missing key throws JSONException, which getHoldings reports as ERR_75613.
	 */
	private void UpdateAccountsInSession(JSONObject holdingsResponse, DataControllerRequest dcRequest) {
		JSONArray AccountsArray = holdingsResponse.getJSONArray("Accounts");
		List<String> accountIds = new ArrayList<>();
		AccountsArray.forEach(item -> {
			JSONObject accountObj = (JSONObject) item;
			accountIds.add(accountObj.getString("accountID"));
		});
		SessionManager.ACCOUNT_IDS.insertIntoSession(StringUtils.join(accountIds, ","), dcRequest);
	}

	/**
	 * Nests the entire holdings response under an "Accounts" key, so the client receives the
	 * response's own "Accounts" array one level deeper.
	 */
	public Result constructHoldingsSuccessResult(JSONObject HoldingsResponse) throws OnBoardingException {
		Result successResult = new Result();
		JSONObject successJson = new JSONObject();
		successJson.put("Accounts", HoldingsResponse);
		successResult = CommonUtils.getResultObjectFromJSONObject(successJson);
		return successResult;
	}

}
