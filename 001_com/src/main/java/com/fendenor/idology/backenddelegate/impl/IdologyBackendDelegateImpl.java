/*
 * Both calls hand the caller's map straight to the platform service executor under the
 * IdologyServices service, with the method's own name as the operation id, and parse the reply
 * into a JSONObject; no auth token or extra parameters are added.
 */
package com.fendenor.idology.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.idology.backenddelegate.api.IdologyBackendDelegate;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the identity-check request map unchanged to the vendor service and answers its JSON.
 */
public class IdologyBackendDelegateImpl implements IdologyBackendDelegate {

	@Override
	public JSONObject executeIDV(HashMap<String, Object> request) throws DBPApplicationException {
		return invoke("executeIDV", request);
	}

	@Override
	public JSONObject verifyIDVResponses(HashMap<String, Object> request) throws DBPApplicationException {
		return invoke("verifyIDVResponses", request);
	}

	private JSONObject invoke(String operationId, HashMap<String, Object> request) throws DBPApplicationException {
		// A reply that is not a JSON object makes the JSONObject constructor throw an unchecked
		// JSONException, which then reaches the caller.
		String response = DBPServiceExecutorBuilder.builder().withServiceId("IdologyServices")
				.withOperationId(operationId).withRequestParameters(request).build().getResponse();
		return new JSONObject(response);
	}
}
