/*
 * Both lookups build a request map that holds only the OData $filter. They send it with the
 * caller's Fabric auth token through the platform service executor and parse the reply text into a
 * JSONObject. The two public methods differ only in the operation id they pass.
 */
package com.fendenor.dbxdb.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.dbxdb.backenddelegate.api.DBXDBBackenddelegate;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the customer and backendidentifier tables of DBXDBServices; the id argument is an OData
 * filter (for example "id eq A or id eq B ").
 */
public class DBXDBBackenddelegateImpl implements DBXDBBackenddelegate {

	@Override
	public JSONObject getdbxCustomer(String id, String authToken) throws DBPApplicationException, Exception {
		return invoke("dbxdb_customer_get", id, authToken);
	}

	/**
	 * Takes the token first and the filter second, the reverse of getdbxCustomer, so swapping the
	 * arguments sends the token as the filter.
	 */
	@Override
	public JSONObject getdbxBackendIdentifierByCustomerId(String authToken, String id)
			throws DBPApplicationException, Exception {
		return invoke(OnboardingServices.BACKENDIDENTIFIER_GET.getOperationName(), id, authToken);
	}

	private JSONObject invoke(String operationId, String filter, String authToken) throws DBPApplicationException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("$filter", filter);
		// The service id comes from the BACKENDIDENTIFIER_GET constant for both operations; only
		// the operation id varies between the two lookups.
		String response = DBPServiceExecutorBuilder.builder()
				.withServiceId(OnboardingServices.BACKENDIDENTIFIER_GET.getServiceName()).withOperationId(operationId)
				.withRequestParameters(params).withFabricAuthToken(authToken).build().getResponse();
		return new JSONObject(response);
	}
}
