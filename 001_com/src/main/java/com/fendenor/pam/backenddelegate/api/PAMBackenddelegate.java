/*
 * Declares the process-engine calls: start a process for an application, signal or inspect a
 * running instance, list the signals it waits for, and abort one or several instances, each within
 * a container id.
 */
package com.fendenor.pam.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PAMBackenddelegate extends BackendDelegate {

	/**
	 * The implementation returns either the new instance id or the engine's error text, in the
	 * same String.
	 */
	String startPAMProcess(String processId, String containerId, String applicationId, String entityDefinitionCode)
			throws DBPApplicationException, Exception;

	String invokeSignalForProcessInstance(String signalName, String processInstanceId, String containerId,
			String applicationId, String entityDefinitionCode) throws DBPApplicationException, Exception;

	JSONObject getProcessInstanceDetails(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception;

	JSONObject abortProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception;

	/**
	 * In the implementation this is never null: it is an empty array when the engine names no
	 * signals.
	 */
	JSONArray getAwaitingSignalForProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception;

	/**
	 * processInstanceIds is a single string, passed on as one request parameter without splitting.
	 */
	JSONObject abortMultipleProcessInstances(String processInstanceIds, String containerId)
			throws DBPApplicationException, Exception;

}
