/* Stand-in for the bank-account verification service (PlaidServices, behind IdentityVerificationbackenddelegate):
   accounts the customer linked at outside banks, by the public token of each link (bank_links.json); a lookup
   answers the account's details and bank routing number, and fails for an unknown token or an account the link
   does not hold */
package stubs.systems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.dbp.core.error.DBPApplicationException;

import stubs.Services;

public class PlaidServices {
    private static final Map<String, JSONObject> LINKS = new ConcurrentHashMap<>();

    static {
        for (Object link : Systems.data("bank_links.json").getJSONArray("links")) {
            LINKS.put(((JSONObject) link).getString("publicToken"), (JSONObject) link);
        }
    }

    static Object handle(Services.Call call) throws DBPApplicationException {
        if (!"getAccountDetails".equals(call.operationId)) {
            return null;
        }
        JSONObject link = call.param("publicToken") == null ? null : LINKS.get(call.param("publicToken"));
        if (link == null) {
            throw new DBPApplicationException(40001, "INVALID_PUBLIC_TOKEN: the public token is unknown or expired");
        }
        for (Object item : link.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) item;
            if (account.getString("accountId").equals(call.param("accountId"))) {
                return Systems.ok().put("institutionName", link.getString("institution"))
                        .put("routingNumber", link.getString("routingNumber")).put("account", new JSONObject(account.toString()));
            }
        }
        throw new DBPApplicationException(40002, "INVALID_ACCOUNT_ID: no account " + call.param("accountId") + " in this link");
    }
}
