/*
 * Declares a single lookup that returns a deal as a JSONObject for an application id and may throw
 * any Exception.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface InfinityAssistBusinessDelegate extends BusinessDelegate {
	
	JSONObject getDeal(String applicationId) throws OnBoardingException, Exception;
}
