/*
 * Declares one lookup that takes an IAVDTO and returns external account details as a JSONObject,
 * or throws OnBoardingException.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.IAVDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface IdentityVerificationBusinessDelegate extends BusinessDelegate {
	public JSONObject getExternalAccountDetails(IAVDTO account) throws OnBoardingException;
}
