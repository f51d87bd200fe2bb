/*
 * Passes process-management requests straight through to a backend delegate, keeping no state of
 * its own between calls. Each method looks up PAMBackenddelegate from DBPAPIAbstractFactoryImpl
 * when it is called, forwards its arguments in the same order and returns the delegate's result
 * unchanged. Starting a process and signalling an instance return Strings, the detail and abort
 * calls return JSONObjects, and the awaiting-signal lookup returns a JSONArray. Any exception from
 * the factory lookup or from the backend call reaches the caller as thrown, with no wrapping or
 * logging here.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.businessdelegate.api.PAMBusinessDelegate;
import com.fendenor.pam.backenddelegate.api.PAMBackenddelegate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class has methods to integrate with PAM micro services
 */
public class PAMBusinessDelegateImpl implements PAMBusinessDelegate {

	@Override
	public String startPAMProcess(String processId, String containerId, String applicationId, String entityDefinitionCode)
			throws DBPApplicationException, Exception {
		// The delegate is fetched afresh on every call rather than held in a field, so each method
		// depends only on the factory being ready at call time.
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		return pamBackendDelegate.startPAMProcess(processId, containerId, applicationId, entityDefinitionCode);
	}

	@Override
	public String invokeSignalForProcessInstance(String signalName, String processInstanceId, String containerId, String applicationId, String entityDefinitionCode)
			throws DBPApplicationException, Exception {
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		// All five identifiers are forwarded untouched; nothing here checks them for null or empty
		// values.
		return pamBackendDelegate.invokeSignalForProcessInstance(signalName, processInstanceId, containerId, applicationId, entityDefinitionCode);
	}

	@Override
	public JSONObject getProcessInstanceDetails(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		return pamBackendDelegate.getProcessInstanceDetails(processInstanceId, containerId);
	}

	@Override
	public JSONObject abortProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		// Aborting returns whatever JSON the backend supplies, with no check of its content here.
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		return pamBackendDelegate.abortProcessInstance(processInstanceId, containerId);
	}

	@Override
	public JSONArray getAwaitingSignalForProcessInstance(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		return pamBackendDelegate.getAwaitingSignalForProcessInstance(processInstanceId, containerId);
	}

	@Override
	public JSONObject abortMultipleProcessInstances(String processInstanceId, String containerId)
			throws DBPApplicationException, Exception {
		PAMBackenddelegate pamBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(PAMBackenddelegate.class);
		// The single processInstanceId string is forwarded exactly as received, with no splitting,
		// trimming or validation in this class.
		return pamBackendDelegate.abortMultipleProcessInstances(processInstanceId, containerId);
	}


}
