/*
 * Checks that a personal-info request names both the application and the applicant type before the
 * service runs. The checks go in order, so the result carries at most one error code. A missing
 * "Application_id" gives ERR_73008 and a missing "ApplicantType" gives ERR_73009. Any unexpected
 * exception gives ERR_71000, and in every error case the service is skipped.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonalInfoPreprocessor implements DataPreProcessor2 {

	private static final Logger log = LogManager.getLogger(PersonalInfoPreprocessor.class);

	@Override
	public boolean execute(HashMap inputParams, DataControllerRequest dcRequest, DataControllerResponse dcResponse,
			Result result) throws Exception {
		boolean executeService = true;
		try {
			log.info("### in PersonalInfoPreprocessor : 1");
			// Only key presence is checked; a key mapped to null or an empty string passes.
			if (!inputParams.containsKey("Application_id")) {
				log.info("### in PersonalInfoPreprocessor : first if ! APPLICATION_ID");
				executeService = false;
				result = ErrorCodeEnum.ERR_73008.updateResultObject(result);
			} else {
				log.info("### in PersonalInfoPreprocessor : 2");
				// This is reached only when Application_id exists, so a request missing both keys
				// reports only ERR_73008.
				if (!inputParams.containsKey("ApplicantType")) {
					log.info("### in PersonalInfoPreprocessor : second if ! APPLICANTTYPE");
					executeService = false;
					result = ErrorCodeEnum.ERR_73009.updateResultObject(result);
				}
			}
		} catch (Exception e) {
			String err = "Error in PersonalInfoPreprocessor : " + e.toString();
			log.error(err);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
			executeService = false;
		}

		return executeService;
	}

}
