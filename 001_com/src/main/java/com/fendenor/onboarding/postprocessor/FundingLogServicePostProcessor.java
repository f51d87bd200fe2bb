/*
 * Builds and dispatches an onboarding audit event after a funding operation, with personal data
 * stripped from the request and response. It gathers application, customer, core and party ids
 * from the session, then adapts the event to the producer name: it masks account numbers on
 * payment updates, totals allocation amounts, flags new fundings and strips bank fields from
 * product listings. While the event is dispatched, the sanitized request sits in the request
 * payload handler, and the object read at the start is put back afterwards or on failure. Any
 * failure is logged and not rethrown.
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FundingLogServicePostProcessor implements ObjectServicePostProcessor {

	private static final Logger logger = LogManager.getLogger(FundingLogServicePostProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {

		JsonObject originalRequestPayload = null;
		try {
			// The status is fixed, so every event sent from here reports success; a failure ends
			// in the catch block and sends no event.
			String EVENT_STATUS = "SID_EVENT_SUCCESS";
			String applicationId = StringUtils.EMPTY;
			String customerId = StringUtils.EMPTY;
			String partyId = StringUtils.EMPTY;
			String coreId = StringUtils.EMPTY;
			JsonObject customParams = new JsonObject();

			// Only a null session value falls back to the id CommonUtils resolves from the
			// request; an empty string is kept as it is.
			applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(fabricRequestManager);
			if (applicationId == null) {
				applicationId = CommonUtils.getApplicationId(fabricRequestManager);
			}
			customerId = IdentityUtilities.getUserIdFromSession(fabricRequestManager);
			coreId = IdentityUtilities.getCoreIdFromSession(fabricRequestManager);
			partyId = IdentityUtilities.getPartyIdFromSession(fabricRequestManager);

			// The backend lookup runs only when both ids are null or empty; if just one is
			// missing, it is sent as it is. Ids absent from the returned map become null, which
			// addProperty stores as JSON null.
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
			String eventSubType = AuditLogUtils.getEventSubType(producer);
			String startTime = StringUtils.EMPTY;
			String customerType = CommonUtils.getCustomerTypefromSession(fabricRequestManager);

			customParams.addProperty("CustomerType", customerType);
			customParams.addProperty("ApplicationId", applicationId);
			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);

			JsonObject updatedResponsePayload = new JsonObject();
			JsonObject updatedRequestPayload = new JsonObject();
			JsonObject requestPayloadJson = new JsonObject();
			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();

			if (requestElement != null && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				requestPayloadJson = requestElement.getAsJsonObject();
				if (requestPayloadJson.has("StartTime")) {
					startTime = requestPayloadJson.get("StartTime").getAsString();
				}
				// PII fields are removed by rules keyed on the producer plus "_request", and only
				// updatePaymentDetails also gets account masking. The request object read above is
				// kept so it can be put back later.
				updatedRequestPayload = AuditLogUtils.deletedPIIFields(requestPayloadJson, producer + "_request");
				if (producer.equals("Funding_updatePaymentDetails")) {
					updatedRequestPayload = AuditLogUtils.accountNumberMasking(updatedRequestPayload);
				}
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(updatedRequestPayload);
				originalRequestPayload = requestPayloadJson;
			}

			// Sums FundingAmount of the first FundingProducts element's FundingProduct lines, as the
			// operation reads them, after removing commas, e.g. "1,250.50" + "300" gives 1550.5, sent
			// as "1550.50". If any product lacks FundingAmount or has a non-numeric amount, the
			// whole method stops and no event is sent.
			if (producer.equals("Funding_updateFundingAllocation")) {

				// The null and type checks pass even for a non-object request, because
				// requestPayloadJson starts as an empty object; the has check is what skips the
				// sum. An empty FundingProducts array throws at get(0).
				if (requestPayloadJson != null &&  !requestPayloadJson.isJsonNull() && requestPayloadJson.isJsonObject() && requestPayloadJson.has("FundingProducts")) {
					double totalFundingAmount = 0;
					for (Object item : requestPayloadJson.getAsJsonArray("FundingProducts").get(0).getAsJsonObject().getAsJsonArray("FundingProduct")) {
						String amount = ((JsonObject) item).get("FundingAmount").getAsString().replaceAll(",", "");
						totalFundingAmount += Double.parseDouble(amount);
					}

					customParams.addProperty("totalFundingAmount", String.format("%.2f", totalFundingAmount));
				}
			}
			
			// A new funding is logged with an Initiated status.
			if( producer.equals("Funding_createFunding")) {
				customParams.addProperty("FundingStatus", "Initiated");
			}

			// The response is stripped by rules keyed on the producer plus "_response". The result
			// is used only as the event payload and is not written back to the response here; a
			// non-object response leaves it as an empty object.
			JsonElement responseElement = fabricResponseManager.getPayloadHandler().getPayloadAsJson();
			if (responseElement != null && !responseElement.isJsonNull() && responseElement.isJsonObject()) {
				JsonObject responsePayloadJson = responseElement.getAsJsonObject();
				updatedResponsePayload = AuditLogUtils.deletedPIIFields(responsePayloadJson, producer + "_response");
			}
			// FundingProducts may come back as a single object or as an array, so both shapes are
			// stripped of the same fields.
			if (producer.equals("Funding_getFundingProducts")) {

				if (updatedResponsePayload != null && !updatedResponsePayload.isJsonNull() && updatedResponsePayload.isJsonObject()) {
					if (updatedResponsePayload.has("FundingProducts")) {

						String[] fieldsToBeRemoved = { "BankName", "DebitCurrency", "DebitIBAN" };

						// Any value that is not an object is read as an array, so a primitive
						// throws and no event is sent. Removal edits the objects held in
						// updatedResponsePayload, so the dispatched payload lacks those fields.
						if (!updatedResponsePayload.get("FundingProducts").isJsonObject()) {
							for (Object item : updatedResponsePayload.getAsJsonArray("FundingProducts")) {
								JsonObject fundingProduct = (JsonObject) item;
								for (int i = 0; i < fieldsToBeRemoved.length; i++) {
									if (fundingProduct.has(fieldsToBeRemoved[i])) {
										fundingProduct.remove(fieldsToBeRemoved[i]);
									}
								}
								if (fundingProduct.has("DebitAccount")) {
									fundingProduct = AuditLogUtils.accountNumberMasking(fundingProduct);
								}
							}
						} else {
							JsonObject fundingProduct = updatedResponsePayload.getAsJsonObject("FundingProducts");
							for (int i = 0; i < fieldsToBeRemoved.length; i++) {
								if (fundingProduct.has(fieldsToBeRemoved[i])) {
									fundingProduct.remove(fieldsToBeRemoved[i]);
								}
							}
							if (fundingProduct.has("DebitAccount")) {
								fundingProduct = AuditLogUtils.accountNumberMasking(fundingProduct);
							}
						}
					}
				}
			}
			// StartTime is whatever the client sent, or empty; EndTime is the server's current
			// time in Timestamp's yyyy-mm-dd hh:mm:ss.fffffffff text form.
			customParams.addProperty("StartTime", startTime);
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			String endTime = ts.toString();
			customParams.addProperty("EndTime", endTime);
			EventsDispatcher.dispatch(fabricRequestManager, updatedResponsePayload, eventType, eventSubType, producer,
					EVENT_STATUS, "", customerId, customParams);
			// Undoes the sanitized replacement made above by restoring the request object read at
			// the start.
			fabricRequestManager.getPayloadHandler().updatePayloadAsJson(requestPayloadJson);
		} catch (Exception exception) {
			logger.error("Log service error ", exception);
			// The original request is restored only if it was parsed as an object; otherwise the
			// payload handler is left as it was.
			if (originalRequestPayload != null) {
				fabricRequestManager.getPayloadHandler().updatePayloadAsJson(originalRequestPayload);
			}
		}

	}
}
