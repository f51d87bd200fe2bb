/* Stand-in for the generic/i18n configuration store GenericConfigServices: configs by (configGroup, configName)
   held as base64 text (as uploaded), seeded from generic_configs.json */
package stubs.systems;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import stubs.Services;

public class GenericConfigServices {
    /** configGroup → configName → data (base64). */
    private static final Map<String, Map<String, String>> CONFIGS = new ConcurrentHashMap<>();

    static {
        JSONObject seed = Systems.data("generic_configs.json");
        for (String group : seed.keySet()) {
            JSONObject configs = seed.getJSONObject(group);
            for (String name : configs.keySet()) {
                group(group).put(name, Base64.getEncoder().encodeToString(
                        configs.get(name).toString().getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private static Map<String, String> group(String name) {
        return CONFIGS.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    static Object handle(Services.Call call) {
        String group = String.valueOf(call.param("configGroup"));
        String name = call.param("configName");
        switch (call.operationId) {
        case "GetConfigByName": {
            String data = name != null ? group(group).get(name)
                    : group(group).values().stream().findFirst().orElse(null);
            return data == null ? Systems.error(20401, "No config in group " + group)
                    : answer(group, name, new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
        }
        case "Downloadi18nConfigurations":
            return name == null || !group(group).containsKey(name) ? Systems.error(20401, "No config " + group + "/" + name)
                    : answer(group, name, group(group).get(name));
        case "Uploadi18nConfigurations":
            if (name == null || call.param("data") == null) {
                return Systems.error(20402, "configName and data are required");
            }
            group(group).put(name, call.param("data"));
            return answer(group, name, call.param("data")).put("id", name);
        default:
            return null;
        }
    }

    private static JSONObject answer(String group, String name, String data) {
        return Systems.ok().put("configData", new JSONObject().put("configGroup", group).putOpt("configName", name)
                .put("data", data));
    }
}
