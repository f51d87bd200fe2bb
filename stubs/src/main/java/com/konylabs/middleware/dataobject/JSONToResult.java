/* Stand-in for the middleware host's API (the real host cannot be had): turns a JSON object into a Result */
package com.konylabs.middleware.dataobject;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONToResult {

    public static Result convert(String json) {
        Result result = new Result();
        fill(result, new JSONObject(json));
        return result;
    }

    static void fill(Record target, JSONObject json) {
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                Record record = new Record();
                record.setId(key);
                fill(record, (JSONObject) value);
                target.addRecord(record);
            } else if (value instanceof JSONArray && allObjects((JSONArray) value)) {
                Dataset dataset = new Dataset();
                dataset.setId(key);
                for (Object element : (JSONArray) value) {
                    Record record = new Record();
                    fill(record, (JSONObject) element);
                    dataset.addRecord(record);
                }
                target.addDataset(dataset);
            } else if (value instanceof JSONArray) {
                target.addParam(new Param(key, value.toString(), "JSON"));
            } else if (value instanceof Boolean) {
                target.addParam(new Param(key, value.toString(), "boolean"));
            } else if (value instanceof Number) {
                target.addParam(new Param(key, value.toString(), value instanceof Integer || value instanceof Long ? "int" : "number"));
            } else if (value != JSONObject.NULL) {
                target.addParam(new Param(key, value.toString(), "string"));
            }
        }
    }

    private static boolean allObjects(JSONArray array) {
        for (Object element : array) {
            if (!(element instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }
}
