/*
 * Turns each storage request into a flat map of string parameters and runs one named operation of
 * the storage service, parsing the text answer into a JSONObject. Most methods start from
 * itemParams, which fills entityDefinitionCode, key and name, then add entries such as entry, type
 * or version. invoke is the single way out: it builds the executor call, logs the raw answer at
 * debug level and parses it. The asynchronous update reuses the synchronous one on the executor
 * from OnboardingThreadExecutor.
 */
package com.fendenor.storage.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.OnboardingThreadExecutor;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reaches the data storage through the DataStorageAPIs service. Parameters are named after what
 * the callers pass (entity definition code, application key, item name ...), not after the
 * interface's parameter names; answers are the storage's JSON as it gave them.
 */
public class StorageBackendDelegateImpl implements StorageBackendDelegate {

	private static final Logger logger = LogManager.getLogger(StorageBackendDelegateImpl.class);

	@Override
	public JSONObject createEntityItem(String entityName, String itemName, String itemType, String itemDescription,
			String JsonArg) throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(entityName, itemName, itemType);
		params.put("entityItemDefinitionName", itemDescription);
		params.put("entry", JsonArg);
		return invoke("createEntityItem", params);
	}

	@Override
	public JSONObject createEntityItem(String entityName, String itemName, String itemType, String itemDescription,
			String jsonArg, String version) throws DBPApplicationException, Exception {
		// Unlike the five-argument form, the fifth argument goes out as userType and the last as
		// entry, e.g. (E, N, T, D, J, V) sends key N, name T, entityItemDefinitionName D, userType
		// J, entry V.
		Map<String, Object> params = itemParams(entityName, itemName, itemType);
		params.put("entityItemDefinitionName", itemDescription);
		params.put("userType", jsonArg);
		params.put("entry", version);
		return invoke("createEntityItem", params);
	}

	@Override
	public JSONObject getEntityItem(String entityName, String itemId, String version)
			throws DBPApplicationException, Exception {
		// The item id is sent as key and version as name; a null version leaves name out of the
		// request.
		return invoke("getEntityItem", itemParams(entityName, itemId, version));
	}

	@Override
	public JSONObject getEntityItemByNameType(String dataTableName, String itemName, String itemType, String version)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(dataTableName, itemName, itemType);
		params.put("type", version);
		return invoke("getEntityItemByNameType", params);
	}

	@Override
	public JSONObject updateEntityItem(String entityName, String itemId, String itemName, String itemType,
			String jsonArg) throws DBPApplicationException, Exception {
		// Item id becomes key and item name becomes name; only this overload sends a type, the
		// four-argument form sends none.
		Map<String, Object> params = itemParams(entityName, itemId, itemName);
		params.put("type", itemType);
		params.put("entry", jsonArg);
		return invoke("updateEntityItem", params);
	}

	@Override
	public JSONObject updateEntityItem(String entityName, String itemId, String itemName, String jsonArg)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(entityName, itemId, itemName);
		params.put("entry", jsonArg);
		return invoke("updateEntityItem", params);
	}

	@Override
	public JSONObject getAllEntities(String extensions, String membershipId) throws DBPApplicationException {
		// Sends extensions as entityDefinitionCode and membershipId as key, with no name; a null
		// membershipId leaves key out as well.
		return invoke(OnboardingServices.GET_ALL_ENTITY_ITEMS.getOperationName(),
				itemParams(extensions, membershipId, null));
	}

	@Override
	public JSONObject getEntityItemByName(String entityName, String itemName, String version)
			throws DBPApplicationException, Exception {
		return invoke("getEntityItemByName", itemParams(entityName, itemName, version));
	}

	@Override
	public JSONObject getEntityItemByKeyNameVersionType(String key, String itemName, String version, String type,
			String Configuration) throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(key, itemName, version);
		// itemParams has already put version under name; the fourth and fifth arguments then go
		// out as version and type, e.g. (K, N, V, T, C) sends key N, name V, version T, type C.
		params.put("version", type);
		params.put("type", Configuration);
		return invoke("getEntityItemByKeyNameVersionType", params);
	}

	@Override
	public JSONObject updateEntityItemName(String itemId, String itemName) throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", itemId);
		params.put("name", itemName);
		return invoke("updateEntityItemName", params);
	}

	@Override
	public JSONArray searchApplicationsForPartyId(String entityDefinitionCode, String partyId)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(entityDefinitionCode, null, null);
		params.put("partyId", partyId);
		JSONArray applications = invoke(OnboardingServices.SEARCH_EXTRACT_QUERY.getOperationName(), params)
				.optJSONArray("applications");
		// optJSONArray gives null when applications is missing or not an array, and that case
		// becomes an empty array, so callers can iterate without a null check.
		return applications != null ? applications : new JSONArray();
	}

	@Override
	public JSONObject createDocumentEntityItem(String entityName, String fileName, String contentType,
			String documentDirectory, String configuration, String description)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = itemParams(entityName, fileName, contentType);
		params.put("entityItemDefinitionName", documentDirectory);
		params.put("entry", configuration);
		params.put("type", description);
		return invoke("createDocumentEntityItem", params);
	}

	@Override
	public JSONObject createMultipleEntityItems(String entityName, String itemType, JSONArray itemList)
			throws DBPApplicationException, Exception {
		// itemType fills entityDefinitionCode and entityName fills key, the reverse of the order
		// the arguments come in.
		Map<String, Object> params = itemParams(itemType, entityName, null);
		// The list travels as its JSON text; a null itemList throws here before any call is made.
		params.put("entityItems", itemList.toString());
		return invoke(OnboardingServices.CREATE_MULTIPLE_ENTITY_ITEMS.getOperationName(), params);
	}

	@Override
	public JSONObject deleteEntityItem(String entityName, String itemId, String itemName, String type)
			throws DBPApplicationException, Exception {
		// itemName is sent as deletedReason and type as billingRef; no name parameter is sent.
		Map<String, Object> params = itemParams(entityName, itemId, null);
		params.put("deletedReason", itemName);
		params.put("billingRef", type);
		return invoke("deleteEntityItem", params);
	}

	@Override
	public JSONObject getEntityItemById(String itemId) throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", itemId);
		return invoke("getEntityItemById", params);
	}

	@Override
	public JSONObject updateEntityItemById(String entityName, String entityDefinitionKeyValueJson)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", entityName);
		params.put("entry", entityDefinitionKeyValueJson);
		return invoke("updateEntityItemById", params);
	}

	@Override
	public JSONObject deleteEntityItemByKeyNameAndType(JSONObject deleteCondition)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Each key of the condition becomes one request parameter; optString turns numbers and
		// nested values into their text and a JSON null into an empty string.
		for (String key : deleteCondition.keySet()) {
			params.put(key, deleteCondition.optString(key));
		}
		return invoke("deleteEntityItemByKeyNameAndType", params);
	}

	@Override
	public JSONObject getEntityDefinition(String entityDefinitionType) throws DBPApplicationException, Exception {
		return invoke(OnboardingServices.GET_ENTITY_DEFINITION.getOperationName(),
				itemParams(entityDefinitionType, null, null));
	}

	@Override
	public void updateEntityItemByIdAsynchronously(String entityName, String entityDefinitionKeyValueJson)
			throws DBPApplicationException, Exception {
		// Returns once the task is handed to the executor; the update's answer is discarded and a
		// failure inside the task is only logged, so the caller never sees it.
		OnboardingThreadExecutor.getExecutor().execute(() -> {
			try {
				updateEntityItemById(entityName, entityDefinitionKeyValueJson);
			} catch (Exception e) {
				logger.error("Error in updateEntityItemByIdAsynchronously : " + e.getMessage(), e);
			}
		});
	}

	@Override
	public JSONObject getEntityItemGroup(String groupId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);
		return invoke("getEntityItemGroup", params);
	}

	/**
	 * entityDefinitionCode is always put, even when null; key and name are put only when non-null,
	 * so a null leaves the parameter out instead of sending it empty. Example: itemParams(C, I,
	 * null) gives {entityDefinitionCode=C, key=I}.
	 */
	private Map<String, Object> itemParams(String entityDefinitionCode, String key, String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityDefinitionCode", entityDefinitionCode);
		if (key != null) {
			params.put("key", key);
		}
		if (name != null) {
			params.put("name", name);
		}
		return params;
	}

	private JSONObject invoke(String operationId, Map<String, Object> params) throws DBPApplicationException {
		// Every operation uses the service id of GET_ALL_ENTITY_ITEMS, so all of them reach the
		// same storage service and only the operation id varies.
		String response = DBPServiceExecutorBuilder.builder()
				.withServiceId(OnboardingServices.GET_ALL_ENTITY_ITEMS.getServiceName()).withOperationId(operationId)
				.withRequestParameters(params).build().getResponse();
		logger.debug("DataStorage " + operationId + " response " + response);
		// An answer that is not JSON object text makes this constructor throw an unchecked
		// JSONException, not DBPApplicationException.
		return new JSONObject(response);
	}
}
