/*
 * Declares storage operations that write or read application data, each addressed by a service
 * name and an entity name and exchanging JSON objects. Only the collateral lookup differs, taking
 * a parameter map instead. Every method may throw DBPApplicationException or any other Exception,
 * so callers must handle both.
 */
package com.fendenor.onboarding.product.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface StorageBusinessDelegate extends BusinessDelegate {

	/**
	 * Unlike the other writes, this one also receives the applicant id and the live request
	 * alongside the JSON input.
	 */
	public JSONObject updateMetaData(String serviceName, String entityName, JSONObject input, String applicantId, DataControllerRequest request) throws DBPApplicationException, Exception;
	
	public JSONObject createProductSelectionInfo(String serviceName,String entityName, JSONObject payload, String channel) throws DBPApplicationException, Exception;
	
	public JSONObject getSection(String serviceName,String entityName, String applicationId) throws DBPApplicationException, Exception;
	
	/**
	 * Takes a JSONArray, so several items of one entity are sent in a single call.
	 */
	public  JSONObject createMultipleEntityItems(String serviceName, String entityName, JSONArray items) throws DBPApplicationException, Exception ;
	
	public JSONObject createFundingPosition(String serviceName, String entityName, JSONObject payload) throws DBPApplicationException, Exception;
	
	public JSONObject createCollateral(String serviceName, String entityName, JSONObject payload) throws DBPApplicationException, Exception;
	
	public JSONObject updateProductSelection(String serviceName, String entityName, JSONObject payload) throws DBPApplicationException, Exception;
	
	public JSONObject getCollateral(Map<String, Object> params) throws DBPApplicationException, Exception;
}
