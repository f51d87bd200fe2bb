/*
 * Fetches mortgage XAI data as JSON from a parameter map; the implementation chooses its backend
 * operation by the map's keys.
 */
package com.fendenor.onboarding.product.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.error.DBPApplicationException;

import java.util.Map;

import org.json.JSONObject;

public interface XAIBusinessDelegate extends BusinessDelegate {

	public JSONObject getMortgageXAI(Map<String, Object> payload) throws DBPApplicationException, Exception;

}
