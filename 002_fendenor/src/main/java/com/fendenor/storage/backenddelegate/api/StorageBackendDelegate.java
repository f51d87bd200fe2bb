/*
 * Declares the contract for a backend delegate whose operations create, read, update and delete
 * named, typed entity items, fetch entity definitions and item groups, and search applications by
 * party. Each call takes plain strings or org.json values; all return a JSONObject except the
 * party search, which returns a JSONArray, and the asynchronous update, which returns nothing.
 */
package com.fendenor.storage.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface StorageBackendDelegate extends BackendDelegate {

	/**
	 * Overload without a version argument; the next declaration takes the same fields plus a
	 * version string.
	 */
	public JSONObject createEntityItem(String entityName, String itemName, String itemType, String itemDescription,
			String JsonArg) throws DBPApplicationException, Exception;

	public JSONObject createEntityItem(String entityName, String itemName, String itemType, String itemDescription,
			String jsonArg, String version) throws DBPApplicationException, Exception;

	public JSONObject getEntityItem(String entityName, String itemId, String version)
			throws DBPApplicationException, Exception;

	JSONObject getEntityItemByNameType(String dataTableName, String itemName, String itemType, String version)
			throws DBPApplicationException, Exception;

	/**
	 * Overload that also takes an item type; the four-argument form below omits it.
	 */
	public JSONObject updateEntityItem(String entityName, String itemId, String itemName, String itemType,
			String jsonArg) throws DBPApplicationException, Exception;

	public JSONObject updateEntityItem(String entityName, String itemId, String itemName, String jsonArg)
			throws DBPApplicationException, Exception;

	/**
	 * The only method here that declares DBPApplicationException alone, so callers need not handle
	 * the broader Exception.
	 */
	public JSONObject getAllEntities(String extensions, String membershipId) throws DBPApplicationException;

	public JSONObject getEntityItemByName(String entityName, String itemName,String version) throws DBPApplicationException, Exception;

	public JSONObject getEntityItemByKeyNameVersionType(String key, String itemName, String version, String type,
			String Configuration) throws DBPApplicationException, Exception;

	public JSONObject updateEntityItemName(String itemId, String itemName)
			throws DBPApplicationException, Exception;

	public JSONArray searchApplicationsForPartyId(String entityDefinitionCode, String partyId)
			throws DBPApplicationException, Exception;

	public JSONObject createDocumentEntityItem(String entityName, String fileName, String contentType,
			String documentDirectory, String configuration, String description)
			throws DBPApplicationException, Exception;

	/**
	 * Takes the whole batch as one JSONArray under a shared entity name and item type, and returns
	 * a single JSONObject rather than one per item.
	 */
	public JSONObject createMultipleEntityItems(String entityName, String itemType, JSONArray itemList)
			throws DBPApplicationException, Exception;

	public JSONObject deleteEntityItem(String entityName, String itemId, String itemName, String type)
			throws DBPApplicationException, Exception;

	JSONObject getEntityItemById(String itemId) throws DBPApplicationException, Exception;
	
	JSONObject updateEntityItemById(String entityName, String entityDefinitionKeyValueJson)
			throws DBPApplicationException, Exception;

	/**
	 * Takes its match criteria as one JSONObject instead of separate string parameters.
	 */
	public JSONObject deleteEntityItemByKeyNameAndType(JSONObject deleteCondition)
			throws DBPApplicationException, Exception;

	public JSONObject getEntityDefinition(String entityDefinitionType) throws DBPApplicationException, Exception;
	
	/**
	 * Takes the same two arguments as updateEntityItemById but returns void, so the caller gets no
	 * result object back.
	 */
	public void updateEntityItemByIdAsynchronously(String entityName, String entityDefinitionKeyValueJson)
			throws DBPApplicationException, Exception;

	/**
	 * Declares only the general Exception, not DBPApplicationException.
	 */
	public JSONObject getEntityItemGroup(String groupId) throws Exception;

}
