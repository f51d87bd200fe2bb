/*
 * Records a sign-out from the onboarding app as an audit event. It takes the event sub-type,
 * application id and start time from the request, and the customer type, customer id, core id and
 * party id from the session. Only when both core and party ids are empty does it fetch them from
 * the user delegate. These values and the current time, as the end time, go into custom parameters
 * passed to EventsDispatcher.dispatch with a fixed success status. The Result returned is always
 * empty, and exceptions are only logged.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.common.JavaService2;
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

public class SignoutOnboardingApplicationOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(SignoutOnboardingApplicationOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();
		String eventType = "";
		String producer = "";
		String EVENT_STATUS = "";
		String eventSubType = "";
		String customerId = "";
		JsonObject customParams = new JsonObject();

		try {
			eventType = "ONBOARDING_APP";
			producer = AuditLogUtils.getProducerName(request);
			EVENT_STATUS = "SID_EVENT_SUCCESS";
			eventSubType = request.getParameter("eventSubType");
			String customerType = CommonUtils.getCustomerTypefromSession(request);

			String applicationId = "";
			String partyId = "";
			String coreId = "";
			applicationId = request.getParameter("ApplicationId");
			customerId = IdentityUtilities.getUserIdFromSession(request);
			coreId = IdentityUtilities.getCoreIdFromSession(request);
			partyId = IdentityUtilities.getPartyIdFromSession(request);

			// isAllEmpty is true only when both are null or "". If either one is present, neither
			// is looked up, so the other may stay empty.
			if (StringUtils.isAllEmpty(coreId, partyId)) {
				DBXUserBusinessDelegate dbxBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(DBXUserBusinessDelegate.class);
				Map<String, String> backendIds = dbxBusinessDelegate.getBackendIdsForCustomer(customerId,
						CommonUtils.getKonyAuthToken(request));
				coreId = backendIds.get("coreId");
				partyId = backendIds.get("partyId");
			}

			String startTime = request.getParameter("StartTime");
			// The end time is the server time at this call, in Timestamp.toString form (yyyy-mm-dd
			// hh:mm:ss.fffffffff).
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			String endTime = ts.toString();

			customParams.addProperty("EndTime", endTime);
			// The start time is passed on exactly as the client sent it. Gson stores a null value
			// as JSON null.
			customParams.addProperty("StartTime", startTime);
			customParams.addProperty("CustomerType", customerType);
			customParams.addProperty("ApplicationId", applicationId);
			customParams.addProperty("CustomerId", customerId);
			customParams.addProperty("corecustomerid", coreId);
			customParams.addProperty("partyid", partyId);

			EventsDispatcher.dispatch(request, response, eventType, eventSubType, producer, EVENT_STATUS, "",
					customerId, null, customParams);

			return result;

		} catch (Exception exception) {
			logger.error("Error in SignoutOnboardingApplicationOperation ", exception);
		}
		return result;

	}
}
