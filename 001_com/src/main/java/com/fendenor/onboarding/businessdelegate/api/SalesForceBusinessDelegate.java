/*
 * Declares create and update calls for accounts, opportunities and tasks, mostly driven by
 * JSONObject payloads and returning Strings. Most declare Exception as well as
 * OnBoardingException. The three account and co-applicant updates declare only
 * OnBoardingException.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.Party;

import org.json.JSONObject;

public interface SalesForceBusinessDelegate extends BusinessDelegate {
	
	public String createSalesForceAccount(JSONObject data) throws OnBoardingException,Exception;
	public String createSalesForceOpportunity(JSONObject data) throws OnBoardingException,Exception;
	public String createSalesForceTask(JSONObject TaskObject) throws OnBoardingException,Exception;
	/**
	 * Takes a typed Party model instead of a JSONObject and declares only OnBoardingException.
	 */
	public String updateSalesForceAccount(Party party) throws OnBoardingException;
	/**
	 * accountId and opportunityId are both Strings after the payload, so the compiler cannot catch
	 * a swap.
	 */
	public String updateSalesForceOpportunity(JSONObject data,String AccountId,String OpportunityId) throws OnBoardingException,Exception;
	public String updateTask(JSONObject taskObject) throws OnBoardingException,Exception;
	public String updateSalesForceAccountwithLeadAddress(JSONObject data, String accountId) throws OnBoardingException;
	/**
	 * Takes three id Strings in a row with no payload, so argument order is the caller's
	 * responsibility.
	 */
	public String updateCoApplicantInOpportunity(String primarycontId,String coApplicantcontId,String OpportunityId) throws OnBoardingException;

}
