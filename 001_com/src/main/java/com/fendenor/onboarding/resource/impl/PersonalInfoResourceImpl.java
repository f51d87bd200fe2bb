/*
 * Handles onboarding personal-info requests: reads applicant details from the request and session,
 * stores them through the storage delegate in sections named by a digital profile id, and returns
 * a Result. Create and update both validate input, take the application id and form code from
 * session, and write applicant metadata, section metadata and personal info; update also pushes
 * lead fields and a user record when the applicant is not an existing member. Each public handler
 * catches its own failures and turns them into an error code on the Result instead of throwing.
 * The primary applicant's contact details are cached in session, and update creates applicant
 * metadata only while that cache is empty, so a create (or earlier update) in the same session
 * stops a second metadata record.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.PersonalInfoResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalInfoResourceImpl implements PersonalInfoResource {

	private static final Logger logger = LogManager.getLogger(PersonalInfoResourceImpl.class);

	/**
	 * Stores a new prospect in three steps: applicant metadata, then section metadata, then the
	 * personal info itself. It returns Application_id plus success params. Only Exception is
	 * caught here, so any failure, including from validation or missing session values, becomes
	 * ERR_71000.
	 */
	@Override
	public Result createProspectProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse response) {
		Result result = new Result();
		try {
			/*
			 * 1.Validate payload
			 * 2.Create applicant metadata
			 * 3.Update Personal Info
			 * */
			DataValidator dataValidator = new DataValidator();
			// Runs before any storage call; if it throws, nothing is written and the catch maps it
			// to ERR_71000.
			dataValidator.validateData(inputArray, dcRequest, result);
			
			 String digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
	         // Both ids are placed on the request before the payload is read from it on the next
	         // lines.
	         dcRequest.addRequestParam_("DigitalProfileId", digitalProfileId);
	         dcRequest.addRequestParam_("LeadId", IdentityUtilities.getLeadIdFromSession(dcRequest));
	         
			 JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
		     String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			 String entityDefintionCode =  SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
		     // ApplicantType is required: JSONObject.get throws when the key is absent, which ends
		     // in ERR_71000.
		     String applicantType = payload.get("ApplicantType").toString();
			
			// Only the primary applicant's contact details are cached; a missing
			// MobileCountryCode, MobileNumber or Email parameter fails inside
			// saveContactInfoInSession and aborts the create.
			if(applicantType.equalsIgnoreCase("Applicant")) saveContactInfoInSession(dcRequest);
		
			StorageBusinessDelegate storageBusinessDelegate=DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			// A form code equal to the configured onboarding definition forces Type to Owner;
			// otherwise an existing Type is written back as its string form, and an absent Type
			// stays absent.
			if(entityDefintionCode.equalsIgnoreCase(EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue())){
				payload.put("Type", "Owner");
			}else if(payload.has("Type")){
				String type = payload.get("Type").toString();
				payload.put("Type", type);
			}
			// A newly created prospect is always recorded as not an existing customer.
			payload.put("IsExistingCustomer", "No");
			storageBusinessDelegate.createApplicantMetaData(entityDefintionCode, applicationId, payload);
			// After the metadata exists, the payload carries its section name for the two later
			// writes; digitalProfileId "u1" gives "ApplicantMetaData_u1", the same pattern
			// getPersonalInfoData reads back.
			payload.put("ApplicantMetaData", "ApplicantMetaData_"+digitalProfileId);
			
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "PersonalInfo");
			
			storageBusinessDelegate.createPersonalInfo(entityDefintionCode, applicationId,payload);	 
			result.addParam("Application_id", applicationId);
			result = CommonUtils.withSuccessParams(result);

		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : createProspectProfile : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Updates an applicant or co-applicant. For non-members, it then copies the details to the
	 * lead record and the user record. OnBoardingException keeps its own code; any other failure
	 * becomes ERR_71000.
	 */
	@Override
	public Result updateProspectProfile(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse response) {

		Result result = new Result();
		try {
			 logger.info("### Entered updateProspectProfile method");
			 // logPayload raises ERR_73015 if inputArray has no Map at index 1; the
			 // OnBoardingException catch below keeps that code.
			 logPayload(inputArray);
			 JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
			 
			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, dcRequest, result);

			 String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			 String entityDefintionCode =  SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
		     String applicantType = payload.get("ApplicantType").toString();
			
		
			logger.info("### updateProspectProfile : application_id: " + applicationId);
			logger.info("### updateProspectProfile : applicantType: " + applicantType);
			boolean isExistentMember = false;
			// Missing or blank IsExistentMember means false; Boolean.valueOf is true only for
			// "true" in any case, so "yes" or "1" also count as false and trigger the lead and
			// user updates below.
			if (payload.has("IsExistentMember")) {
				String isExistentMemberString = payload.get("IsExistentMember").toString();
				boolean isStrEmpty = isExistentMemberString.trim().isEmpty();
					if (!isStrEmpty) {
						isExistentMember = Boolean.valueOf(isExistentMemberString);
					}
				}
			payload.put("IsExistingCustomer", isExistentMember ? "Yes" : "No");
			logger.info("### updateProspectProfile : isExistentMember: " + isExistentMember);

			StorageBusinessDelegate storageBusinessDelegate=DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			String partyId = null;
			String leadId= null;
			// Primary applicant: ids come from the session identity, not from the payload.
			if(applicantType.equalsIgnoreCase("Applicant")) {
			String digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
			payload.put("PartyId", IdentityUtilities.getPartyIdFromSession(dcRequest));
			payload.put("CIF", IdentityUtilities.getCoreIdFromSession(dcRequest));
			if(entityDefintionCode.equalsIgnoreCase(EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue())){
				payload.put("Type", "Owner");
			}else if(payload.has("Type")){
				String type = payload.get("Type").toString();
				payload.put("Type", type);
			}
			leadId = IdentityUtilities.getLeadIdFromSession(dcRequest);
			payload.put("DigitalProfileId", digitalProfileId);
			// Applicant metadata is created only while no contact details are cached;
			// saveContactInfoInSession below fills that cache, so a later update skips this block
			// and the payload then carries no ApplicantMetaData reference.
			if(StringUtils.isEmpty(SessionManager.CONTACT_DETAILS.retreiveFromSession(dcRequest))) {
				storageBusinessDelegate.createApplicantMetaData(entityDefintionCode, applicationId, payload);
				payload.put("ApplicantMetaData", "ApplicantMetaData_"+digitalProfileId);
			}
			}else if(applicantType.equalsIgnoreCase("CoApplicant")) {
			String Index = payload.get("Index").toString();
			String DigitalprofileId = SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(dcRequest);
			JSONObject jsonObject 	= new JSONObject(DigitalprofileId) ;
			String digitalProfileID = jsonObject.getString(Index);
			payload.put("DigitalProfileId", digitalProfileID);
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "PersonalInfo_"+digitalProfileID);
			JSONObject applicantMetaDataObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "ApplicantMetaData_"+digitalProfileID);
			// optString yields "" when the metadata section has no LeadId, and that empty id is
			// passed to the lead updates.
			leadId =  applicantMetaDataObj.optString("LeadId");
			// The existing record's ID is sent as EntityId; Index is removed so it is not stored
			// with the personal info.
			if(responseObj.has("ID"))
			payload.put("EntityId", responseObj.getString("ID"));
			payload.remove("Index");
			}
			
			if(applicantType.equalsIgnoreCase("Applicant")) saveContactInfoInSession(dcRequest);
			// Any other ApplicantType reaches this point with leadId null and no DigitalProfileId
			// set on the payload.
			String leadDefinitionCode =EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(dcRequest);
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "PersonalInfo");
			logger.info("### updateProspectProfile : party_id: " + partyId);
			
			JSONObject responseObj = storageBusinessDelegate.createPersonalInfo(entityDefintionCode, applicationId,payload);
			logger.info("### updateProspectProfile : storageUpdateResponse: " + responseObj.toString());
			
			String authToken = CommonUtils.getKonyAuthToken(dcRequest);

			// Each lead section is written only when its trigger field is present: Email,
			// MobileNumber or FirstName.
			if (!isExistentMember) {
				if (payload.has("Email")) {
					storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload,
							"Address_Email_Home");
				}
				if (payload.has("MobileNumber")) {
					storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload,
							"Address_Mobile_Home");
				}

				if (payload.has("FirstName")) {
					storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload,
							"Lead");
				}

				// populateDBXUser needs Email, MobileCountryCode, MobileNumber, FirstName,
				// LastName and BranchReference. If any is missing it throws after the lead updates
				// above have already been sent.
				DBXUserDTO dbxUserDTO = populateDBXUser(payload, payload.get("ApplicantType").toString(), authToken, dcRequest);
				DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getInstance()
						.getFactoryInstance(BusinessDelegateFactory.class)
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				logger.info("### updateProspectProfile : About to hit dbx bd updateDBXUser with dbxUserDTO:" + dbxUserDTO.toString());
				dbxUserBusinessDelegate.updateDBXUser(partyId, dbxUserDTO, "",authToken);
			}

		}
		catch(OnBoardingException onBoardingException){
					result = onBoardingException.updateResultObject(result);
		} 
		 
		catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : updateProspectProfile : "
					+ exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

	/**
	 * A backendType request parameter takes precedence; only without it is the user delegate
	 * asked, using the session auth token.
	 */
	private String getBackendType(DataControllerRequest dcRequest, String userId) throws Exception {

		if (dcRequest.containsKeyInRequest("backendType")) {
			return dcRequest.getParameter("backendType");
		}

		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getInstance()
				.getFactoryInstance(BusinessDelegateFactory.class)
				.getBusinessDelegate(DBXUserBusinessDelegate.class);
		return dbxUserBusinessDelegate.getBackendType(userId,
				CommonUtils.getKonyAuthToken(dcRequest));
	}

	/**
	 * Copies every request parameter as a string into the payload, writes personal info before
	 * section metadata, and returns the stored record's id. ERR_71009 is returned when the
	 * application id or form code is missing from session.
	 */
	@Override
	public Result updatePersonalInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			
			logPayload(inputArray);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode =  SessionManager.FORM_CODE.retreiveFromSession(request);
			// StringUtils.isEmpty treats both null and "" as missing.
			if(!StringUtils.isEmpty(applicationId) && !StringUtils.isEmpty(entityDefintionCode)) {
				
			StorageBusinessDelegate storageBusinessDelegate=DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			Iterator<String> it = request.getParameterNames(); 
            
            while(it.hasNext()) 
            { 
               String key = it.next(); 
               payload.put(key, request.getParameter(key));
            }
			JSONObject responseObj = storageBusinessDelegate.createPersonalInfo(entityDefintionCode, applicationId,payload);
			
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "PersonalInfo");
			// If the storage response has no "id", getString throws after both writes succeeded,
			// so the caller sees ERR_71000 although data was stored.
			result.addParam("id", responseObj.getString("id"));
			return result;
			}else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
		} catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		}
		catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : updatePersonalInfo : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
	
	/**
	 * Builds the personal-info JSON from fixed request parameters. The BranchRef parameter is
	 * stored under BranchReference, the key populateDBXUser reads. An absent parameter gives a
	 * null value, which JSONObject.put leaves out of the object.
	 */
	protected JSONObject populatePersonalInfoObj(DataControllerRequest dcRequest) throws OnBoardingException {
		JSONObject personalInfoObj = new JSONObject();
		try {
			personalInfoObj.put("FirstName", dcRequest.getParameter("FirstName"));
			personalInfoObj.put("LastName", dcRequest.getParameter("LastName"));
			personalInfoObj.put("DateOfBirth", dcRequest.getParameter("DateOfBirth"));
			personalInfoObj.put("Email", dcRequest.getParameter("Email"));
			personalInfoObj.put("MobileCountryCode", dcRequest.getParameter("MobileCountryCode"));
			personalInfoObj.put("MobileNumber", dcRequest.getParameter("MobileNumber"));
			personalInfoObj.put("BranchReference", dcRequest.getParameter("BranchRef"));
			return personalInfoObj;
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : populatePersonalInfoDTO : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * Same field mapping as populatePersonalInfoObj, including BranchRef to BranchReference, but
	 * into a DTO; any failure becomes ERR_73200.
	 */
	protected PersonalInfoDTO populatePersonalInfoDTO(DataControllerRequest dcRequest) throws OnBoardingException {
		PersonalInfoDTO personalInfoDTO = new PersonalInfoDTO();
		try {
			personalInfoDTO.setFirstName(dcRequest.getParameter("FirstName"));
			personalInfoDTO.setLastName(dcRequest.getParameter("LastName"));
			personalInfoDTO.setDateOfBirth(dcRequest.getParameter("DateOfBirth"));
			personalInfoDTO.setEmail(dcRequest.getParameter("Email"));
			personalInfoDTO.setMobileCountryCode(dcRequest.getParameter("MobileCountryCode"));
			personalInfoDTO.setMobileNumber(dcRequest.getParameter("MobileNumber"));
			personalInfoDTO.setBranchReference(dcRequest.getParameter("BranchRef"));
			logger.info("### personalInfo DTO : " + personalInfoDTO.toString());
			return personalInfoDTO;
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : populatePersonalInfoDTO : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

	/**
	 * The returned Result echoes the application id, applicant type and contact fields, but not
	 * the branch reference; conversion failures become ERR_73400.
	 */
	protected Result constructPersonalInfoResult(String application_id, String applicantType, PersonalInfoDTO personalInfoDTO) throws OnBoardingException {
		Result personalInfoResult = new Result();
		try {
			JSONObject personalInfoJson = new JSONObject();
			personalInfoJson.put("Application_id", application_id);
			personalInfoJson.put("ApplicantType", applicantType);
			personalInfoJson.put("FirstName", personalInfoDTO.getFirstName());
			personalInfoJson.put("LastName", personalInfoDTO.getLastName());
			personalInfoJson.put("DateOfBirth", personalInfoDTO.getDateOfBirth());
			personalInfoJson.put("Email", personalInfoDTO.getEmail());
			personalInfoJson.put("MobileCountryCode", personalInfoDTO.getMobileCountryCode());
			personalInfoJson.put("MobileNumber", personalInfoDTO.getMobileNumber());
			logger.info("### constructPersonalInfoResult : personalInfoJson: " + personalInfoJson.toString());
			personalInfoResult = CommonUtils.getResultObjectFromJSONObject(personalInfoJson);
			return personalInfoResult;
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : constructPersonalInfoResult : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73400);
		}
	}

	/**
	 * Reads the personal info section of the applicant or co-applicant
	 * along with its type and existing-customer flag
	 * @param dcRequest <br>
	 * 		  methodID(optional)
	 * @return Result object
	 * */
	@Override
	public Result getPersonalInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			// Extract application_id from session
			String digitalProfileId = "";
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode =  SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
		     JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
		     if(payload.has("ApplicantType")) {
		    	 if(payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
		    		 digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
		    	 }else if(payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")) {
		    		 digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, dcRequest);
		    }
		     }
			StorageBusinessDelegate storageBusinessDelegate=DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "PersonalInfo_"+digitalProfileId);
			JSONObject applicantMetaDataObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "ApplicantMetaData_"+digitalProfileId);
			// optString returns "" for fields the metadata lacks; note the lowercase
			// isExistingCustomer key in the response versus IsExistingCustomer in storage.
			String type = applicantMetaDataObj.optString("Type");
			String isExistingCustomer = applicantMetaDataObj.optString("IsExistingCustomer");
			responseObj.put("Type",type);
	    	responseObj.put("isExistingCustomer",isExistingCustomer);
			result = CommonUtils.getResultObjectFromJSONObject(responseObj);
		} catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoData : getPersonalInfoData : " + exception.toString();
			logger.error(errorMsg);
			// Generic failures here map to ERR_73200, not the ERR_71000 the other handlers use.
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}

	/**
	 * Returns true or throws; it never returns false. A null or blank parameter throws the error
	 * code at the same index.
	 */
	protected boolean validateRequestPayload(DataControllerRequest dcRequest) throws OnBoardingException {
		boolean isRequestPayloadValid = true;
		try {
			// mandatoryParams and errorCodes are parallel arrays, so a new parameter needs its
			// code at the same position.
			String[] mandatoryParams = {"ApplicantType"};
			ErrorCodeEnum[] errorCodes = {ErrorCodeEnum.ERR_73009};
			for (int i = 0; i < mandatoryParams.length; i++) {
				String param = mandatoryParams[i];
				String value = dcRequest.getParameter(param);
				if (value == null || value.trim().isEmpty()) {
					throw new OnBoardingException(errorCodes[i]);
				}
			}
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : validateRequestPayload : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73400);
		}
		return isRequestPayloadValid;
	}

	private void logPayload(Object[] inputArray) throws OnBoardingException {
		try {
			// Only the map at index 1 is logged; a short array or a non-Map element raises
			// ERR_73015.
			Map inputmap = (Map) inputArray[1];
			JSONObject inputJson = mapToJSON(inputmap);
			logger.info("### PersonalInfoResourceImpl : inputArray[1] : " + inputJson.toString());
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : logPayload : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73015);
		}
	}

	/**
	 * Builds JSON from a raw map. A null value passed to JSONObject.put removes the key, so null
	 * entries are absent from the result.
	 */
	private JSONObject mapToJSON(Map inputmap) {
		Set parentKey = inputmap.keySet();
		Iterator iterator = parentKey.iterator();
		JSONObject jsonObject = new JSONObject();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			String keyInString = key.toString();
			Object value = inputmap.get(key);

			if (value == null) {
				jsonObject.put(keyInString, value);
				continue;
			}

			String valueInString = value.toString();

			// A value such as "[1,2]" becomes a JSON array, while "abc" stays a string. Each value
			// that is an array is parsed twice, once here and once below.
			if (isStringAJSONArray(valueInString)) {
				JSONArray jsonArray = new JSONArray(valueInString);
				jsonObject.put(keyInString, jsonArray);
			} else
				jsonObject.put(keyInString, valueInString);
		}
		return jsonObject;
	}

	/**
	 * Reports whether the text parses as a JSON array; any parse exception counts as false.
	 */
	private boolean isStringAJSONArray(String stringContent) {
		try {
			new JSONArray(stringContent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Validates the provided personal info data
	 * @param dcRequest <br>
	 * 		  methodID(optional)
	 * @return Result object
	 * */
	@Override
	public Result validatePersonalInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse) {
		Result result = new Result();
		try {
			logger.info("### In validatePersonalInfoData");
			logPayload(inputArray);
			// validate provided data
			DataValidator dataValidator = new DataValidator();
			dataValidator.validateData(inputArray, dcRequest, result);
		} catch(OnBoardingException onBoardingException){
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in PersonalInfoResourceImpl : validatePersonalInfoData : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

	/**
	 * The user id comes from the session for Applicant and from DigitalProfileId otherwise. With
	 * Party_id present, a missing DigitalProfileId gives "" via optString; without Party_id, it
	 * throws. Required fields other than DateOfBirth throw when absent.
	 */
	protected DBXUserDTO populateDBXUser(JSONObject personalInfoPayload, String applicantType, String authToken, DataControllerRequest request)
			throws OnBoardingException, Exception {
		DBXUserDTO dbxUserDTO = new DBXUserDTO();
			if (applicantType.equalsIgnoreCase("Applicant")) {
				dbxUserDTO.setId(IdentityUtilities.getUserIdFromSession(request));
			} else {

				DBXUserBusinessDelegate dbxUserBusinessDelegate = null;
				dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
						.getFactoryInstance(BusinessDelegateFactory.class)
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				String partyId = "";
				String customerId = "";
				if (personalInfoPayload.has("Party_id")) {
					partyId = personalInfoPayload.get("Party_id").toString();
					customerId = personalInfoPayload.optString("DigitalProfileId");
				} else {
					customerId = personalInfoPayload.get("DigitalProfileId").toString();
				}
				dbxUserDTO.setId(customerId);
			}

			dbxUserDTO.setEmail(personalInfoPayload.get("Email").toString());
			// Country code and number are joined with a hyphen: "1" and "555" give "1-555".
			dbxUserDTO.setPhoneNumber(personalInfoPayload.get("MobileCountryCode").toString() + "-"
					+ personalInfoPayload.get("MobileNumber").toString());
			dbxUserDTO.setFirstName(personalInfoPayload.get("FirstName").toString());
			dbxUserDTO.setLastName(personalInfoPayload.get("LastName").toString());
		if (personalInfoPayload.has("DateOfBirth")) {
			dbxUserDTO.setDateOfbirth(personalInfoPayload.get("DateOfBirth").toString());
		}
		dbxUserDTO.setBranchRef(personalInfoPayload.get("BranchReference").toString());
		return dbxUserDTO;
	}
	/**
	 * Caches the applicant's phone and email in session as JSON; updateProspectProfile checks this
	 * cache to decide on metadata creation. The phone here has no separator: "1" and "555" give
	 * "1555". A missing parameter fails on toString and the caller's generic catch handles it.
	 */
	private void saveContactInfoInSession(DataControllerRequest dcRequest) {
		JSONObject contactJSON = new JSONObject()
				.put("Phone", dcRequest.getParameter("MobileCountryCode").toString() + dcRequest.getParameter("MobileNumber").toString())
				.put("Email", dcRequest.getParameter("Email").toString());
		SessionManager.CONTACT_DETAILS.insertIntoSession(contactJSON.toString(), dcRequest);
	}

}
