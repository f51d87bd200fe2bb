/*
 * Sends onboarding data to rule models through PAMServices and reads decisions back. Each public
 * method builds a request map from its input plus three values read from the request's environment
 * configuration (a model namespace, a model name and the shared PAM_CONTAINER_ID). It then calls
 * one PAMServices operation with an empty header map, logs the payload and raw reply, and reads
 * its answer from decision-results, under the decision's name, then result. A missing decision
 * path becomes an OnBoardingException, except in getSelfieDecision, which falls back to "Under
 * Review".
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.EnvironmentConfigurationsHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class has impl methods to integrate with RedHat DMN Rules Service
 *
 * 
 */
public class RulesEngineBusinessDelegateImpl implements RulesEngineBusinessDelegate {
	private static final Logger logger = LogManager.getLogger(RulesEngineBusinessDelegateImpl.class);
	
	/**
	 * Fills the applicant rule inputs from the DTO fields, stores the returned decision in the
	 * same DTO and returns that instance rather than a copy.
	 */
	@Override
	public IDVDTO updateDTOWithDecision(IDVDTO idvDTO, DataControllerRequest request) throws OnBoardingException {
		try {
			HashMap<String, Object> inputJSONRecord = new HashMap<>();
			// A non-empty field3 marks the applicant "Restricted"; for example "X" gives
			// Restricted, while null or "" gives "Not Restricted".
			if (idvDTO.getField3() != null && !idvDTO.getField3().isEmpty()) {
				inputJSONRecord.put("PA_Restriction", "Restricted");
			}else {
				inputJSONRecord.put("PA_Restriction", "Not Restricted");
			}
			// field3 is still sent as PA_Lists even when null, since HashMap accepts null values.
			inputJSONRecord.put("PA_Lists", idvDTO.getField3());
			inputJSONRecord.put("ID_Qualifiers", idvDTO.getField4());
			inputJSONRecord.put("ID_Results", idvDTO.getField2());
			inputJSONRecord.put("iq_Questions", idvDTO.getField5());
			// An absent or empty field6 is replaced by "fail", so the rule model always receives a
			// summary result.
			if (idvDTO.getField6() != null && !idvDTO.getField6().isEmpty()) {
				inputJSONRecord.put("iq_summary_result", idvDTO.getField6());
			}else {
				inputJSONRecord.put("iq_summary_result", "fail");
			}
			inputJSONRecord.put("model-namespace",EnvironmentConfigurationsHandler.getValue("PAM_APPLICANTRULES_NAMESPACE", request));
			inputJSONRecord.put("model-name",EnvironmentConfigurationsHandler.getValue("PAM_APPLICANTRULES_NAME", request));
			inputJSONRecord.put("containerId",EnvironmentConfigurationsHandler.getValue("PAM_CONTAINER_ID", request));
			logger.info("Applicant Payload---> " + inputJSONRecord.toString());
			
			// This empty map is passed as the request headers, so the call carries no extra
			// headers.
			Map<String, Object> requestParameters = new HashMap<>();			
			String rulesServiceResponse = DBPServiceExecutorBuilder.builder().withServiceId("PAMServices")
					.withOperationId("ApplicantStatus").withRequestParameters(inputJSONRecord)
					.withRequestHeaders(requestParameters).build().getResponse();
			
			JSONObject rulesServiceResponseJSON = new JSONObject(rulesServiceResponse);
			logger.info("Applicant DMN Response---> " + rulesServiceResponse);
			// The reply is accepted only if decision-results.ApplicantStatus.result exists and
			// holds at least one key; a non-object value at any of these keys makes getJSONObject
			// throw, which ends in the generic catch with ERR_75401 rather than ERR_75404.
			if (!rulesServiceResponseJSON.has("decision-results") || !rulesServiceResponseJSON
					.getJSONObject("decision-results").has("ApplicantStatus") || !rulesServiceResponseJSON.getJSONObject("decision-results")
							.getJSONObject("ApplicantStatus").has("result") || rulesServiceResponseJSON.getJSONObject("decision-results")
								.getJSONObject("ApplicantStatus").getJSONObject("result") == null
								|| rulesServiceResponseJSON.getJSONObject("decision-results")
								.getJSONObject("ApplicantStatus").getJSONObject("result").length() == 0) {
				String errorMsg = "RedHat DMN Applicant Rules service returned an error response" + rulesServiceResponse;
				logger.info(errorMsg);
				throw new OnBoardingException(ErrorCodeEnum.ERR_75404);
			}
			String decision = getDecisionFromResult(rulesServiceResponseJSON);
			idvDTO.setDecision(decision);
			return idvDTO;
		} catch (OnBoardingException e) {
			throw e;
		} catch (Exception e) {
			String errorMsg = "Error in RulesEngineBusinessDelegateImpl : getApplicantDecision : " + e.toString();
			logger.error(errorMsg, e);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75401);
			throw onBoardingException;
		}
	}

	/**
	 * optString returns an empty string when "decision" is absent, so the DTO can receive ""
	 * instead of an exception being thrown.
	 */
	private String getDecisionFromResult(JSONObject decisionResponse) {
		return decisionResponse.getJSONObject("decision-results").getJSONObject("ApplicantStatus").getJSONObject("result")
				.optString("decision");
	}
	
	@Override
	public JSONObject getApplicationDecision( JSONObject decisionInput, DataControllerRequest request) throws OnBoardingException{
		JSONObject response = new JSONObject();
		try {
			HashMap<String, String> inputMap = new HashMap<String, String>();
			// Both status values must be JSON arrays or getJSONArray throws; they are sent as
			// their JSON text, so ["pass"] becomes the string ["pass"].
			inputMap.put("idologyStatus", decisionInput.getJSONArray("idologyStatus").toString());
			inputMap.put("selfieStatus", decisionInput.getJSONArray("selfieStatus").toString());
			// optString turns missing keys into empty strings, so these three fields are always
			// present in the request.
			inputMap.put("firstName", decisionInput.optString("firstName"));
			inputMap.put("isDataChanged", decisionInput.optString("isDataChanged"));
			inputMap.put("productType", decisionInput.optString("productType"));
			inputMap.put("model-namespace",EnvironmentConfigurationsHandler.getValue("PAM_APPLICATIONRULES_NAMESPACE", request));
			inputMap.put("model-name",EnvironmentConfigurationsHandler.getValue("PAM_APPLICATIONRULES_NAME", request));
			inputMap.put("containerId",EnvironmentConfigurationsHandler.getValue("PAM_CONTAINER_ID", request));
			Map<String, Object> requestParameters = new HashMap<>();
			logger.info("Application Payload---> "+ inputMap.toString());
			
			// convertMap only widens the String values to Object so the map fits
			// withRequestParameters; the values themselves are unchanged.
			String value= DBPServiceExecutorBuilder.builder().withServiceId("PAMServices")
						.withOperationId("ApplicationStatus").withRequestParameters(convertMap(inputMap))
						.withRequestHeaders(requestParameters).build().getResponse();
			
			logger.info("Applicant DMN Response---> " + value);
			response = new JSONObject(value);
			JSONObject applicationResponse = new JSONObject();
			// If decision-results.ApplicationStatus is missing, the ERR_75405 thrown here is
			// caught by the catch below, which reports ERR_75402 to the caller.
			if (!(response.has("decision-results") && response
					.getJSONObject("decision-results").has("ApplicationStatus")) || response.getJSONObject("decision-results")
								.getJSONObject("ApplicationStatus") == null) {
				String errorMsg = "RedHat DMN Application Rules service returned an error response" + applicationResponse;
				logger.info(errorMsg);
				throw new OnBoardingException(ErrorCodeEnum.ERR_75405);
			}else {
				// The returned object has the single key ApplicationStatus, holding the text read
				// from its result.
				applicationResponse.put("ApplicationStatus", response.getJSONObject("decision-results").getJSONObject("ApplicationStatus").getString("result"));
				return applicationResponse;
			}
		}catch (Exception e) {
			String errorMsg = "Error in RulesEngineBusinessDelegateImpl : getApplicationDecision : " + e.toString();
			logger.error(errorMsg, e);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75402);
			throw onBoardingException;
		}
	}
	
	private static Map<String, Object> convertMap(Map<String, String> sourceMap) {
		Map<String, Object> resultMap = new HashMap<>();
		// A null or empty source yields an empty map rather than null.
		if(sourceMap != null && !sourceMap.isEmpty()) {			
			for(Map.Entry<String, String> currRecord : sourceMap.entrySet()) {
				resultMap.put(currRecord.getKey(), Object.class.cast(currRecord.getValue()));
			}
		}
		return resultMap;
	}
	
	@Override
	public String getSelfieDecision(JSONObject decisionInput, DataControllerRequest request) throws OnBoardingException {
		JSONObject response = new JSONObject();
		try {
			HashMap<String, Object> inputMap = new HashMap<String, Object>();
			// optString gives an empty string for a missing score, and parseDouble then throws,
			// ending in ERR_75406; "0.87" becomes 0.87.
			inputMap.put("selfie_score", Double.parseDouble(decisionInput.optString("SelfieScore")));
			inputMap.put("liveness_score", Double.parseDouble(decisionInput.optString("LivenessSelfieScore")));
			inputMap.put("selfie_result", decisionInput.optString("SelfieResult"));
			inputMap.put("liveness_result", decisionInput.optString("LivenessSelfieResult"));
			inputMap.put("far_selfie_result", decisionInput.optString("FarSelfieResult"));
			inputMap.put("model-namespace",EnvironmentConfigurationsHandler.getValue("PAM_SELFIE_NAMESPACE", request));
			inputMap.put("model-name",EnvironmentConfigurationsHandler.getValue("PAM_SELFIE_NAME", request));
			inputMap.put("containerId",EnvironmentConfigurationsHandler.getValue("PAM_CONTAINER_ID", request));
			Map<String, Object> requestParameters = new HashMap<>();
			
			logger.info("Application Payload---> "+ inputMap.toString());
			
			String value= DBPServiceExecutorBuilder.builder().withServiceId("PAMServices")
						.withOperationId("SelfieStatus").withRequestParameters(inputMap)
						.withRequestHeaders(requestParameters).build().getResponse();
			
			logger.info("Selfie DMN Response---> " + value);
			response = new JSONObject(value);
			// This default is returned whenever the reply lacks the SelfieStatus result path.
			String applicationResponse = "Under Review";
			
			// Only key presence is checked; if result is not an object or has no Decision key,
			// getJSONObject or getString throws and the caller gets ERR_75406.
			if ((response.has("decision-results") && response
					.getJSONObject("decision-results").has("SelfieStatus")) && response.getJSONObject("decision-results")
								.getJSONObject("SelfieStatus").has("result") && response.getJSONObject("decision-results")
								.getJSONObject("SelfieStatus").getJSONObject("result") != null ) {
				applicationResponse = response.getJSONObject("decision-results").getJSONObject("SelfieStatus").getJSONObject("result").getString("Decision");
			}	
			logger.info("Selfie Decision---> " + applicationResponse);
			return applicationResponse;
		}catch (Exception e) {
			String errorMsg = "Error in RulesEngineBusinessDelegateImpl : getSelfieDecision : " + e.toString();
			logger.error(errorMsg, e);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75406);
			throw onBoardingException;
		}
		
	}

	@Override
	public JSONArray getPreRequirementDecision(JSONObject decisionInput, DataControllerRequest request)
			throws OnBoardingException {
		JSONObject response = new JSONObject();
		try {
			// Only keys whose optString is non-empty are copied, so {"a":"x","b":""} sends just a;
			// opt keeps each value's original JSON type.
			Iterator<String> objectNames = decisionInput.keys();
			HashMap<String, Object> inputMap = new HashMap<String, Object>();
			JSONObject decisionPayload = new JSONObject();
			while (objectNames.hasNext()) {
				String key =  objectNames.next();
				if(StringUtils.isNotEmpty(decisionInput.optString(key))) {
					decisionPayload.put(key, decisionInput.opt(key));
				}
			}
			inputMap.put("model-namespace",EnvironmentConfigurationsHandler.getValue("PAM_PREREQUIREMENTS_NAMESPACE", request));
			inputMap.put("model-name",EnvironmentConfigurationsHandler.getValue("PAM_PREREQUIREMENTS_NAME", request));
			inputMap.put("containerId",EnvironmentConfigurationsHandler.getValue("PAM_CONTAINER_ID", request));
			// The filtered fields are nested as a JSONObject under "input", unlike the other
			// methods, which send their fields at the top level.
			inputMap.put("input", decisionPayload);
			Map<String, Object> requestParameters = new HashMap<>();
			logger.info("Payload---> "+ inputMap.toString());
			
			String value= DBPServiceExecutorBuilder.builder().withServiceId("PAMServices")
						.withOperationId("PreRequirementRules").withRequestParameters(inputMap)
						.withRequestHeaders(requestParameters).build().getResponse();
			
			logger.info("DMN Response---> " + value);
			response = new JSONObject(value);
			JSONArray PreRequirementsResponse = new JSONArray();
			// As in getApplicationDecision, the ERR_75405 thrown on a missing PreRequirements
			// entry is caught below, so callers receive ERR_75402.
			if (!(response.has("decision-results") && response.getJSONObject("decision-results").has("PreRequirements")) || response.getJSONObject("decision-results").getJSONObject("PreRequirements") == null) {
				String errorMsg = "RedHat DMN PreREquirement Rules service returned an error response" + PreRequirementsResponse;
				logger.info(errorMsg);
				throw new OnBoardingException(ErrorCodeEnum.ERR_75405);
			}else {
				// result must be a JSONArray; any other type makes getJSONArray throw, which also
				// ends in ERR_75402.
				PreRequirementsResponse = response.getJSONObject("decision-results").getJSONObject("PreRequirements").getJSONArray("result");
				return PreRequirementsResponse;
			}
			
		}catch (Exception e) {
			String errorMsg = "Error in RulesEngineBusinessDelegateImpl : getApplicationDecision : " + e.toString();
			logger.error(errorMsg, e);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75402);
			throw onBoardingException;
		}
	}

}
