/* Stand-in for the generic/i18n configuration store GenericConfigServices: configs by (configGroup, configName)
   held as base64 text (as uploaded), seeded from generic_configs.json; behind its gateway a call bearing an
   Authorization must bear the configured key; object i18n answers the labels as OData records */
package stubs.systems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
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
        Object key = call.params.getOrDefault("x-api-key", call.params.get("x-functions-key"));
        if (call.params.containsKey("Authorization") && (key == null || !key.equals(System.getProperty(
                "CONFIGMS_AUTHORIZATION_KEY", System.getenv("CONFIGMS_AUTHORIZATION_KEY"))))) {
            return Systems.error(20403, "Unauthorized: no valid key for the config service").put("httpStatusCode", 401);
        }
        if (call.objectId != null) {
            return "get".equals(call.operationId) ? records(call.objectId, call.param("$filter"), call.param("$select")) : null;
        }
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

    /** The configs named objectId of every group, one row per key and language, filtered and projected. */
    private static JSONObject records(String objectId, String filter, String select) {
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, String> configs : CONFIGS.values()) {
            if (configs.containsKey(objectId)) {
                JSONObject labels = new JSONObject(new String(Base64.getMimeDecoder().decode(configs.get(objectId)),
                        StandardCharsets.UTF_8));
                for (String key : labels.keySet()) {
                    JSONObject texts = labels.getJSONObject(key);
                    texts.keySet().forEach(language -> rows.add(new JSONObject().put("key", key)
                            .put("value", texts.get(language)).put("language_code", language)));
                }
            }
        }
        JSONArray records = new JSONArray();
        for (JSONObject row : DBXDBServices.select(rows, filter)) {
            records.put(select == null ? row : new JSONObject(row, select.split("\\s*,\\s*")));
        }
        return Systems.ok().put("records", records);
    }

    private static JSONObject answer(String group, String name, String data) {
        return Systems.ok().put("configData", new JSONObject().put("configGroup", group).putOpt("configName", name)
                .put("data", data));
    }
}
