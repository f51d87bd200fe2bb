/*
 * Builds parameter maps for the process-engine operations and sends them through
 * OnboardingServices constants, returning the engine's JSON or response text. processParams() puts
 * the containerId that every call carries. It adds processInstanceId only for calls aimed at one
 * instance; the start and bulk-abort calls pass null, so no instance key is sent. Each method then
 * adds its own keys and calls the matching constant with a null request.
 */
package com.fendenor.pam.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.pam.backenddelegate.api.PAMBackenddelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reaches the process engine through the PAMServices operations named in OnboardingServices.
 */
public class PAMBackenddelegateImpl implements PAMBackenddelegate {

	/**
	 * Answers the new process instance id, or the engine's error message when none was given.
	 */
	@Override
	public String startPAMProcess(String processId, String containerId, String applicationId,
			String entityDefinitionCode) throws DBPApplicationException, Exception {
		Map<String, Object> params = processParams(null, containerId);
		params.put("processId", processId);
		params.put("applicationId", applicationId);
		params.put("entityDefinitionCode", entityDefinitionCode);
		JSONObject response = OnboardingServices.START_PAM_PROCESS.invokeServiceAndGetJSON(null, params);
		// get(...).toString() turns a numeric id into its digits, e.g. {"processInstanceId": 42}
		// gives "42". Without that key the errmsg text comes back in its place, or "" when the
		// engine gave neither.
		return response.has("processInstanceId") ? response.get("processInstanceId").toString()
				: response.optString("errmsg");
	}

	@Override
	public String invokeSignalForProcessInstance(String signalName, String processInstanceId, String containerId,
			String applicationId, String entityDefinitionCode) throws DBPApplicationException, Exception {
		Map<String, Object> params = processParams(processInstanceId, containerId);
		params.put("signalName", signalName);
		params.put("applicationId", applicationId);
		params.put("entityDefinitionCode", entityDefinitionCode);
		// Unlike the other calls, this returns the raw response text rather than parsed JSON.
		return OnboardingServices.RESUME_PAM_PROCESS.invokeService(null, params);
	}

	@Override
	public JSONObject getProcessInstanceDetails(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		return OnboardingServices.GET_PAM_PROCESS_DETAILS.invokeServiceAndGetJSON(null,
				processParams(processInstanceId, containerId));
	}

	@Override
	public JSONObject abortProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		return OnboardingServices.ABORT_PAM_PROCESS.invokeServiceAndGetJSON(null,
				processParams(processInstanceId, containerId));
	}

	@Override
	public JSONArray getAwaitingSignalForProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		JSONObject response = OnboardingServices.GET_AWAITING_SIGNAL.invokeServiceAndGetJSON(null,
				processParams(processInstanceId, containerId));
		// optJSONArray gives null when signalNames is missing or not an array. Example:
		// {"signalNames": "x"} yields an empty JSONArray.
		JSONArray signalNames = response.optJSONArray("signalNames");
		return signalNames != null ? signalNames : new JSONArray();
	}

	@Override
	public JSONObject abortMultipleProcessInstances(String processInstanceIds, String containerId)
			throws DBPApplicationException, Exception {
		Map<String, Object> params = processParams(null, containerId);
		// The ids go in exactly as the caller joined them; nothing here splits or checks them.
		params.put("processInstanceIds", processInstanceIds);
		return OnboardingServices.ABORT_MULTIPLE_PAM_PROCESS.invokeServiceAndGetJSON(null, params);
	}

	/**
	 * A null processInstanceId leaves the key out instead of sending an empty value. containerId
	 * is always put, even when null, which HashMap allows.
	 */
	private Map<String, Object> processParams(String processInstanceId, String containerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (processInstanceId != null) {
			params.put("processInstanceId", processInstanceId);
		}
		params.put("containerId", containerId);
		return params;
	}
}
