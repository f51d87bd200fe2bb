/* Stand-in for the entitlement service EntitlementAPIs (AddEntitlementByUserId): the roles granted to each user on
   each resource (a resource filter such as documentGroup=<group>), kept in memory */
package stubs.systems;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class EntitlementAPIs {
    /** userId → resource filter → roles. */
    public static final Map<String, Map<String, Set<String>>> GRANTS = new ConcurrentHashMap<>();

    static Object handle(Services.Call call) {
        if (!"AddEntitlementByUserId".equals(call.operationId)) {
            return null;
        }
        String userId = call.param("userId");
        JSONArray entitlements = new JSONArray(StringUtils.defaultIfBlank(call.param("entitlements"), "[]"));
        if (StringUtils.isBlank(userId) || entitlements.isEmpty()) {
            return Systems.error(400, "userId and entitlements are required");
        }
        JSONArray granted = new JSONArray();
        for (int i = 0; i < entitlements.length(); i++) {
            JSONArray resources = entitlements.getJSONObject(i).getJSONArray("resources");
            for (int j = 0; j < resources.length(); j++) {
                JSONObject resource = resources.getJSONObject(j);
                String filter = resource.getString("resourceFilter");
                JSONArray roles = resource.getJSONArray("roles");
                for (int k = 0; k < roles.length(); k++) {
                    String role = roles.getJSONObject(k).getString("role");
                    GRANTS.computeIfAbsent(userId, u -> new ConcurrentHashMap<>())
                            .computeIfAbsent(filter, f -> ConcurrentHashMap.newKeySet()).add(role);
                    granted.put(new JSONObject().put("resourceFilter", filter).put("role", role));
                }
            }
        }
        return Systems.ok().put("userId", userId).put("entitlements", granted);
    }

    static boolean granted(String userId, String resourceFilter, String role) {
        return userId != null && GRANTS.getOrDefault(userId, Map.of()).getOrDefault(resourceFilter, Set.of()).contains(role);
    }
}
