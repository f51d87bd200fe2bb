/*
 * Declares a lookup that builds a PartyDTO from a party id with country and group strings, plus a
 * JSON fetch of references using an authToken. Both may throw any Exception.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.PartyDTO;

import org.json.JSONObject;

public interface PartyBusinessDelegate extends BusinessDelegate {

	PartyDTO getPartyById(String partyId,String country, String group) throws Exception;

	JSONObject getReferences(String authToken) throws Exception;

}
