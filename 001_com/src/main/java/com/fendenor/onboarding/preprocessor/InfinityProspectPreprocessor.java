/*
 * Prepares a prospect's credentials before the service runs. It generates a password from the
 * request and reads the application id from the session, then puts both into the input map under
 * "password" and "applicationId". Any exception, from either the generator or the session lookup,
 * is logged and the method returns false, which stops the service.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.crypto.PasswordGenerator;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfinityProspectPreprocessor implements DataPreProcessor2 {

	private static final Logger log = LogManager.getLogger(InfinityProspectPreprocessor.class);

	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		try {
			PasswordGenerator passwordGen = new PasswordGenerator();
			String prospectPwd = passwordGen.generatePassword(request);
			// The password is put into the input map before the session read, so it is already
			// there if that read throws and false is returned.
			inputMap.put("password", prospectPwd);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			inputMap.put("applicationId", applicationId);
			return true;
		} catch (Exception e) {
			log.error("[ProspectLoginPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
