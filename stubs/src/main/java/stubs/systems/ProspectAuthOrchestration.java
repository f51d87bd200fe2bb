/* Stand-in for the lead orchestration ProspectAuthOrchestration (CreateInfinityLead): creates the digital profile
   through OnboardingDBXServices, the lead (Lead, AlternateIdentity, Address items) in the lead storage of
   DataStorageAPIs and links both with a backend identifier row of type Lead in DBXDBServices */
package stubs.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Services;

public class ProspectAuthOrchestration {

    static Object handle(Services.Call call) throws Exception {
        if (!"CreateInfinityLead".equals(call.operationId)) {
            return null;
        }
        JSONObject profile = send("OnboardingDBXServices", "createInfinityProspect", call.params, call);
        String id = profile.optString("id");
        if (StringUtils.isEmpty(id)) {
            return profile;
        }
        String definition = System.getProperty("LEAD_ENTITY_DEFINITION", "lead");
        JSONObject seeds = send("DataStorageAPIs", "GetEntityDefinition", Map.of("entityDefinitionCode", definition),
                call).getJSONObject("entityItemDefinitions");
        String phone = StringUtils.defaultString(call.param("phoneNumber"));
        JSONArray items = new JSONArray()
                .put(item(seeds, "Lead", "Lead", new JSONObject().put("firstName", call.param("firstName"))
                        .put("lastName", call.param("lastName")).put("dateOfBirth", call.param("dateOfBirth"))))
                .put(item(seeds, "AlternateIdentity", "AlternateIdentity_Infinity", new JSONObject()
                        .put("identityType", "DigitalProfileId").put("identityNumber", id)
                        .put("identitySource", "Infinity")))
                .put(item(seeds, "Address", "Address_Email_Home", new JSONObject().put("communicationType", "Email")
                        .put("addressType", "Home").put("electronicAddress", call.param("email"))))
                .put(item(seeds, "Address", "Address_Mobile_Home", new JSONObject().put("communicationType", "Mobile")
                        .put("addressType", "Home").put("iddPrefixPhone", StringUtils.substringBefore(phone, "-"))
                        .put("phoneNo", StringUtils.substringAfter(phone, "-"))));
        JSONObject lead = send("DataStorageAPIs", "CreateMultipleEntityItems", Map.of("key", "",
                "entityDefinitionCode", definition, "entityItems", items.toString()), call);
        String leadId = lead.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("key");
        send("DBXDBServices", "dbxdb_backendidentifier_create", Map.of("id", UUID.randomUUID().toString(),
                "Customer_id", id, "BackendId", leadId, "BackendType", "Lead", "sequenceNumber", "1",
                "identifier_name", "LeadId"), call);
        return Systems.ok().put("id", id).put("leadId", leadId);
    }

    private static JSONObject item(JSONObject seeds, String definition, String name, JSONObject values) {
        JSONObject entry = new JSONObject(seeds.getJSONObject(definition).getString("seed"));
        values.keySet().forEach(key -> entry.put(key, values.get(key)));
        return new JSONObject().put("name", name).put("entityItemDefinitionName", definition)
                .put("entry", entry.toString());
    }

    /** One call to another system; an error answer ends the orchestration with that error. */
    private static JSONObject send(String serviceId, String operationId, Map<String, ?> params, Services.Call call)
            throws Exception {
        JSONObject answer = new JSONObject(Services.call(serviceId, null, operationId, new HashMap<>(params),
                null, call.authToken, call.request));
        if (answer.optInt("opstatus", 0) != 0 && !"createInfinityProspect".equals(operationId)) {
            throw new IllegalStateException(serviceId + "/" + operationId + ": " + answer.optString("errmsg"));
        }
        return answer;
    }
}
