/*
 * Reads party data and references through the OnboardingDBXServices service executor. getPartyById
 * sends the party id to the getParty operation, parses the reply and maps the first User record
 * into a PartyDTO through the private mapping helper. getReferences sends the reference id to
 * getReferenceById and returns the parsed reply as a whole. Both public methods log any failure
 * and replace it with an OnBoardingException carrying their own error code, so callers never see
 * the underlying exception type.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.onboarding.businessdelegate.api.PartyBusinessDelegate;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * 
 * This class has methods to fetch party details and references
 */

public class PartyBusinessDelegateImpl implements PartyBusinessDelegate {
	
	private static final Logger LOG = LogManager.getLogger(PartyBusinessDelegateImpl.class);
	
	/**
	 * Method to fetch the party details for the given party id.
	 * 
	 * @param partyId
	 * @param authToken
	 * @param jwtToken
	 * @return The PartyDTO object containing the party details
	 * @throws Exception
	 */

	@Override
	public PartyDTO getPartyById(String partyId, String authToken, String jwtToken) throws Exception {

		
		
		
		try{
            Map<String, Object> requestParameters = new HashMap<>();
            // The request key is spelled "partyID", and this map is the only input the getParty
            // operation receives from this method.
            requestParameters.put("partyID", partyId);
            String response=DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices").
                    withOperationId("getParty").withRequestParameters(requestParameters).build().getResponse();
            // A reply that is not a JSON object makes this constructor throw, which the catch
            // below turns into ERR_75608.
            JSONObject partyObj=new JSONObject(response);
            PartyDTO partyDTO=populatePartyDTOFromPartyGet(partyObj);
            return partyDTO;
        }catch(Exception exception) {
              // Every failure, whether from the service call, JSON parsing or DTO mapping, is
              // logged here and mapped to the same ERR_75608.
              LOG.error("Error in PartyBusinessDelegateImpl : Get Party By Id : "+ exception.toString());
              throw new OnBoardingException(ErrorCodeEnum.ERR_75608);
          }
	
		
		
        
	}

	/**
	 * Requires a "User" array with at least one entry; a missing or empty array makes getJSONArray
	 * or getJSONObject throw, which getPartyById reports as ERR_75608. Only the first User is
	 * read, and each DTO field is set only when its key is present, so absent keys leave that
	 * field at its default.
	 */
	private PartyDTO populatePartyDTOFromPartyGet(JSONObject partyObj) {
		PartyDTO partyDTO=new PartyDTO();
		JSONObject recordData=partyObj.getJSONArray("User").getJSONObject(0);
		if(recordData.has("dateOfBirth")) {
			partyDTO.setDateOfBirth(recordData.getString("dateOfBirth"));
		}
		if(recordData.has("firstname")) {
			partyDTO.setFirstName(recordData.getString("firstname"));
		}
		if(recordData.has("lastname")) {
			partyDTO.setLastName(recordData.getString("lastname"));
		}
		// Only element 0 of ContactNumbers is used; an empty array throws here even though the key
		// exists, and the country code and number are each copied only if present.
		if(recordData.has("ContactNumbers")) {
			if(recordData.getJSONArray("ContactNumbers").getJSONObject(0).has("phoneCountryCode")) {
				partyDTO.setMobileCountryCode(recordData.getJSONArray("ContactNumbers").getJSONObject(0).getString("phoneCountryCode"));
			}
			if(recordData.getJSONArray("ContactNumbers").getJSONObject(0).has("phoneNumber")) {
				partyDTO.setMobileNumber(recordData.getJSONArray("ContactNumbers").getJSONObject(0).getString("phoneNumber"));
			}
		}
		// The && short-circuits, so the EmailIds array is read only once the key is known to
		// exist, and only the first email entry is taken.
		if(recordData.has("EmailIds") && recordData.getJSONArray("EmailIds").getJSONObject(0).has("email"))
			partyDTO.setEmail(recordData.getJSONArray("EmailIds").getJSONObject(0).getString("email"));
	return partyDTO;
	}

	/**
	 * Method to fetch the references for the given reference id
	 * 
	 * @param referenceId
	 * @return The JSONObject containing the references
	 * @throws Exception
	 */
	
	@Override
	public JSONObject getReferences(String referenceId) throws Exception {
		
		// Unlike getPartyById, this call requests pass-through output and returns the parsed reply
		// without picking out any fields.
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("referenceID", referenceId);
			JSONObject response = new JSONObject(DBPServiceExecutorBuilder.builder().withPassThroughOutput(true)
					.withServiceId("OnboardingDBXServices").withOperationId("getReferenceById")
					.withRequestParameters(requestParameters).build().getResponse());
			return response;
		}
		catch(Exception exception) {
			 LOG.error("Error in PartyBusinessDelegateImpl : Get References : "+ exception.toString());
			 // Any failure, including a reply that does not parse as a JSON object, is reported as
			 // ERR_75611.
			 throw new OnBoardingException(ErrorCodeEnum.ERR_75611);
		}

	}
}
