/*
 * Declares one operation that fetches external account details as a Result. It takes the method
 * ID, a parameters array, the request (named requst here) and the response, and may throw
 * OnBoardingException.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

public interface IdentityVerificationResource extends Resource {
    Result getExternalAccountDetails(String methodId, Object[] parameters, DataControllerRequest requst, DataControllerResponse response) throws OnBoardingException;

}
