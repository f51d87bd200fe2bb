/*
 * Builds and dispatches an audit event for an object service call after it has run. Identity
 * values come from the session, with a backend lookup when both the core and party ids are
 * missing. They go into a custom-params object along with the start and end times. The request
 * payload is swapped for its masked copy during the dispatch and put back afterwards, or in the
 * catch path, so that later processing sees the original request. Failures are logged and not
 * rethrown.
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogServicePostProcessor implements ObjectServicePostProcessor {

	private static final Logger logger = LogManager.getLogger(LogServicePostProcessor.class);

	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		// Producers whose events skip the CustomerType parameter. They are matched by exact string
		// against the producer name at the check below.
		ArrayList<String> excludeCustomerType = new ArrayList<>(Arrays.asList("BundleConfigurations_fetchConfigurations",
				"Application_updateApplication", "Application_createApplication"));
		// Declared outside the try so the catch can put the unmasked request back. It stays null
		// until the masked copy has been installed, so the catch restores only when a swap really
		// happened.
		JsonObject originalRequestPayload = null;
		try {
			String EVENT_STATUS = "SID_EVENT_SUCCESS";
			String applicationId = "";
			String customerId = "";
			String partyId = "";
			String coreId = "";
			JsonObject customParams = new JsonObject();

			// Fetching values from session or session storage
			applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(fabricRequestManager);
			// The session value comes first. A null or empty session value falls back to
			// CommonUtils.getApplicationId.
			if (StringUtils.isEmpty(applicationId))
				applicationId = CommonUtils.getApplicationId(fabricRequestManager);
			customerId = IdentityUtilities.getUserIdFromSession(fabricRequestManager);
			coreId = IdentityUtilities.getCoreIdFromSession(fabricRequestManager);
			partyId = IdentityUtilities.getPartyIdFromSession(fabricRequestManager);

			// If coreId and partyId are not present in session
			if (StringUtils.isAllEmpty(coreId, partyId)) {
				DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				Map<String, String> backendIds = dbxBusinessDelegate.getBackendIdsForCustomer(customerId,
						CommonUtils.getKonyAuthToken(fabricRequestManager));
				coreId = backendIds.get("coreId");
				partyId = backendIds.get("partyId");
			}

			String producer = AuditLogUtils.getProducerName(fabricRequestManager);
			String eventType = "ONBOARDING_APP";
			// Fetch eventSubType based on producer name
			String eventSubType = AuditLogUtils.getEventSubType(producer);
			// Stays empty when the request has no StartTime field or is not a JSON object, so the
			// event then carries an empty StartTime.
			String startTime = "";

			// Customer type is added only for services not in the exclusion list
			if (!excludeCustomerType.contains(producer)) {
				// Reached only for producers outside the exclusion list; for example,
				// Application_createApplication gets no CustomerType key at all.
				String customerType = CommonUtils.getCustomerTypefromSession(fabricRequestManager);
				customParams.addProperty("CustomerType", customerType);
			}
			// Adding custom parameters to JSON
			customParams.addProperty("ApplicationId", applicationId);

			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);

			// Masking PII fields of request and response payload for the log service
			JsonObject updatedResponsePayload = new JsonObject();
			JsonObject updatedRequestPayload = new JsonObject();
			JsonObject requestPayloadJson = new JsonObject();
			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
			// A null, JsonNull or non-object request skips masking, so nothing is swapped and
			// originalRequestPayload stays null.
			if (requestElement != null && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				requestPayloadJson = requestElement.getAsJsonObject();
				if (requestPayloadJson.has("StartTime")) {
					// getAsString gives the plain string value, without JSON quotes.
					startTime = requestPayloadJson.get("StartTime").getAsString();
				}
				// The second argument is the producer name plus _request, e.g.
				// Application_updateApplication_request; the response call below uses the
				// _response suffix instead.
				updatedRequestPayload = AuditLogUtils.deletedPIIFields(requestPayloadJson,
						producer + "_request");
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(updatedRequestPayload);
				// Set only after the swap, so a failure before this point never triggers a
				// restore.
				originalRequestPayload = requestPayloadJson;
			}

			JsonElement responseElement = fabricResponseManager.getPayloadHandler().getPayloadAsJson();
			// A response that is not a JSON object leaves updatedResponsePayload as an empty
			// object, so the event is dispatched with an empty payload.
			if (responseElement != null && !responseElement.isJsonNull() && responseElement.isJsonObject()) {
				JsonObject responsePayloadJson = responseElement.getAsJsonObject();
				updatedResponsePayload = AuditLogUtils.deletedPIIFields(responsePayloadJson,
						producer + "_response");
			}

			customParams.addProperty("StartTime", startTime);

			// Timestamp.toString renders the time as yyyy-mm-dd hh:mm:ss.fffffffff. EndTime is
			// taken just before the dispatch.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			String endTime = ts.toString();
			customParams.addProperty("EndTime", endTime);

			// Dispatching the audit event
			EventsDispatcher.dispatch(fabricRequestManager, updatedResponsePayload, eventType, eventSubType, producer,
					EVENT_STATUS, "", customerId, customParams);
			// Restoring the original request payload
			fabricRequestManager.getPayloadHandler().updatePayloadAsJson(requestPayloadJson);
		} catch (Exception exception) {

			// The exception is not rethrown, so an audit failure does not fail the service call.
			// The request is restored only if the masked copy had been installed.
			logger.error("Log service error ", exception);
			if (originalRequestPayload != null) {
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(originalRequestPayload);
			}
		}
	}
}
