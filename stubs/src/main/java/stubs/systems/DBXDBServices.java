/* Stand-in for the database adapter DBXDBServices (dbxdb_<table>_<create|get|update|delete>): in-memory tables,
   shared with the banking core and the prospect sign-in; seed rows in dbxdb.json (among them the
   customer-application rows of the form engine's applications) */
package stubs.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class DBXDBServices {
    private static final Map<String, List<JSONObject>> TABLES = new ConcurrentHashMap<>();
    /** Key column of the tables not keyed by id. */
    private static final Map<String, String> KEYS = Map.of("OTP", "securityKey", "customerapplication", "ApplicationId",
            "mfaservice", "serviceKey", "systemconfiguration", "PropertyName");
    /** Tables whose reads leave the dataset out when nothing matches (their callers test for it). */
    private static final List<String> NO_EMPTY_DATASET = List.of("customerapplication", "mfaservice", "OTP");

    static {
        JSONObject seed = Systems.data("dbxdb.json");
        for (String name : seed.keySet()) {
            JSONArray rows = seed.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                table(name).add(rows.getJSONObject(i));
            }
        }
    }

    /** The rows of a table (live). */
    public static List<JSONObject> table(String name) {
        return TABLES.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    static Object handle(Services.Call call) {
        String op = call.operationId;
        int verbAt = op.lastIndexOf('_');
        if (!op.startsWith("dbxdb_") || verbAt <= "dbxdb_".length()) {
            return null;
        }
        String name = op.substring("dbxdb_".length(), verbAt);
        String key = KEYS.getOrDefault(name, "id");
        List<JSONObject> rows = table(name);
        switch (op.substring(verbAt + 1)) {
        case "create": {
            JSONObject row = new JSONObject();
            call.params.forEach((k, v) -> row.putOpt(k, v == null ? null : v.toString()));
            if (row.has(key) && !select(rows, key + " eq " + row.get(key)).isEmpty()) {
                return Systems.error(20101, name + " " + row.get(key) + " exists");
            }
            rows.add(row);
            return answer(name, List.of(row));
        }
        case "get": {
            List<JSONObject> hit = select(rows, call.param("$filter"));
            return hit.isEmpty() && NO_EMPTY_DATASET.contains(name) ? Systems.ok() : answer(name, hit);
        }
        case "update": {
            List<JSONObject> hit = call.param(key) == null ? List.of() : select(rows, key + " eq " + call.param(key));
            if (hit.isEmpty()) {
                return Systems.error(20102, "No " + name + " row with " + key + " " + call.param(key));
            }
            hit.forEach(row -> call.params.forEach((k, v) -> row.putOpt(k, v == null ? null : v.toString())));
            return answer(name, hit);
        }
        case "delete": {
            String filter = call.param("$filter") != null ? call.param("$filter")
                    : call.param(key) == null ? null : key + " eq " + call.param(key);
            List<JSONObject> hit = filter == null ? List.of() : select(rows, filter);
            rows.removeAll(hit);
            return Systems.ok().put("deletedRecords", hit.size());
        }
        default:
            return null;
        }
    }

    private static JSONObject answer(String name, List<JSONObject> rows) {
        return Systems.ok().put(name, new JSONArray(rows));
    }

    /** Rows matching an OData filter of `field eq value` terms joined by `and` / `or` (values unquoted). */
    public static List<JSONObject> select(List<JSONObject> rows, String filter) {
        List<JSONObject> hit = new ArrayList<>();
        for (JSONObject row : rows) {
            if (filter == null || filter.isBlank() || matches(row, filter.trim())) {
                hit.add(row);
            }
        }
        return hit;
    }

    /**
     * Unlike the OData $filter syntax, where string literals are single-quoted and other operators
     * (ne, gt and so on), functions and parentheses are defined, this reads only `field eq value`
     * terms joined by and/or. Any other operator throws IllegalArgumentException. The value is
     * compared as raw text against String.valueOf of the field, so a quoted 'abc' keeps its quotes
     * and does not match a stored abc.
     */
    private static boolean matches(JSONObject row, String filter) {
        for (String alternative : filter.split("\\s+or\\s+")) {
            boolean all = true;
            for (String term : alternative.trim().split("\\s+and\\s+")) {
                String[] parts = term.trim().split("\\s+", 3);
                if (parts.length != 3 || !parts[1].equals("eq")) {
                    throw new IllegalArgumentException("Unsupported $filter term: " + term);
                }
                all &= row.has(parts[0]) && String.valueOf(row.get(parts[0])).equals(parts[2]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
