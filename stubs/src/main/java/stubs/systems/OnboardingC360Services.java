/* Stand-in for the configuration service OnboardingC360Services (fetchConfigurations, getMFAMode, Ping) and the
   claims-token logins C360CustomLoginAPI, WorkspaceCustomLoginAPI and DBPLocalLoginService: bundles and MFA modes
   in c360_configurations.json */
package stubs.systems;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class OnboardingC360Services {
    private static final JSONObject DATA = Systems.data("c360_configurations.json");
    /** Claims tokens issued, per issuing login service. */
    private static final Map<String, Set<String>> TOKENS = new ConcurrentHashMap<>();

    static Object handle(Services.Call call) {
        switch (call.operationId) {
        case "fetchConfigurations":
            return fetchConfigurations(call.param("bundle_name"), call.param("config_key"));
        case "getMFAMode": {
            JSONObject answer = Systems.ok().put("actionId", call.param("actionId")).put("appId", call.param("appId"))
                    .put("isMFARequired", "false");
            JSONObject mode = DATA.getJSONObject("mfaModes").optJSONObject(String.valueOf(call.param("actionId")));
            if (mode != null) {
                mode.keySet().forEach(k -> answer.put(k, mode.get(k)));
            }
            return answer;
        }
        case "Ping":
            return issued("C360CustomLoginAPI").contains(String.valueOf(call.param("token"))) ? Systems.ok()
                    : Systems.error(20301, "Claims token not issued here");
        default:
            return null;
        }
    }

    private static Object fetchConfigurations(String bundleName, String key) {
        JSONObject bundle = DATA.getJSONObject("bundles").optJSONObject(String.valueOf(bundleName));
        if (bundle == null) {
            return Systems.error(20311, "Unknown bundle " + bundleName);
        }
        if (StringUtils.isEmpty(key)) {
            JSONArray configurations = new JSONArray();
            for (String name : bundle.keySet()) {
                configurations.put(new JSONObject().put("key", name).put("value", text(bundle.get(name))));
            }
            return Systems.ok().put("Configurations", configurations);
        }
        JSONObject configuration = new JSONObject();
        if (bundle.has(key)) {
            configuration.put("bundle_name", bundleName).put("key", key).put("value", text(bundle.get(key)));
        }
        return Systems.ok().put("Configuration", configuration);
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : value.toString();
    }

    private static Set<String> issued(String issuer) {
        return TOKENS.computeIfAbsent(issuer, k -> ConcurrentHashMap.newKeySet());
    }

    /** A claims-token login answering the token under tokenKey. Given (header, setting) pairs, it serves only the
        app whose credential headers equal those settings. */
    static Services.Handler claimsTokenLogin(String operationId, String tokenKey, String... headerSettingPairs) {
        return call -> {
            if (!operationId.equals(call.operationId)) {
                return null;
            }
            for (int i = 0; i < headerSettingPairs.length; i += 2) {
                String header = headerSettingPairs[i];
                Object given = call.headers.get(header);
                if (given == null || !given.toString().equals(System.getProperty(headerSettingPairs[i + 1]))) {
                    return Systems.error(401, header + " not recognised by " + call.serviceId);
                }
            }
            String token = UUID.randomUUID().toString();
            issued(call.serviceId).add(token);
            return Systems.ok().put(tokenKey, token);
        };
    }
}
