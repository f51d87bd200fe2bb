/*
 * Reads, creates and updates onboarding application data as JSON entity items in a storage
 * backend, keyed by an entity definition code and an application, tracking or lead code. Methods
 * fetch a StorageBackendDelegate from the DBP factory on each call, and the class keeps no
 * per-call state beyond static constants and a logger. Most section writers share one pattern:
 * load the item by the payload's EntityId, or create an empty item by name and re-read it by the
 * returned id; then overwrite only the keys already in the stored entry and write the whole entry
 * back with updateEntityItemById. Entries travel as JSON strings in the item's entry field, so
 * they are parsed before editing and serialised before writing. The MetaData item links sections
 * together: updateMetaData and updateApplicantMetaData record progress and applicant item names,
 * and resumeApplication, getIDVDecision and getSelfieDecision read those names back to find each
 * applicant's sections.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.OnboardingConstants;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageBusinessDelegateImpl implements StorageBusinessDelegate {
    private static final Logger LOG = LogManager.getLogger(StorageBusinessDelegateImpl.class);
    public static final int FILENAME_INDEX = 0;
    public static final int FILETYPE_INDEX = 1;
    public static final int FILECONTENTS_INDEX = 2;
    public static final int MAX_FILE_SIZE = 2;

    public static final int UNIQUE_ID_LENGTH = 32;
    public static final int MAX_FILESIZE_ALLOWED = 2;

    /**
     * Upserts the PersonalInfo_<DigitalProfileId> section and returns the backend update response.
     * On HTTP 200 the id in that response is set to applicationId, so callers get the
     * application's id rather than the item's; any other status is returned untouched.
     */
    @Override
	public JSONObject createPersonalInfo(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {

		// Read before the branch, so a payload without DigitalProfileId throws JSONException even
		// when EntityId is given and the name is never used.
		String digitalProfileId = payload.getString("DigitalProfileId");
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		// A payload EntityId selects an existing item directly by id; no lookup by name is made,
		// so a wrong id updates whatever item it points to.
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"PersonalInfo_" + digitalProfileId, "PersonalInfo", "");
			// The entry edited below comes from a fetch by id, and that id is taken from the first
			// element of standardEntityWithKeyIdResponses in the create response.
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		// getNames returns null for an object with no keys, so the stored entry must have at least
		// one key for the loop below to run.
		String names[] = JSONObject.getNames(entry);
		// The stored entry acts as the schema: payload keys not already in it are ignored. For
		// example, payload {FirstName:"A", Foo:"B"} against entry {FirstName:"", LastName:""}
		// gives {FirstName:"A", LastName:""}.
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		// getInt throws if the update response carries no httpStatusCode, so the backend response
		// must always include it.
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;

	}

	
	/**
	 * Same upsert as createPersonalInfo for IdentityInfo_<digitalProfileId>, except that the
	 * profile id comes from the argument. A payload without DigitalProfileId is therefore accepted
	 * here.
	 */
	@Override
	public JSONObject createIdentityInfo(String entityDefCode, String applicationId, JSONObject payload,
			String digitalProfileId) throws DBPApplicationException, Exception {


		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {
			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"IdentityInfo_" + digitalProfileId, "IdentityInfo", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}
		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;
	}


	/**
	 * Creates a new ProductSelection item on every call, with no EntityId branch, and merges the
	 * payload into the first element of the entry's Products array. The Loan key is handled apart
	 * from the other fields because it holds nested simulations.
	 */
	@Override
	public JSONObject createProductSelection(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		/* Create Product Selection section  */
		JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefintionCode, applicationId,
				"ProductSelection", "ProductSelection", "");
	
		JSONObject getResponse=storageBackendDelegate.getEntityItemById(
				createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		// Keys come from Products[0] of the stored entry, not from its top level, so top-level
		// payload keys that exist only at the entry's top level are not copied.
		String[] names = JSONObject.getNames(entry.getJSONArray("Products").getJSONObject(0));

		for (String field : names) {
			// Loan is excluded here because the block below merges into the nested Loan object;
			// writing the payload's Loan string would replace that structure.
			if (payload.has(field) && !StringUtils.equals(field, "Loan")) {
				entry.getJSONArray("Products").getJSONObject(0).put(field, payload.getString(field));
			}
		}
		// The payload's Loan value must be a string holding JSON. For example, payload Loan
		// '{"Simulations":[{"Amount":"500"}]}' against entry simulation {Amount:"", Term:""} gives
		// {Amount:"500", Term:""}. Only keys present in the stored Simulations[0] are copied.
		if (payload.has("Loan")) {
			JSONObject SimulationObjectfromEntry = new JSONObject(entry.getJSONArray("Products").getJSONObject(0)
					.getJSONObject("Loan").getJSONArray("Simulations").getJSONObject(0).toString());
			JSONObject Loan = new JSONObject(payload.getString("Loan"));
			JSONObject SimulationfromPayload = new JSONObject(
					Loan.getJSONArray("Simulations").getJSONObject(0).toString());
			String[] SimulationfromEntrykeys = JSONObject
					.getNames(((JSONObject) entry.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan")
							.getJSONArray("Simulations").getJSONObject(0)));

			for (String field : SimulationfromEntrykeys) {
				if (SimulationfromPayload.has(field)) {
					entry.getJSONArray("Products").getJSONObject(0).getJSONObject("Loan").getJSONArray("Simulations")
							.getJSONObject(0).put(field, SimulationfromPayload.getString(field));

				}
			}
		}
		// The regex matches one literal backslash, so every backslash in the serialised entry is
		// removed, including escapes that toString adds before quotes inside string values.
		String entryValue = entry.toString();
		entryValue = entryValue.replaceAll("\\\\", "");

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entryValue);
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;
	}

	
	/**
	 * Upserts the ProductSelection item like createPersonalInfo, with an EntityId branch, and then
	 * replaces the entry's Products value with the Product member parsed from the payload's
	 * Products string.
	 */
	@Override
	public JSONObject createProductSelectionInfo(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		if (payload.has("EntityId")) {

			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefintionCode, applicationId,
					"ProductSelection", "ProductSelection", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}
		String entityItemId = getResponse.get("id").toString();

		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);

		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}
		/* Update functionality */
		if (payload.has("Products")) {

			// This runs after the generic copy, which may already have stored the raw Products
			// string in the entry. Here it is overwritten with the parsed value, e.g.
			// '{"Product":[{...}]}' stores that array; get throws if Product is missing.
			JSONObject products = new JSONObject(payload.getString("Products"));
			entry.put("Products", products.get("Product"));
		}

		// Backslashes are stripped from the serialised text exactly as in createProductSelection
		// before it is written.
		String entryValue = entry.toString();
		entryValue = entryValue.replaceAll("\\\\", "");

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entryValue);
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;

	}

	/**
	 * Loads the MetaData item by name and applies updateEntryWithApplicationData. It then makes a
	 * series of independent payload-driven edits and writes the entry back once. A MetaData item
	 * must exist, because entityItems[0] is read without a length check. It returns the raw update
	 * response with no id substitution, unlike the section writers.
	 */
	@Override
	public JSONObject updateMetaData(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId, "MetaData");
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		entry = updateEntryWithApplicationData(entry, payload);

		// append a new process entry, or fill the first one if it is still empty
		if (payload.has("ProcessId") && payload.has("Identifier")) {
			// Only element 0 of ProcessDetails is inspected. Once both its fields are set, every
			// later call appends, even when the same Identifier is already listed further down.
			String identifier = entry.getJSONArray("ProcessDetails").getJSONObject(0).optString("Identifier");
			String processId = entry.getJSONArray("ProcessDetails").getJSONObject(0).optString("ProcessId");
			if (StringUtils.isNotEmpty(identifier) && StringUtils.isNotEmpty(processId)) {
				JSONObject processDetailsPayload = new JSONObject();
				processDetailsPayload.put("Identifier", payload.getString("Identifier"));
				processDetailsPayload.put("ProcessId", payload.getString("ProcessId"));
				entry.getJSONArray("ProcessDetails").put(processDetailsPayload);
			} else {
				entry.getJSONArray("ProcessDetails").getJSONObject(0).put("Identifier", payload.getString("Identifier"));
				entry.getJSONArray("ProcessDetails").getJSONObject(0).put("ProcessId", payload.getString("ProcessId"));
			}
		}

		// A single ConsentIdentifier and AcceptanceStatus pair is turned into a one-element
		// ConsentIdentifiers array on the caller's payload object. The block below then handles
		// both input forms the same way.
		if (payload.has("ConsentIdentifier") && payload.has("AcceptanceStatus")) {
			payload.put("ConsentIdentifiers",
					new JSONArray().put(new JSONObject().put("ConsentIdentifier", payload.getString("ConsentIdentifier"))
							.put("AcceptanceStatus", payload.getString("AcceptanceStatus"))
							.put("Createddts", CommonUtils.getCurrentTimeStamp())));
		}

		// replace existing consents having the same identifier
		if (payload.has("ConsentIdentifiers")) {
			// A stored consent with an empty ConsentIdentifier is dropped, so the seed placeholder
			// does not remain next to real consents. getJSONObject(0) requires the array to have
			// at least one element.
			if (org.apache.commons.lang3.StringUtils.equals(
					entry.getJSONArray("ApplicationConsents").getJSONObject(0).optString("ConsentIdentifier"), "")) {
				entry.getJSONArray("ApplicationConsents").remove(0);
			}
			// The current consents are copied into a mutable list so that matching ones can be
			// removed with removeIf before the array is rebuilt.
			List<Object> appConsents = StreamSupport
					.stream(entry.getJSONArray("ApplicationConsents").spliterator(), true)
					.collect(Collectors.toList());
			// For each incoming consent, stored consents with the same identifier are removed and
			// one new consent with the current timestamp is added. For example, stored
			// [A:Accepted, B:Accepted] plus incoming [A:Rejected] leaves B and a single new
			// A:Rejected.
			for (int i = 0; i < payload.getJSONArray("ConsentIdentifiers").length(); i++) {
				String currentConsentIdentifer = payload.getJSONArray("ConsentIdentifiers").getJSONObject(i)
						.getString("ConsentIdentifier");
				String currentAcceptanceStatus = payload.getJSONArray("ConsentIdentifiers").getJSONObject(i)
						.getString("AcceptanceStatus");
				// Stored items are cast to JSONObject and read with getString, so every stored
				// consent must be an object that has a ConsentIdentifier.
				appConsents.removeIf(item -> org.apache.commons.lang3.StringUtils
						.equals(((JSONObject) item).getString("ConsentIdentifier"), currentConsentIdentifer));
				appConsents.add(new JSONObject().put("ConsentIdentifier", currentConsentIdentifer)
						.put("AcceptanceStatus", currentAcceptanceStatus)
						.put("Createddts", CommonUtils.getCurrentTimeStamp()));
			}
			entry.put("ApplicationConsents", new JSONArray(appConsents));
		}

		// Either id alone is enough. The missing one is stored as an empty string through
		// optString, and the whole Analytics object is replaced on each call.
		if (payload.has("analyticsTransactionId") || payload.has("analyticsSessionId")) {
			JSONObject analyticsObj = new JSONObject();
			analyticsObj.put("TransactionId", payload.optString("analyticsTransactionId"));
			analyticsObj.put("SessionId", payload.optString("analyticsSessionId"));
			entry.put("Analytics", analyticsObj);
		}

		// Only EditedDetails[0].ResponsiveWeb is changed. LastEditedBy is set in a separate step
		// whenever DigitalProfileId is present, even without LastEditedSection.
		if (payload.has("LastEditedSection")) {
			entry.getJSONObject("LastEditedSection").getJSONArray("EditedDetails").getJSONObject(0)
					.put("ResponsiveWeb", payload.getString("LastEditedSection"));
		}
		if (payload.has("DigitalProfileId")) {
			entry.getJSONObject("LastEditedSection").put("LastEditedBy", payload.optString("DigitalProfileId"));
		}

		// Progress is stored in the MetaData entry only for names in APPLICATION_ENTITIES, where
		// the entry keeps an object under that name. Other section names go to
		// updateApplicantMetaData below.
		if (payload.has("SectionProgress") && OnboardingConstants.APPLICATION_ENTITIES.contains(entityItemName)) {
			entry.getJSONObject(entityItemName).put("EntityItemName", entityItemName);
			entry.getJSONObject(entityItemName).put("ProgressStatus", payload.getString("SectionProgress"));
		}

		// ApplicantMetaData holds the name of an applicant's metadata item. Primary, company and
		// related-company links are overwritten, while co-applicant names are appended, so the
		// same name sent twice appears twice. A missing or unmatched ApplicantType leaves the
		// entry unchanged.
		if (payload.has("ApplicantMetaData")) {
			if (StringUtils.equals(payload.optString("ApplicantType"), "Applicant")) {
				entry.put("PrimaryApplicant", payload.getString("ApplicantMetaData"));
			} else if (StringUtils.equals(payload.optString("ApplicantType"), "CoApplicant")) {
				entry.getJSONArray("CoApplicants").put(payload.getString("ApplicantMetaData"));
			} else if (StringUtils.equals(payload.optString("ApplicantType"), "Company")) {
				entry.put("Company", payload.getString("ApplicantMetaData"));
			} else if (StringUtils.equals(payload.optString("ApplicantType"), "RelatedCompany")) {
				entry.put("RelatedCompany", payload.getString("ApplicantMetaData"));
			}
		}

		// The applicant item is written in its own backend call before the MetaData write below,
		// so an exception there leaves MetaData unchanged. That call returns early when the
		// payload has no DigitalProfileId.
		if (payload.has("IsDataChanged") || payload.has("BranchReference")
				|| (payload.has("SectionProgress") && !OnboardingConstants.APPLICATION_ENTITIES.contains(entityItemName))) {
			updateApplicantMetaData(entityDefintionCode, applicationId, payload, entityItemName);
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		return response;
	}

	/**
	 * Creates an ApplicantMetaData_<DigitalProfileId> item and returns the raw create response,
	 * without checking for an existing item. For SMEOnboarding with ApplicantType Applicant the
	 * type argument is the literal SME; every other case passes the payload's ApplicantType, which
	 * is empty when absent.
	 */
	@Override
	public JSONObject createApplicantMetaData(String entityDefinitionCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {

		String digitalProfileId = payload.getString("DigitalProfileId");
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		if (entityDefinitionCode.equals("SMEOnboarding")) {
			// For SMEOnboarding, ApplicantType is mandatory, because get throws JSONException when
			// the key is absent.
			String ApplicantType = payload.get("ApplicantType").toString();
			if (ApplicantType.equals("Applicant")) {
				return storageBackendDelegate.createEntityItem(entityDefinitionCode, applicationId,
						"ApplicantMetaData_" + digitalProfileId, "ApplicantMetaData", "SME", "");
			}
			return storageBackendDelegate.createEntityItem(entityDefinitionCode, applicationId,
					"ApplicantMetaData_" + digitalProfileId, "ApplicantMetaData", payload.optString("ApplicantType"),
					"");
		}
		return storageBackendDelegate.createEntityItem(entityDefinitionCode, applicationId,
				"ApplicantMetaData_" + digitalProfileId, "ApplicantMetaData", payload.optString("ApplicantType"), "");
	}

	/**
	 * Names the item by the payload's Classification rather than the profile id. For example,
	 * Classification Company gives ApplicantMetaData_Company, which is the name
	 * updateApplicantMetaDataSME and updateApplicantMetaData look up for company types.
	 */
	@Override
	public JSONObject createApplicantMetaDataSME(String entityDefinitionCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {

		// The value is discarded; the call only makes a payload without DigitalProfileId fail with
		// JSONException.
		payload.getString("DigitalProfileId");
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		String Classification = payload.get("Classification").toString();
		return storageBackendDelegate.createEntityItem(entityDefinitionCode, applicationId,
				"ApplicantMetaData_" + Classification, "ApplicantMetaData", payload.optString("ApplicantType"), "");
	}

	/**
	 * For each element of the CompanyInfoAddress array whose ApplicantType is Company or
	 * RelatedCompany, it loads ApplicantMetaData_<type> and copies non-empty payload values over
	 * existing keys. It then updates section progress, appends the element's AddressInfo item name
	 * to AddressList, and writes the item back. Elements of other types are skipped.
	 */
	@Override
	public void updateApplicantMetaDataSME(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		/* Update ApplicantMetaData */
		String payload1 = (String) payload.get("CompanyInfoAddress");
		JSONArray reponse2 = new JSONArray(payload1);

		for (int j = 0; j < reponse2.length(); j++) {
			JSONObject entry;
			// index and ApplicantType are read from every element, including elements that are
			// later skipped, so each element must have both keys.
			String indexID = reponse2.getJSONObject(j).get("index").toString();
			String Applicant = reponse2.getJSONObject(j).get("ApplicantType").toString();

			if (Applicant.equals("Company") || Applicant.equals("RelatedCompany")) {

				// getSection returns the entry with the item id under ID, and that key is removed
				// so it is not saved inside the entry. A missing item gives an empty object, and
				// getString("ID") then throws.
				entry = getSection(entityDefintionCode, applicationId, "ApplicantMetaData_" + Applicant);
				String entityItemId = entry.getString("ID");
				entry.remove("ID");
				// Only existing keys get new values, which is not a structural change, so calling
				// put while iterating keySet is allowed. Empty payload values are skipped, so a
				// blank field cannot clear a stored value.
				for (String name : entry.keySet()) {
					if (StringUtils.isNotEmpty(payload.optString(name))) {
						entry.put(name, payload.getString(name));
					}
				}

				// update section progress status

				JSONArray entityItems = entry.optJSONArray("EntityItems");
				// optJSONArray gives null when EntityItems is missing, and the array is only
				// dereferenced when SectionProgress is sent. The first element whose
				// EntityItemDefinition equals entityItemName gets the new status.
				if (payload.has("SectionProgress")) {
					for (int i = 0; i < entityItems.length(); i++) {
						if (StringUtils.equals(entityItemName, entityItems.getJSONObject(i).optString("EntityItemDefinition"))) {
							entityItems.getJSONObject(i).put("ProgressStatus", payload.getString("SectionProgress"));
							break;
						}
					}
				}
				entry.put("EntityItems", entityItems);

				/* add Addresslist Data */

				entry.getJSONArray("AddressList").put("AddressInfo_"+Applicant+"_"+indexID);
				// Each Company or RelatedCompany element triggers its own read and write, so two
				// elements of the same type update that item twice, each appending one address
				// name.
				storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

			}

		}
	}

	/**
	 * Does nothing without a DigitalProfileId. Company and RelatedCompany types update the shared
	 * ApplicantMetaData_<type> item; any other type, including none, updates
	 * ApplicantMetaData_<DigitalProfileId>. Both branches copy non-empty payload values over
	 * existing keys and set ProgressStatus on the matching EntityItems element.
	 */
	@Override
	public void updateApplicantMetaData(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		String digitalProfileId = payload.optString("DigitalProfileId");
		if (StringUtils.isEmpty(digitalProfileId)) {
			return;
		}

		/* Update ApplicantMetaData */
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		String ApplicantType = payload.optString("ApplicantType");

		// isNotBlank guards the equals calls, although optString already returns an empty string
		// rather than null for a missing key.
		if (StringUtils.isNotBlank(ApplicantType) && (ApplicantType.equals("Company") || ApplicantType.equals("RelatedCompany"))) {

			JSONObject entry = getSection(entityDefintionCode, applicationId, "ApplicantMetaData_" + ApplicantType);

			String entityItemId = entry.getString("ID");
			entry.remove("ID");
			for (String name : entry.keySet()) {
				if (StringUtils.isNotEmpty(payload.optString(name))) {
					entry.put(name, payload.getString(name));
				}
			}

			JSONArray entityItems = entry.optJSONArray("EntityItems");
			if (payload.has("SectionProgress")) {
				for (int i = 0; i < entityItems.length(); i++) {
					if (StringUtils.equals(entityItemName, entityItems.getJSONObject(i).optString("EntityItemDefinition"))) {
						entityItems.getJSONObject(i).put("ProgressStatus", payload.getString("SectionProgress"));
						break;
					}
				}
			}
			entry.put("EntityItems", entityItems);

			storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

		} else {
			JSONObject entry = getSection(entityDefintionCode, applicationId, "ApplicantMetaData_" + digitalProfileId);
			String entityItemId = entry.getString("ID");
			entry.remove("ID");
			for (String name : entry.keySet()) {
				if (StringUtils.isNotEmpty(payload.optString(name))) {
					entry.put(name, payload.getString(name));
				}
			}
			// IsDataChanged is written through toString, so boolean true is stored as "true".
			// Unlike the copy above, it is added even when the entry lacks the key.
			if (payload.has("IsDataChanged")) {
				entry.put("IsDataChanged", payload.get("IsDataChanged").toString());
			}

			// update section progress status
			JSONArray entityItems = entry.optJSONArray("EntityItems");
			if (payload.has("SectionProgress")) {
				for (int i = 0; i < entityItems.length(); i++) {
					if (StringUtils.equals(entityItemName, entityItems.getJSONObject(i).optString("EntityItemDefinition"))) {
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
	 * Creates one item from an already serialised entry. On HTTP 200 the result gets a
	 * trackingCode: the supplied code when one was given, otherwise the key of the first
	 * standardEntityWithKeyIdResponses element. A non-200 result gets no trackingCode.
	 */
	@Override
	public JSONObject createMetaData(String entityDefinitionCode, String trackingCode, String entityItemName,
			String entityItemDefinitionName, String payload) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject resultobject = storageBackendDelegate.createEntityItem(entityDefinitionCode, trackingCode,
				entityItemName, entityItemDefinitionName, payload);

		if (resultobject.getInt("httpStatusCode") == 200) {
			if (trackingCode == null) {
				trackingCode = resultobject.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("key")
						.toString();
			}
			resultobject.put("trackingCode", trackingCode);
		}

		return resultobject;

	}

	/**
	 * Copies a fixed set of top-level fields from the payload onto the MetaData entry in place and
	 * returns the same object. StartDate is also written as LastEditedSection.LastEditedDate.
	 * Status is skipped whenever UserActionIdentifier is present, so user-action updates cannot
	 * change the application status.
	 */
	public JSONObject updateEntryWithApplicationData(JSONObject entry, JSONObject metaDataJSON) {

		if (metaDataJSON.has("StartDate")) {
			entry.put("StartDate", metaDataJSON.get("StartDate"));
			entry.getJSONObject("LastEditedSection").put("LastEditedDate", metaDataJSON.get("StartDate"));
		}
		if (metaDataJSON.has("CoApplicantCount")) {
			entry.put("CoApplicantCount", metaDataJSON.get("CoApplicantCount"));
		}
		if (metaDataJSON.has("Status") && !metaDataJSON.has("UserActionIdentifier")) {
			entry.put("Status", metaDataJSON.get("Status"));

		}
		if (metaDataJSON.has("EligibilityCriteria")) {
			entry.put("EligibilityCriteria", metaDataJSON.get("EligibilityCriteria"));

		}
		if (metaDataJSON.has("TransactionStatus")) {
			entry.put("TransactionStatus", metaDataJSON.get("TransactionStatus"));
		}
		if (metaDataJSON.has("BankReference")) {
			entry.put("BankReference", metaDataJSON.get("BankReference"));
		}
		if (metaDataJSON.has("ApplicationStage")) {
			entry.put("ApplicationStage", metaDataJSON.get("ApplicationStage"));
		}
		if (metaDataJSON.has("UserActionCount")) {
			// The stored count is a string, and Integer.valueOf throws NumberFormatException when
			// it is missing or not a number. For example, stored "2" with create gives "3", and
			// stored "0" with update stays "0". Any other command rewrites the same value.
			Integer userActionCount = Integer.valueOf(entry.optString("UserActionCount"));
			if (metaDataJSON.get("UserActionCount").equals("create")) {
				userActionCount++;
			} else if (metaDataJSON.get("UserActionCount").equals("update") && userActionCount > 0) {
				userActionCount--;
			}
			entry.put("UserActionCount", userActionCount.toString());
		}
		if (metaDataJSON.has("ApplicationType")) {
			entry.put("ApplicationType", metaDataJSON.get("ApplicationType"));
		}
		if (metaDataJSON.has("ProductType")) {
			entry.put("ProductType", metaDataJSON.get("ProductType"));
		}
		if (metaDataJSON.has("OpportunityId")) {
			entry.put("OpportunityId", metaDataJSON.getString("OpportunityId"));
		}

		return entry;
	}

	/**
	 * Creates several items in one backend call. On HTTP 200 the key of the first response element
	 * is added as trackingCode, replacing rather than echoing the trackingCode argument.
	 */
	@Override
	public JSONObject createMultipleEntityItems(String trackingCode, String formCode, JSONArray EntityItems)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject resultobject = storageBackendDelegate.createMultipleEntityItems(trackingCode, formCode, EntityItems);

		if (resultobject.getInt("httpStatusCode") == 200) {
			String key = resultobject.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("key")
					.toString();

			resultobject.put("trackingCode", key);

		}

		return resultobject;

	}


	/**
	 * Upserts one AddressInfo item per element of the CompanyInfoAddress string array, each found
	 * by its own EntityId or created as AddressInfo_<ApplicantType>_<index>. Only the last update
	 * response is kept, so the 200 check and the id substitution reflect the final element. An
	 * empty array leaves an empty response, and getInt then throws.
	 */
	@Override
	public JSONObject createCompanyAddress(String entityDefCode, String applicationId, JSONObject payload,
			String partyId) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject response = new JSONObject();
		/* payload extraction */
		
		String payload1 = (String) payload.get("CompanyInfoAddress");
		JSONArray reponse2 = new JSONArray(payload1);
		for (int i = 0; i < reponse2.length(); i++) {
			/* If existing entity */
		
			JSONObject getResponse = new JSONObject();
			if (reponse2.getJSONObject(i).has("EntityId")) {

				getResponse = storageBackendDelegate.getEntityItemById(reponse2.getJSONObject(i).getString("EntityId").toString());

			} else {
				// index and ApplicantType are needed only when creating, so an element that
				// carries an EntityId may omit them.
				String indexID = reponse2.getJSONObject(i).get("index").toString();
				String Applicant =reponse2.getJSONObject(i).get("ApplicantType").toString();

				JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
						"AddressInfo_"+Applicant+"_"+indexID, "AddressInfo", "");
				getResponse = storageBackendDelegate.getEntityItemById(
						createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
			}

			String entityItemId = getResponse.get("id").toString();
			JSONObject entry = new JSONObject(getResponse.getString("entry"));
			String names[] = JSONObject.getNames(entry);
			for (String field : names) {
				// Values come from the array element, not from the outer payload, and only keys
				// already in the stored AddressInfo entry are copied.
				if (reponse2.getJSONObject(i).has(field)) {
					entry.put(field, reponse2.getJSONObject(i).getString(field));
				}

			}

			response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

		}
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}
		return response;
	}

	/**
	 * Same upsert pattern as createPersonalInfo, with a newly created item named
	 * AddressInfo_<partyId>.
	 */
	@Override
	public JSONObject createAddressInfo(String entityDefCode, String applicationId, JSONObject payload, String partyId)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		/* If existing entity */
		JSONObject getResponse = new JSONObject();
		if (payload.has("EntityId")) {

			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"AddressInfo_" + partyId, "AddressInfo", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}

		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}
		return response;
	}

	/**
	 * Upserts the Funding item, copies payload values over existing keys, and then replaces
	 * FundingProducts with the array parsed from the payload's FundingProduct string, e.g.
	 * '{"FundingProducts":[{...}]}'.
	 */
	@Override
	public JSONObject createFundingData(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId, "Funding");

		/* update or create FundingData */

		if (payload.has("EntityId")) {

			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {
			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId, "Funding",
					"Funding", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		// getString is used here where other upserts use get().toString(), so the fetched item id
		// must be a JSON string.
		String entityItemId = getResponse.getString("id");
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}
		// This runs after the generic copy, so the parsed array takes precedence over any
		// FundingProducts string the copy wrote; getJSONArray throws if the parsed object lacks
		// FundingProducts.
		if (payload.has("FundingProduct")) {
			String funding = payload.getString("FundingProduct");
			JSONObject obj = new JSONObject(funding);
			entry.put("FundingProducts", obj.getJSONArray("FundingProducts"));
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {

			response.put("id", applicationId);
		}
		return response;
	}

	/**
	 * Upserts the TermsAndCondition item using the same copy of payload values onto existing entry
	 * keys, with a new item named TermsAndCondition.
	 */
	@Override
	public JSONObject createTermsAndConditions(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		/* update or create Terms And Condition */
		JSONObject getResponse = new JSONObject();

		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {
			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"TermsAndCondition", "TermsAndCondition", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		String entityItemId = getResponse.getString("id");
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}
		return response;

	}

	/**
	 * Uses the item name SelfieScore_MA for every ApplicantType except CoApplicant, which uses
	 * SelfieScore_<DigitalProfileId>. The item is looked up by name, and a non-200 lookup triggers
	 * a create followed by a second lookup. ApplicantType must be present, because getString
	 * throws otherwise.
	 */
	@Override
	public JSONObject createSelfieScoreData(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {
		String applicantId = "MA";
		if (payload.getString("ApplicantType").equalsIgnoreCase("CoApplicant")) {
			String digitalProfileId = payload.getString("DigitalProfileId");
			applicantId = digitalProfileId;
		}
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId,
				"SelfieScore_" + applicantId);
		// A 200 lookup is taken to mean that an item exists; getJSONObject(0) below throws if
		// entityItems is empty.
		if (getResponse.getInt("httpStatusCode") != 200) {
			storageBackendDelegate.createEntityItem(entityDefCode, applicationId, "SelfieScore_" + applicantId,
					"SelfieScore", "");
			getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId,
					"SelfieScore_" + applicantId);
		}
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}
		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;
	}

	/**
	 * Passes straight through to the backend to rename the item with the given id.
	 */
	@Override
	public JSONObject updateSelfieScoreName(String entityItemId, String entityItemName)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		return storageBackendDelegate.updateEntityItemName(entityItemId, entityItemName);
	}

	/**
	 * Returns the first matching item's parsed entry with the item id added under ID, or an empty
	 * object when entityItems is absent or empty. For example, item {id:7, entry:'{"A":"x"}'}
	 * gives {A:"x", ID:"7"}. Writers that reuse the result read ID and remove it before saving.
	 */
	@Override
	public JSONObject getSection(String entityDefCode, String trackingCode, String sectionName)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject responseObj = storageBackendDelegate.getEntityItem(entityDefCode, trackingCode, sectionName);
		if (responseObj.has("entityItems") && (responseObj.getJSONArray("entityItems").length() != 0)) {
			JSONObject result = new JSONObject(
					responseObj.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
			result.put("ID", responseObj.getJSONArray("entityItems").getJSONObject(0).get("id").toString());
			return result;
		}
		return new JSONObject();
	}

	/**
	 * Unlike getSection, this returns the backend response unchanged, without parsing entry or
	 * adding ID.
	 */
	@Override
	public JSONObject getSectionByName(String entityDefCode, String trackingCode, String sectionName)
			throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject responseObj = storageBackendDelegate.getEntityItemByName(entityDefCode, trackingCode, sectionName);
		return responseObj;
	}

	/**
	 * Returns the entityItems array of every item under the tracking code; getJSONArray throws if
	 * the response lacks that key.
	 */
	@Override
	public JSONArray getApplication(String entityDefinitionCode, String trackingCode)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject entityItems = new JSONObject();

		entityItems = storageBackendDelegate.getAllEntities(entityDefinitionCode, trackingCode);

		return entityItems.getJSONArray("entityItems");
	}

	/**
	 * Reads MetaData once and builds two views from it: headline fields with the ProductSelection
	 * section, and per-section progress. A missing MetaData item gives an empty object, and
	 * BuildApplicationData then throws on its first get.
	 */
	@Override
	public JSONObject resumeApplication(String entityDefCode, String applicationId)
			throws DBPApplicationException, Exception {
		JSONObject metaData = getSection(entityDefCode, applicationId, "MetaData");
		JSONObject resumeResponse = new JSONObject();
		resumeResponse.put("ApplicationResponse", BuildApplicationData(metaData, entityDefCode, applicationId));
		resumeResponse.put("SectionStatus", BuildSectionStatus(metaData, entityDefCode, applicationId));
		return resumeResponse;
	}

	/**
	 * Status, StartDate, UserActionCount, EligibilityCriteria and CoApplicantCount are mandatory,
	 * because get throws when any is absent, while ApplicationType defaults to empty. Only
	 * EditedDetails[0] of LastEditedSection is returned. ProductSelection is fetched as a separate
	 * section and keeps its ID key.
	 */
	public JSONObject BuildApplicationData(JSONObject MetaData, String entityDefCode, String applicationId)
			throws JSONException, DBPApplicationException, Exception {
		JSONObject applicationResponse = new JSONObject();
		applicationResponse.put("Status", MetaData.get("Status").toString());
		applicationResponse.put("StartDate", MetaData.get("StartDate").toString());
		applicationResponse.put("UserActionCount", MetaData.get("UserActionCount").toString());
		applicationResponse.put("EligibilityCriteria", MetaData.get("EligibilityCriteria").toString());
		applicationResponse.put("CoApplicantCount", MetaData.get("CoApplicantCount").toString());
		applicationResponse.put("ApplicationType", MetaData.optString("ApplicationType"));
		JSONObject lastEditedSection = MetaData.getJSONObject("LastEditedSection");
		applicationResponse.put("LastEditedSection", lastEditedSection.getJSONArray("EditedDetails").getJSONObject(0));
		applicationResponse.put("ProductSelection", getSection(entityDefCode, applicationId, "ProductSelection"));

		return applicationResponse;
	}

	/**
	 * Walks the MetaData keys and builds output only for PrimaryApplicant, CoApplicants, Funding,
	 * TermsAndCondition and ProductSelection, ignoring other keys. Applicant keys hold item names
	 * that are resolved through getSection. Each applicant's EntityItems list is flattened into
	 * definition-to-status pairs, e.g. [{EntityItemDefinition:PersonalInfo, ProgressStatus:Done}]
	 * becomes PersonalInfo:Done.
	 */
	public JSONObject BuildSectionStatus(JSONObject MetaData, String entityDef, String applicationId)
			throws DBPApplicationException, Exception {

		JSONObject sectionData = new JSONObject();

		Iterator<String> keys = MetaData.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equalsIgnoreCase("PrimaryApplicant")) {

				JSONObject primaryApplicant = new JSONObject();
				JSONObject primaryApplicantMeta = getSection(entityDef, applicationId,
						MetaData.getString("PrimaryApplicant"));
				String digitalProfId = primaryApplicantMeta.optString("DigitalProfileId");
				primaryApplicant.put("DigitalProfileId", digitalProfId);
				primaryApplicant.put("IsExistingCustomer", primaryApplicantMeta.optString("IsExistingCustomer"));

				primaryApplicant.put("BranchReference", primaryApplicantMeta.optString("BranchReference"));

				JSONObject primaryApplicantPersonalInfo = getSection(entityDef, applicationId,
						"PersonalInfo_" + digitalProfId);
				// Names are optional for the primary applicant but mandatory for co-applicants
				// below, where get throws if their PersonalInfo section lacks FirstName or
				// LastName.
				if (primaryApplicantPersonalInfo.has("FirstName")) {
					primaryApplicant.put("FirstName", primaryApplicantPersonalInfo.optString("FirstName"));
					primaryApplicant.put("LastName", primaryApplicantPersonalInfo.optString("LastName"));
				}
				// The applicant item must have EntityItems; a missing primary applicant item
				// yields an empty object, and getJSONArray then throws.
				StreamSupport.stream(primaryApplicantMeta.getJSONArray("EntityItems").spliterator(), false)
						.map(item -> (JSONObject) item)
						.forEach(item -> primaryApplicant.put(item.getString("EntityItemDefinition"),
								item.getString("ProgressStatus")));
				sectionData.put("PrimaryApplicant", primaryApplicant);
			} else if (key.equalsIgnoreCase("CoApplicants")) {
				JSONArray CoApplicantArray = new JSONArray();
				JSONArray CoApplicantEntities = MetaData.getJSONArray("CoApplicants");
				for (int i = 0; i < CoApplicantEntities.length(); i++) {
					JSONObject CoapplicantData = getSection(entityDef, applicationId,
							CoApplicantEntities.get(i).toString());
					JSONObject CoApplicant = new JSONObject();
					CoApplicant.put("Index", CoapplicantData.get("Index").toString());
					CoApplicant.put("Type", CoapplicantData.get("Type").toString());
					CoApplicant.put("DigitalProfileId", CoapplicantData.get("DigitalProfileId").toString());
					CoApplicant.put("BranchReference", CoapplicantData.get("BranchReference").toString());
					CoApplicant.put("IsExistingCustomer", CoapplicantData.optString("IsExistingCustomer"));
					JSONObject CoapplicantPersonalInfo = getSection(entityDef, applicationId,
							"PersonalInfo_" + CoapplicantData.get("DigitalProfileId").toString());
					CoApplicant.put("FirstName", CoapplicantPersonalInfo.get("FirstName").toString());
					CoApplicant.put("LastName", CoapplicantPersonalInfo.get("LastName").toString());
					// Each co-applicant's definition-to-status pairs are added to its own output
					// object, next to the identity fields read above.
					StreamSupport.stream(CoapplicantData.getJSONArray("EntityItems").spliterator(), true)
							.map(item -> (JSONObject) item)
							.forEach(item -> CoApplicant.put(item.getString("EntityItemDefinition"),
									item.getString("ProgressStatus")));

					CoApplicantArray.put(CoApplicant);

				}
				sectionData.put("CoApplicants", CoApplicantArray);
			} else if (key.equalsIgnoreCase("Funding") || key.equalsIgnoreCase("TermsAndCondition")) {
				JSONObject jsonObject = MetaData.getJSONObject(key);
				JSONObject productSelection = new JSONObject();
				productSelection.put("ProgressStatus", jsonObject.get("ProgressStatus").toString());
				sectionData.put(key, productSelection);
			} else if (key.equalsIgnoreCase("ProductSelection")) {
				JSONObject jsonObject = MetaData.getJSONObject(key);
				JSONObject productSelection = getSection(entityDef, applicationId, "ProductSelection");
				productSelection.put("ProgressStatus", jsonObject.get("ProgressStatus").toString());
				sectionData.put(key, productSelection);
			}
		}
		return sectionData;
	}

	/**
	 * Returns the definition response only when it contains entityItemDefinitions, and otherwise
	 * an empty object, so callers test for that key rather than catching an error.
	 */
	@Override
	public JSONObject getEntityDefinitionByCode(String entityDefCode) throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject responseObj = storageBackendDelegate.getEntityDefinition(entityDefCode);
		if (responseObj.has("entityItemDefinitions")) {
			return responseObj;
		}
		return new JSONObject();
	}

	/**
	 * Looks up KYCInfo_<digitalProfileId> by name, creating it after a non-200 lookup, and fills
	 * entry keys from lower-cased payload keys. For example, entry key FirstName is filled from
	 * payload key firstname, so payload keys must be fully lower case.
	 */
	@Override
	public JSONObject createKYCInfo(String entityDefCode, String applicationId, JSONObject payload,
			String digitalProfileId) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId,
				"KYCInfo_" + digitalProfileId);
		if (getResponse.getInt("httpStatusCode") != 200) {
			storageBackendDelegate.createEntityItem(entityDefCode, applicationId, "KYCInfo_" + digitalProfileId,
					"KYCInfo", "");
			getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId,
					"KYCInfo_" + digitalProfileId);
		}
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			// field8 is copied with get, keeping its JSON type; all other keys go through
			// getString.
			if (payload.has(field.toLowerCase())) {

				if (field.equalsIgnoreCase("field8")) {
					entry.put(field, payload.get(field.toLowerCase()));
				} else {
					entry.put(field, payload.getString(field.toLowerCase()));
				}

			}
		}
		// vendorId is mapped to VendorID separately and is stored even when the entry has no such
		// key.
		if (payload.has("vendorId")) {
			entry.put("VendorID", payload.getString("vendorId"));
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}
		return response;

	}

	/**
	 * Builds ApplicantStatus, a list of {Decision, ApplicantType} for applicants whose KYCInfo
	 * section has a Decision. Co-applicants are visited up to the smaller of CoApplicantCount and
	 * the CoApplicants length. Applicants without a decision are left out, so a list position does
	 * not identify an applicant.
	 */
	@Override
	public JSONObject getIDVDecision(String entityDefCode, String applicationId, String partyId)
			throws DBPApplicationException, Exception {
		JSONObject metaData = getSection(entityDefCode, applicationId, "MetaData");
		// The party id is the segment after the first underscore in the applicant item name, e.g.
		// X_12_3 gives 12. A name without an underscore makes index 1 throw
		// ArrayIndexOutOfBoundsException.
		String applicantPartyId = metaData.getString("PrimaryApplicant").split("_")[1];

		JSONObject IDVDecisions = new JSONObject();
		/* Fetch KYCInfo Primary Applicant */

		JSONObject IDVInfoObjectApplicant = getSection(entityDefCode, applicationId, "KYCInfo_" + applicantPartyId);
		JSONArray applicantDecArray = new JSONArray();
		if (IDVInfoObjectApplicant.has("Decision")) {
			applicantDecArray.put(new JSONObject().put("Decision", IDVInfoObjectApplicant.getString("Decision"))
					.put("ApplicantType", "Applicant"));
		}
		if (Integer.parseInt(metaData.getString("CoApplicantCount")) > 0 && metaData.getJSONArray("CoApplicants").length() > 0) {
			int coapplicantCount = Integer.parseInt(metaData.getString("CoApplicantCount"));
			String coapplicantPartyId;
			for (int i = 0; i < coapplicantCount && i < metaData.getJSONArray("CoApplicants").length(); i++) {
				// An empty second segment, as in A__B, produces the section name KYCInfo_ with no
				// party id.
				if (!metaData.getJSONArray("CoApplicants").getString(i).split("_")[1].toString().equalsIgnoreCase("")) {
					coapplicantPartyId = metaData.getJSONArray("CoApplicants").getString(i).split("_")[1].toString();
				} else {
					coapplicantPartyId = "";
				}
				JSONObject IDVInfoObjectCoApplicant = getSection(entityDefCode, applicationId,
						"KYCInfo_" + coapplicantPartyId);
				if (IDVInfoObjectCoApplicant != null && IDVInfoObjectCoApplicant.has("Decision")) {
					applicantDecArray.put(new JSONObject().put("Decision", IDVInfoObjectCoApplicant.getString("Decision"))
							.put("ApplicantType", "CoApplicant"));
				}

			}
		}
		IDVDecisions.put("ApplicantStatus", applicantDecArray);

		return IDVDecisions;
	}

	/**
	 * Returns the primary applicant's KYCInfo section. Unlike getIDVDecision, it accepts a
	 * PrimaryApplicant without an underscore and then uses an empty party id, giving KYCInfo_.
	 * PrimaryApplicant itself must exist, because get throws otherwise.
	 */
	@Override
	public JSONObject getIDVData(String entityDefCode, String applicationId, String partyId)
			throws DBPApplicationException, Exception {
		JSONObject metaData = getSection(entityDefCode, applicationId, "MetaData");

		Object primaryApplicantData = metaData.get("PrimaryApplicant");
		String applicantPartyId = (primaryApplicantData.toString().split("_").length > 1)
				? primaryApplicantData.toString().split("_")[1]
				: "";
		return getSection(entityDefCode, applicationId, "KYCInfo_" + applicantPartyId);

	}

	/**
	 * Mirrors getIDVDecision for SelfieScore sections, but always reads the primary applicant from
	 * SelfieScore_MA, the name createSelfieScoreData uses for non-co-applicants. The result is a
	 * SelfieStatus list of {Decision, ApplicantType} entries.
	 */
	@Override
	public JSONObject getSelfieDecision(String entityDefCode, String applicationId, String partyId)
			throws DBPApplicationException, Exception {
		JSONObject metaData = getSection(entityDefCode, applicationId, "MetaData");
		String applicantPartyId = metaData.getString("PrimaryApplicant").split("_")[1];

		JSONObject SelfieDecisions = new JSONObject();
		/* Fetch SelfieScore Primary Applicant */
		JSONObject SelfieInfoObjectApplicant = getSection(entityDefCode, applicationId, "SelfieScore_MA");
		JSONArray DecisionArray = new JSONArray();
		if (SelfieInfoObjectApplicant.has("Decision")) {
			DecisionArray.put(new JSONObject().put("Decision", SelfieInfoObjectApplicant.getString("Decision"))
					.put("ApplicantType", "Applicant"));
		}

		if (Integer.parseInt(metaData.getString("CoApplicantCount")) > 0 && metaData.getJSONArray("CoApplicants").length() > 0) {
			int coapplicantCount = Integer.parseInt(metaData.getString("CoApplicantCount"));
			String coapplicantPartyId;
			// The loop runs CoApplicantCount times and reads CoApplicants by index, so the array
			// needs at least that many names.
			for (int i = 0; i < coapplicantCount; i++) {
				if (!metaData.getJSONArray("CoApplicants").getString(i).split("_")[1].toString().equalsIgnoreCase("")) {
					coapplicantPartyId = metaData.getJSONArray("CoApplicants").getString(i).split("_")[1].toString();
				} else {
					coapplicantPartyId = "";
				}
				JSONObject SelfieInfoObjectCoApplicant = getSection(entityDefCode, applicationId,
						"SelfieScore_" + coapplicantPartyId);
				if (SelfieInfoObjectCoApplicant.has("Decision")) {
					DecisionArray.put(new JSONObject().put("Decision", SelfieInfoObjectCoApplicant.getString("Decision"))
							.put("ApplicantType", "CoApplicant"));
				}
			}
		}
		SelfieDecisions.put("SelfieStatus", DecisionArray);

		return SelfieDecisions;
	}

	/**
	 * Same as updateMetaData with an empty section name; everything it does, including any
	 * updateApplicantMetaData call, follows from the payload keys.
	 */
	@Override
	public JSONObject updateLastEditedSection(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {
		return updateMetaData(entityDefCode, applicationId, payload, "");
	}

	/**
	 * Adds a {Identifier, ErrorMessage, ProcessId} record to ProcessDetails of an already fetched
	 * MetaData item and writes it. If the write reports a non-zero opstatus, it refetches
	 * MetaData, applies the same addition to that entry and writes once more. Without
	 * ProcessDetails or an item id, nothing is written and an empty object is returned. pid must
	 * not be null.
	 */
	@Override
	public JSONObject updateProcessIdentifier(JSONObject metaDataEntry, String processIdentifier, String errorMessage, Long pid,
			String entityDefinitionCode, String applicationId) throws DBPApplicationException, Exception {
		JSONObject response = new JSONObject();
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		// metaDataEntry is a backend item: the entry is a JSON string and the item id is under id.
		JSONObject entry = new JSONObject(metaDataEntry.get("entry").toString());
		JSONObject pidDetails = new JSONObject(); 
		pidDetails.put("Identifier", processIdentifier);
		pidDetails.put("ErrorMessage", errorMessage);
		pidDetails.put("ProcessId", pid.toString());
		if (entry.has("ProcessDetails") && metaDataEntry.has("id")) {
			entry = updateProcessDetails(entry, pidDetails);
			String entryItemId = metaDataEntry.getString("id");
			response = storageBackendDelegate.updateEntityItemById(entryItemId, entry.toString());
			// Only a present opstatus other than "0" counts as a failure; a response without
			// opstatus is returned as it is.
			if (response.has("opstatus") && !response.optString("opstatus").equals("0")) {
				LOG.debug("ODMS updation failed with response : " +response);
				//retry if ODMS updation fails
				JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefinitionCode, applicationId,
						"MetaData");
				LOG.debug("Fetch latest MetaData entry " + getResponse );
				if(getResponse.has("entityItems") && getResponse.getJSONArray("entityItems").getJSONObject(0).has("id") &&
					getResponse.getJSONArray("entityItems").getJSONObject(0).has("entry")) {
					String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
					// The record is re-added to the entry just read, so the second write is based
					// on the stored state rather than on the copy passed in.
					JSONObject curEntry = updateProcessDetails(new JSONObject((getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"))),pidDetails);
					response = null;
					response = storageBackendDelegate.updateEntityItemById(entityItemId, curEntry.toString());
					LOG.debug("Retrying ODMS updation " + response);
				}
			}
		}
		return response;
	}
	
	/**
	 * Replaces the lone element when the array has exactly one element with both keys and an empty
	 * Identifier; otherwise it appends. For example, [{Identifier:"", ProcessId:""}] becomes
	 * [new], and [{Identifier:"A", ProcessId:"1"}] becomes [that, new]. It returns null without
	 * ProcessDetails, which is why the public caller checks for the key first.
	 */
	private JSONObject updateProcessDetails(JSONObject entry, JSONObject processIdDetails) {
		if(!entry.has("ProcessDetails")) {
			return null;
		}
		JSONArray processDetails = entry.optJSONArray("ProcessDetails"); 
		if (processDetails.length() == 1 ) {
			JSONObject obj = processDetails.getJSONObject(0);
			if(obj.has("Identifier") && obj.has("ProcessId") && StringUtils.isEmpty(obj.getString("Identifier"))) {
				// put with an existing index overwrites that element instead of inserting, so the
				// array length stays 1.
				processDetails.put(0, processIdDetails);
			} else {
				processDetails.put(processDetails.length(),processIdDetails);
			}
		} else {
			processDetails.put(processDetails.length(),processIdDetails);
		}
		entry.put("ProcessDetails", processDetails);
		LOG.debug("ProcessDetails in ODMS " + processDetails);
		return entry;
	}
	
	/**
	 * Returns the first matching item as a new JSONObject re-parsed from its string form; an empty
	 * entityItems array makes get(0) throw.
	 */
	@Override
	public JSONObject getEntityItemByKeyNameVersionType(String entityDefCode, String applicationId, String name, String version, String type) throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);


		return new JSONObject(storageBackendDelegate.getEntityItemByKeyNameVersionType(entityDefCode, applicationId,name, version,type).getJSONArray("entityItems").get(0).toString());

	}

	/**
	 * Sets AccountNumber on the first product whose ProductRef equals the payload's ProductRef.
	 * The entry is written back even when no product matches. Backend exceptions become
	 * OnBoardingException ERR_79001 with the backend message, and anything else becomes ERR_71000.
	 */
	@Override
	public JSONObject updateAccountNumber(String entityDefintionCode, String applicationId, JSONObject payload)  throws DBPApplicationException, Exception {	

		try {

			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);

			///1.Get ProductSelection section and verify if Product Reference number matches.
			JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId, "ProductSelection");		
			String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");	

			///2.if matches update AccountNumber with the value given in payload.
			JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));

			JSONArray products = entry.getJSONArray("Products");			
			for(int index =0; index< products.length(); index++)
			{
				// String.equals is compared against the raw payload value, so a numeric ProductRef
				// in the payload never matches a stored string.
				if(products.getJSONObject(index).getString("ProductRef").equals(payload.get("ProductRef")))
				{
					if(StringUtils.isEmpty(payload.optString("CDPlanId"))){
						products.getJSONObject(index).put("AccountNumber", payload.get("AccountNumber") );
					}else {
						// With a CDPlanId, account numbers are kept in an object keyed by plan id,
						// e.g. {P1:"111"} becomes {P1:"111", P2:"222"} for CDPlanId P2.
						// optJSONObject gives null for a plain stored string, so such a value is
						// replaced by a new object.
						JSONObject accNumberJSON = products.getJSONObject(index).optJSONObject("AccountNumber");
						if(accNumberJSON == null) {
							accNumberJSON = new JSONObject();
						}
						accNumberJSON.put(payload.getString("CDPlanId"), payload.get("AccountNumber"));
						products.getJSONObject(index).put("AccountNumber", accNumberJSON);
					}
					break;
				}else {
					entry.put("Products", products);		
				}					
			}

			return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());			
		}
		catch(DBPApplicationException de){
			// DBPApplicationException is caught first so that backend errors keep their message
			// under their own code; otherwise the generic catch would turn them into ERR_71000.
			String errorcode = ErrorCodeEnum.ERR_79001.getErrorCodeAsString();
			String errMsg = CommonUtils.getDBPApplicationException(de);
			OnBoardingException onBoardingException = new OnBoardingException(errorcode, errMsg);
			throw onBoardingException;
		}
		catch (Exception e) {
			LOG.error("Error in StorageBusinessDelegate - UpdateAccountNumber: " + e.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		}
	}


	/**
	 * Same as updateMetaData with an empty section name; TransactionStatus reaches the entry
	 * through updateEntryWithApplicationData.
	 */
	@Override
	public JSONObject updateTransactionStatus(String entityDefCode, String applicationId, JSONObject payload)
			throws DBPApplicationException, Exception {
		return updateMetaData(entityDefCode, applicationId, payload, "");
	}


	/**
	 * Writes PaymentReference on the first FundingProducts element whose FundingProductId equals
	 * the payload's ProductRef and whose FundingCDPlanId equals the payload's CdPlanId. The entry
	 * is saved whether or not a product matched. Backend exceptions map to ERR_79002 and
	 * everything else to ERR_71000.
	 */
	@Override
	public JSONObject updatePaymentReference(String entityDefintionCode, String applicationId, JSONObject payload) throws DBPApplicationException, Exception {
		// 1.Get Funding with the Reference Number.
		// 2.Update PaymentReference in the Funding Entry
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl.getBackendDelegate(StorageBackendDelegate.class);
			JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId, "Funding");
			String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
			JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0)
					.getString("entry"));
			JSONArray fundingProducts = entry.getJSONArray("FundingProducts");
			for (int index = 0; index < fundingProducts.length(); index++) {
				// Both plan ids default to empty through optString, so a product without a plan
				// matches a payload without one.
				if (fundingProducts.getJSONObject(index).getString("FundingProductId").equals(payload.get("ProductRef"))
						&& fundingProducts.getJSONObject(index).optString("FundingCDPlanId").equals(payload.optString("CdPlanId"))) {
					String cdPlanId = payload.optString("CdPlanId");
					if (StringUtils.isNotEmpty(cdPlanId) && fundingProducts.getJSONObject(index).getString("FundingCDPlanId").equals(cdPlanId)) {
						fundingProducts.getJSONObject(index).put("PaymentReference", payload.get("PaymentReference"));
					}
					fundingProducts.getJSONObject(index).put("PaymentReference", payload.get("PaymentReference"));
					break;
				} else {
					entry.put("FundingProducts", fundingProducts);
				}
			}
			return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		}

		catch (DBPApplicationException de) {
			String errorcode = ErrorCodeEnum.ERR_79002.getErrorCodeAsString();
			String errMsg = CommonUtils.getDBPApplicationException(de);
			OnBoardingException onBoardingException = new OnBoardingException(errorcode, errMsg);
			throw onBoardingException;
		}

		catch (Exception e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		}
	}
	
	/**
	 * Appends the payload's UserActions to the UserAction item, creating the item when it is
	 * absent. Each action contributes only the keys present in a template action, plus its whole
	 * ActionMetaData without DynamicDataDefinition. When the item is new, the first payload action
	 * replaces the seed element and later actions are appended.
	 */
	@Override
	public JSONObject createUserActionsData(String entityDefCode, String applicationId, JSONObject payload, JSONArray applicationDetails) throws DBPApplicationException, Exception {
		
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		boolean newCreatedEntity = false;

		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId, "UserAction");
		// The condition reduces to: entityItems is present and not empty.
		if (getResponse.has("entityItems")
				&& !(getResponse.has("entityItems") && getResponse.getJSONArray("entityItems").length() == 0)) {
			getResponse = getResponse.getJSONArray("entityItems").getJSONObject(0);
		} else {
			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"UserAction", "UserAction", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
			newCreatedEntity = true;
		}
		String entityItemId = getResponse.getString("id");
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		// optJSONArray returns null when UserActions is missing, and iterating null throws, so the
		// payload must carry the array.
		JSONArray UserActionsObjectArray = payload.optJSONArray("UserActions");
		for (Object item : UserActionsObjectArray) {
			JSONObject UserActionsObject = (JSONObject) item;
			JSONObject actionMetaDataobj = UserActionsObject.getJSONObject("ActionMetaData");
			if (actionMetaDataobj.has("DynamicDataDefinition")
					&& actionMetaDataobj.getJSONObject("DynamicDataDefinition").keySet().size() != 0) {
				// Returns the same action with DynamicData added inside its ActionMetaData,
				// resolved before DynamicDataDefinition is removed below.
				UserActionsObject = assignDynamicValues(entityDefCode, applicationId, UserActionsObject, applicationDetails);
			}

			JSONObject obj;
			JSONObject newActionMetadataobj = new JSONObject();
			JSONObject newobj;
			// newCreatedEntity is cleared after the first action, so only that action overwrites
			// the seed element.
			if (newCreatedEntity) {
				obj = entry.getJSONArray("UserActions").getJSONObject(0);
				String[] names = JSONObject.getNames(obj);
				for (String field : names) {
					if ((UserActionsObject.has(field) && !field.equalsIgnoreCase("ActionMetaData"))) {
						obj.put(field, UserActionsObject.getString(field));
					}
				}
				newActionMetadataobj = UserActionsObject.getJSONObject("ActionMetaData");
				newActionMetadataobj.remove("DynamicDataDefinition");
				obj.put("ActionMetaData", newActionMetadataobj);
				entry.remove("UserActions");
				JSONArray newArray = new JSONArray();
				newArray.put(obj);
				entry.put("UserActions", newArray);
				newCreatedEntity = false;
			} else {
				newobj = new JSONObject();
				// The last stored action serves as the key template, so a field absent from it is
				// dropped even when the incoming action carries it.
				obj = entry.getJSONArray("UserActions").getJSONObject(entry.getJSONArray("UserActions").length()-1);
				String[] names = JSONObject.getNames(obj);
				for (String field : names) {
					if (UserActionsObject.has(field) && !field.equalsIgnoreCase("ActionMetaData")) {
						newobj.put(field, UserActionsObject.getString(field));
					}
				}
				newActionMetadataobj = UserActionsObject.getJSONObject("ActionMetaData");
				newActionMetadataobj.remove("DynamicDataDefinition");
				newobj.put("ActionMetaData", newActionMetadataobj);
				JSONArray newArray = entry.getJSONArray("UserActions");
				entry.remove("UserActions");
				newArray.put(newobj);
				entry.put("UserActions", newArray);
			}

		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}
		return response;
	}


	/**
	 * For each section name in DynamicDataDefinition, loads <name>_<PartyId> and evaluates each
	 * {name, path} pair as a JsonPath against that entry, storing the result in DynamicData. For
	 * example, {PersonalInfo:[{name:"first", path:"$.FirstName"}]} with entry {FirstName:"Ann"}
	 * gives {first:"Ann"}. Any failure, including a path that reads a non-string, becomes
	 * ERR_71000.
	 */
	private JSONObject assignDynamicValues(String entityDefCode, String applicationId, JSONObject value, JSONArray applicationDetails) throws OnBoardingException {

		try {
			OnBoardingApplicationResource onboardingResource = (OnBoardingApplicationResource) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class).getResource(OnBoardingApplicationResource.class);
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);

			JSONObject dynamicDef, dynamicData;
			dynamicDef = value.getJSONObject("ActionMetaData").optJSONObject("DynamicDataDefinition");

			dynamicData = new JSONObject();
			JSONObject getResponse, entry;
			entry = new JSONObject();
			Iterator<String> objectNames = dynamicDef.keys();
			while (objectNames.hasNext()) {
				String objName = objectNames.next();
				entry = new JSONObject();
				// Without applicationDetails the section is fetched from the backend; with it, the
				// onboarding resource picks the matching entry from the already loaded list.
				if (applicationDetails == null || applicationDetails.length() == 0) {
					getResponse = storageBackendDelegate.getEntityItem(entityDefCode, applicationId,
							objName + "_" + value.getString("PartyId"));
					
					if (getResponse != null && getResponse.has("entityItems")) {
						getResponse = getResponse.getJSONArray("entityItems").getJSONObject(0);
						if (getResponse.has("entry")) {
							entry = new JSONObject(getResponse.getString("entry"));
						}
					}
				} else {
					JSONObject entityItemEntry = onboardingResource.getEntityItemEntry(objName, applicationDetails, objName + "_"+ value.getString("PartyId"));

					if (entityItemEntry != null && entityItemEntry.has("entry")) {
						entry = new JSONObject(entityItemEntry.optString("entry"));
					}
				}

				// Sections that resolve to no entry contribute nothing, and their names are left
				// out of DynamicData rather than set to empty.
				if (entry != null && entry.length() != 0) {

					DocumentContext context = JsonPath.parse(entry.toString());
					JSONArray jsonItem = dynamicDef.getJSONArray(objName);
					for (Object object : jsonItem) {
						JSONObject item = (JSONObject) object;
						String name = item.getString("name");
						String path = item.getString("path");
						// The read result is assigned to a String, so a path that selects a
						// number, object or list throws, and the outer catch reports it.
						String contextValue = context.read(path);
						dynamicData.put(name, contextValue);
					}
				}

			}

			// DynamicData is always set, and it is an empty object when no section resolved.
			value.getJSONObject("ActionMetaData").put("DynamicData", dynamicData);

			return value;
		} catch (Exception e) {
			LOG.error(e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);

		}

	}

	/**
	 * Finds the stored action whose UserActionIdentifier equals the payload's and, when the
	 * payload has Status, updates it. Submitted requires Response, and without one it fails with
	 * ERR_79007; other statuses are set directly. It returns the update response, or null when
	 * nothing matched or Status was absent.
	 */
	@Override
	public JSONObject updateUserAction(String entityDefintionCode, String applicationId, JSONObject payload) throws DBPApplicationException, Exception {

		//1.Get UserAction entry where UserActionIdentifier corresponds n update the status and Response.
		//2.Update UserActionStatus and Response in UserAction Entry.
		
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl.getBackendDelegate(StorageBackendDelegate.class);
			JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId, "UserAction");
			// A non-zero opstatus is checked before entityItems is read, so a failed fetch gets
			// its own error code instead of a JSON exception.
			if (getResponse.has("opstatus") && getResponse.getInt("opstatus") != 0) {
				String errorcode = ErrorCodeEnum.ERR_75604.getErrorCodeAsString();
				String errMsg = "Unable to fetch UserAction for "+ applicationId;
				throw new OnBoardingException(errorcode,errMsg);
			}

			getResponse =getResponse.getJSONArray("entityItems").getJSONObject(0);

			String entityItemId=	getResponse.optString("id");
			JSONObject entry = new JSONObject(getResponse.optString("entry"));			

			JSONArray userActions = entry.optJSONArray("UserActions");
			Boolean userActionUpdated = false;
			for(int index =0; index< userActions.length(); index++) {
				if((userActions.getJSONObject(index).optString("UserActionIdentifier")).equals(payload.get("UserActionIdentifier").toString())){
					LOG.debug("Found userActionIdentifier in ODMS");
					if(payload.has("Status"))
					{
						JSONObject identiferResponse = new JSONObject();
						String userActionName = payload.get("UserActionIdentifier").toString();
						// The configuration key uses the identifier's text before the first
						// underscore, upper-cased, e.g. Upload_12 gives USER_ACTION_UPLOAD_CONFIG.
						userActionName = userActionName.split("_")[0];
						if(payload.has("Response") && payload.has("UserActionIdentifier") && StringUtils.equals(payload.optString("Status"), "Submitted")){
							
							if(StringUtils.isBlank(payload.get("Response").toString())){
								Map<String, Object> configParameters = new HashMap<String, Object>();
								// The bundle name depends only on whether the definition code
								// equals SMEOnboarding, ignoring case.
								if ("SMEOnboarding".equalsIgnoreCase(entityDefintionCode)) {
									configParameters.put("bundle_name", "SME Origination_Infinity");
								} else {
									configParameters.put("bundle_name", "Retail Origination_Infinity");
								}
								configParameters.put("config_key", "USER_ACTION_" + userActionName.toUpperCase() + "_CONFIG");
								JSONObject configurations = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null, configParameters);
								// An empty Configuration object means no configuration exists for
								// this action type and is reported as ERR_79005.
								if (configurations.getJSONObject("Configuration").length() == 0) {
									throw new OnBoardingException(ErrorCodeEnum.ERR_79005);
								}
								JSONObject value = new JSONObject(configurations.getJSONObject("Configuration").optString("value"));
								// For configured types other than DocumentUpload,
								// identiferResponse stays the empty object created above. The
								// stored Response then becomes {} and the status still becomes
								// Submitted.
								if(value.optString("UserActionType").equalsIgnoreCase("DocumentUpload")){
									identiferResponse = userActions.getJSONObject(index).optJSONObject("ActionMetaData").optJSONObject("Response");
									// The stored Response is changed in place, so ResponseValues
									// already added by updateUserActionResponse are kept.
									if (identiferResponse == null) {
										identiferResponse = new JSONObject();
									}
									identiferResponse.put("RespondedBy", "client");
									identiferResponse.put("ResponseChannel", "Origination");
									identiferResponse.put("ResponseTimeStamp", CommonUtils.getCurrentTimeStamp());
								}
							} else {
								// A non-blank Response replaces the stored Response with a new
								// object that holds it as the single ResponseValues element.
								JSONArray response = new JSONArray();
								response.put(payload.get("Response").toString());
								identiferResponse.put("ResponseValues", response);
								identiferResponse.put("RespondedBy", "client");
								identiferResponse.put("ResponseChannel", "Origination");
								identiferResponse.put("ResponseTimeStamp", CommonUtils.getCurrentTimeStamp());
							}
							if(identiferResponse != null) {
								LOG.debug("Updating response " +identiferResponse + " for fieldIdentifier : ");
								userActions.getJSONObject(index).optJSONObject("ActionMetaData").put("Response", identiferResponse);
								userActions.getJSONObject(index).put("UserActionStatus",payload.optString("Status"));
							}
						}
						else {
							if(StringUtils.equals(payload.optString("Status"), "Submitted")) {
								String errorcode = ErrorCodeEnum.ERR_79007.getErrorCodeAsString();
								OnBoardingException onBoardingException = new OnBoardingException(errorcode, "Invalid input");
								throw onBoardingException;		
							}
							userActions.getJSONObject(index).put("UserActionStatus",payload.optString("Status"));
						}
						userActionUpdated = true;
						break;
					}
					
				}
			}
			
			if(userActionUpdated) {
				entry.put("UserActions",userActions);
				return storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
			}
			return null;

		}
		catch(DBPApplicationException de){
			LOG.error(de.getMessage());
			String errorcode = ErrorCodeEnum.ERR_79003.getErrorCodeAsString();
			String errMsg = CommonUtils.getDBPApplicationException(de);
			OnBoardingException onBoardingException = new OnBoardingException(errorcode, errMsg);						
			throw onBoardingException;
		}
		catch(OnBoardingException oe)
		{
			// OnBoardingException is rethrown with its own code and message, so ERR_75604,
			// ERR_79005 and ERR_79007 reach the caller instead of becoming ERR_71000.
			LOG.error(oe.getMessage());
			throw new OnBoardingException(oe.getErrorCode(),oe.getErrorMessage());

		}
		catch (Exception e) {
			LOG.error(e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		}
	}


	/**
	 * Any exception is logged and turned into null, so callers must handle null rather than an
	 * exception.
	 */
	@Override
	public JSONArray findApplicationsForPartyId(String entityDefinitionCode, String partyId)
			throws DBPApplicationException, Exception {
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);
			return storageBackendDelegate.searchApplicationsForPartyId(entityDefinitionCode, partyId);

		}  catch (Exception e) {
			LOG.error("Error in findApplicationsForPartyId", e);
			return null;
		}
	}

	/**
	 * Upserts IncomeEmployment_<partyId>. Before the merge it moves the address fields into one
	 * Address object stored as a JSON string. When salary and income period are both present, it
	 * derives a monthly income formatted to two decimals. The caller's payload is modified:
	 * address keys are removed, and Address and the monthly income key are added.
	 */
	@Override
	public JSONObject createIncomeEmploymentInfo(String entityDefCode, String applicationId, JSONObject payload,
			String partyId) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();

		/* update or create IncomeEmployment Info */

		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"IncomeEmployment_" + partyId, "IncomeEmployment", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		// add Address data
		JSONObject addressObj = new JSONObject();
		// All address keys are moved on the first pass, and later passes find none. Address is
		// built even when empty and is then stored as {}.
		for (int i = 0; i < payload.length(); i++) {
			if (payload.has(OnboardingConstants.ADDRESS_LINE_1)) {
				addressObj.put(OnboardingConstants.ADDRESS_LINE_1, payload.get(OnboardingConstants.ADDRESS_LINE_1));
				payload.remove(OnboardingConstants.ADDRESS_LINE_1);
			}

			if (payload.has(OnboardingConstants.ADDRESS_LINE_2)) {
				addressObj.put(OnboardingConstants.ADDRESS_LINE_2, payload.get(OnboardingConstants.ADDRESS_LINE_2));
				payload.remove(OnboardingConstants.ADDRESS_LINE_2);
			}
			if (payload.has(OnboardingConstants.STATE)) {
				addressObj.put(OnboardingConstants.STATE, payload.get(OnboardingConstants.STATE));
				payload.remove(OnboardingConstants.STATE);
			}
			if (payload.has(OnboardingConstants.CITY)) {
				addressObj.put(OnboardingConstants.CITY, payload.get(OnboardingConstants.CITY));
				payload.remove(OnboardingConstants.CITY);
			}
			if (payload.has(OnboardingConstants.ZIP_CODE)) {
				addressObj.put(OnboardingConstants.ZIP_CODE, payload.get(OnboardingConstants.ZIP_CODE));
				payload.remove(OnboardingConstants.ZIP_CODE);
			}
			if (payload.has(OnboardingConstants.COUNTRY)) {
				addressObj.put(OnboardingConstants.COUNTRY, payload.get(OnboardingConstants.COUNTRY));
				payload.remove(OnboardingConstants.COUNTRY);
			}

		}
		
		//calculate monthly salary and setting it up
		if (payload.has(OnboardingConstants.INCOME_PERIOD) && payload.get(OnboardingConstants.INCOME_PERIOD) != null &&
				payload.has(OnboardingConstants.SALARY) && payload.get(OnboardingConstants.SALARY) != null) {
			// getDouble needs the salary to be a number or a numeric string.
			Double monthlyIncome = payload.getDouble(OnboardingConstants.SALARY);
			String incomePeriod = payload.getString(OnboardingConstants.INCOME_PERIOD).toUpperCase();
			if (!(incomePeriod.equalsIgnoreCase(OnboardingConstants.MONTHLY))) {
				// HOURLY needs an hours-per-week value; when it is absent the error is ERR_80001
				// and nothing is saved.
				if (incomePeriod.equalsIgnoreCase(OnboardingConstants.HOURLY)) {
					if (!payload.has(OnboardingConstants.HOURS_PER_WEEK)||payload.get(OnboardingConstants.HOURS_PER_WEEK) == null) {
						String errorcode = ErrorCodeEnum.ERR_80001.getErrorCodeAsString();
						String errMsg = "Invalid format for HoursPerWeek";
						throw new OnBoardingException(errorcode,errMsg);
					}
					Integer hoursPerWeek= payload.getInt(OnboardingConstants.HOURS_PER_WEEK);
					String salaryAmountByMonth = incomeByMonth(incomePeriod, monthlyIncome, hoursPerWeek);
					// For example, salary 20 at 40 hours gives 20*40*52/12 = 3466.666..., stored
					// as 3466.67. String.format uses the default locale, so the decimal separator
					// follows it.
					payload.put(OnboardingConstants.MONTHLY_INCOME, String.format("%.2f", Double.parseDouble(salaryAmountByMonth)) );
				} else {
					String salaryAmountByMonth = incomeByMonth(incomePeriod, monthlyIncome, null);
					payload.put(OnboardingConstants.MONTHLY_INCOME, String.format("%.2f", Double.parseDouble(salaryAmountByMonth)));
				}
			} else {
				// A monthly salary is only reformatted, e.g. 2500 becomes 2500.00.
				payload.put(OnboardingConstants.MONTHLY_INCOME, String.format("%.2f", Double.parseDouble(payload.get(OnboardingConstants.SALARY).toString())));
			}
		} 
		
		// Address is copied into the entry only when the stored entry already has an Address key.
		payload.put("Address", addressObj.toString());
		
		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);

		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {

			response.put("id", applicationId);
		}
		return response;

	}

	/**
	 * Sets CIF and PartyId on an applicant's metadata item, which must exist. The catch only
	 * rethrows, so every exception reaches the caller unchanged.
	 */
	@Override
	public void updatePartyIdentifier(String entityDefinitionCode, String applicationId, String digitalProfileId,
			String partyId, String cif) throws DBPApplicationException, Exception {
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);
			// An id containing _Company or _RelatedCompany maps to the shared company item, e.g.
			// 12_Company gives ApplicantMetaData_Company. Any other value is used as it is.
			if(digitalProfileId.contains("_Company")) {
				digitalProfileId="Company";
			}
			else if(digitalProfileId.contains("_RelatedCompany")) {
				digitalProfileId="RelatedCompany";
			}
			JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefinitionCode, applicationId,
					"ApplicantMetaData_" + digitalProfileId);
			String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
			JSONObject entry = new JSONObject(
					getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
			entry.put("CIF", cif);
			entry.put("PartyId", partyId);

			storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Creates a DOCUMENT-type item with the given name and returns it re-read by the new id.
	 * Backend exceptions map to ERR_79015, OnBoardingException keeps its code, and anything else
	 * becomes ERR_71000.
	 */
	@Override
	public JSONObject createDocument(String entityDefintionCode, String applicationId,
			JSONObject entryData, String name) throws DBPApplicationException, Exception {
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);
			String type = "DOCUMENT";

				// The entry is serialised here, and the item definition name is fixed to
				// UserAction whatever the name argument is.
				JSONObject createDocResponse = storageBackendDelegate.createDocumentEntityItem(entityDefintionCode, applicationId, name, "UserAction",
						entryData.toString(),type);
				JSONObject getDocResponse = storageBackendDelegate.getEntityItemById(
						createDocResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());

				return getDocResponse;

			}
		catch(DBPApplicationException de){
			LOG.error(de.getMessage());
			String errorcode = ErrorCodeEnum.ERR_79015.getErrorCodeAsString();
			String errMsg = CommonUtils.getDBPApplicationException(de);
			OnBoardingException onBoardingException = new OnBoardingException(errorcode, errMsg);
			throw onBoardingException;
		}
		catch(OnBoardingException oe)
		{
			LOG.error(oe.getMessage());
			throw new OnBoardingException(oe.getErrorCode(),oe.getErrorMessage());
		}
		catch (Exception e) {
			LOG.error(e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		}

	}

	/**
	 * Converts an amount per period into a monthly figure: yearly /12, half-yearly /6, bi-weekly
	 * ×26/12, weekly ×52/12, daily ×21.66 and hourly × hours ×52/12. For example, weekly 600 gives
	 * 2600.0. Labels must match exactly, which is why the caller upper-cases them; an unknown
	 * period raises ERR_80000.
	 */
	private String incomeByMonth(String timePeriod , Double amount, Integer numberOfHours ) throws OnBoardingException{
		switch(timePeriod){ 
		
		case "YEARLY": amount =  amount/(12);
						return amount.toString();
						
		case "HALF-YEARLY" : amount = amount/(6);
						return amount.toString();
						
		case "BI-WEEKLY" : amount = (amount*26)/12; 
						return amount.toString();
						
		case "WEEKLY"    : amount = amount*52 /12;
						return amount.toString();
						
		case "DAILY" : amount =    amount* 21.66;
						return amount.toString();
						
		// numberOfHours is unboxed here, so it must be non-null for HOURLY; the caller checks
		// HoursPerWeek before passing it.
		case "HOURLY" : amount =   (amount*numberOfHours*52/12);
						return amount.toString();
						
		default:
				String errorcode = ErrorCodeEnum.ERR_80000.getErrorCodeAsString();
				String errMsg = ErrorCodeEnum.ERR_80000.getErrorMessage();
				throw new OnBoardingException(errorcode, errMsg);
		}
	}

	/**
	 * Returns the response when it has entityItems, an empty object when it does not, and null
	 * after any exception, so callers see three distinct outcomes.
	 */
	@Override
	public JSONObject getSectionByType(String entityDefCode, String trackingCode, String sectionName,String type )
			throws DBPApplicationException, Exception {
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);

			JSONObject responseObj = storageBackendDelegate.getEntityItemByNameType(entityDefCode, trackingCode, sectionName,type);

			if (responseObj.has("entityItems")) {
				return responseObj;
			}

			return new JSONObject();
		} catch (Exception e) {
			LOG.error("Error in getSectionByType", e);
			return null;
		}
	}

	/**
	 * Builds a lead as several items created in one call: optional alternate-identity items for id
	 * and accountId, a Role item, and Address items for email and phone, always followed by a Lead
	 * item. Each entry starts from the definition's seed for its item type. It returns the new key
	 * on HTTP 200, and an empty string otherwise or after any exception.
	 */
	@Override
	public String createLead(String entityDefinitionCode, JSONObject payload) {

		try {

			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);
			JSONObject entityDefinition = storageBackendDelegate.getEntityDefinition(entityDefinitionCode);
			JSONObject entityItemDefinitions = entityDefinition.getJSONObject("entityItemDefinitions");

			JSONObject entry = new JSONObject();
			JSONArray entityItems = new JSONArray();

			if (payload.has("id")) {
				entry = new JSONObject(entityItemDefinitions.getJSONObject("AlternateIdentity").getString("seed"));
				entry.put("identityType", "DigitalProfileId");
				entry.put("identityNumber", payload.optString("id"));
				entry.put("identitySource", "Infinity");
				entry.put("startDate", CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

				entityItems.put(new JSONObject().put("name", "AlternateIdentity_Infinity")
						.put("entityItemDefinitionName", "AlternateIdentity").put("entry", entry.toString()));
			}
			if (payload.has("accountId")) {
				entry = new JSONObject(entityItemDefinitions.getJSONObject("AlternateIdentity").getString("seed"));
				entry.put("identityType", "AccountId");
				entry.put("identityNumber", payload.optString("accountId"));
				entry.put("identitySource", "SalesForce");
				entry.put("startDate", CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

				entityItems.put(new JSONObject().put("name", "AlternateIdentity_SalesForce")
						.put("entityItemDefinitionName", "AlternateIdentity").put("entry", entry.toString()));
			}
			if (payload.has("role")) {
				entry = new JSONObject(entityItemDefinitions.getJSONObject("Role").getString("seed"));
				entry.put("roleType", payload.optString("role"));
				entry.put("fromDate", CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

				entityItems.put(new JSONObject().put("name", "Role_" + payload.optString("role"))
						.put("entityItemDefinitionName", "Role").put("entry", entry.toString()));
			}

			if (payload.has("email")) {
				entry = new JSONObject(entityItemDefinitions.getJSONObject("Address").getString("seed"));
				entry.put("communicationType", "Email");
				entry.put("addressType", "Home");
				entry.put("electronicAddress", payload.optString("email"));
				entry.put("fromDate", CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

				entityItems
						.put(new JSONObject()
								.put("name", "Address_" + entry.optString("communicationType") + "_"
										+ entry.optString("addressType"))
								.put("entityItemDefinitionName", "Address").put("entry", entry.toString()));
			}

			if (payload.has("phoneNumber")) {
				entry = new JSONObject(entityItemDefinitions.getJSONObject("Address").getString("seed"));
				entry.put("communicationType", "Mobile");
				entry.put("addressType", "Home");
				String phoneNumber = payload.optString("phoneNumber");
				// A phone number with hyphens is split at them: 44-12345 gives prefix 44 and
				// number 12345. Only the first two parts are used, so 1-2-3 stores 1 and 2.
				if (phoneNumber.contains("-")) {
					entry.put("iddPrefixPhone", phoneNumber.split("-")[0]);
					entry.put("phoneNo", phoneNumber.split("-")[1]);
				} else {
					entry.put("phoneNo", phoneNumber);
				}

				entityItems
						.put(new JSONObject()
								.put("name", "Address_" + entry.optString("communicationType") + "_"
										+ entry.optString("addressType"))
								.put("entityItemDefinitionName", "Address").put("entry", entry.toString()));
			}

			entry = new JSONObject(entityItemDefinitions.getJSONObject("Lead").getString("seed"));

			// Only payload keys already present in the Lead seed are copied, all as strings
			// through optString.
			for (String key : payload.keySet()) {
				if (entry.has(key)) {
					entry.put(key, payload.optString(key));
				}
			}
			entityItems.put(new JSONObject().put("name", "Lead").put("entityItemDefinitionName", "Lead").put("entry",
					entry.toString()));

			// An empty tracking code is passed, and on success the key of the first response
			// element identifies the new lead.
			JSONObject leadResponse = storageBackendDelegate.createMultipleEntityItems("", entityDefinitionCode,
					entityItems);
			if (leadResponse.getInt("httpStatusCode") == 200) {
				return leadResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("key");
			} else {
				return "";
			}

		} catch (Exception e) {
			LOG.error("Error occured in createLead : " + e.getCause());
			return "";
		}

	}

	/**
	 * Passes straight through to the backend delete, with the reason and billing reference
	 * forwarded unchanged.
	 */
	@Override
	public JSONObject deleteProspectInLead(String entityDefinitionCode, String trackingCode, String deletedReason,
			String billingRef) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		return storageBackendDelegate.deleteEntityItem(entityDefinitionCode, trackingCode, deletedReason, billingRef);

	}

	/**
	 * Passes the whole payload to the backend delete by key, name and type, without any check of
	 * its own.
	 */
	@Override
	public JSONObject deleteCoApplicantEntityItems(JSONObject payload) throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		return storageBackendDelegate.deleteEntityItemByKeyNameAndType(payload);

	}

	/**
	 * The entityDefinitionId argument is used as the id of the item to update, and entryData
	 * replaces that item's entry.
	 */
	@Override
	public JSONObject updateCoApplicantInMetaData(String entityDefinitionId, JSONObject entryData)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		return storageBackendDelegate.updateEntityItemById(entityDefinitionId, entryData.toString());
	
	}
	/**
	 * Appends each id in responseList to ResponseValues of every action whose UserActionIdentifier
	 * matches. The UserAction entry is written back even when nothing matched. Backend exceptions
	 * map to ERR_79015, OnBoardingException keeps its code, and anything else becomes ERR_71000.
	 */
	@Override
	public JSONObject updateUserActionResponse(String entityDefintionCode, String applicationId,ArrayList<String> responseList,String userActionIdentifier) throws DBPApplicationException, Exception {
		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);
			JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId, "UserAction");
			if (getResponse.has("opstatus") && getResponse.getInt("opstatus") != 0) {
				String errorcode = ErrorCodeEnum.ERR_75604.getErrorCodeAsString();
				String errMsg = "Unable to fetch UserAction for "+ applicationId;
				throw new OnBoardingException(errorcode, errMsg);
			}
			getResponse = getResponse.getJSONArray("entityItems").getJSONObject(0);

			String entityItemId=	getResponse.optString("id");
			JSONObject entry = new JSONObject(getResponse.optString("entry"));

			JSONArray userActions = entry.optJSONArray("UserActions");
			for (int index = 0; index < userActions.length(); index++) {

				if ((userActions.getJSONObject(index).optString("UserActionIdentifier")).equals(userActionIdentifier)) {
					LOG.debug("Found userActionIdentifier in ODMS--" + userActions.getJSONObject(index).optString("UserActionIdentifier"));
					JSONObject docResponse = new JSONObject();
					JSONArray responseArray = new JSONArray();
					// ActionMetaData must exist on a matching action. A missing or empty Response
					// starts a new object, while an existing one is extended in place, e.g. [d1]
					// plus [d2, d3] gives [d1, d2, d3].
					if ( userActions.getJSONObject(index).optJSONObject("ActionMetaData").optJSONObject("Response")!=null && userActions.getJSONObject(index).optJSONObject("ActionMetaData").optJSONObject("Response").length()!= 0) {
						docResponse = userActions.getJSONObject(index).optJSONObject("ActionMetaData").optJSONObject("Response");
						responseArray = docResponse.optJSONArray("ResponseValues");
						if (responseArray == null) {
							responseArray = new JSONArray();
						}

					} else {
						docResponse=new JSONObject();
					}
					for (String docID : responseList) {
						responseArray.put(docID);
					}
					LOG.debug("Docresponse after --" + docResponse.toString());
					docResponse.put("ResponseValues", responseArray);
					userActions.getJSONObject(index).optJSONObject("ActionMetaData").put("Response", docResponse);
				}
			}
			entry.put("UserActions", userActions);
			JSONObject userResObj = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
			return userResObj;
		}
		catch(DBPApplicationException de){
			LOG.error(de.getMessage());
			String errorcode = ErrorCodeEnum.ERR_79015.getErrorCodeAsString();
			String errMsg = CommonUtils.getDBPApplicationException(de);
			OnBoardingException onBoardingException = new OnBoardingException(errorcode, errMsg);						
			throw onBoardingException;
		}
		catch(OnBoardingException oe)
		{
			LOG.error(oe.getMessage());
			throw new OnBoardingException(oe.getErrorCode(),oe.getErrorMessage());

		}
		catch (Exception e) {
			LOG.error(e.getMessage());
			throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		} 
	}
	


	/**
	 * Updates one existing lead item chosen by entityItemName, and each payload key applies only
	 * to its own item. Email goes to Address_Email_Home, MobileNumber to Address_Mobile_Home, and
	 * FirstName with LastName and DateOfBirth to Lead. Any other combination writes the entry back
	 * unchanged.
	 */
	@Override
	public JSONObject updateLeadData(String entityDefintionCode, String applicationId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		/* Update LeadData */
		JSONObject getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, applicationId,
				entityItemName);
		String entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
		JSONObject entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));
		if (payload.has("Email") && entityItemName.equalsIgnoreCase("Address_Email_Home")) {
			entry.put("electronicAddress", payload.optString("Email"));
		}

		if (payload.has("MobileNumber") && entityItemName.equalsIgnoreCase("Address_Mobile_Home")) {
			// MobileCountryCode defaults to empty through optString, so sending MobileNumber alone
			// clears the stored prefix.
			entry.put("iddPrefixPhone", payload.optString("MobileCountryCode"));
			entry.put("phoneNo", payload.optString("MobileNumber"));
		}

		if (payload.has("FirstName") && entityItemName.equalsIgnoreCase("Lead")) {
			entry.put("firstName", payload.optString("FirstName"));
			entry.put("lastName", payload.optString("LastName"));
			entry.put("dateOfBirth", payload.optString("DateOfBirth"));
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());

		return response;

	}

	/**
	 * All address fields are overwritten from the payload, with absent keys stored as empty
	 * strings, and communicationType is set to Physical. On HTTP 200 the response id becomes
	 * leadId.
	 */
	@Override
	public JSONObject updateAddressInfoLeadData(String entityDefintionCode, String leadId, JSONObject payload,
			String entityItemName) throws DBPApplicationException, Exception {
		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		/* If existing entity */
		JSONObject getResponse = new JSONObject();
		String entityItemId = null;
		JSONObject entry = new JSONObject();
		// EntityId only chooses this branch; the item is then found by entityItemName, not by the
		// id value. Without EntityId a new Address item of that name is created.
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItem(entityDefintionCode, leadId, entityItemName);
			entityItemId = getResponse.getJSONArray("entityItems").getJSONObject(0).getString("id");
			entry = new JSONObject(getResponse.getJSONArray("entityItems").getJSONObject(0).getString("entry"));

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefintionCode, leadId,
					entityItemName, "Address", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());

			entityItemId = getResponse.get("id").toString();
			entry = new JSONObject(getResponse.getString("entry"));

		}

		entry.put("communicationType", "Physical");
		entry.put("buildingName", payload.optString("AddressLine1"));
		entry.put("streetName", payload.optString("AddressLine2"));
		entry.put("countrySubdivision", payload.optString("State"));
		entry.put("postalOrZipCode", payload.optString("Zipcode"));
		entry.put("countryCode", payload.optString("Country"));
		entry.put("town", payload.optString("City"));
		

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", leadId);
		}
		return response;
	}

	/**
	 * Identical to getApplication: it returns the entityItems array of getAllEntities and throws
	 * if the key is absent.
	 */
	@Override
	public JSONArray getLeadEntityItems(String entityDefinitionCode, String trackingCode)
			throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);

		JSONObject entityItems = storageBackendDelegate.getAllEntities(entityDefinitionCode, trackingCode);

		return entityItems.getJSONArray("entityItems");
	}

	/**
	 * Adds an alternate-identity item of type AccountId with the given account id to an existing
	 * lead. It returns the entityItemGroup id from the create response, or null when that is
	 * absent or any exception occurred; errors are only logged.
	 */
	@Override
	public String updateSalesForceEventLeadMSData(String leadEntityDefinitionCode, String trackingCode,
			String sfdcAccountId) {
		JSONObject leadResponse = new JSONObject();
		String response = null;

		try {
			StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(StorageBackendDelegate.class);

			JSONObject entry = new JSONObject();

			entry = new JSONObject();
			entry.put("identityType", "AccountId");
			entry.put("identityNumber", sfdcAccountId);
			entry.put("identitySource", "SalesForce");
			entry.put("startDate", CommonUtils.getFormattedTimeStamp(new Date(), "yyyy-MM-dd"));

			leadResponse = storageBackendDelegate.createEntityItem(leadEntityDefinitionCode, trackingCode,
					"AlternateIdentity_SalesForce", "AlternateIdentity", entry.toString());

			// The id is read from entityItemGroup in the create response, unlike other creators
			// that read standardEntityWithKeyIdResponses.
			if (leadResponse.optJSONObject("entityItemGroup") != null) {
				response = leadResponse.optJSONObject("entityItemGroup").optString("id");
			}

		} catch (Exception e) {

			LOG.error("Error occured in update event : " + e.getCause());

		}

		return response;

	}

	/**
	 * Upserts a PersonalInfo item named by Classification instead of a profile id, e.g.
	 * PersonalInfo_Company, using the same merge onto existing entry keys as createPersonalInfo.
	 */
	@Override
	public JSONObject createCompanyProfile(String entityDefCode, String applicationId, JSONObject payload,
			String partyId) throws DBPApplicationException, Exception {

		StorageBackendDelegate storageBackendDelegate = (StorageBackendDelegate) DBPAPIAbstractFactoryImpl
				.getBackendDelegate(StorageBackendDelegate.class);
		JSONObject getResponse = new JSONObject();
		// Classification is read before the branch, so it is required even when EntityId selects
		// an existing item.
		String Classification =payload.get("Classification").toString();
		if (payload.has("EntityId")) {
			getResponse = storageBackendDelegate.getEntityItemById(payload.getString("EntityId").toString());

		} else {

			JSONObject createResponse = storageBackendDelegate.createEntityItem(entityDefCode, applicationId,
					"PersonalInfo_" + Classification, "PersonalInfo", "");
			getResponse = storageBackendDelegate.getEntityItemById(
					createResponse.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).get("id").toString());
		}

		String entityItemId = getResponse.get("id").toString();
		JSONObject entry = new JSONObject(getResponse.getString("entry"));
		String names[] = JSONObject.getNames(entry);
		for (String field : names) {
			if (payload.has(field)) {
				entry.put(field, payload.getString(field));
			}
		}

		JSONObject response = storageBackendDelegate.updateEntityItemById(entityItemId, entry.toString());
		if (response.getInt("httpStatusCode") == 200) {
			response.put("id", applicationId);
		}

		return response;

	}
	
}
