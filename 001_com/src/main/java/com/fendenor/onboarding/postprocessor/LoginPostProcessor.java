/*
 * Handles a login result. On success it sends an audit event for the logged-in user. On failure it
 * turns the result into a 401 error and copies the backend code and message into extra params. The
 * same Result object is returned on every path that returns.
 */
package com.fendenor.onboarding.postprocessor;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utils.AuditLogUtils;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginPostProcessor implements DataPostProcessor2 {

	private static final Logger log = LogManager.getLogger(LoginPostProcessor.class);

	@SuppressWarnings({ "unchecked" })
	@Override
	public Object execute(Result result, DataControllerRequest dcRequest, DataControllerResponse dcResponse)
			throws Exception {
		// Success means that neither errcode nor errmsg is a param of the result. Either one alone
		// sends the call to the error branch.
		if(!result.getNameOfAllParams().contains("errcode") && !result.getNameOfAllParams().contains("errmsg")) {
			// These two lines sit outside the try, so a failure while reading the user_attributes
			// record is not caught here and leaves execute.
			Record dbxUsrAttr = result.getRecordById("user_attributes");
			String userID = dbxUsrAttr.getParamValueByName("user_id");
			try {
				String eventType = "ONBOARDING_APP";
				String producer= AuditLogUtils.getProducerName(dcRequest);
				String EVENT_STATUS = "SID_EVENT_SUCCESS";
				// The customer type and event subtype are fixed for this login event rather than
				// read from the session.
				String customerType = "RETAIL";
				String eventSubType = "EXISTINGCUSTOMER_PERSONALINFO";
				
				// Adding custom parameters
				JsonObject customParams = new JsonObject();
				// Read from a request attribute, so startTime is null when no such attribute is
				// set.
				String startTime = (String) dcRequest.getAttribute("StartTime");
				customParams.addProperty("StartTime", startTime);

				customParams.addProperty("CustomerType", customerType);
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				String endTime = ts.toString();
				customParams.addProperty("EndTime", endTime);

				EventsDispatcher.dispatch(dcRequest, dcResponse,
						eventType, eventSubType, producer, EVENT_STATUS, "", userID, null, customParams);
			}catch(Exception exception) {
				log.error("Exception in log service",exception);
				// Returning here gives the same result as the normal path; only the audit event is
				// lost.
				return result;
			}
		}else {
			// Both status params are added with the int type, giving the response a 401 HTTP
			// status and operation status 20921.
			result.addParam("httpStatusCode", "401", "int");
			result.addParam("opstatus", "20921", "int");
			// Either value is null when its param is missing. For example, a result with only
			// errmsg yields a null backend_error_code.
			String errmsgval = result.getParamByName("errmsg") != null ? result.getParamByName("errmsg").getValue() : null;
			String errcodeval = result.getParamByName("errcode") != null ? result.getParamByName("errcode").getValue() : null;
			result.addParam(new Param("errmsg", errmsgval, "String"));
			result.addParam(new Param("backend_error_code", errcodeval, "int"));
			result.addParam(new Param("backend_error_message", errmsgval, "String"));
		}
		return result;
	}

}
