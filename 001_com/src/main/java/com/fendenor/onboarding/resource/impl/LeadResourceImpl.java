/*
 * Creates and updates onboarding lead records. createLead reads the request JSON and sets a role
 * from the session's form code. It then stores the lead through the storage delegate and, when an
 * id comes back, saves a backend identifier that links the payload's id to that lead. updateLead
 * reads the lead id from the session, not the request, and writes only the sections whose marker
 * fields appear in the payload. Both methods turn any exception into a fixed error result instead
 * of throwing.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.model.BackendIdentifier;
import com.fendenor.onboarding.resource.api.LeadResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class LeadResourceImpl implements LeadResource {
	private static final Logger LOG = LogManager.getLogger(LeadResourceImpl.class);

	@Override
	public Result createLead(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			// setting default role RETAIL
			String formCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			// A form code equal to the configured onboarding definition gives Retail, and so does
			// any unmatched code. Only the literal SMEOnboarding gives SME. StringUtils.equals
			// treats two nulls as equal, so a null form code matches a null configured value.
			if (StringUtils.equals(formCode,
					EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				payload.put("role", "Retail");
			} else if (StringUtils.equals(formCode, "SMEOnboarding")) {
				payload.put("role", "SME");
			} else {
				payload.put("role", "Retail");
			}
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			String leadId = storageBusinessDelegate.createLead(
					EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request), payload);
			// A blank id skips both the leadId param and the identifier record, so the caller gets
			// an empty result with no error code.
			if (StringUtils.isNotBlank(leadId)) {
				result.addParam("leadId", leadId);
				addBackendIdentifierEntry(leadId, payload);
			}
		} catch (Exception e) {
			LOG.error("Error occured in createLead : " + e.getCause());
			result = ErrorCodeEnum.ERR_73100.constructResultObject();
		}
		return result;
	}

	/**
	 * payload.getString("id") throws when the payload has no id. This runs inside createLead's
	 * try, so the lead is already stored but the caller still receives ERR_73100. The sequence
	 * number is fixed at "1", and setNew(true) marks the record for insertion on save.
	 */
	private void addBackendIdentifierEntry(String leadId, JSONObject payload) {
		BackendIdentifier backendIdentifier = new BackendIdentifier();
		backendIdentifier.setId(CommonUtils.getUniqueId()).setcustomerId(payload.getString("id"))
				.setBackendId(leadId).setBackendType("Lead").setidentifierName("LeadId").setSequenceNumber("1")
				.setNew(true);
		backendIdentifier.save();
	}

	@Override
	public Result updateLead(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			String leadId = IdentityUtilities.getLeadIdFromSession(request);
			// The session must already hold a lead id. Without one, ERR_73201 is returned before
			// the request body is read.
			if (StringUtils.isBlank(leadId)) {
				return ErrorCodeEnum.ERR_73201.constructResultObject();
			}
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			String leadDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			// Each marker key that is present causes one section update, and each update sends the
			// whole payload. A payload with Email and FirstName gives two calls. A payload with
			// none of the three keys changes nothing but still returns the lead id.
			if (payload.has("Email")) {
				storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload, "Address_Email_Home");
			}
			if (payload.has("MobileNumber")) {
				storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload, "Address_Mobile_Home");
			}
			if (payload.has("FirstName")) {
				storageBusinessDelegate.updateLeadData(leadDefinitionCode, leadId, payload, "Lead");
			}
			result.addParam("leadId", leadId);
		} catch (Exception e) {
			LOG.error("Error occured in updateLead : " + e.getCause());
			result = ErrorCodeEnum.ERR_73200.constructResultObject();
		}
		return result;
	}
}
