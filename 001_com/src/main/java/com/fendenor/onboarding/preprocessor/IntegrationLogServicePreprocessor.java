/*
 * Records when a service call starts by storing the current time as a request attribute. It also
 * copies an optional "AdditionalContext" input onto the request, so later code that handles the
 * same request can read both values. It never blocks the service.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.sql.Timestamp;
import java.util.HashMap;

public class IntegrationLogServicePreprocessor implements DataPreProcessor2 {

	@Override
	public boolean execute(HashMap hashmap, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse, Result result) throws Exception {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// Timestamp.toString gives a JDBC-style text such as "2000-01-02 03:04:05.6".
		String startTime = ts.toString();

		// Add the modification detail in object request context object
		dataControllerRequest.setAttribute("StartTime", startTime);

		// The attribute is set only when the key is present, so a missing key leaves any earlier
		// attribute untouched.
		if (hashmap.containsKey("AdditionalContext")) {
			dataControllerRequest.setAttribute("AdditionalContext", hashmap.get("AdditionalContext"));
		}
		return true;
	}

}
