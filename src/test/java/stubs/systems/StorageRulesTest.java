package stubs.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.storage.backenddelegate.api.StorageBackendDelegate;

/** The data storage rules the jobs rest on, driven through the project's StorageBackendDelegate. */
class StorageRulesTest {
    private final StorageBackendDelegate storage = DBPAPIAbstractFactoryImpl
            .getBackendDelegate(StorageBackendDelegate.class);

    private String newApplication() throws Exception {
        return storage.createEntityItem("onboarding", null, "MetaData", "MetaData", "")
                .getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("key");
    }

    private String create(String key, String name, String definition) throws Exception {
        return storage.createEntityItem("onboarding", key, name, definition, "")
                .getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("id");
    }

    @Test
    void createCopiesTheSeedUnderANewKey() throws Exception {
        JSONObject created = storage.createEntityItem("onboarding", null, "MetaData", "MetaData", "");
        assertEquals(200, created.getInt("httpStatusCode"));
        JSONObject item = storage.getEntityItemById(
                created.getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("id"));
        assertEquals(created.getJSONObject("entityItemGroup").getString("id"), item.getString("key"));
        JSONObject entry = new JSONObject(item.getString("entry"));
        assertEquals("0", entry.getString("UserActionCount"));
        assertEquals("", entry.getJSONArray("ProcessDetails").getJSONObject(0).getString("ProcessId"));
    }

    @Test
    void updateReplacesTheEntryThatReadsReturn() throws Exception {
        String key = newApplication();
        String id = storage.getEntityItem("onboarding", key, "MetaData").getJSONArray("entityItems")
                .getJSONObject(0).getString("id");
        JSONObject updated = storage.updateEntityItemById(id, "{\"Status\":\"Submitted\"}");
        assertEquals(200, updated.getInt("httpStatusCode"));
        assertEquals(id, updated.getString("id"));
        JSONObject item = storage.getEntityItem("onboarding", key, "MetaData").getJSONArray("entityItems")
                .getJSONObject(0);
        assertEquals("Submitted", new JSONObject(item.getString("entry")).getString("Status"));
        assertEquals(2, item.getInt("version"));
    }

    @Test
    void unknownNamesAndIdsAnswerNotFound() throws Exception {
        JSONObject missing = storage.getEntityItem("onboarding", newApplication(), "SelfieScore_MA");
        assertEquals(404, missing.getInt("httpStatusCode"));
        assertNotEquals(0, missing.getInt("opstatus"));
        assertEquals(0, missing.getJSONArray("entityItems").length());
        assertNotEquals(0, storage.getEntityItemById("no-such-id").getInt("opstatus"));
        assertNotEquals(0, storage.updateEntityItemById("no-such-id", "{}").getInt("opstatus"));
    }

    @Test
    void readByNameFindsEveryItemOfThatKind() throws Exception {
        String key = newApplication();
        create(key, "AddressInfo_Company_1", "AddressInfo");
        create(key, "AddressInfo_RelatedCompany_RCA1", "AddressInfo");
        create(key, "PersonalInfo_Company", "PersonalInfo");
        JSONArray addresses = storage.getEntityItemByName("onboarding", key, "AddressInfo").getJSONArray("entityItems");
        assertEquals(2, addresses.length());
        assertTrue(new JSONObject(addresses.getJSONObject(0).getString("entry")).has("Zipcode"));
    }

    @Test
    void searchByPartyFindsTheApplicationThroughItsApplicantMetaData() throws Exception {
        String key = newApplication();
        String id = storage.createEntityItem("onboarding", key, "ApplicantMetaData_dp-7", "ApplicantMetaData",
                "Applicant", "").getJSONArray("standardEntityWithKeyIdResponses").getJSONObject(0).getString("id");
        JSONObject entry = new JSONObject(storage.getEntityItemById(id).getString("entry")).put("DigitalProfileId", "dp-7");
        storage.updateEntityItemById(id, entry.toString());
        JSONArray found = storage.searchApplicationsForPartyId("onboarding", "dp-7");
        assertEquals(key, found.getJSONObject(0).getString("key"));
        assertEquals("dp-7", new JSONObject(found.getJSONObject(0).getString("entityItemEntry")).getString("DigitalProfileId"));
        assertFalse(storage.searchApplicationsForPartyId("onboarding", "dp-unknown").length() > 0);
    }
}
