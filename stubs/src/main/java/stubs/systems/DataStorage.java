/* Stand-in for the data storage server (serviceId DataStorageAPIs): entity definitions with seed entries
   (storage/entity-definitions.json), and applications/leads as keys holding entity items, kept in memory */
package stubs.systems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class DataStorage {
    private static final Logger LOG = LogManager.getLogger(DataStorage.class);
    private static final JSONObject DEFINITIONS = load();
    private static final Map<String, JSONObject> ITEMS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    static synchronized Object handle(Services.Call call) {
        String def = call.param("entityDefinitionCode");
        String key = call.param("key");
        String name = call.param("name");
        switch (call.operationId) {
        case "createEntityItem":
        case "createDocumentEntityItem":
            return create(def, key, new JSONArray().put(new JSONObject().put("name", name)
                    .put("entityItemDefinitionName", call.param("entityItemDefinitionName"))
                    .put("type", call.params.getOrDefault("type", "JSON")).put("userType", call.param("userType"))
                    .put("entry", call.params.getOrDefault("entry", ""))));
        case "CreateMultipleEntityItems":
            return create(def, key, new JSONArray(call.param("entityItems")));
        case "getEntityItem":
            return found(items(def, key, item -> item.getString("name").equals(name)));
        case "getEntityItemByNameType":
            return found(items(def, key, item -> item.getString("name").equals(name)
                    && item.getString("type").equals(call.param("type"))));
        case "getEntityItemByName":
            return found(items(def, key, item -> item.getString("entityItemDefinitionName").equals(name)
                    || item.getString("name").startsWith(name)));
        case "GetAllEntityItems":
            return found(items(def, key, item -> true));
        case "getEntityItemById":
            JSONObject item = ITEMS.get(call.param("id"));
            return item == null ? notFound("entity item " + call.param("id")) : copy(item);
        case "updateEntityItemById":
        case "updateEntityItemName":
            JSONObject stored = ITEMS.get(call.param("id"));
            if (stored == null) {
                return notFound("entity item " + call.param("id"));
            }
            if (call.operationId.equals("updateEntityItemName")) {
                stored.put("name", name);
            } else {
                stored.put("entry", call.param("entry")).put("entryHash", DigestUtils.sha256Hex(call.param("entry")));
            }
            stored.put("version", stored.getInt("version") + 1);
            return ok().put("id", stored.getString("id"));
        case "SearchExtractQuery":
            JSONArray applications = new JSONArray();
            String partyId = call.param("partyId");
            for (JSONObject applicant : items(def, null, one -> "ApplicantMetaData".equals(
                    one.getString("entityItemDefinitionName")) && StringUtils.isNotEmpty(partyId)
                    && partyId.equals(new JSONObject(one.getString("entry")).optString("DigitalProfileId")))) {
                applications.put(new JSONObject().put("key", applicant.getString("key"))
                        .put("entityItemEntry", applicant.getString("entry")));
            }
            return ok().put("applications", applications);
        case "deleteEntityItem":
            return delete(items(def, key, one -> true), def + "/" + key);
        case "deleteEntityItemByKeyNameAndType":
            return delete(items(def, call.param("trackingCode"),
                    one -> one.getString("name").equals(call.param("entityDefinitionName"))
                            && one.getString("type").equals(call.param("type"))), call.param("entityDefinitionName"));
        case "GetEntityDefinition":
            JSONObject seeds = def == null ? null : DEFINITIONS.optJSONObject(def);
            if (seeds == null) {
                return notFound("entity definition " + def);
            }
            JSONObject itemDefinitions = new JSONObject();
            for (String itemDefinition : seeds.keySet()) {
                itemDefinitions.put(itemDefinition, new JSONObject().put("name", itemDefinition)
                        .put("seed", seeds.getJSONObject(itemDefinition).toString()));
            }
            return ok().put("entityDefinitionCode", def).put("entityItemDefinitions", itemDefinitions);
        default:
            return null;
        }
    }

    /** Stores the items under the key (a new key when none is given); an empty entry takes its definition's seed, with
        "{id}" standing for the part of the item's name after its first "_" (ApplicantMetaData_42: DigitalProfileId 42). */
    private static JSONObject create(String def, String key, JSONArray newItems) {
        JSONObject seeds = def == null ? null : DEFINITIONS.optJSONObject(def);
        if (seeds == null) {
            return notFound("entity definition " + def);
        }
        List<JSONObject> made = new ArrayList<>();
        for (int i = 0; i < newItems.length(); i++) {
            JSONObject request = newItems.getJSONObject(i);
            String itemDefinition = request.optString("entityItemDefinitionName");
            String entry = request.optString("entry");
            if (entry.isEmpty()) {
                if (!seeds.has(itemDefinition)) {
                    return notFound("entity item definition " + def + "/" + itemDefinition);
                }
                entry = seeds.getJSONObject(itemDefinition).toString()
                        .replace("{id}", StringUtils.substringAfter(request.optString("name"), "_"));
            }
            made.add(new JSONObject().put("entityDefinitionCode", def).put("name", request.optString("name"))
                    .put("entityItemDefinitionName", itemDefinition).put("type", request.optString("type", "JSON"))
                    .put("userType", request.optString("userType")).put("version", 1)
                    .put("entryHash", DigestUtils.sha256Hex(entry)).put("entry", entry));
        }
        String itemKey = StringUtils.isEmpty(key) ? "K" + (100000 + IDS.incrementAndGet()) : key;
        JSONArray answers = new JSONArray();
        for (JSONObject item : made) {
            String id = String.valueOf(IDS.incrementAndGet());
            ITEMS.put(id, item.put("id", id).put("key", itemKey));
            answers.put(new JSONObject().put("id", id).put("key", itemKey));
        }
        LOG.debug("DataStorage stored " + made.size() + " item(s) under " + def + "/" + itemKey);
        return ok().put("standardEntityWithKeyIdResponses", answers)
                .put("entityItemGroup", new JSONObject().put("id", itemKey));
    }

    private static List<JSONObject> items(String def, String key, Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : ITEMS.values()) {
            if (item.getString("entityDefinitionCode").equals(def) && (key == null || item.getString("key").equals(key))
                    && match.test(item)) {
                found.add(item);
            }
        }
        return found;
    }

    private static JSONObject found(List<JSONObject> items) {
        JSONArray copies = new JSONArray();
        items.forEach(item -> copies.put(copy(item)));
        return (items.isEmpty() ? notFound("entity item") : ok()).put("entityItems", copies);
    }

    private static JSONObject delete(List<JSONObject> items, String what) {
        if (items.isEmpty()) {
            return notFound(what);
        }
        items.forEach(item -> ITEMS.remove(item.getString("id")));
        return ok().put("id", items.get(0).getString("key"));
    }

    private static JSONObject copy(JSONObject item) {
        return new JSONObject(item.toString());
    }

    private static JSONObject ok() {
        return new JSONObject().put("opstatus", 0).put("httpStatusCode", 200);
    }

    private static JSONObject notFound(String what) {
        return new JSONObject().put("opstatus", 404).put("httpStatusCode", 404).put("dbpErrCode", "404")
                .put("errmsg", "Not found: " + what).put("entityItems", new JSONArray());
    }

    private static JSONObject load() {
        try (InputStream in = DataStorage.class.getClassLoader()
                .getResourceAsStream("storage/entity-definitions.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read storage/entity-definitions.json", e);
        }
    }
}
