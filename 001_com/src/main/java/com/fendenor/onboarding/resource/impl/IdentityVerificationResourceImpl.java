/*
 * Exchanges a public token and account id from the client for external account details through
 * IdentityVerificationBusinessDelegate and returns them as a Result. On success, the account id is
 * also saved in the session under ACCOUNT_IDS for later steps.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.IdentityVerificationBusinessDelegate;
import com.fendenor.onboarding.dto.IAVDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.IdentityVerificationResource;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class IdentityVerificationResourceImpl implements IdentityVerificationResource {

    private static final Logger logger = LogManager
            .getLogger(IdentityVerificationResourceImpl.class);

    @Override
    public Result getExternalAccountDetails(String methodID, Object[] inputArray, DataControllerRequest request,
            DataControllerResponse response) throws OnBoardingException {

        Result result = new Result();
        
        try {

            IAVDTO instantVerificationDto = new IAVDTO();

            // Both parameters go to the delegate without checks, including when they are null.
            String publicToken = request.getParameter("public_token");
            String accountId = request.getParameter("accountId");
            instantVerificationDto.setPublicToken(publicToken);
            instantVerificationDto.setAccountId(accountId);

            IdentityVerificationBusinessDelegate  iavBusinessDeligate = (IdentityVerificationBusinessDelegate)
                    DBPAPIAbstractFactoryImpl.getBusinessDelegate(IdentityVerificationBusinessDelegate.class);

            JSONObject responseJSON = iavBusinessDeligate.getExternalAccountDetails(instantVerificationDto);

            // Stored only after the delegate call returns, so a failed lookup leaves the session
            // unchanged.
            SessionManager.ACCOUNT_IDS.insertIntoSession(accountId, request);
          
            result = CommonUtils.getResultObjectFromJSONObject(responseJSON);

            return result;
        } catch (OnBoardingException onboardingException) {

            // Errors are thrown to the caller rather than written into the Result. An
            // OnBoardingException keeps its code; any other exception is logged and becomes
            // ERR_75609.
            throw onboardingException;

        } catch (Exception exception) {
            logger.error("Error in IAVResourceImpl : plaid : " + exception.toString());

            throw new OnBoardingException(ErrorCodeEnum.ERR_75609);
        }
    }
}
