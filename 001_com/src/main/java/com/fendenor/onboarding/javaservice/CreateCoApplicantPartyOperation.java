/*
 * Makes sure a co-applicant party exists, then updates its personal info. Input is validated
 * first. Without a CoAppParty_id in the request, a party is created and its id and backendType are
 * added as request params; otherwise the supplied id is reused. The id is then stored in the
 * session as CO_PARTY_ID and as the DigitalProfileId request param before
 * updateCoApplicantPersonalInfo runs. Success returns CoAppParty_id with opstatus 0 and HTTP 200;
 * failures return the OnBoardingException's code or ERR_71000.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.CoApplicantResource;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.DataValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CreateCoApplicantPartyOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreateCoApplicantPartyOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		Result result = new Result();
		try {
			DataValidator dataValidator = new DataValidator();
			// validateData receives the Result and runs before any party is created, so a failure
			// stops the flow early.
			dataValidator.validateData(inputArray, request, result);

			CoApplicantResource coApplicantResource = (CoApplicantResource) DBPAPIAbstractFactoryImpl
					.getResource(CoApplicantResource.class);

			String coAppPartyId = null;
			if (!request.containsKeyInRequest("CoAppParty_id")) {
				JSONObject dbxResponse = coApplicantResource.createCoApplicantParty(methodID, inputArray, request,
						response);

				// A partyID marks a PARTY backend. Otherwise coreCustomerID must be present:
				// getString throws when it is absent, giving ERR_71000.
				if (dbxResponse.has("partyID")) {
					coAppPartyId = dbxResponse.getString("partyID");
					request.addRequestParam_("backendType", "PARTY");
				} else {
					coAppPartyId = dbxResponse.getString("coreCustomerID");
					request.addRequestParam_("backendType", "CORE");
				}
				request.addRequestParam_("CoAppParty_id", coAppPartyId);
			} else {
				coAppPartyId = request.getParameter("CoAppParty_id");
			}

			// Session and DigitalProfileId are set before the update call, which reads them from
			// the request.
			SessionManager.CO_PARTY_ID.insertIntoSession(coAppPartyId, request);
			request.addRequestParam_("DigitalProfileId", coAppPartyId);
			coApplicantResource.updateCoApplicantPersonalInfo(methodID, inputArray, request, response);

			result.addParam(new Param("CoAppParty_id", coAppPartyId));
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
