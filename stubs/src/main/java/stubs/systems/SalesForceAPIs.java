/* Stand-in for the CRM (serviceId SalesForceAPIs, behind SFDCBackenddelegate): accounts, opportunities (status,
   stage, products, co-applicants) and tasks, kept by id; every answer names the record it created or changed,
   and a call naming a record the CRM does not hold fails */
package stubs.systems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class SalesForceAPIs {
    /** Records by id: accounts (001…), opportunities (006…), tasks (00T…), co-applicant links (a0C…). */
    public static final Map<String, JSONObject> RECORDS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000);

    static Object handle(Services.Call call) {
        JSONObject params = new JSONObject(call.params);
        switch (call.operationId) {
        case "Account_create":
            return StringUtils.isBlank(call.param("lastName")) ? Systems.error(400, "REQUIRED_FIELD_MISSING: lastName")
                    : save("001", params.put("type", "Account"));
        case "Opportunity_create":
            return record(call.param("AccountId"), "Account") == null ? missing("AccountId", call)
                    : save("006", params.put("type", "Opportunity").put("Products", new JSONArray())
                            .put("CoApplicants", new JSONArray()));
        case "Task_create":
            return record(call.param("WhatId"), "Opportunity") == null ? missing("WhatId", call)
                    : save("00T", params.put("type", "Task"));
        case "updateTaskStatus":
            for (JSONObject task : RECORDS.values()) {
                if ("Task".equals(task.optString("type")) && task.optString("WhatId").equals(call.param("WhatId"))
                        && task.optString("TaskId").equals(call.param("TaskId"))) {
                    return update(task, new JSONObject().put("Status", call.param("Status")));
                }
            }
            return missing("TaskId", call);
        case "updateSalesForceAccount":
            JSONObject account = null;
            for (Object identity : new JSONArray(StringUtils.defaultIfBlank(call.param("alternateIdentities"), "[]"))) {
                if ("SalesForce".equals(((JSONObject) identity).optString("identityType"))) {
                    account = record(((JSONObject) identity).optString("identityNumber"), "Account");
                }
            }
            return account == null ? missing("alternateIdentities", call) : update(account, params);
        case "updateSFDCAccWithLeadAddress":
            JSONObject addressed = record(call.param("AccountId"), "Account");
            return addressed == null ? missing("AccountId", call) : update(addressed, new JSONObject().put("Address", params));
        case "updateProductsInOpportunity":
        case "updateOpportunityStatus":
        case "updateOpportunityStage":
        case "fendenor_idfs__CoApplicant__c_create":
            return opportunity(call, params);
        default:
            return null;
        }
    }

    private static Object opportunity(Services.Call call, JSONObject params) {
        JSONObject opportunity = record(call.param("OpportunityId"), "Opportunity");
        if (opportunity == null) {
            return missing("OpportunityId", call);
        }
        params.remove("OpportunityId");
        switch (call.operationId) {
        case "updateProductsInOpportunity":
            opportunity.getJSONArray("Products").put(params);
            return update(opportunity, new JSONObject());
        case "fendenor_idfs__CoApplicant__c_create":
            if (record(call.param("AccountId"), "Account") == null) {
                return missing("AccountId", call);
            }
            JSONObject link = save("a0C", params.put("type", "CoApplicant").put("OpportunityId", opportunity.getString("id")));
            opportunity.getJSONArray("CoApplicants").put(link.getString("id"));
            return link;
        default:
            return update(opportunity, params);
        }
    }

    private static JSONObject record(String id, String type) {
        JSONObject record = id == null ? null : RECORDS.get(id);
        return record != null && type.equals(record.optString("type")) ? record : null;
    }

    private static JSONObject save(String prefix, JSONObject record) {
        String id = prefix + "5g0000" + SEQUENCE.incrementAndGet();
        RECORDS.put(id, record.put("id", id));
        return Systems.ok().put("id", id).put("success", true);
    }

    private static JSONObject update(JSONObject record, JSONObject changes) {
        for (String key : changes.keySet()) {
            record.put(key, changes.get(key));
        }
        return Systems.ok().put("id", record.getString("id")).put("success", true);
    }

    private static JSONObject missing(String field, Services.Call call) {
        return Systems.error(404, "NOT_FOUND: no record for " + field + " " + call.param(field));
    }
}
