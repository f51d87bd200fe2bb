/*
 * Sends audit events after an OTP verification. When the response has no dbpErrCode, it first
 * sends an OTP_RESEND_COUNT event with an empty payload. It then sends a verification event whose
 * subtype is OTP_VERIFY, or MAX_OTP_VERIFY_ATTEMPT for error code 10072. The resend count comes
 * from the session attribute Count, which ResendOTPLogpostProcessor increments, and is reset to 0
 * once the events have gone out. The request payload is masked during the dispatch and restored
 * afterwards or in the catch path. Errors are logged and not rethrown.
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

public class VerifyOTPLogServicePostProcessor implements ObjectServicePostProcessor {
	private static final Logger log = LogManager.getLogger(VerifyOTPLogServicePostProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		// Null until the masked request is installed, so the catch restores only after that point.
		JsonObject originalRequestPayload = null;
		try {
			String EVENT_STATUS = "SID_EVENT_SUCCESS";
			String startTime = "";
			String applicationId = "";
			String customerId = "";
			String partyId = "";
			String coreId = "";
			String eventSubType = "OTP_VERIFY";


			// Fetching the application id from session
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
			JsonObject customParams = new JsonObject();
			customParams.addProperty("CustomerType", customerType);

			customParams.addProperty("ApplicationId", applicationId);
			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);

			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
			JsonObject requestPayloadJson = new JsonObject();
			JsonObject updatedRequestPayload = new JsonObject();

			// A non-object request skips masking, keeps StartTime empty and leaves
			// originalRequestPayload null.
			if (requestElement != null && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				// Masking PII fields of the request payload for the log service
				requestPayloadJson = requestElement.getAsJsonObject();
				if (requestPayloadJson.has("StartTime")) {
					// toString returns the JSON text of the element rather than its plain string
					// value.
					startTime = requestPayloadJson.get("StartTime").toString();
				}
				updatedRequestPayload = AuditLogUtils.deletedPIIFields(requestPayloadJson,
						producer + "_request");
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(updatedRequestPayload);
				originalRequestPayload = requestPayloadJson;
			}
			// Adding the resent OTP count from session
			String resendCount = "0";
			// ResentOTPCount is added only when Count has been set. For example, it is "2" after
			// two resends, and "0" when a previous verification has reset the count and no resend
			// has followed.
			if (fabricRequestManager.getSessionHandler().getAttribute("Count") != null) {
				resendCount = fabricRequestManager.getSessionHandler().getAttribute("Count").toString();
				customParams.addProperty("ResentOTPCount", resendCount);
			}
			customParams.addProperty("StartTime", startTime);
			// Throws if the response is not a JSON object. The catch then skips both events and
			// the count reset.
			JsonObject resposnePayload = fabricResponseManager.getPayloadHandler().getPayloadAsJson().getAsJsonObject();
			// Check for error code
			if (!resposnePayload.has("dbpErrCode")) {
				eventSubType = "OTP_RESEND_COUNT";
				EventsDispatcher.dispatch(fabricRequestManager, new JsonObject(), eventType, eventSubType, producer,
						EVENT_STATUS, "", customerId, customParams);
			}
			// Reset here because the branch above may have changed the subtype to
			// OTP_RESEND_COUNT.
			eventSubType = "OTP_VERIFY";
			
			if (resposnePayload.has("dbpErrCode")) {
				String errorCode = resposnePayload.get("dbpErrCode").toString();
				// Only code 10072 changes the subtype; any other error code still logs OTP_VERIFY.
				if (errorCode.equals("10072"))
					eventSubType = "MAX_OTP_VERIFY_ATTEMPT";
			}
			// Dispatching the audit event
			EventsDispatcher.dispatch(fabricRequestManager, resposnePayload, eventType, eventSubType, producer,
					EVENT_STATUS, "", customerId, customParams);
			// Restoring the original request payload
			fabricRequestManager.getPayloadHandler().updatePayloadAsJson(requestPayloadJson);
			// Resetting the resend count in session
			fabricRequestManager.getSessionHandler().setAttribute("Count", 0);

		} catch (Exception e) {
			// A failure anywhere above skips the reset, so Count keeps its value for the next
			// verification.
			log.error("Error while dispaching audit log ", e);
			if (originalRequestPayload != null) {
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(originalRequestPayload);
			}
		}
	}

}
