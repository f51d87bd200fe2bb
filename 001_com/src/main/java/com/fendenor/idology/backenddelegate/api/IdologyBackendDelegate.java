/*
 * Declares two calls against an identity verification backend: one runs verification and one
 * checks verification responses. Each takes a request map and returns JSON.
 */
package com.fendenor.idology.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import java.util.HashMap;

import org.json.JSONObject;

public interface IdologyBackendDelegate extends BackendDelegate {

	JSONObject executeIDV(HashMap<String, Object> request) throws DBPApplicationException;

	JSONObject verifyIDVResponses(HashMap<String, Object> request) throws DBPApplicationException;

}
