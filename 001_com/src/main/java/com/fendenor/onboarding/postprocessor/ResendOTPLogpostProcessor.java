/*
 * Sends a REQUEST_OTP audit event after an OTP resend and counts resends in the session attribute
 * Count, which VerifyOTPLogServicePostProcessor reads and resets. Identity values and the customer
 * type go into custom params. The request payload is swapped for a masked copy during the dispatch
 * and put back afterwards, or in the catch path if something fails. The security key is removed
 * from the response object before it is logged. Errors are logged and not rethrown.
 */
package com.fendenor.onboarding.postprocessor;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.AuditLogUtils;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResendOTPLogpostProcessor implements ObjectServicePostProcessor {
	private static final Logger log = LogManager.getLogger(ResendOTPLogpostProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		// Stays null until the masked request is installed, so the catch restores only after a
		// real swap.
		JsonObject originalRequestPayload = null;
		try {
			String EVENT_STATUS = "SID_EVENT_SUCCESS";
			String applicationId = "";
			String customerId = "";
			String partyId = "";
			String coreId = "";

			// Fetching the application Id from session
			applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(fabricRequestManager);
			// A null or empty session value falls back to CommonUtils.getApplicationId.
			if (StringUtils.isEmpty(applicationId))
				applicationId = CommonUtils.getApplicationId(fabricRequestManager);
			customerId = IdentityUtilities.getUserIdFromSession(fabricRequestManager);
			coreId = IdentityUtilities.getCoreIdFromSession(fabricRequestManager);
			partyId = IdentityUtilities.getPartyIdFromSession(fabricRequestManager);

			// Checking the presence of coreId and partyId in session
			if (StringUtils.isAllEmpty(coreId, partyId)) {
				DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				Map<String, String> backendIds = dbxBusinessDelegate.getBackendIdsForCustomer(customerId,
						CommonUtils.getKonyAuthToken(fabricRequestManager));
				coreId = backendIds.get("coreId");
				partyId = backendIds.get("partyId");
			}
			// Adding the customer type to the Custom params
			String customerType = CommonUtils.getCustomerTypefromSession(fabricRequestManager);
			String producer = AuditLogUtils.getProducerName(fabricRequestManager);
			String eventType = "ONBOARDING_APP";
			String eventSubType = "REQUEST_OTP";
			JsonObject customParams = new JsonObject();
			customParams.addProperty("CustomerType", customerType);

			customParams.addProperty("ApplicationId", applicationId);

			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);
			// Storing resendOTPCount in the session
			if (fabricRequestManager.getSessionHandler().getAttribute("Count") == null) {
				fabricRequestManager.getSessionHandler().setAttribute("Count", 1);
			} else {
				// toString followed by parseInt reads either an Integer or a numeric string. A
				// non-numeric value throws, and the catch then skips both the count update and the
				// event.
				int count = Integer.parseInt(fabricRequestManager.getSessionHandler().getAttribute("Count").toString());
				fabricRequestManager.getSessionHandler().setAttribute("Count", ++count);
			}
			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
			JsonObject requestPayloadJson = new JsonObject();
			JsonObject updatedRequestPayload = new JsonObject();

			// A non-object request skips masking and leaves originalRequestPayload null.
			if (requestElement != null && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				// Masking PII fields of the request payload for the log service
				requestPayloadJson = requestElement.getAsJsonObject();
				updatedRequestPayload = AuditLogUtils.deletedPIIFields(requestPayloadJson,
						producer + "_request");
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(updatedRequestPayload);
				originalRequestPayload = requestPayloadJson;
			}
			// Removing the security key from the response before logging
			JsonObject resposnePayload = fabricResponseManager.getPayloadHandler().getPayloadAsJson().getAsJsonObject();
			// getAsJsonObject on the line above throws when the response is not a JSON object.
			// That path ends in the catch, and no event is sent.
			if (resposnePayload.has("securityKey"))
				resposnePayload.remove("securityKey");

			// Dispatching the audit event
			EventsDispatcher.dispatch(fabricRequestManager, resposnePayload, eventType, eventSubType, producer,
					EVENT_STATUS, "", customerId, customParams);
			// Restoring the original request payload
			fabricRequestManager.getPayloadHandler().updatePayloadAsJson(requestPayloadJson);

		} catch (Exception e) {
			// The error is only logged. The request payload goes back to the unmasked object if
			// the swap had happened.
			log.error("Error while dispaching audit log ", e);
			if (originalRequestPayload != null) {
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(originalRequestPayload);
			}
		}
	}

}
