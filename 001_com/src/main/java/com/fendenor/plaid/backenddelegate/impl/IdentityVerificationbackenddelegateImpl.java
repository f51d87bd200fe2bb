/*
 * Sends the two values as request parameters to the getAccountDetails operation of PlaidServices
 * through the DBP service executor, then parses the text reply into JSON. Nothing is kept between
 * calls.
 */
package com.fendenor.plaid.backenddelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.plaid.backenddelegate.api.IdentityVerificationbackenddelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Exchanges a public token and account id for the external account's details.
 */
public class IdentityVerificationbackenddelegateImpl implements IdentityVerificationbackenddelegate {

	@Override
	public JSONObject getAccountDetails(String publicToken, String accountId) throws DBPApplicationException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("publicToken", publicToken);
		params.put("accountId", accountId);
		String response = DBPServiceExecutorBuilder.builder().withServiceId("PlaidServices")
				.withOperationId("getAccountDetails").withRequestParameters(params).build().getResponse();
		// Text that is not a JSON object makes this throw JSONException, an unchecked exception
		// outside the declared DBPApplicationException.
		return new JSONObject(response);
	}
}
