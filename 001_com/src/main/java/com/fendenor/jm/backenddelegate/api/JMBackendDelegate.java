/*
 * Declares the form-engine calls: createApplication starts an application from a form code, the
 * get, update and submit calls name an existing one by form code and tracking code with a request
 * key and session id, and createWorkspaceTask takes a JSON task.
 */
package com.fendenor.jm.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONObject;

public interface JMBackendDelegate extends BackendDelegate {

	JSONObject createApplication(String formCode) throws DBPApplicationException, Exception;

	JSONObject getApplication(String formCode, String trackingCode, String saveChallengeAnswer, String requestKey,
			String jSessionId) throws DBPApplicationException, Exception;

	JSONObject updateApplication(String formCode, String trackingCode, String formJson, String requestKey,
			String jSessionId) throws DBPApplicationException, Exception;

	JSONObject submitApplication(String formCode, String trackingCode, String formJson, String requestKey,
			String jSessionId) throws DBPApplicationException, Exception;

	JSONObject createWorkspaceTask(JSONObject workspaceTask) throws DBPApplicationException, Exception;

}
