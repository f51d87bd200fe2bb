/* Stand-in for the host's prospect identity service (ProspectLogin/login): signs a prospect in against the
   customer rows of DBXDBServices (password plain as CreateUserOperation stores it, or a BCrypt hash as
   UpdateProspectCredential stores it) */
package stubs.systems;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

import stubs.Services;

public class ProspectLogin {

    static Object handle(Services.Call call) {
        if (!"login".equals(call.operationId)) {
            return null;
        }
        String password = call.param("Password");
        for (JSONObject row : DBXDBServices.select(DBXDBServices.table("customer"), "UserName eq " + call.param("UserName"))) {
            String stored = row.optString("Password", null);
            if (password != null && stored != null
                    && (stored.matches("\\$2[aby]?\\$\\d\\d\\$.{53}") ? BCrypt.checkpw(password, stored) : stored.equals(password))) {
                return signedIn(row);
            }
        }
        return new JSONObject().put("opstatus", 20921).put("httpStatusCode", 401).put("errcode", 10003)
                .put("errmsg", "Invalid user name or password");
    }

    private static JSONObject signedIn(JSONObject row) {
        String id = row.getString("id");
        JSONObject backendIdentifiers = new JSONObject();
        for (JSONObject identifier : DBXDBServices.select(DBXDBServices.table("backendidentifier"), "Customer_id eq " + id)) {
            backendIdentifiers.append(identifier.getString("BackendType"), new JSONObject()
                    .put("BackendId", identifier.getString("BackendId")).put("BackendType", identifier.getString("BackendType")));
        }
        return Systems.ok()
                .put("user_attributes", new JSONObject().put("user_id", id).put("customer_id", id)
                        .put("UserName", row.getString("UserName"))
                        .put("CustomerType_id", row.optString("CustomerType_id"))
                        .put("backendIdentifiers", backendIdentifiers.toString()))
                .put("security_attributes", new JSONObject().put("session_token", UUID.randomUUID().toString())
                        .put("session_ttl", 3600).put("permissions", new JSONArray().toString()));
    }
}
