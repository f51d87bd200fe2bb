/*
 * Reads and rewrites JSON entries that a storage backend keeps for an onboarding application, each
 * stored as a JSON string inside an entity item keyed by an entity definition code and a tracking
 * or application id. Each method gets the backend delegate from the factory, loads an item by
 * section name or by item id, overlays payload fields on the parsed entry and writes the whole
 * entry back with updateEntityItemById. updateMetaData is the richest path: it runs
 * updateEntryWithApplicationData, then merges process details, consents, analytics, progress and
 * applicant links into the MetaData item. It may also call updateApplicantMetaData, which uses
 * getSection to load a per-applicant item and updates it separately. No state is kept between
 * calls; all data lives in the backend.
 */
package com.fendenor.onboarding.product.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutor;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingConstants;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method looks up StorageBackendDelegate from the factory on every call, so instances hold no
 * backend reference and can be shared.
 */
public class StorageBusinessDelegateImpl  implements StorageBusinessDelegate {

	/**
	 * Used only by getCollateral to log service failures.
	 */
	private static final Logger LOG = LogManager.getLogger(StorageBusinessDelegateImpl.class);
	public static final int FILENAME_INDEX = 0;
	public static final int FILETYPE_INDEX = 1;
	public static final int FILECONTENTS_INDEX = 2;
	public static final int MAX_FILE_SIZE = 2;
	public static final int UNIQUE_ID_LENGTH = 32;
	public static final int MAX_FILESIZE_ALLOWED = 2;

	@Override
	public JSONObject getSection(String entityDefCode, String trackingCode, String sectionName)
			throws DBPApplicationException, Exception {

		// Returns the first matching item's parsed entry, with that item's backend id added under
		// "ID". If the backend finds no items, the result is an empty object, so callers must
		// check for "ID" before relying on it.
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject responseObj = storageBackendDelegate.getEntityItem(entityDefCode, trackingCode,
				sectionName);
		if (responseObj.has("entityItems") && responseObj.getJSONArray("entityItems").length() != 0) {
			JSONObject result = new JSONObject(responseObj.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
			result.put("ID", responseObj.getJSONArray("entityItems").getJSONObject(0).get("id").toString());
			return result;
		}
		return new JSONObject();
	}

	@Override
	public JSONObject updateMetaData(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName, DataControllerRequest dcRequest)	throws DBPApplicationException, Exception {

		// Loads the MetaData item, changes its entry in a fixed order and stores the full entry
		// once at the end. The backend must already hold a MetaData item, because element 0 of
		// entityItems is read without a check.
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId,
				"MetaData");
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		String index ="";
		
		// Plain top-level fields are copied first, so the later branches work on an entry that
		// already carries them.
		entry = updateEntryWithApplicationData( entry , payload);

		
		// If the first ProcessDetails slot already has both Identifier and ProcessId set, the new
		// pair is appended as another element. Otherwise it fills that first slot, so the first
		// process is written in place.
		if(payload.has("ProcessId")&&payload.has("Identifier")) {
			String Identifier= entry.getJSONArray("ProcessDetails").getJSONObject(0).optString("Identifier");
			String ProcessId= entry.getJSONArray("ProcessDetails").getJSONObject(0).optString("ProcessId");
			if(StringUtils.isNotEmpty(Identifier) && StringUtils.isNotEmpty(ProcessId)) {
				JSONObject processDetailsPayload= new JSONObject();
				processDetailsPayload.put("Identifier", payload.getString("Identifier"));
				processDetailsPayload.put("ProcessId", payload.getString("ProcessId"));
				entry.getJSONArray("ProcessDetails").put(processDetailsPayload);
			}
			else {
				entry.getJSONArray("ProcessDetails").getJSONObject(0).put("Identifier",payload.getString("Identifier") );
				entry.getJSONArray("ProcessDetails").getJSONObject(0).put("ProcessId",payload.getString("ProcessId") );
			}
		}

		// A single consent given as flat fields is wrapped into a one-element ConsentIdentifiers
		// array with a fresh timestamp. That array replaces any ConsentIdentifiers already in the
		// payload, so both input forms go through the same merge below.
		if(payload.has("ConsentIdentifier") && payload.has("AcceptanceStatus")) {
			payload.put("ConsentIdentifiers",
					new JSONArray().put( new JSONObject().put("ConsentIdentifier", payload.getString("ConsentIdentifier"))
							.put("AcceptanceStatus", payload.getString("AcceptanceStatus"))
							.put("Createddts", CommonUtils.getCurrentTimeStamp())
							));
		}

		if(payload.has("ConsentIdentifiers")) {
			// If the first stored consent has an empty ConsentIdentifier, it is dropped before
			// merging, so it does not sit beside real consents.
			if (org.apache.commons.lang3.StringUtils
					.equals(entry.getJSONArray("ApplicationConsents").getJSONObject(0).optString("ConsentIdentifier"),
							""))
				entry.getJSONArray("ApplicationConsents").remove(0);

			// Collectors.toList keeps the array order even though the stream is parallel. A
			// mutable list is needed for removeIf and add.
			List<Object> appConsents = StreamSupport.stream(entry.getJSONArray("ApplicationConsents").spliterator(), true).collect(Collectors.toList());
			// optString returns the array's JSON text whether the payload holds a string or a
			// JSONArray, so both forms parse here.
			JSONArray consentIdentifiers = new JSONArray(payload.optString("ConsentIdentifiers"));
			
			
			for (int i=0; i<consentIdentifiers.length(); i++) {
				
				String currentVersionId = consentIdentifiers.optJSONObject(i).optString("VersionId");
				String currentAcceptanceStatus = consentIdentifiers.optJSONObject(i).optString("AcceptanceStatus");
				String currentAppliesTo = consentIdentifiers.optJSONObject(i).optString("AppliesTo");
				String currentTermNCondContentId = consentIdentifiers.optJSONObject(i).optString("TermNCondContentId");
				String currentConsentIdentifer = consentIdentifiers.optJSONObject(i).optString("ConsentIdentifier");
				String termNCondCodeId = consentIdentifiers.optJSONObject(i).optString("TermNCondCodeId");
				String retentionPeriod = consentIdentifiers.optJSONObject(i).optString("RetentionPeriod");
				
				String partyID="";
				// AppliesTo is split on "_" into a type and an optional index. For example,
				// "CoApplicant_2" gives type "CoApplicant" and index "2", and "RelatedParty" gives
				// index "". index is reset on every pass so a previous consent's index never leaks
				// into this one.
				String[] arrAppliesTo=currentAppliesTo.split("_");
				String type=arrAppliesTo[0];
				index="";
				if(arrAppliesTo.length>1) {
					 index=arrAppliesTo[1];
				}
				
				
				// For CoApplicant, an index of "LoggedIn" or no index uses the session customer
				// id. Any other index is looked up as a key in the session's DIGITAL_PROFILE_IDS
				// JSON, and a missing key yields "".
				if("CoApplicant".equalsIgnoreCase(type) ) {
					if(StringUtils.isNotBlank(index)) {
						if("LoggedIn".equalsIgnoreCase(index)) {
							partyID=IdentityUtilities.getCustomerIdFromSession(dcRequest);
						}else {
							String DigitalprofileId=(String)SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(dcRequest);
							JSONObject  jsonObject= new JSONObject(DigitalprofileId); 
							partyID=jsonObject.optString(index);
						}	
					}else {
						partyID=IdentityUtilities.getCustomerIdFromSession(dcRequest);
					}	
				}else if("application".equalsIgnoreCase(type) || "product".equalsIgnoreCase(type) || "Main Applicant".equalsIgnoreCase(type)) {
					if(entry.has("PrimaryApplicant") && StringUtils.isNotBlank(entry.optString("PrimaryApplicant"))) {
						partyID=entry.optString("PrimaryApplicant").split("_")[1];
					}
				}else if("RelatedParty".equalsIgnoreCase(type)) {
					if(StringUtils.isNotBlank(index)) {
						if("Primary".equalsIgnoreCase(index)) {
							if(entry.has("PrimaryApplicant") && StringUtils.isNotBlank(entry.optString("PrimaryApplicant"))) {
								partyID=entry.optString("PrimaryApplicant").split("_")[1];
							}
						}else if("LoggedIn".equalsIgnoreCase(index)) {
							partyID=IdentityUtilities.getCustomerIdFromSession(dcRequest);
						}else {
							String DigitalprofileId=(String)SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(dcRequest);
							JSONObject  jsonObject= new JSONObject(DigitalprofileId); 
							partyID=jsonObject.optString(index);
						}	
					}else {
						partyID=IdentityUtilities.getCustomerIdFromSession(dcRequest);
					}	
				}

				// partyID is reassigned above, so it is not effectively final and cannot be
				// captured by the removeIf lambda directly. The reference carries its final value
				// instead.
				AtomicReference<String> partyIdRef = new AtomicReference<>();
				partyIdRef.set(partyID);

				// Any stored consent with the same ConsentIdentifier, AppliesTo type and PartyID
				// is replaced. This keeps at most one record per identifier, type and party, each
				// with its latest status and timestamp.
				appConsents.removeIf(item -> StringUtils.equals(((JSONObject) item).optString("ConsentIdentifier"), currentConsentIdentifer)
						&& StringUtils.equals(((JSONObject) item).optString("AppliesTo"), type)
						&& StringUtils.equals(((JSONObject) item).optString("PartyID"),partyIdRef.get() ));
				appConsents.add(
						new JSONObject().put("VersionId", currentVersionId).put("AcceptanceStatus", currentAcceptanceStatus)
								.put("AppliesTo", type)
								.put("TermNCondContentId", currentTermNCondContentId)
								.put("ConsentIdentifier", currentConsentIdentifer)
								.put("PartyID", partyID)
								.put("RetentionPeriod", retentionPeriod)
								.put("TermNCondCodeId", termNCondCodeId)
								.put("Createddts", CommonUtils.getCurrentTimeStamp()));
			}

			// The merged list replaces the stored array wholesale.
			entry.put("ApplicationConsents", new JSONArray(appConsents));
		}
		
		// The Analytics object is rebuilt each time. A missing id is stored as "" instead of
		// keeping its old value.
		if(payload.has("analyticsTransactionId")||payload.has("analyticsSessionId")) {
			JSONObject analyticsObj= new JSONObject();
			analyticsObj.put("TransactionId", payload.optString("analyticsTransactionId"));
			analyticsObj.put("SessionId", payload.optString("analyticsSessionId"));
			entry.put("Analytics", analyticsObj);
		}

		if (payload.has("LastEditedSection")) {
			// Only the first EditedDetails element is written, under the ResponsiveWeb key.
			entry.getJSONObject("LastEditedSection").getJSONArray("EditedDetails").getJSONObject(0).put("ResponsiveWeb", payload.getString("LastEditedSection"));
		}
		
		if(payload.has("DigitalProfileId")) {
			entry.getJSONObject("LastEditedSection").put("LastEditedBy", payload.optString("DigitalProfileId"));
		}

		// Progress for entity names in APPLICATION_ENTITIES lives inside this MetaData entry under
		// that name. Other names are routed to the applicant item below.
		if (payload.has("SectionProgress") && OnboardingConstants.APPLICATION_ENTITIES.contains(entityItemName)) {
			entry.getJSONObject(entityItemName).put("EntityItemName", entityItemName);
			entry.getJSONObject(entityItemName).put("ProgressStatus", payload.getString("SectionProgress"));

		}
		if(payload.has("ApplicantMetaData") ) {
			if(StringUtils.equals(payload.optString("ApplicantType"), "Applicant")) {
				entry.put("PrimaryApplicant", payload.getString("ApplicantMetaData"));
			}else if(StringUtils.equals(payload.optString("ApplicantType"), "CoApplicant")) {
				entry.getJSONArray("CoApplicants").put(payload.getString("ApplicantMetaData"));
			}else if(StringUtils.equals(payload.optString("ApplicantType"), "Company")) {
				entry.put("Company", payload.getString("ApplicantMetaData"));
			}else if(StringUtils.equals(payload.optString("ApplicantType"), "RelatedCompany")) {
				entry.put("RelatedCompany", payload.getString("ApplicantMetaData"));
			}
			
		}

		// Because && binds tighter than ||, the APPLICATION_ENTITIES test qualifies only
		// SectionProgress. IsDataChanged or BranchReference alone always triggers the applicant
		// update.
		if (payload.has("IsDataChanged") || payload.has("BranchReference") || payload.has("SectionProgress") && !OnboardingConstants.APPLICATION_ENTITIES.contains(entityItemName)) {
			// This writes a separate item before the MetaData write below, so a failure here
			// leaves MetaData unchanged.
			updateApplicantMetaData(entityDefintionCode, applicationId, payload, entityItemName);
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

		return response;
	}

	/**
	 * Copies selected keys from the payload onto the entry and returns the same mutated entry.
	 */
	public JSONObject updateEntryWithApplicationData( JSONObject entry, JSONObject metaDataJSON) {
		// StartDate also becomes LastEditedDate, so the entry must already contain a
		// LastEditedSection object.
		if(metaDataJSON.has("StartDate")){
			entry.put("StartDate", metaDataJSON.get("StartDate"));
			entry.getJSONObject("LastEditedSection").put("LastEditedDate", metaDataJSON.get("StartDate"));
		}

		if(metaDataJSON.has("CoApplicantCount")){
			entry.put("CoApplicantCount",metaDataJSON.get("CoApplicantCount"));
		}

		// Status is not copied when the payload carries UserActionIdentifier.
		if(metaDataJSON.has("Status") && !metaDataJSON.has("UserActionIdentifier")){
			entry.put("Status", metaDataJSON.get("Status"));
		}
		if(metaDataJSON.has("EligibilityCriteria")){
			entry.put("EligibilityCriteria", metaDataJSON.get("EligibilityCriteria"));
		}

		if(metaDataJSON.has("TransactionStatus")){
			entry.put("TransactionStatus", metaDataJSON.get("TransactionStatus"));
		}

		if(metaDataJSON.has("BankReference")){
			entry.put("BankReference", metaDataJSON.get("BankReference"));
		}

		if(metaDataJSON.has("ApplicationStage")){
			entry.put("ApplicationStage", metaDataJSON.get("ApplicationStage"));
		}

		// The entry must already hold UserActionCount as numeric text, or Integer.valueOf throws
		// NumberFormatException. "create" adds one, "update" subtracts one but never below zero,
		// and any other value writes the count back unchanged. For example, "0" with "update"
		// stays "0".
		if(metaDataJSON.has("UserActionCount")){
			Integer userActionCount = Integer.valueOf(entry.optString("UserActionCount"));
			if(metaDataJSON.get("UserActionCount").equals("create")){
				userActionCount++;
			}else if(metaDataJSON.get("UserActionCount").equals("update") && userActionCount>0){
				userActionCount--;
			}
			entry.put("UserActionCount", userActionCount.toString());
		}
		if(metaDataJSON.has("ApplicationType")){
			entry.put("ApplicationType", metaDataJSON.get("ApplicationType"));
		}

		if(metaDataJSON.has("ProductType")){
			entry.put("ProductType", metaDataJSON.get("ProductType"));
		}

		if(metaDataJSON.has("OpportunityId")){
			entry.put("OpportunityId", metaDataJSON.getString("OpportunityId"));
		}

		return entry;

	}

	/**
	 * Updates one applicant-level item, and does nothing when the payload has no DigitalProfileId.
	 */
	public void updateApplicantMetaData(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {
		String digitalProfileId = payload.optString("DigitalProfileId");
		if (StringUtils.isEmpty(digitalProfileId)) return;

		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		
		String ApplicantType=payload.optString("ApplicantType");

		// Company and RelatedCompany use a single item named by the type. Every other applicant
		// uses an item named after its DigitalProfileId, for example "ApplicantMetaData_abc".
		if(StringUtils.isNotBlank(ApplicantType) && (ApplicantType.equals("Company") || ApplicantType.equals("RelatedCompany"))) {
			JSONObject entry = getSection(entityDefintionCode,  applicationId, "ApplicantMetaData_" + ApplicantType);
			// getSection adds "ID" to the entry, so it is read and then removed so it is not saved
			// back inside the entry. If no item exists, getString throws JSONException.
			String entityItemId = entry.getString("ID");
			entry.remove("ID");

			// Only keys that already exist in the entry are overwritten, and only with non-empty
			// payload values, so the payload cannot add new fields or blank out existing ones.
			for (String name : entry.keySet()) {
				if (StringUtils.isNotEmpty(payload.optString(name))) {
					entry.put(name, payload.getString(name));
				}
			}
			JSONArray entityItems = entry.optJSONArray("EntityItems");
			// Progress goes to the first EntityItems element whose EntityItemDefinition matches
			// entityItemName. Later duplicates are left alone.
			if (payload.has("SectionProgress")) {
				for (int i = 0; i < entityItems.length(); i++) {
					if (StringUtils.equals(entityItemName,
							entityItems.getJSONObject(i).optString("EntityItemDefinition"))) {
						entityItems.getJSONObject(i).put("ProgressStatus", payload.getString("SectionProgress"));
						break;
					}
				}


			}
			entry.put("EntityItems", entityItems);
			storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		}else {
		JSONObject entry = getSection(entityDefintionCode, applicationId,
				"ApplicantMetaData_" + digitalProfileId);
		String entityItemId = entry.getString("ID");
		entry.remove("ID");

		for (String name : entry.keySet()) {
			if (StringUtils.isNotEmpty(payload.optString(name))) {
				entry.put(name, payload.getString(name));
			}
		}
		// IsDataChanged is stored as text, for example true becomes "true". Only this branch
		// records it.
		if (payload.has("IsDataChanged")) {
			entry.put("IsDataChanged", payload.get("IsDataChanged").toString());
		}
		JSONArray entityItems = entry.optJSONArray("EntityItems");
		if (payload.has("SectionProgress")) {
			for (int i = 0; i < entityItems.length(); i++) {
				if (StringUtils.equals(entityItemName,
						entityItems.getJSONObject(i).optString("EntityItemDefinition"))) {
					entityItems.getJSONObject(i).put("ProgressStatus", payload.getString("SectionProgress"));
					break;
				}
			}

		}
		entry.put("EntityItems", entityItems);
		storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

	}
	}

	/**
	 * Updates the ProductSelection item when the payload gives EntityId. Otherwise it builds a new
	 * entry from the definition's ProductSelection seed and creates the item under applicationId.
	 */
	@Override
	public JSONObject createProductSelectionInfo(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(StorageBusinessDelegate.class);
		JSONObject getResponse = new JSONObject();
		JSONArray entityItems = new JSONArray();
		JSONObject entry = new JSONObject();
		JSONObject response = new JSONObject();
		String entityItemId="";
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());
			entityItemId  = getResponse.get("id").toString();
			entry = new JSONObject(getResponse.getString("entry"));
			
		}else {
	    JSONObject entityDefinition = storageBackendDelegate.getEntityDefinition(entityDefintionCode);
		JSONObject productSelectionDefinitions = entityDefinition.getJSONObject("entityItemDefinitions");
		entry =  new JSONObject(productSelectionDefinitions.getJSONObject("ProductSelection").getString("seed"));
		}		
		JSONObject object=entry;
		// Only fields already in the loaded or seeded entry are taken from the payload, and
		// getString requires each such payload value to be a string.
		String[] names = JSONObject.getNames(entry);
		for (String field : names) {

			if(payload.has(field)) {
				entry.put(field, payload.getString(field));
			}

		}
		// Products arrives as JSON text. Its "Product" member replaces the entry's Products.
		if(payload.has("Products")) {
			JSONObject Products = new JSONObject (payload.getString("Products"));
			entry.put("Products",  Products.get("Product"));
		}
		String entryValue=entry.toString();
		// Every backslash is removed from the serialized entry before it is stored or wrapped.
		entryValue=entryValue.replaceAll("\\\\", "");
		entityItems.put(new JSONObject().put("name", "ProductSelection")
				.put("entityItemDefinitionName", "ProductSelection").put("userType", "ProductSelection")
				.put("entry", entryValue));

		if(StringUtils.isNotEmpty(entityItemId))
			response = storageBackendDelegate.updateEntityItemById(entityItemId, entryValue);
		else
			
			response = createMultipleEntityItems(applicationId,
					entityDefintionCode, entityItems);
			
			// This check runs after either branch, so a status-200 update response also gets "id"
			// set to applicationId.
			if(response.getInt("httpStatusCode") ==200) {
		       	response.put("id",applicationId );
			}

		return response;

	}

	
	
	/**
	 * Creates several entity items in one backend call. On status 200, the first response's key is
	 * copied to trackingCode for callers.
	 */
	@Override
	public JSONObject createMultipleEntityItems(String trackingCode, String formCode, JSONArray EntityItems)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject resultobject;
		resultobject = storageBackendDelegate.createMultipleEntityItems(trackingCode, formCode,
				EntityItems);
		if(resultobject.getInt("httpStatusCode") ==200 ) {
		String key=resultobject.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("key").toString();
		resultobject.put("trackingCode",key);
		}
		return resultobject;
        
	}

	/**
	 * Without EntityId, it creates an empty FundingPosition item, then reads it back by the
	 * returned id so both paths continue from a stored entry.
	 */
	@Override
	public JSONObject createFundingPosition(String entityDefintionCode, String trackingCode, JSONObject payload)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());
		}else {
			JSONObject createResponse= storageBackendDelegate.createEntityItem(entityDefintionCode, trackingCode, "FundingPosition", "FundingPosition", "");
			getResponse = storageBackendDelegate.getEntityItemById(createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}
		
		String entityItemId  = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		// JSONObject.getNames returns null for an entry with no keys, so the loaded entry must
		// hold at least one field. Payload values keep their JSON types here, unlike the string
		// copy in createProductSelectionInfo.
		String names[]=JSONObject.getNames(entry);
		for (String field : names) {

			if(payload.has(field)) {
				entry.put(field, payload.get(field));
			}

		}
		return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
	}

	/**
	 * Follows the same load-or-create, overlay and write flow as createFundingPosition, for the
	 * CollateralInfo item.
	 */
	@Override
	public JSONObject createCollateral(String entityDefintionCode, String trackingCode, JSONObject payload)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());
		}else {
			JSONObject createResponse= storageBackendDelegate.createEntityItem(entityDefintionCode, trackingCode, "CollateralInfo", "CollateralInfo", "");
			getResponse = storageBackendDelegate.getEntityItemById(createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}
	
		String entityItemId  = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[]=JSONObject.getNames(entry);
		for (String field : names) {

			if(payload.has(field)) {
				entry.put(field, payload.get(field));
			}

		}
		return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
	}
	
	
	
	
	/**
	 * Edits the first product's Loan and its first Simulation in place, then stores the whole
	 * ProductSelection entry.
	 */
	@Override
	public JSONObject updateProductSelection(String entityDefintionCode, String trackingCode, JSONObject payloadUpdateProduct)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, trackingCode,
				"ProductSelection");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).get("id").toString();
		JSONObject loan = entry.getJSONArray("Products").optJSONObject(0).getJSONObject("Loan");
		JSONObject simulation = loan.getJSONArray("Simulations").getJSONObject(0);
		String[] products = JSONObject.getNames(loan);
		String[] loanNames = JSONObject.getNames(simulation);
		
		// The simulation accepts only LoanAmount and Term, and only when the stored simulation
		// already has the key.
		for (String field : loanNames) {
			if(field.equals("LoanAmount") &&payloadUpdateProduct.has(field) )
				simulation.put(field, payloadUpdateProduct.get(field));
			if(field.equals("Term") &&payloadUpdateProduct.has(field) )
				simulation.put(field, payloadUpdateProduct.get(field));
		}
		// The loan accepts only MaximumEligibleAmount and MaximumAllowedTerm, under the same
		// existing-key rule.
		for (String field : products) {
			if(field.equals("MaximumEligibleAmount") &&payloadUpdateProduct.has(field) )
				loan.put(field, payloadUpdateProduct.get(field));
			if(field.equals("MaximumAllowedTerm") &&payloadUpdateProduct.has(field) )
				loan.put(field, payloadUpdateProduct.get(field));
		}
		return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

	}

	/**
	 * Calls the getcollaterals operation of the getcollateralOrch service with the payload as
	 * request parameters, and parses the string response as JSON.
	 */
	@Override
	public JSONObject getCollateral(Map<String, Object> payload) throws DBPApplicationException, Exception {
		String response = null;
		DBPServiceExecutor serviceExecutor= null;
		try {
			serviceExecutor = DBPServiceExecutorBuilder.builder()
					.withServiceId("getcollateralOrch")
					.withOperationId("getcollaterals")
					.withRequestParameters(payload).build();
			response = (String) serviceExecutor.getResponse();
		} catch (Exception e) {
			// Only the exception message is logged. The stack trace is not kept.
			LOG.error("Error in getcollateral : "+ e.getMessage());
		}
		return new JSONObject(response);
	}

}
