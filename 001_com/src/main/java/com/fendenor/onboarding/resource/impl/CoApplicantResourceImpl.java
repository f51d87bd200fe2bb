/*
 * Handles co-applicants of an onboarding application: it creates a user or lead from flat request
 * parameters, reads the stored co-applicant sections and returns them sorted, stores personal info
 * and metadata, and deletes a co-applicant from every store. The application id and form code come
 * from the session and key each storage call. The MetaData section's CoApplicants array holds
 * entries whose text after the first underscore is a digital profile id, which names the
 * PersonalInfo_<id> and ApplicantMetaData_<id> sections. A delete runs in a fixed order: workflow
 * lead, customer communication, customer record, then the storage items, the session mapping and
 * the metadata.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.CoApplicantResource;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoApplicantResourceImpl implements CoApplicantResource {
	
	private static final Logger logger = LogManager.getLogger(CoApplicantResourceImpl.class);

	/**
	 * Builds the DTO from request parameters and passes it with the request's auth token to
	 * createDBXUser; createCoApplicants below does the same but calls createInfinityLead.
	 */
	@Override
	public JSONObject createCoApplicantParty(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		DBXUserDTO dbxUser = populateDBXUser(request);
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
		.getFactoryInstance(BusinessDelegateFactory.class)
		.getBusinessDelegate(DBXUserBusinessDelegate.class);
		return dbxUserBusinessDelegate.createDBXUser(dbxUser, CommonUtils.getKonyAuthToken(request));
	}
	
	@Override
	public JSONObject createCoApplicants(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		DBXUserDTO dbxUser = populateDBXUser(request);
		DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
		.getFactoryInstance(BusinessDelegateFactory.class)
		.getBusinessDelegate(DBXUserBusinessDelegate.class);
		return dbxUserBusinessDelegate.createInfinityLead(dbxUser, CommonUtils.getKonyAuthToken(request));
	}
	
	/**
	 * Copies every request parameter into a JSONObject first, so the lookups below work on one
	 * map. JSONObject.put drops a key whose value is null, so a parameter with no value behaves as
	 * if it were absent.
	 */
	protected DBXUserDTO populateDBXUser(DataControllerRequest request) {
		DBXUserDTO dbxUserDTO = new DBXUserDTO();
		JSONObject payload = new JSONObject();
		Iterator<String> it = request.getParameterNames();
		while (it.hasNext()) {
		    String key = it.next();
		    payload.put(key, (String) request.getParameter(key));
		}
		// Email, FirstName, LastName and BranchReference are required: get throws JSONException
		// when a key is missing, and the exception leaves the calling create method.
		dbxUserDTO.setEmail(payload.get("Email").toString());
		// Joins the two parts with a hyphen, so country code "+44" and number "7000" give
		// "+44-7000". Either part missing makes get throw.
		dbxUserDTO.setPhoneNumber(payload.get("MobileCountryCode") + "-" + payload.get("MobileNumber"));
		dbxUserDTO.setFirstName(payload.get("FirstName").toString());
		dbxUserDTO.setLastName(payload.get("LastName").toString());
		// DateOfBirth is optional: optString gives an empty string when it is absent.
		dbxUserDTO.setDateOfbirth(payload.optString("DateOfBirth"));
		dbxUserDTO.setBranchRef(payload.get("BranchReference").toString());
		return dbxUserDTO;
	}

	@Override
	public Result getCoApplicantsInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		// Returns a Result holding CoApplicants (a sorted array) and CoApplicantCount. Errors
		// become error fields on the Result instead of being thrown.
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject metadata = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "MetaData");
			JSONArray coApplicantsID = new JSONArray();
			JSONArray array = new JSONArray();
			// With no CoApplicants key the loop runs zero times and an empty array is returned; a
			// missing CoApplicantCount leaves the count null, and put then leaves that key out.
			if(metadata.has("CoApplicants")) {
				coApplicantsID = metadata.getJSONArray("CoApplicants");
			}
			String coApplicantCount = null;
			if(metadata.has("CoApplicantCount")) {
				coApplicantCount = metadata.getString("CoApplicantCount");
			}
			for(int i=0; i<coApplicantsID.length(); i++) {
				String index = null;
				String type = null;
				String isExistingCustomer = null;
				String digitalProfileId = coApplicantsID.get(i).toString();
				// Keeps only the text between the first and second underscore, so "A_42" gives
				// "42". An entry with no underscore throws ArrayIndexOutOfBoundsException, which
				// ends up as ERR_73200.
				digitalProfileId = digitalProfileId.split("_")[1];
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "PersonalInfo_"+digitalProfileId);
				// The stored ID field is removed from each personal-info object before it is
				// returned.
				responseObj.remove("ID");
				JSONObject applicantMetaData = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "ApplicantMetaData_"+digitalProfileId);
				if(applicantMetaData.has("Index")) {
					index = applicantMetaData.getString("Index");
				}
				if(applicantMetaData.has("Type")) {
					type = applicantMetaData.getString("Type");
				}
				if(applicantMetaData.has("IsExistingCustomer")) {
					isExistingCustomer = applicantMetaData.getString("IsExistingCustomer");
				}
				// put with a null value removes the key, so a missing Index, Type or
				// IsExistingCustomer is simply absent from the output. The last key is written
				// with a lower-case "is".
				responseObj.put("Index", index);
				responseObj.put("Type", type);
				responseObj.put("isExistingCustomer", isExistingCustomer);
				array.put(responseObj);
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Sorts by Index read as a yyyy-MM-dd'T'HH:mm:ss timestamp. A missing or unparsable
			// Index makes the comparator return 0, so that pair counts as equal. sorted followed
			// by toList keeps the sorted order even though the stream is parallel.
			List<JSONObject> s = StreamSupport.stream(array.spliterator(), true).map(item -> (JSONObject) item).sorted((j1, j2) -> {
				try {
					return formatter.parse(j1.getString("Index")).compareTo(formatter.parse(j2.getString("Index")));
				} catch (Exception e) {
				}
				return 0;
			}).collect(Collectors.toList());
			JSONArray sortedArray = new JSONArray(s);
			JSONObject resultObj = new JSONObject();
			resultObj.put("CoApplicants", sortedArray);
			resultObj.put("CoApplicantCount",coApplicantCount);
			return CommonUtils.getResultObjectFromJSONObject(resultObj);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CoApplicantResourceImpl : getCoApplicantsInfoData : "+exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}
	
	@Override
	public String updateCoApplicantPersonalInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response)  throws OnBoardingException{
		// Stores the request's JSON body under the session's application. A missing
		// DigitalProfileId, or any other non-OnBoardingException failure, is logged and rethrown
		// as ERR_73400.
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			String digitalProfileId = payload.getString("DigitalProfileId");
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
			storageBusinessDelegate.createPersonalInfo(entityDefintionCode, applicationId, payload);
			storageBusinessDelegate.createApplicantMetaData(entityDefintionCode, applicationId, payload);
			// The ApplicantMetaData link is added only after both create calls, so only
			// updateMetaData receives it.
			payload.put("ApplicantMetaData", "ApplicantMetaData_"+digitalProfileId);
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "PersonalInfo");
			return "Success";
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in CoApplicantResourceImpl : updateCoApplicantPersonalInfo : "+exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}
	}
	
	@Override
	public Result deleteCoApplicantInfo(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			String digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			// deleteLead receives this same request, so it reads these two parameters from it.
			request.addRequestParam_("Application_id", applicationId);
			request.addRequestParam_("DigitalProfileId", digitalProfileId);
			WorkflowResource workflowResource = DBPAPIAbstractFactoryImpl.getInstance()
		            .getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
			workflowResource.deleteLead(methodID, inputArray, request, response);
			DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(DBXUserBusinessDelegate.class);
			// The customer's communication records are deleted before the customer record itself.
			dbxBusinessDelegate.deleteCustomerCommunication(digitalProfileId, CommonUtils.getKonyAuthToken(request));
			dbxBusinessDelegate.deleteCustomer(digitalProfileId, CommonUtils.getKonyAuthToken(request));
			String ODMSDeleteResponse = deleteODMSData(digitalProfileId,entityDefinitionCode,applicationId,payload,request);
			// deleteODMSData returns "Success" or throws, so a success Result is built here.
			// Exceptions become ERR_73200 or the OnBoardingException's own error.
			if(StringUtils.equals(ODMSDeleteResponse, "Success")) {
				result = CommonUtils.withSuccessParams(result);
				return result;
			}
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in deleteCoApplicantPersonalInfo : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
		}
		return result;
	}
	
	/**
	 * Removes the co-applicant's stored sections, updates the session's index-to-profile mapping
	 * and rewrites the MetaData entry. Any step that fails stops the method, and deletes already
	 * made are not undone.
	 */
	protected String deleteODMSData(String digitalProfileId,String entityDefinitionCode,String applicationId,JSONObject payload, DataControllerRequest request) throws Exception{
		String coApplicantCount = "0";
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
		String entityDefinitionName = "";
		String entityId = "";
		JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefinitionCode,applicationId);
		JSONObject metaDataEntityItem = storageBusinessDelegate.getSectionByName(entityDefinitionCode, applicationId, "MetaData");
		// Only the first item returned for MetaData is used. Its entry field is a JSON string and
		// has to be parsed before it can be edited.
		String metaDataId = metaDataEntityItem.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject metaDataEntry = new JSONObject(metaDataEntityItem.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		// The count is taken before any removal, so the loop near the end uses the original
		// length.
		int length = metaDataEntry.getJSONArray("CoApplicants").length();
		// One payload is reused for every delete; only entityDefinitionName changes on each
		// matching item.
		JSONObject deletePayload = new JSONObject();
		deletePayload.put("entityDefinitionCode",entityDefinitionCode);
		deletePayload.put("type","JSON");
		deletePayload.put("trackingCode",applicationId);
		deletePayload.put("deletedReason","COMPLETED");
		for(int index = 0; index < entityItems.length(); index++) {
			entityDefinitionName = entityItems.getJSONObject(index).getString("name");
			// Matches items by the text after the first underscore. For id "42", items named
			// "PersonalInfo_42" and "ApplicantMetaData_42" are deleted, while "MetaData" has no
			// underscore and is skipped.
			if(entityDefinitionName.contains("_")) {
				String digId = entityDefinitionName.split("_")[1];
				if(StringUtils.equals(digId, digitalProfileId)) {
					entityId = entityItems.getJSONObject(index).getString("id");
					deletePayload.put("entityDefinitionName",entityDefinitionName);
					JSONObject response = storageBusinessDelegate.deleteCoApplicantEntityItems(deletePayload);
					// A non-zero opstatus or any dbpErrCode counts as a failure and ends the
					// delete with ERR_78016.
					if((response.has("opstatus") && response.getInt("opstatus")!=0) || response.has("dbpErrCode")) {
						throw new OnBoardingException(ErrorCodeEnum.ERR_78016);
					}
				}
			}
		}
		// The session mapping is keyed by applicant Index. The payload must carry Index, or
		// getString throws. With keys "1", "2" and "3", removing "2" sets the count to "2". An
		// empty or missing mapping leaves the count at "0", and the mapping is written back even
		// when it is empty.
		String digitalProfileIds = SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(request);
		if(StringUtils.isNotEmpty(digitalProfileIds)) {
			JSONObject coApplicantMapping = new JSONObject(digitalProfileIds);
			coApplicantMapping.remove(payload.getString("Index"));
			if(coApplicantMapping.keySet().size()>0) {
				coApplicantCount = String.valueOf(coApplicantMapping.keySet().size());
			}
			SessionManager.DIGITAL_PROFILE_IDS.insertIntoSession(coApplicantMapping.toString(), request);
		}
		// Removes only the first CoApplicants entry whose id matches. The break matters because
		// removal shortens the array while length stays fixed, so a further getString would run
		// past the end. With no match, the entry is rewritten unchanged and keeps its old count.
		for(int index=0;index<length;index++) {
			String digId = metaDataEntry.getJSONArray("CoApplicants").getString(index).split("_")[1];
			if(StringUtils.equals(digId, digitalProfileId)) {
				metaDataEntry.getJSONArray("CoApplicants").remove(index);
				metaDataEntry.put("CoApplicantCount", coApplicantCount);
				break;
			}
		}

		JSONObject metaDataResponse = storageBusinessDelegate.updateCoApplicantInMetaData(metaDataId, metaDataEntry);
		if((metaDataResponse.has("opstatus") && metaDataResponse.getInt("opstatus")!=0) || metaDataResponse.has("dbpErrCode")) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_78016);
		}
		return "Success";
		
	}
	
	/**
	 * Reads each parameter directly, so a missing one stays null in the DTO. The branch parameter
	 * is read as BranchRef here but as BranchReference in populateDBXUser.
	 */
	protected PersonalInfoDTO populatePersonalInfoDTO(DataControllerRequest dcRequest) {
		PersonalInfoDTO personalInfoDTO = new PersonalInfoDTO();
		personalInfoDTO.setFirstName(dcRequest.getParameter("FirstName"));
		personalInfoDTO.setLastName(dcRequest.getParameter("LastName"));
		personalInfoDTO.setDateOfBirth(dcRequest.getParameter("DateOfBirth"));
		personalInfoDTO.setEmail(dcRequest.getParameter("Email"));
		personalInfoDTO.setMobileCountryCode(dcRequest.getParameter("MobileCountryCode"));
		personalInfoDTO.setMobileNumber(dcRequest.getParameter("MobileNumber"));
		personalInfoDTO.setBranchReference(dcRequest.getParameter("BranchRef"));
		return personalInfoDTO;
	}

}
