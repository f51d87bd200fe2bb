/*
 * Declares the single call that exchanges a public token and account id for the external account's
 * details as JSON.
 */
package com.fendenor.plaid.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.dbp.core.error.DBPApplicationException;

import org.json.JSONObject;

public interface IdentityVerificationbackenddelegate extends BackendDelegate {

	JSONObject getAccountDetails(String publicToken, String accountId) throws DBPApplicationException;

}
