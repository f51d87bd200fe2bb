/*
 * Copies the result's decryptedUrl into the session as the phone number, but only when the request
 * parameter isCsr equals true in any letter case. Errors are only logged, and the result is always
 * returned as received.
 */
package com.fendenor.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.SessionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DecryptPostProcessor implements DataPostProcessor2 {
	private static final Logger logger = LogManager.getLogger(DecryptPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		try {
			String isCsr = request.getParameter("isCsr");
			String decryptedUrl = result.getParamValueByName("decryptedUrl");
			if (isCsr != null && isCsr.equalsIgnoreCase("true")) {
				// Only the first two hyphen-separated parts are joined: 555-0100 becomes 5550100,
				// while 1-2-3 becomes 12.
				if (decryptedUrl.contains("-")) {
					String[] decryptedPhone = decryptedUrl.split("-");
					SessionManager.PHONE_NUMBER.insertIntoSession(decryptedPhone[0] + decryptedPhone[1], request);
				} else {
					SessionManager.PHONE_NUMBER.insertIntoSession(decryptedUrl, request);
				}
			}
		} catch (Exception e) {
			// A missing decryptedUrl fails inside the try and ends here, so no phone number is
			// stored.
			logger.error("Error in DecryptPostProcessor:" + e.toString());
		}
		return result;
	}
}
