/*
 * Creates a co-applicant and tracks it in the session. The input is validated first, and then
 * CoApplicantResource creates the record. The new id is stored in a session JSON map under a
 * timestamp key. The id, lead id, index, applicant type and count are put on the request so the
 * follow-up personal info update can read them. Failures are turned into error Results instead of
 * being thrown.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.CoApplicantResource;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class createCoApplicantsOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(createCoApplicantsOperation.class);

	/**
	 * Validates the input, creates a co-applicant, records its digital profile id
	 * under a timestamp index in the session mapping and updates the
	 * co-applicant's personal info.
	 */

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			DataValidator dataValidator = new DataValidator();
			// Validation runs before any resource call, so if it throws, nothing is created and
			// the session is left unchanged.
			dataValidator.validateData(inputArray, request, result);

			CoApplicantResource coApplicantResource = (CoApplicantResource) DBPAPIAbstractFactoryImpl
					.getResource(CoApplicantResource.class);
			JSONObject coApplicantResponse = coApplicantResource.createCoApplicants(methodId, inputArray, request,
					response);

			String digitalProfileId = coApplicantResponse.optString("id");
			String leadId = coApplicantResponse.optString("leadId");
			String index = CommonUtils.getCurrentTimeStamp();

			String DigitalProfileIds = SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(request);
			// An empty or missing session value starts a new map. Otherwise the earlier
			// co-applicants are kept and the new one is added beside them.
			JSONObject coApplicantMapping = StringUtils.isNotEmpty(DigitalProfileIds) ? new JSONObject(DigitalProfileIds)
					: new JSONObject();
			// The keys are timestamps, so put replaces an existing entry only when two
			// co-applicants share the same timestamp.
			coApplicantMapping.put(index, digitalProfileId);

			// The session is written before the personal info call, so the mapping keeps the new
			// id even if that call throws.
			SessionManager.DIGITAL_PROFILE_IDS.insertIntoSession(coApplicantMapping.toString(), request);
			request.addRequestParam_("DigitalProfileId", digitalProfileId);
			request.addRequestParam_("LeadId", leadId);
			request.addRequestParam_("ApplicantType", "CoApplicant");
			request.addRequestParam_("Index", index);
			// The count is the number of entries in the map after this addition; with one earlier
			// co-applicant it is 2.
			request.addRequestParam_("CoApplicantCount",
					String.valueOf(coApplicantMapping.keySet().size()));
			coApplicantResource.updateCoApplicantPersonalInfo(methodId, inputArray, request, response);

			// The caller gets back the timestamp key under which this co-applicant's id was stored
			// in the session map.
			result.addParam("Index", index);
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			String errorMsg = "Error in CreateCoApplicantPartyOperation : invoke : " + exception.toString();
			logger.error(errorMsg);
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

}
