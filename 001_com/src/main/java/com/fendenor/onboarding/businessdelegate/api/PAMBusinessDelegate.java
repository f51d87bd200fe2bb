/*
 * Declares process-instance operations. One call starts a process from a definition key, entry
 * point, attachment id and a flow-parameter String and returns a String. The others signal,
 * inspect, abort or list awaiting signals for instances by id. Every method declares both
 * DBPApplicationException and Exception, so callers must catch Exception.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PAMBusinessDelegate extends BusinessDelegate {

	/**
	 * flowParameters is a single String rather than a map, so callers must encode every parameter
	 * into one value.
	 */
	public String startPAMProcess(String processDefinitionEntityKey, String flowEntryPoint, String attachmentId,

			String flowParameters) throws DBPApplicationException, Exception;

	public String invokeSignalForProcessInstance(String processInstanceId, String tasksignal, String attachmentId,

			String flowNumber, String fileName) throws DBPApplicationException, Exception;

	/**
	 * Details and abort both take the instance id with a version number as Strings.
	 */
	public JSONObject getProcessInstanceDetails(String procressInstanceId, String versionNumber)

			throws DBPApplicationException, Exception;

	public JSONObject abortProcessInstance(String procressInstanceId, String versionNumber)

			throws DBPApplicationException, Exception;

	/**
	 * Returns a JSONArray, not a JSONObject, filtered by a status String.
	 */
	public JSONArray getAwaitingSignalForProcessInstance(String processInstanceId, String status) throws DBPApplicationException, Exception;

	/**
	 * Several instance ids arrive in one String rather than a collection. The signature fixes no
	 * separator.
	 */
	public JSONObject abortMultipleProcessInstances(String processInstanceIds,
			String processStatusIntId) throws DBPApplicationException, Exception;

}
