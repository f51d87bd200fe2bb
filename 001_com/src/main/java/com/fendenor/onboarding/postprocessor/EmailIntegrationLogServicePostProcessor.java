/*
 * Runs after an email service call to dispatch an ONBOARDING_APP event with status
 * SID_EVENT_SUCCESS. It reads the application id from the AdditionalContext request attribute and
 * the user, core and party ids from the session, falling back to a DBXUserBusinessDelegate lookup
 * for the core and party ids. It then adds the customer type and the start and end times as custom
 * params, and the EmailType request parameter selects the event subtype. Every failure is only
 * logged, and the result is always returned unchanged.
 */
package com.fendenor.onboarding.postprocessor;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utils.AuditLogUtils;
import com.fendenor.onboarding.utils.CommonUtils;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailIntegrationLogServicePostProcessor implements DataPostProcessor2 {
	private static final Logger logger = LogManager.getLogger(EmailIntegrationLogServicePostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		try {

			String eventType = "ONBOARDING_APP";
			String producer = AuditLogUtils.getProducerName(dataControllerRequest);

			String EVENT_STATUS = "SID_EVENT_SUCCESS";

			String customerId = "", applicationId = "", partyId = "", coreId = "";
			

			String additionalContext = (String) dataControllerRequest.getAttribute("AdditionalContext");

			if (additionalContext != null) {

				// AdditionalContext is read as semicolon-separated key:value entries; for
				// ApplicationId:42;Source:web the id becomes 42. An entry with more than one colon
				// is skipped, and a later ApplicationId entry overrides an earlier one.
				String arrOfContext[] = additionalContext.split(";");
				for (int i = 0; i < arrOfContext.length; i++) {

					if (arrOfContext[i].startsWith("ApplicationId")) {
						String arrApplicationId[] = arrOfContext[i].split(":");
						if (arrApplicationId.length == 2) {
							applicationId = arrApplicationId[1];

						}
					}

				}

			}

			customerId = IdentityUtilities.getUserIdFromSession(dataControllerRequest);
			coreId = IdentityUtilities.getCoreIdFromSession(dataControllerRequest);
			partyId = IdentityUtilities.getPartyIdFromSession(dataControllerRequest);
			// The lookup runs only when both coreId and partyId are null or empty. Both are then
			// overwritten from the returned map, and a key missing there gives null.
			if (StringUtils.isAllEmpty(coreId, partyId)) {
				DBXUserBusinessDelegate dbxBusinessDelegate = (DBXUserBusinessDelegate) DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				Map<String, String> backendIds = dbxBusinessDelegate.getBackendIdsForCustomer(customerId,
						CommonUtils.getKonyAuthToken(dataControllerRequest));
				coreId = backendIds.get("coreId");
				partyId = backendIds.get("partyId");

			}

			String eventSubType = "NOTIFICATION_EVENT";

			String customerType = CommonUtils.getCustomerTypefromSession(dataControllerRequest);
			JsonObject customParams = new JsonObject();
			customParams.addProperty("CustomerType", customerType);
			customParams.addProperty("ApplicationId", applicationId);
			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);

			String startTime = (String) dataControllerRequest.getAttribute("StartTime");
			customParams.addProperty("StartTime", startTime);
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, so EndTime is the
			// current time at the moment the event is built.
			String endTime = ts.toString();
			customParams.addProperty("EndTime", endTime);

			String emailType = dataControllerRequest.getParameter("EmailType");
			// A missing EmailType makes trim throw, so no event is sent; an unmatched type keeps
			// the NOTIFICATION_EVENT subtype.
			if (emailType.trim().equals("APPLICANT_APPROVED_APPLICATION")) {
				eventSubType = "NOTIFY_APPROVED_APPLICATION";
			} else if (emailType.trim().equals("APPLICANT_UNDER_REVIEW_APPLICATION")) {
				eventSubType = "NOTIFY_UNDER_REVIEW_APPLICATION";
			} else if (emailType.trim().equals("APPLICANT_DENIED_APPLICATION")) {
				eventSubType = "NOTIFY_DENIED_APPLICATION";
			} else if (emailType.trim().equals("APPLICANT_RESUME_ONBOARDING_APPLICATION")) {
				eventSubType = "NOTIFY_RESUME_APPLICATION";
			}

			EventsDispatcher.dispatch(dataControllerRequest, dataControllerResponse, eventType, eventSubType, producer,
					EVENT_STATUS, "", customerId, null, customParams);

		} catch (Exception exception) {
			logger.error("Log service error ", exception);
		}
		return result;
	}
}
