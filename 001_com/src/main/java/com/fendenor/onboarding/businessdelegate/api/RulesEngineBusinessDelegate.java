/*
 * Declares decision calls that each take a middleware DataControllerRequest beside their input.
 * Each returns a different form: a JSONObject, an updated IDVDTO, a String or a JSONArray. Every
 * method declares OnBoardingException only.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RulesEngineBusinessDelegate extends BusinessDelegate {

	JSONObject getApplicationDecision(JSONObject requestBody,DataControllerRequest dcRequest) throws OnBoardingException;

	/**
	 * Takes an IDVDTO and returns one, so callers should use the returned object.
	 */
	IDVDTO updateDTOWithDecision(IDVDTO idv, DataControllerRequest dcRequest) throws OnBoardingException;

	String getSelfieDecision(JSONObject selfieObj,DataControllerRequest dcRequest) throws OnBoardingException;

	/**
	 * Returns a JSONArray, unlike getApplicationDecision, which returns a single JSONObject.
	 */
	JSONArray getPreRequirementDecision(JSONObject preReqReqBody,DataControllerRequest dcRequest)throws OnBoardingException;
	
}
