/*
 * Each operation puts its arguments into a parameter map and sends it through one private invoke.
 * That invoke targets the service named by the GETTRANSACTION constant, logs the raw reply at
 * debug level and parses it into a JSONObject. The get, update and submit calls share the four
 * identifying parameters from formParams and add one field each. Only updateApplication inspects
 * the reply, and createWorkspaceTask flattens its JSON input into string parameters.
 */
package com.fendenor.jm.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.jm.backenddelegate.api.JMBackendDelegate;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Reaches the form engine through the JMRestAPIs service.
 */
public class JMBackendDelegateImpl implements JMBackendDelegate {

	private static final Logger logger = LogManager.getLogger(JMBackendDelegateImpl.class);

	@Override
	public JSONObject createApplication(String formCode) throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("formCode", formCode);
		return invoke("createApplication", params);
	}

	@Override
	public JSONObject getApplication(String formCode, String trackingCode, String saveChallengeAnswer,
			String requestKey, String jSessionId) throws DBPApplicationException, Exception {
		Map<String, Object> params = formParams(formCode, trackingCode, requestKey, jSessionId);
		params.put("saveChallengeAnswer", saveChallengeAnswer);
		return invoke("getApplication", params);
	}

	@Override
	public JSONObject updateApplication(String formCode, String trackingCode, String formJson, String requestKey,
			String jSessionId) throws DBPApplicationException, Exception {
		Map<String, Object> params = formParams(formCode, trackingCode, requestKey, jSessionId);
		params.put("formJson", formJson);
		// A missing opstatus counts as 0, so the reply passes through unchanged; any other value,
		// for example 1, replaces it with an empty object and the reply's contents are dropped.
		JSONObject response = invoke("updateApplication", params);
		// callers take an empty answer as a failed update
		return response.optInt("opstatus", 0) != 0 ? new JSONObject() : response;
	}

	@Override
	public JSONObject submitApplication(String formCode, String trackingCode, String formJson, String requestKey,
			String jSessionId) throws DBPApplicationException, Exception {
		Map<String, Object> params = formParams(formCode, trackingCode, requestKey, jSessionId);
		params.put("formJson", formJson);
		return invoke("submitApplication", params);
	}

	@Override
	public JSONObject createWorkspaceTask(JSONObject workspaceTask) throws DBPApplicationException, Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Each value is turned into text with optString, so a number 5 becomes "5" and a nested
		// object becomes its JSON text; keys keep their names.
		for (String key : workspaceTask.keySet()) {
			params.put(key, workspaceTask.optString(key));
		}
		return invoke("createWorkspaceTask", params);
	}

	/**
	 * Every key is always written, even when its value is null, and the map is new on each call,
	 * so callers can add their own field to it.
	 */
	private Map<String, Object> formParams(String formCode, String trackingCode, String requestKey,
			String jSessionId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("formCode", formCode);
		params.put("trackingCode", trackingCode);
		params.put("requestKey", requestKey);
		params.put("JSESSIONID", jSessionId);
		return params;
	}

	private JSONObject invoke(String operationId, Map<String, Object> params) throws DBPApplicationException {
		String response = DBPServiceExecutorBuilder.builder()
				.withServiceId(OnboardingServices.GETTRANSACTION.getServiceName()).withOperationId(operationId)
				.withRequestParameters(params).build().getResponse();
		logger.debug("JM " + operationId + " response " + response);
		return new JSONObject(response);
	}
}
