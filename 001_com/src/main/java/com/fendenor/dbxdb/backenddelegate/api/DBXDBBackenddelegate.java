/*
 * Declares two lookups against a backend: one fetches a customer by id, the other fetches that
 * customer's backend identifier. Both take an auth token and return JSON.
 */
package com.fendenor.dbxdb.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONObject;

public interface DBXDBBackenddelegate extends BackendDelegate {
	JSONObject getdbxCustomer(String id, String authToken)
			throws DBPApplicationException, Exception;

	JSONObject getdbxBackendIdentifierByCustomerId(String authToken, String id)
			throws DBPApplicationException, Exception;

}
