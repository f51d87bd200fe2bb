/*
 * Handles onboarding user-action requests for the application held in the session. It creates
 * actions from stored configuration, lists them grouped by their metadata Group, updates them,
 * uploads files to a document service and links the stored document records to an action, and
 * fetches a stored document. Every request handler first reads the application id and form code
 * from the session and stops with ERR_71009 when either is missing. Prerequisite actions come from
 * a chain: configuration is fetched, buildDMNRulePaylod collects rule inputs from the
 * application's sections, and the rules engine returns action names. createPreRequirementQuestions
 * then turns each configured name into an action payload, and all payloads are stored in one
 * batch. The create and list handlers report failures inside the returned Result, while the
 * update, upload and document-fetch handlers throw OnBoardingException.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DocumentBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.resource.api.UserActionsResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state: the logger is the only field, and every delegate and resource is
 * looked up from the factory inside each call, so methods share data only through arguments, the
 * request and the session.
 */
public class UserActionsResourceImpl implements UserActionsResource {

	private static final Logger logger = LogManager.getLogger(UserActionsResourceImpl.class);

	/**
	 * Creates one user action named by the UserActionName request parameter for the party in
	 * DigitalProfileId. The request JSON becomes the action payload, enriched with identity fields
	 * and with an ActionMetaData copied from the action's configuration entry. The action is
	 * stored and the application metadata is then updated. Returns success params, or error params
	 * carrying the OnBoardingException code, or ERR_71000 plus the first three stack frames for
	 * any other exception.
	 */
	@Override
	public Result createUserActionsData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();

		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			String digitalProfileId = request.getParameter("DigitalProfileId");
			JSONArray userActionArray = new JSONArray();
			JSONObject userActionObject = new JSONObject();
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			Map<String, Object> configParameters = new HashMap<String, Object>();
			JSONObject configurations = new JSONObject();
			// The retail bundle is the default; the SME form code replaces it before the fetch, so
			// the key is looked up in the bundle matching the form.
			configParameters.put("bundle_name", "Retail Origination_Infinity");
			// The key is built from the upper-cased action name, e.g. UserActionName "sign" gives
			// USER_ACTION_SIGN_CONFIG; a request without UserActionName fails here and ends in the
			// generic ERR_71000 branch.
			configParameters.put("config_key", "USER_ACTION_" + request.getParameter("UserActionName").toUpperCase() + "_CONFIG");
			if(entityDefintionCode != null && entityDefintionCode.equals("SMEOnboarding")){
				configParameters.put("bundle_name", "SME Origination_Infinity");
			}
			configurations = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null, configParameters);

			// An empty Configuration object means the bundle has no entry for the key, which is
			// reported as ERR_79005 before anything is stored.
			if (configurations.getJSONObject("Configuration").length() == 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79005);
			}

			// The entry's value field holds JSON as text, so it is parsed into an object whose
			// fields become the action metadata.
			JSONObject value = new JSONObject(configurations.getJSONObject("Configuration").optString("value"));
			payload.put("PartyId", digitalProfileId);
			// The identifier is name_party_application, e.g. "sign", "P1" and "A9" give
			// "sign_P1_A9"; uploadUserActionsDocument splits it on underscores to get the name and
			// party back, which relies on neither part containing an underscore.
			payload.put("UserActionIdentifier",request.getParameter("UserActionName")+"_"+digitalProfileId+"_"+applicationId);
			payload.put("UserActionStatus", "Created");

			JSONObject actionMetadata = new JSONObject();
			// Every configuration field except UserActionName (matched ignoring case) is copied
			// into the metadata, so the stored action carries the whole configured definition.
			String[] names = JSONObject.getNames(value);
			for (String field : names) {
				if (value.has(field)) {
					if (!(field.equalsIgnoreCase("UserActionName"))) {
						actionMetadata.put(field, value.get(field));
					}
				}
			}

			payload.put("ActionMetaData", actionMetadata);
			// A single payload is wrapped in a UserActions array, the same shape
			// createPreRequirementsData sends with many entries.
			userActionArray.put(payload);
			userActionObject.put("UserActions", userActionArray);

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject responseObj = storageBusinessDelegate.createUserActionsData(entityDefintionCode, applicationId,
					userActionObject, null);
			// The store reply must carry an id; without it the action counts as not created and
			// ERR_73100 is returned. On success the same payload, extended with Identifier and
			// UserActionCount "create", is sent as the metadata update.
			if (responseObj.has("id")) {
				payload.put("Identifier", request.getParameter("UserActionName")+"_USER_ACTION_SUBMITTED_null_"+digitalProfileId);
				payload.put("UserActionCount","create");
				storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload, "");
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73100);
			}

			return CommonUtils.withSuccessParams(result);

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			return CommonUtils.withErrorParams(result);

		} catch (Exception exception) {
			logger.error("Error in UserActionsResourceImpl : createUserActionsData : " + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
			// The error detail joins the exception text with its top three stack frames, separated
			// by spaces.
			result.addParam("Error", exception.toString() + " " + exception.getStackTrace()[0].toString() + " "
					+ exception.getStackTrace()[1].toString() + " " + exception.getStackTrace()[2].toString());
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * Returns the stored UserAction section filtered by the isPre flag and grouped by
	 * ActionMetaData Group, with DocumentUpload responses expanded into document summaries, plus a
	 * count of the filtered actions. Errors are written into the returned Result:
	 * OnBoardingException codes as thrown, including ERR_73015 from logPayload, and ERR_79004 for
	 * anything else.
	 */
	@Override
	public Result getUserActions(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
			DataControllerResponse dcResponse) {
		Result result = new Result();

		try {
			logPayload(inputArray);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
			if (applicationId != null && entityDefintionCode != null) {
				// isPreFlag starts as a single space, so without isPre in the payload the else
				// branch always sees a blank value and sets "false"; a supplied isPre must be a
				// string for getString.
				String isPreFlag = " ";
				JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
				if(payload.has("isPre")) {
					isPreFlag = payload.getString("isPre");
				}
				else if (StringUtils.isBlank(isPreFlag) || "null".equalsIgnoreCase(isPreFlag)) {
					isPreFlag = "false";
				}
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"UserAction");
				JSONObject emptyResponseJson = new JSONObject();

				if (responseObj.length() != 0) {
					JSONObject userActionObj, actionMetaObj,eachEntityItem,response,documentObject,fileObject;
					JSONArray responseArray;
					JSONArray preArray = new JSONArray();
					JSONObject preObject = new JSONObject();
					JSONArray responseValues, newResponseValues, array;
					Boolean isPre;
					String entry, actionType,id,status;
					entry = actionType = id = "";
					int responseArrayLength, n, i, k;

					responseArray = responseObj.getJSONArray("UserActions");
					responseArrayLength = responseArray.length();
					// Keeps actions whose isPreRequirement flag equals the requested flag.
					// optBoolean reads a missing flag as false, so a false request includes
					// unflagged actions, and any flag text other than "true" (ignoring case)
					// parses as false.
					for (k = 0; k < responseArrayLength; k++) {
						userActionObj = (JSONObject) responseArray.get(k);
						actionMetaObj = userActionObj.getJSONObject("ActionMetaData");
						isPre = actionMetaObj.optBoolean("isPreRequirement");
						if (isPre == Boolean.parseBoolean(isPreFlag)) {
							preArray.put(userActionObj);
						}
					}
					preObject.put("UserActions", preArray);
					// Groups the kept actions by their metadata Group string; an action without
					// Group makes getString throw and the whole call ends with ERR_79004. Building
					// a JSONObject from the map turns each group's list into a JSONArray under the
					// group name.
					final Map<Object, List<Object>> statusGroupMap = StreamSupport
							.stream(preObject.getJSONArray("UserActions").spliterator(), true).collect(
									Collectors.groupingBy(item -> ((JSONObject) item).getJSONObject("ActionMetaData").getString("Group")));
					JSONObject groupJSON = new JSONObject(statusGroupMap);
					for (Iterator<String> groupKey = groupJSON.keys(); groupKey.hasNext();) {
						String keyStr = groupKey.next();
						array = groupJSON.getJSONArray(keyStr);

						for(i = 0; i < array.length(); i++) {
							JSONObject entityObject = (JSONObject) array.get(i);
							JSONObject actionMetaData = entityObject.getJSONObject("ActionMetaData");
							actionType = (String) actionMetaData.get("UserActionType"); 
							// Only DocumentUpload actions that carry a Response are rewritten;
							// every other action is returned as stored.
							if(actionType.equalsIgnoreCase("DocumentUpload")) {
								eachEntityItem = actionMetaData;
								if (eachEntityItem.has("Response")) {
									response = eachEntityItem.getJSONObject("Response");
									responseValues = response.getJSONArray("ResponseValues");
									newResponseValues = new JSONArray();
									// Document status follows the action status: "Created" shows
									// as "open", any other status is lower-cased, e.g. "Submitted"
									// becomes "submitted".
									status = entityObject.getString("UserActionStatus").equalsIgnoreCase("Created") ? "open" : entityObject.getString("UserActionStatus").toLowerCase();

									// Each ResponseValues entry is used as the key of a DOCUMENT
									// section. A found entry becomes a summary with the name under
									// fileObj, the description, client id, document id and status,
									// and a missing one becomes an empty object, so the rewritten
									// array keeps the original positions.
									for (n = 0; n < responseValues.length(); n++) {
										id = responseValues.getString(n);
										JSONObject responseObj1 = storageBusinessDelegate.getSectionByType(entityDefintionCode, applicationId, id, "DOCUMENT");
										JSONArray entityItemArray = responseObj1.getJSONArray("entityItems");
										if(entityItemArray.length() != 0) {
											// Only the first entity item is read, and its entry
											// field is JSON text that must hold all four document
											// fields, since get throws on a missing key.
											JSONObject responseObj2 = (JSONObject) entityItemArray.get(0);
											entry = responseObj2.getString("entry");
											JSONObject entryObject = new JSONObject(entry);
											fileObject = new JSONObject();
											documentObject = new JSONObject();
											fileObject.put("documentName",entryObject.get("documentName"));
											documentObject.put("fileObj",fileObject);
											documentObject.put("documentDescription",entryObject.get("documentDescription"));
											documentObject.put("clientDocID",entryObject.get("documentClientId"));
											documentObject.put("documentId",entryObject.get("documentId"));
											documentObject.put("status",status);
											newResponseValues.put(documentObject);
										}else {
											// The same empty object stands in for every missing
											// document; it only receives a count in the
											// empty-section branch, which never reaches this loop.
											newResponseValues.put(emptyResponseJson);
										}
									}
									response.put("ResponseValues", newResponseValues);
									eachEntityItem.put("Response", response);
									entityObject.put("ActionMetaData", eachEntityItem);
									// The rewritten action replaces the original at the same
									// index, so group order is unchanged.
									array.put(i, entityObject);
								}else {
									logger.debug("No Response");
								}
							}else {
								logger.debug("No Documents");
							}
						}
						groupJSON.put(keyStr, array);
					}
					result = JSONToResult.convert(groupJSON.toString());
					// count is the number of filtered actions across all groups, not the number of
					// groups.
					result.addIntParam("count", preArray.length());
				} else {			
					// An empty section yields a result holding only count 0 instead of an error.
					emptyResponseJson.put("count", 0);
					result = JSONToResult.convert(emptyResponseJson.toString());
				}
			} else {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);

		} catch (Exception exception) {
			String errorMsg = "Error in UserActionsResourceImpl : getUserActions : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_79004.updateResultObject(result);
		}
		return result;

	}

	/**
	 * Returns a new object whose UserActions holds only entries whose UserActionStatus matches
	 * status. When UserActions is present but not an array the result holds an empty array; a
	 * missing UserActions key makes get throw.
	 */
	private JSONObject getUserActionsByStatus(JSONObject obj, String status) {
		JSONObject resultObject = new JSONObject();
		JSONArray resultArray = new JSONArray();

		if (obj.get("UserActions") instanceof JSONArray) {
			resultArray = obj.getJSONArray("UserActions");
			resultArray = filterJSONArrayByStatus(resultArray, "UserActionStatus", status);
		}

		resultObject.put("UserActions", resultArray);
		return resultObject;
	}

	/**
	 * Matching ignores case, so "created" keeps entries marked "Created" or "CREATED"; items
	 * lacking the field are dropped. The result is always a new array, empty when nothing matches.
	 */
	private JSONArray filterJSONArrayByStatus(JSONArray entityItems, String feildName, String value) {
		List<Object> objList = StreamSupport.stream(entityItems.spliterator(), true)
				.filter(item -> ((JSONObject) item).has(feildName)
						&& ((JSONObject) item).getString(feildName).equalsIgnoreCase(value))
				.collect(Collectors.toList());

		if (objList.size() == 0) {
			return new JSONArray();
		} else {

			JSONArray getEntityArray = new JSONArray();

			for (Object obj : objList) {
				getEntityArray.put((JSONObject) obj);
			}
			return getEntityArray;
		}

	}

	/**
	 * Logs the second element of the handler input, which the code treats as the parameter map;
	 * any failure, such as a short array or a non-map element, is logged and rethrown as ERR_73015
	 * so the caller stops before reading storage.
	 */
	private void logPayload(Object[] inputArray) throws OnBoardingException {
		try {

			// logging the input
			Map inputmap = (Map) inputArray[1];
			JSONObject inputJson = mapToJSON(inputmap);

			logger.info("### UserActionsResourceImpl : inputArray[1] : " + inputJson.toString());
		} catch (Exception exception) {
			String errorMsg = "Error in UserActionsResourceImpl : logPayload : " + exception.toString();
			logger.error(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_73015);
		}
	}

	/**
	 * Converts each map entry to a JSON field, keeping values whose text parses as a JSON array as
	 * arrays and turning every other value into its string form. put with a null value removes the
	 * key in org.json, so null entries leave no field.
	 */
	private JSONObject mapToJSON(Map inputmap) {
		Set parentKey = inputmap.keySet();
		Iterator iterator = parentKey.iterator();
		Object key = null, value = null;
		String keyInString = null;
		String valueInString = null;
		JSONObject jsonObject = new JSONObject();
		while (iterator.hasNext()) {
			key = iterator.next();
			keyInString = key.toString();
			value = inputmap.get(key);
			if (value == null) {
				jsonObject.put(keyInString, value);
				continue;
			}
			valueInString = value.toString();
			if (isStringAJSONArray(valueInString)) {
				JSONArray jsonArray = new JSONArray(valueInString);
				jsonObject.put(keyInString, jsonArray);
			} else {
				jsonObject.put(keyInString, valueInString);
			}
		}
		return jsonObject;
	}

	/**
	 * Tests by parsing: any text the JSONArray constructor accepts counts as an array, and a parse
	 * failure of any kind returns false.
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
	 * Passes the request JSON unchanged to the storage delegate and returns the updated record's
	 * id, or a "UserAction not found" message when the delegate returns null. A reply without id
	 * makes getString throw and surfaces as ERR_79003; an OnBoardingException is logged and
	 * rethrown as is.
	 */
	@Override
	public Result updateUserActionsData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			logger.debug("Payload : " + payload);
			JSONObject res = storageBusinessDelegate.updateUserAction(entityDefintionCode, applicationId, payload);
			if (res != null) {
				result.addParam("id", res.getString("id"));
			} else {
				result.addParam("message", "UserAction not found");
			}
			return result;
		} catch (OnBoardingException onBoardingException) {
			logger.error("Error in UserActionsResourceImpl : updateUserActionsData" + onBoardingException.getMessage());
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in UserActionsResourceImpl : updateUserActionsData : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_79003);
		}
	}

	/**
	 * Maps the form code to a server property: the retail onboarding entity definition reads the
	 * retail owner system id, the SME one reads the SME id, and any other form code gives an empty
	 * string. An exception is logged and yields null, which callers place directly into the
	 * document group text.
	 */
	private String getDMSOwnerSystemId(final DataControllerRequest request, final String entityDefintionCode) {
		String ownerSystemId = "";
		try {
			if (StringUtils.equals(entityDefintionCode, EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				ownerSystemId = FendenorUtilsOnboarding.getServerEnvironmentProperty("ONBOARDING_DMS_RETAIL_OWNER_SYSTEM_ID", request);
			} else if (StringUtils.equals(entityDefintionCode, EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				ownerSystemId = FendenorUtilsOnboarding.getServerEnvironmentProperty("ONBOARDING_DMS_SME_OWNER_SYSTEM_ID", request);
			}

			return ownerSystemId;

		} catch (Exception e) {
			logger.error("Exception occured while fetching ONBOARDING_DMS_OWNER_SYSTEM_ID", e);
		}
		return null;
	}

	/**
	 * Uploads each attachment in the payload Response to the document service, stores a DOCUMENT
	 * record for every successful upload, and links the stored record names to the user action.
	 * The reply echoes the attachment array with documentId or errorCode added to each entry and
	 * the file contents removed.
	 */
	@Override
	public Result uploadUserActionsDocument(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();

		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			JSONObject resultJson = new JSONObject();
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			DocumentBusinessDelegate documentBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DocumentBusinessDelegate.class);

			AuthenticationOnboarding auth = AuthenticationOnboarding.getInstance();


			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);

			String userId = IdentityUtilities.getUserIdFromSession(request);
			// One token for the DocumentOwner role of the session user is generated up front and
			// reused for every upload in the request.
			String jwtToken = auth.generateDMSToken(request, "DocumentOwner", userId);


			String ownerSystemId = getDMSOwnerSystemId(request, entityDefintionCode);
			// The document group is "journey-", owner system id, "-", application id, built the
			// same way as in getUserActionsDocument.
			String documentGroup = "journey-" + ownerSystemId + "-" + applicationId;
			JSONObject attachmentDetails;
			JSONArray uploadAttachmentArray = null;
			JSONObject entryData = new JSONObject();
			ArrayList<String> responseList = new ArrayList<String>();
			String userAction = payload.get("UserActionIdentifier").toString();
			// The identifier is split on underscores, e.g. "sign_P1_A9" gives action name "sign"
			// and party "P1"; an identifier with fewer than two parts throws and is reported as
			// ERR_79003.
			String userActionName = userAction.split("_")[0];
			String partyId = userAction.split("_")[1];
			String referenceId = "";
			String fileName, documentId, fileExtension, fileContents, fileInfo, errorCode,clientDocId,digitalProfileIdCompany = "";
			JSONObject configValue, PreRequirementConfigValue, metaDataEntityEntry, metaDataEntry;

			OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class)
					.getResource(OnBoardingApplicationResource.class);
			JSONArray applicationDetails = onboardingResource.fetchODMSDetails(entityDefintionCode, applicationId);

			Map<String, Object> configParameters = new HashMap<String, Object>();
			// An empty config_key is sent with the session bundle, and the whole reply is then
			// searched by fetchConfigurationForKey for this action's entry.
			configParameters.put("bundle_name", SessionManager.BUNDLE_NAME.retreiveFromSession(request));
			configParameters.put("config_key", "");
			configValue = fetchConfigurations(configParameters);
			PreRequirementConfigValue = fetchConfigurationForKey(configValue,
					"USER_ACTION_" + userActionName.toUpperCase() + "_CONFIG");
			
			metaDataEntityEntry = onboardingResource.getEntityItemEntry("ApplicantMetaData", applicationDetails,
					"ApplicantMetaData_Company");
			// The company's DigitalProfileId is read from the ApplicantMetaData_Company entry and
			// stays empty when that entry is absent.
			if (metaDataEntityEntry != null && metaDataEntityEntry.has("entry")) {
				metaDataEntry = new JSONObject(metaDataEntityEntry.optString("entry"));
				if (metaDataEntry != null) {
					digitalProfileIdCompany = metaDataEntry.optString("DigitalProfileId");
				}
			}
			// SME applications with an Application-level action attach documents to the company
			// profile; every other case attaches them to the party from the identifier.
			if (entityDefintionCode.equalsIgnoreCase("SMEOnboarding")
					&& PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Application")) {
				referenceId = digitalProfileIdCompany;
			} else {
				referenceId = partyId;
			}
			// Attachments are processed only when a non-blank Response and the identifier are both
			// present; otherwise the reply is an empty object.
			if (payload.has("Response") && StringUtils.isNotBlank(payload.get("Response").toString())
					&& payload.has("UserActionIdentifier")) {
				String uploadedAttachments = payload.get("Response").toString();
				if (StringUtils.isNotBlank(uploadedAttachments)) {
					uploadAttachmentArray = new JSONArray(uploadedAttachments);
					for (int i = 0; i < uploadAttachmentArray.length(); i++) {
						documentId = "";
						errorCode = "";
						attachmentDetails = uploadAttachmentArray.getJSONObject(i);

						fileName = attachmentDetails.getString("fileName");
						fileExtension = attachmentDetails.getString("fileType");
						fileContents = attachmentDetails.getString("fileContents");
						fileInfo = attachmentDetails.optString("fileInfo");
						clientDocId = attachmentDetails.optString("fileClientId");

						Result docUploadResult = documentBusinessDelegate.uploadDocument(referenceId, fileName, jwtToken,
								fileContents, documentGroup, ownerSystemId, fileExtension, applicationId);

						// Opstatus "0" means the upload succeeded; otherwise the error code comes
						// from errmsg, or ERR_79015 when the service gave no message.
						if (docUploadResult.getOpstatusParamValue().equals("0")) {
							documentId = docUploadResult.getParamValueByName("documentId");
						} else if (StringUtils.isNotBlank(docUploadResult.getParamValueByName("errmsg"))) {
							String[] docUploadErrorArray = docUploadResult.getParamValueByName("errmsg").split(":");
							// The code is the text before the first colon, trimmed, e.g. errmsg
							// "E42 : too large" gives "E42".
							errorCode = (docUploadErrorArray[0] != null ? docUploadErrorArray[0].trim()
									: docUploadErrorArray[0]);
						}else {
							errorCode = ErrorCodeEnum.ERR_79015.getErrorCodeAsString();
						}

						if (StringUtils.isNotBlank(documentId)) {
							// The size is the text length scaled by 0.75 and divided by 1024,
							// truncated to an int: 4096 characters give 3072 / 1024 = 3.
							int fileSize = (int) (fileContents.length() * 0.75 / 1024);
							// The record name is action name and document id joined by an
							// underscore; entryData is reused across attachments, and every key is
							// set again on each pass, so no value carries over.
							String name = userActionName + "_" + documentId;
							entryData.put("documentId", documentId);
							entryData.put("systemId", ownerSystemId);
							entryData.put("roleId", "");
							entryData.put("documentName", fileName);
							entryData.put("documentType", fileExtension);
							entryData.put("documentSize", fileSize);
							entryData.put("documentSource", "");
							entryData.put("documentDescription", fileInfo);
							entryData.put("documentClientId", clientDocId);
							entryData.put("referenceId", referenceId);
							entryData.put("documentUploadedDate",
									CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

							JSONObject getDocResponse = storageBusinessDelegate.createDocument(entityDefintionCode,
									applicationId, entryData, name);

							// Only records the store confirms with an id are linked to the action;
							// an unconfirmed record marks the attachment with ERR_79014 even
							// though the upload itself succeeded.
							if (getDocResponse.has("id")) {
								responseList.add(name);
								attachmentDetails.put("documentId", documentId);
							} else {
								attachmentDetails.put("errorCode", ErrorCodeEnum.ERR_79014.getErrorCodeAsString());
							}
						} else {
							attachmentDetails.put("errorCode", errorCode);
						}
						// The file contents are removed from each entry so the reply does not
						// carry the uploaded data back.
						attachmentDetails.remove("fileContents");
						uploadAttachmentArray.put(i, attachmentDetails);
					}
					// The action's response is updated only when at least one record was stored; a
					// non-zero opstatus from that update aborts the request with ERR_79003.
					if (!responseList.isEmpty()) {
						String userActionIdentifier = payload.getString("UserActionIdentifier");
						JSONObject userResObj = storageBusinessDelegate.updateUserActionResponse(entityDefintionCode,
								applicationId, responseList, userActionIdentifier);
						if (userResObj.getInt("opstatus") != 0) {
							throw new OnBoardingException(ErrorCodeEnum.ERR_79003);
						}
						// Both branches return the annotated attachment array, so partial success
						// is reported per attachment rather than as a failure.
						resultJson.put("Response", uploadAttachmentArray);
					} else {
						resultJson.put("Response", uploadAttachmentArray);
					}
				}
			}
			logger.debug("res : " + resultJson);
			return JSONToResult.convert(resultJson.toString());
		} catch (OnBoardingException onBoardingException) {
			logger.error(
					"Error in UserActionsResourceImpl : uploadUserActionsDocument" + onBoardingException.getMessage());
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in UserActionsResourceImpl : uploadUserActionsDocument : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_79003);
		}
	}

	/**
	 * Builds prerequisite user actions for the application from the PREREQUIREMENTS_CONFIG entry
	 * and the rules engine, then stores them in a single call. A missing or empty configuration
	 * entry skips all work and still reports success; failures are returned as error params like
	 * createUserActionsData.
	 */
	@Override
	public Result createPreRequirementsData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();
		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			// inputParams selects the mode: when present, rules are run for the listed sections of
			// the session user only; when absent, every party named in the application metadata is
			// processed.
			String inputParams = request.getParameter("inputParams");
			if (applicationId == null || entityDefinitionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			String digitalProfileId = null;
			String PrimaryApplicantId = null;
			String company = null;
			String relatedCompany = null;
			JSONObject dmnRuleInputData = new JSONObject();
			JSONArray ApplicantIds = new JSONArray();
			JSONArray UserActionsPayloadArray = new JSONArray();
			JSONObject UserActionsPayload = new JSONObject();
			Map<String, Object> configParameters = new HashMap<String, Object>();
			configParameters.put("bundle_name", SessionManager.BUNDLE_NAME.retreiveFromSession(request));
			configParameters.put("config_key", "");
			JSONObject configValue = fetchConfigurations(configParameters);
			JSONObject PreReqConfigvalue = fetchConfigurationForKey(configValue, "PREREQUIREMENTS_CONFIG");
			if (PreReqConfigvalue != null && PreReqConfigvalue.length() != 0) {
				OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
						.getInstance().getFactoryInstance(ResourceFactory.class)
						.getResource(OnBoardingApplicationResource.class);
				JSONArray applicationDetails = onboardingResource.fetchODMSDetails(entityDefinitionCode, applicationId);
				if (inputParams != null) {
					JSONObject inputParamsObj = new JSONObject(inputParams);
					if (inputParamsObj.has("SectionNames")) {
						final JSONArray sectionNames = inputParamsObj.optJSONArray("SectionNames");
						// Every listed non-empty section adds its values to one shared rule input,
						// read from the entity item named section plus "_" plus the session user
						// id, because an empty dataSourceType is passed.
						for (final Object object : sectionNames) {
							final String sectionName = (String) object;
							if (StringUtils.isNotEmpty(sectionName)) {
								digitalProfileId = IdentityUtilities.getUserIdFromSession(request);
								dmnRuleInputData = buildDMNRulePaylod(sectionName, applicationDetails, digitalProfileId,
										dmnRuleInputData, PreReqConfigvalue, "");
								dmnRuleInputData.put("entityDefinitionCode", entityDefinitionCode);
							}
						}
						// The rules engine is called once with the merged input, and the returned
						// action names become actions for the session user with no applicant-type
						// filter.
						JSONArray preRequirementList = invokePreRequirementRulesDMN(dmnRuleInputData, request);
						createPreRequirementQuestions(preRequirementList, digitalProfileId, applicationId,
								entityDefinitionCode, UserActionsPayloadArray, configValue,
								null);
					}
				} else {
					// The MetaData entry supplies the primary applicant, co-applicants, company
					// and related company; when it is missing all four stay unset.
					JSONObject metaDataEntityEntry = onboardingResource.getEntityItemEntry("MetaData",
							applicationDetails, "MetaData");
					JSONObject metaDataEntry = null;
					if (metaDataEntityEntry != null && metaDataEntityEntry.has("entry")) {
						metaDataEntry = new JSONObject(metaDataEntityEntry.optString("entry"));
						if (metaDataEntry != null) {
							PrimaryApplicantId = metaDataEntry.optString("PrimaryApplicant");
							ApplicantIds = metaDataEntry.optJSONArray("CoApplicants");
							company = metaDataEntry.optString("Company");
							relatedCompany = metaDataEntry.optString("RelatedCompany");
						}
					}
					// The primary applicant is always processed and its id must have the form
					// prefix_id, since the part after the first underscore is used; a null or
					// undivided id throws and is reported as ERR_71000.
					createPreRequirementsForPrimaryApplicant(PrimaryApplicantId, request, applicationId,
							entityDefinitionCode, applicationDetails, PreReqConfigvalue, UserActionsPayloadArray,
							configValue);
					if (ApplicantIds != null && ApplicantIds.length() != 0) {
						createPreRequirementsForCoApplicants(ApplicantIds, request, applicationId,
								entityDefinitionCode, applicationDetails, PreReqConfigvalue, UserActionsPayloadArray,
								configValue);
					}
					// Company and related company use the same routine and are each processed only
					// when non-blank.
					if (StringUtils.isNotBlank(company)) {
						createPreRequirementsForCompanies(company, request, applicationId, entityDefinitionCode,
								applicationDetails, PreReqConfigvalue, UserActionsPayloadArray, configValue);
					}
					if (StringUtils.isNotBlank(relatedCompany)) {
						createPreRequirementsForCompanies(relatedCompany, request, applicationId,
								entityDefinitionCode, applicationDetails, PreReqConfigvalue, UserActionsPayloadArray,
								configValue);
					}
				}
				// All actions from all parties accumulate in one array and are stored together
				// with the application details; the reply must contain an id or ERR_73100 is
				// returned.
				UserActionsPayload.put("UserActions", UserActionsPayloadArray);
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.createUserActionsData(entityDefinitionCode,
						applicationId, UserActionsPayload, applicationDetails);
				if (!responseObj.has("id")) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73100);
				}
			}
			return CommonUtils.withSuccessParams(result);

		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			return CommonUtils.withErrorParams(result);

		} catch (Exception exception) {
			logger.error("Error in UserActionsResourceImpl : createPreRequirementsData : " + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
			result.addParam("Error", exception.toString() + " " + exception.getStackTrace()[0].toString() + " "
					+ exception.getStackTrace()[1].toString() + " " + exception.getStackTrace()[2].toString());
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * Uses only the PersonalInfo section for the company id after the first underscore, e.g.
	 * "Company_C7" gives "C7". The rules run once and every returned action is added with no
	 * applicant-type filter.
	 */
	private void createPreRequirementsForCompanies(String company, DataControllerRequest request, String applicationId,
			String entityDefinitionCode, JSONArray applicationDetails, JSONObject PreReqConfigvalue,
			JSONArray userActionsPayloadArray, JSONObject configValue) throws OnBoardingException, Exception {
		try {
			JSONArray preRequirementList;
			JSONObject dmnRuleInputData = new JSONObject();
			JSONArray config;
			String sectionName, dataSourceType = "";
			String companyVal = company.split("_")[1];
			for (Iterator<String> objectNames = PreReqConfigvalue.keys(); objectNames.hasNext();) {
				sectionName = (String) objectNames.next();
				if ("PersonalInfo".equalsIgnoreCase(sectionName)) {
					config = PreReqConfigvalue.getJSONArray(sectionName);
					// buildDMNRulePaylod runs once per configuration item with that item's
					// dataSourceType, and each run reads every item of the section, so where items
					// mix types the later run's reads overwrite matching names.
					for (int i = 0; i < config.length(); i++) {
						dataSourceType = PreReqConfigvalue.getJSONArray(sectionName).getJSONObject(i)
								.optString("dataSourceType");
						dmnRuleInputData = buildDMNRulePaylod(sectionName, applicationDetails, companyVal,
								dmnRuleInputData, PreReqConfigvalue, dataSourceType);
					}
					dmnRuleInputData.put("entityDefinitionCode", entityDefinitionCode);
				}
			}
			preRequirementList = invokePreRequirementRulesDMN(dmnRuleInputData, request);
			createPreRequirementQuestions(preRequirementList, companyVal, applicationId, entityDefinitionCode,
					userActionsPayloadArray, configValue, null);
		} catch (OnBoardingException oException) {
			throw oException;
		} catch (Exception eException) {
			throw eException;
		}

	}

	/**
	 * Processes each co-applicant id (prefix_id) separately over every configured section. Actions
	 * are added with applicant type "CoApplicant", which drops Application- and Product-level
	 * actions so each co-applicant only receives applicant-scoped ones.
	 */
	private void createPreRequirementsForCoApplicants(JSONArray ApplicantIds, DataControllerRequest request,
			String applicationId, String entityDefinitionCode, JSONArray applicationDetails,
			JSONObject PreReqConfigvalue, JSONArray userActionsPayloadArray, JSONObject configValue)
					throws OnBoardingException, Exception {
		try {
			JSONArray preRequirementList;
			for (Object obj : ApplicantIds) {
				String ApplicantId = (String) obj;
				String digitalProfileId = ApplicantId.split("_")[1];
				// A fresh rule input per co-applicant keeps one applicant's values out of the next
				// applicant's rule call.
				JSONObject dmnRuleInputData = new JSONObject();
				JSONArray config;
				String sectionName, dataSourceType = "";
				for (Iterator<String> objectNames = PreReqConfigvalue.keys(); objectNames.hasNext();) {
					sectionName = (String) objectNames.next();
					config = PreReqConfigvalue.getJSONArray(sectionName);
					for (int i = 0; i < config.length(); i++) {
						dataSourceType = PreReqConfigvalue.getJSONArray(sectionName).getJSONObject(i)
								.optString("dataSourceType");
						dmnRuleInputData = buildDMNRulePaylod(sectionName, applicationDetails, digitalProfileId,
								dmnRuleInputData, PreReqConfigvalue, dataSourceType);
					}
					dmnRuleInputData.put("entityDefinitionCode", entityDefinitionCode);
				}
				preRequirementList = invokePreRequirementRulesDMN(dmnRuleInputData, request);
				createPreRequirementQuestions(preRequirementList, digitalProfileId, applicationId, entityDefinitionCode,
						userActionsPayloadArray, configValue, "CoApplicant");
			}
		} catch (OnBoardingException oException) {
			throw oException;
		} catch (Exception eException) {
			throw eException;
		}
	}

	/**
	 * Runs every configured section for the primary applicant's id (the part after the first
	 * underscore), calls the rules once and adds every returned action with no applicant-type
	 * filter.
	 */
	private void createPreRequirementsForPrimaryApplicant(String PrimaryApplicantId, DataControllerRequest request,
			String applicationId, String entityDefinitionCode, JSONArray applicationDetails,
			JSONObject PreReqConfigvalue, JSONArray userActionsPayloadArray, JSONObject configValue)
					throws OnBoardingException, Exception {
		try {
			JSONArray preRequirementList;
			JSONObject dmnRuleInputData = new JSONObject();
			String digitalProfileId = PrimaryApplicantId.split("_")[1];
			JSONArray config;
			String sectionName, dataSourceType = "";
			for (Iterator<String> objectNames = PreReqConfigvalue.keys(); objectNames.hasNext();) {
				sectionName = (String) objectNames.next();
				config = PreReqConfigvalue.getJSONArray(sectionName);
				for (int i = 0; i < config.length(); i++) {
					dataSourceType = PreReqConfigvalue.getJSONArray(sectionName).getJSONObject(i)
							.optString("dataSourceType");
					dmnRuleInputData = buildDMNRulePaylod(sectionName, applicationDetails, digitalProfileId,
							dmnRuleInputData, PreReqConfigvalue, dataSourceType);
				}
				dmnRuleInputData.put("entityDefinitionCode", entityDefinitionCode);
			}
			preRequirementList = invokePreRequirementRulesDMN(dmnRuleInputData, request);
			createPreRequirementQuestions(preRequirementList, digitalProfileId, applicationId, entityDefinitionCode,
					userActionsPayloadArray, configValue, null);
		} catch (OnBoardingException oException) {
			throw oException;
		} catch (Exception eException) {
			throw eException;
		}

	}

	/**
	 * Asks the rules engine delegate for the prerequisite action names that apply to the collected
	 * input; exceptions pass through unchanged.
	 */
	private JSONArray invokePreRequirementRulesDMN(JSONObject dmnRuleInputData, DataControllerRequest request)
			throws OnBoardingException, Exception {
		try {
			RulesEngineBusinessDelegate rulesEngineBusinessDelegate = (RulesEngineBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(BusinessDelegateFactory.class)
					.getBusinessDelegate(RulesEngineBusinessDelegate.class);
			JSONArray PreRequirementList = rulesEngineBusinessDelegate.getPreRequirementDecision(dmnRuleInputData,
					request);

			return PreRequirementList;
		} catch (OnBoardingException oException) {
			throw oException;
		} catch (Exception eException) {
			throw eException;
		}
	}

	/**
	 * Turns each rule result name into an action payload when a USER_ACTION_<NAME>_CONFIG entry
	 * exists and is non-empty, appending it to the caller's shared array. Names without
	 * configuration are skipped silently.
	 */
	private void createPreRequirementQuestions(JSONArray PreRequirementList, String digitalProfileId,
			String applicationId, String entityDefinitionCode, JSONArray UserActionsPayloadArray,
			JSONObject configValue, String ApplicantType) throws OnBoardingException, Exception {
		try {
			JSONObject PreRequirementConfigValue;
			for (Object obj : PreRequirementList) {
				String PreRequirement = (String) obj;
				PreRequirementConfigValue = fetchConfigurationForKey(configValue,
						"USER_ACTION_" + PreRequirement.toUpperCase() + "_CONFIG");
				if (PreRequirementConfigValue != null && PreRequirementConfigValue.length() != 0) {
					// A null applicant type admits every configured action; the co-applicant type
					// admits only actions whose ActionLevel is neither Application nor Product.
					if (ApplicantType == null
							|| (ApplicantType == "CoApplicant"
									&& (!PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Application"))
									&& (!PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Product")))) {
						final JSONObject payload = new JSONObject();
						payload.put("UserActionName", PreRequirement);
						payload.put("PartyId", digitalProfileId);
						// The identifier has the same name_party_application shape as in
						// createUserActionsData, so the upload handler can split it the same way.
						payload.put("UserActionIdentifier", PreRequirement + "_" + digitalProfileId + "_" + applicationId);
						payload.put("UserActionStatus", "Created");
						payload.put("ProductId", "ALL");
						final JSONObject actionMetadata = new JSONObject();
						final JSONObject categoryMetaData = new JSONObject();
						final String[] names = JSONObject.getNames(PreRequirementConfigValue);
						for (final String field : names) {
							if (PreRequirementConfigValue.has(field)) {
								if (!(field.equalsIgnoreCase("UserActionName"))) {
									actionMetadata.put(field, PreRequirementConfigValue.get(field));
								}
							}
						}
						// CategoryMetadata records the action's scope: Application level uses the
						// application id, Applicant level the party id, Product level the
						// configured ProductId; any other level leaves it empty.
						if (PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Application")) {
							categoryMetaData.put("type", "Application");
							categoryMetaData.put("identifier", applicationId);
						}
						if (PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Applicant")) {
							categoryMetaData.put("type", "Applicant");
							categoryMetaData.put("identifier", digitalProfileId);
						}
						if (PreRequirementConfigValue.optString("ActionLevel").equalsIgnoreCase("Product")) {
							categoryMetaData.put("type", "Product");
							categoryMetaData.put("identifier", PreRequirementConfigValue.optString("ProductId"));
						}
						actionMetadata.put("CategoryMetadata", categoryMetaData);
						payload.put("ActionMetaData", actionMetadata);
						// The payload is appended to the caller's array, which collects actions
						// from all parties for the single store call.
						UserActionsPayloadArray.put(payload);
					}
				}
			}
		} catch (OnBoardingException e) {
			throw e;
		}

	}

	/**
	 * Fetches a configuration bundle; a DBPApplicationException is logged and converted to an
	 * OnBoardingException with the same code and message, while runtime exceptions pass through.
	 */
	public JSONObject fetchConfigurations(Map<String, Object> configParameters) throws OnBoardingException {
		JSONObject configValue = new JSONObject();
		try {
			configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null, configParameters);
			return configValue;
		} catch (DBPApplicationException e) {
			logger.error(e.getLocalizedMessage());
			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(), e.getDBPError().getErrorMessage());
		}
	}

	/**
	 * Indexes the reply's Configurations array by key and parses the matching value text as JSON,
	 * returning an empty object when the key is absent. Two entries with the same key make toMap
	 * throw IllegalStateException.
	 */
	public JSONObject fetchConfigurationForKey(JSONObject config, String key) throws Exception {
		JSONObject value = new JSONObject();
		Map<String, String> result = StreamSupport
				.stream(config.optJSONArray("Configurations").spliterator(), true).map(item -> (JSONObject) item)
				.collect(Collectors.toMap(item -> item.optString("key"), item -> item.optString("value")));
		if (result.containsKey(key)) {
			value = new JSONObject(result.get(key));
		}
		return value;
	}

	/**
	 * Adds rule inputs for one section to dmnRuleInputData and returns that same object, so
	 * repeated calls merge inputs and a later value for a name replaces an earlier one.
	 * Application sources read the entity item named after the section; other sources read the one
	 * named section plus "_" plus the party id.
	 */
	public JSONObject buildDMNRulePaylod(String sectionName, JSONArray applicationDetails, String digitalProfileId,
			JSONObject dmnRuleInputData, JSONObject PreReqConfigvalue, String dataSourceType) {
		OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
				.getInstance().getFactoryInstance(ResourceFactory.class)
				.getResource(OnBoardingApplicationResource.class);
		JSONObject entityItemEntry = new JSONObject();
		JSONArray sectionData = PreReqConfigvalue.getJSONArray(sectionName);
		if (dataSourceType != null && dataSourceType.equalsIgnoreCase("Application")) {
			entityItemEntry = onboardingResource.getEntityItemEntry(sectionName, applicationDetails, sectionName);
		} else {
			entityItemEntry = onboardingResource.getEntityItemEntry(sectionName, applicationDetails,
					sectionName + "_" + digitalProfileId);
		}

		JSONObject entry;
		// When no matching entity item or entry exists, the input is returned untouched, so the
		// rules see no values for this section.
		if (entityItemEntry != null && entityItemEntry.has("entry")) {
			entry = new JSONObject(entityItemEntry.optString("entry"));
			if (entry != null) {
				DocumentContext context = JsonPath.parse(entry.toString());
				for (final Object object : sectionData) {
					JSONObject item = (JSONObject) object;
					final String name = item.getString("name");
					final String path = item.getString("path");
					final String type = item.getString("type");
					// Each configuration item names a rule input and a JsonPath: List items store
					// the whole list read at the path, and other items store the value read there
					// as a string.
					if (type.equalsIgnoreCase("List")) {
						final List contextValue = context.read(path);
						dmnRuleInputData.put(name, contextValue);
					} else {
						final String contextValue = context.read(path);
						// Blank string values are not added, so an earlier non-blank value for the
						// same name survives.
						if (contextValue != null && !contextValue.trim().isEmpty()) {
							dmnRuleInputData.put(name, contextValue);
						}
					}
				}
			}
		}
		return dmnRuleInputData;
	}

	/**
	 * Fetches one stored document through the document delegate after adding a DocumentOwner
	 * token, the document group and the owner system id to the request JSON. OnBoardingException
	 * is rethrown as is; any other failure becomes ERR_79019.
	 */
	@Override
	public Result getUserActionsDocument(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException {
		Result result = new Result();

		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			logger.debug("applicationId : " + applicationId);
			logger.debug("entityDefintionCode : " + entityDefintionCode);
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}

			DocumentBusinessDelegate documentBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DocumentBusinessDelegate.class);

			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			// A missing or blank documentId is rejected with ERR_79018 before any token is
			// generated.
			if (!payload.has("documentId")
					|| !StringUtils.isNotBlank(String.valueOf(payload.get("documentId")))) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79018);
			}
			String userId = IdentityUtilities.getUserIdFromSession(request);
			AuthenticationOnboarding auth = AuthenticationOnboarding.getInstance();
			String jwtToken = auth.generateDMSToken(request, "DocumentOwner", userId);
			String ownerSystemId = getDMSOwnerSystemId(request, entityDefintionCode);
			// The token, group and owner system id are written into the payload itself, which is
			// what the delegate receives.
			payload.put("Authorization", jwtToken);
			payload.put("documentGroup", "journey-" + ownerSystemId + "-" + applicationId);
			payload.put("ownerSystemId", ownerSystemId);
			logger.debug("Payload : " + payload);
			JSONObject res = documentBusinessDelegate.getUserActionDocument(entityDefintionCode, applicationId,
					payload);
			result = JSONToResult.convert(res.toString());
		} catch (OnBoardingException onBoardingException) {
			logger.error(
					"Error in UserActionsResourceImpl : getUserActionsDocument" + onBoardingException.getMessage());
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in UserActionsResourceImpl : getUserActionsDocument : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_79019);
		}
		return result;
	}

}
