/*
 * Guards a service so it runs only when the caller's tracking id matches the application id in the
 * session. The id comes from the "id" parameter first and from "Application_id" only when "id" is
 * absent. A mismatch stops the service but leaves opstatus 0 and HTTP 200 on the result.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.HashMap;

public class JmsObjectInitialisationPreprocessor implements DataPreProcessor2{

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String trackingId = request.getParameter("id");
		// "id" takes precedence: if it is present but wrong, a correct "Application_id" is never
		// looked at.
		if(trackingId==null)
			trackingId = request.getParameter("Application_id");

		if(trackingId==null || !(trackingId.equals(SessionManager.APPLICATION_ID.retreiveFromSession(request)))) {
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
			return false;
		}

		return true;
	}
}
