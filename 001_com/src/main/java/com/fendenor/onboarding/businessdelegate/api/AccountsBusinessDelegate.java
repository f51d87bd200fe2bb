/*
 * Declares the account operations a delegate must provide. createAccount turns a ProductDTO into a
 * String and may throw any Exception, while getHoldings returns JSON for a party id and declares
 * only OnBoardingException.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.ProductDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface AccountsBusinessDelegate extends BusinessDelegate {
	String createAccount(ProductDTO productDTO) throws Exception;
	JSONObject getHoldings(String partyId) throws OnBoardingException;
}
