/*
 * Tests the user-action and document jobs through a fresh Runner. Each test creates an application
 * first; start adds the prospect user, sign-in and profile that the pre-requirement, entitlement
 * and document steps need. Upload and download only work after addEntitlements has given the user
 * DocumentOwner on the application's document group, and the test checks the stubs' GRANTS and
 * DOCUMENTS maps directly. Action identifiers combine the action name, the profile or user id, and
 * the application id, joined by underscores.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Runner;
import stubs.systems.DocumentStorageObjects;
import stubs.systems.EntitlementAPIs;

/** User actions and documents, driven through the runner. */
class UserActionJobsTest {
    private final Runner runner = new Runner();

    /**
     * Takes params as key, value pairs, the same as in the other job tests.
     */
    private JSONObject op(String op, Object... params) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return runner.run(new JSONObject().put("op", op).put("params", map));
    }

    private String create() {
        return op("CreateApplicationOperation", "FormCode", "onboarding", "StartDate", "2024-05-02", "ProductGroupRef",
                "ACCOUNTS").getString("id");
    }

    /** Application, prospect user, sign-in and the personal-info step that names the primary applicant. */
    private String start() {
        String id = create();
        op("CreateUserOperation");
        // This sign-in also runs the login postprocessor.
        runner.run(new JSONObject().put("login", "ProspectLogin/login")
                .put("pre", new JSONArray().put("com.fendenor.onboarding.preprocessor.ProspectLoginPreprocessor"))
                .put("post", new JSONArray().put("com.fendenor.onboarding.postprocessor.LoginPostProcessor")));
        op("CreateProspectProfileOperation", "ApplicantType", "Applicant", "FirstName", "Ann", "LastName", "Lee",
                "Email", "ann@example.org", "MobileCountryCode", "44", "MobileNumber", "7700900123", "DateOfBirth",
                "1990-04-01", "IsExistentMember", "false");
        return id;
    }

    private JSONObject addEntitlements(String id) {
        // Sends context and body as JSON strings, not nested objects.
        return op("AddEntitlementsOperation", "context", new JSONObject().put("applicationId", id).toString(), "body",
                new JSONObject().put("entityDefinitionCode", "onboarding").toString());
    }

    /**
     * Each content becomes one file named doc<i>.pdf with client id c<i>, and the whole array is
     * sent as a string.
     */
    private JSONObject upload(String identifier, String... contents) {
        JSONArray files = new JSONArray();
        for (int i = 0; i < contents.length; i++) {
            files.put(new JSONObject().put("fileName", "doc" + i + ".pdf").put("fileType", "pdf")
                    .put("fileContents", contents[i]).put("fileInfo", "Document " + i).put("fileClientId", "c" + i));
        }
        return op("UploadUserActionDocument", "UserActionIdentifier", identifier, "Response", files.toString());
    }

    private static String b64(String text) {
        // getBytes uses the platform charset; the texts used here are plain ASCII.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    void createListAndUpdateUserActions() {
        String id = create();
        assertEquals(0, op("CreateUserActionsOperation", "UserActionName", "Upload", "DigitalProfileId", "P1")
                .getInt("opstatus"));
        op("CreateUserActionsOperation", "UserActionName", "Upload", "DigitalProfileId", "P2");
        JSONObject listed = op("GetUserActionsOperation");
        assertEquals(2, listed.getInt("count"));
        // Actions are listed in creation order, so P2 is second.
        assertEquals("Upload_P2_" + id, listed.getJSONArray("Documents").getJSONObject(1).getString("UserActionIdentifier"));
        // Ordinary actions are not counted as pre-requirements, and the application records a
        // count of 2.
        assertEquals(0, op("GetUserActionsOperation", "isPre", "true").getInt("count"));
        assertEquals("2", op("GetApplication").getString("UserActionCount"));

        assertEquals(0, op("UpdateUserActionOperation", "UserActionIdentifier", "Upload_P1_" + id, "Status", "InProgress")
                .getInt("opstatus"));
        assertEquals("InProgress", op("GetUserActionsOperation").getJSONArray("Documents").getJSONObject(0)
                .getString("UserActionStatus"));
        // An unknown identifier comes back as a message, not as a dbpErrCode.
        assertEquals("UserAction not found", op("UpdateUserActionOperation", "UserActionIdentifier", "Upload_P9_" + id,
                "Status", "InProgress").getString("message"));
    }

    @Test
    void userActionMistakesAnswerTheirOwnErrors() {
        create();
        // A missing name gives 71000, the name Selfie gives 79005, and the status Submitted gives
        // 79007.
        assertEquals("71000", op("CreateUserActionsOperation", "DigitalProfileId", "P1").getString("dbpErrCode"));
        assertEquals("79005", op("CreateUserActionsOperation", "UserActionName", "Selfie", "DigitalProfileId", "P1")
                .getString("dbpErrCode"));
        String id = runner.getSession().getAttribute("APPLICATION_ID").toString();
        op("CreateUserActionsOperation", "UserActionName", "Upload", "DigitalProfileId", "P1");
        assertEquals("79007", op("UpdateUserActionOperation", "UserActionIdentifier", "Upload_P1_" + id, "Status",
                "Submitted").getString("dbpErrCode"));
    }

    @Test
    void preRequirementsFollowTheRuleDecision() {
        // Before any application exists, the call answers 71009.
        assertEquals("71009", op("CreatePreRequirementsOperation").getString("dbpErrCode"));
        String id = start();
        String userId = runner.getSession().getUserId();
        // After start, the rule creates one identity and one address pre-requirement for the
        // signed-in user.
        assertEquals(0, op("CreatePreRequirementsOperation").getInt("opstatus"));
        JSONObject listed = op("GetUserActionsOperation", "isPre", "true");
        assertEquals(2, listed.getInt("count"));
        assertEquals("ProofOfIdentity_" + userId + "_" + id, listed.getJSONArray("Identity").getJSONObject(0)
                .getString("UserActionIdentifier"));
        assertEquals("ProofOfAddress", listed.getJSONArray("Address").getJSONObject(0).getString("UserActionName"));
        // The inputParams value PersonalInfo is refused with 71000.
        assertEquals("71000", op("CreatePreRequirementsOperation", "inputParams", "PersonalInfo").getString("dbpErrCode"));
    }

    @Test
    void addEntitlementsGrantsApplicantAndAdmin() {
        String id = start();
        String userId = runner.getSession().getUserId();
        // Success returns an empty object; the user gets exactly DocumentOwner on the group, and
        // admin gets at least that.
        assertTrue(addEntitlements(id).isEmpty());
        String group = "documentGroup=journey-onboarding-retail-" + id;
        assertEquals(Set.of("DocumentOwner"), EntitlementAPIs.GRANTS.get(userId).get(group));
        assertTrue(EntitlementAPIs.GRANTS.get("admin").get(group).contains("DocumentOwner"));
        // An id that is not an application gives 79013.
        assertEquals("79013", addEntitlements("K0").getString("dbpErrCode"));
    }

    @Test
    void uploadedDocumentsAreListedAndDownloaded() {
        String id = start();
        addEntitlements(id);
        op("CreateUserActionsOperation", "UserActionName", "Upload", "DigitalProfileId", "P1");
        // The response drops fileContents and gives each file a documentId in upload order.
        JSONArray files = upload("Upload_P1_" + id, b64("passport"), b64("utility bill")).getJSONArray("Response");
        String first = files.getJSONObject(0).getString("documentId");
        assertFalse(files.getJSONObject(0).has("fileContents"));
        assertEquals("journey-onboarding-retail-" + id, DocumentStorageObjects.DOCUMENTS.get(first).getString("documentGroup"));

        JSONArray values = op("GetUserActionsOperation").getJSONArray("Documents").getJSONObject(0)
                .getJSONObject("ActionMetaData").getJSONObject("Response").getJSONArray("ResponseValues");
        assertEquals(2, values.length());
        assertEquals(first, values.getJSONObject(0).getString("documentId"));

        // Downloading returns the stored name and the same base64 content.
        JSONObject document = op("GetUserActionDocument", "documentId", first);
        assertEquals("doc0.pdf", document.getString("documentName"));
        assertEquals(b64("passport"), document.getString("content"));
        // An empty id gives 79018, an unknown id gives errCode 404, and an empty file content
        // gives a per-file errorCode 400.
        assertEquals("79018", op("GetUserActionDocument", "documentId", "").getString("dbpErrCode"));
        assertEquals("404", op("GetUserActionDocument", "documentId", "DOC1").getString("errCode"));
        assertEquals("400", upload("Upload_P1_" + id, "").getJSONArray("Response").getJSONObject(0).getString("errorCode"));
    }

    @Test
    void documentsNeedAnEntitlementOnTheirGroup() {
        String id = start();
        op("CreateUserActionsOperation", "UserActionName", "Upload", "DigitalProfileId", "P1");
        // With no entitlement, the file is refused with 403 and gets no documentId.
        JSONObject file = upload("Upload_P1_" + id, b64("passport")).getJSONArray("Response").getJSONObject(0);
        assertEquals("403", file.getString("errorCode"));
        assertFalse(file.has("documentId"));
    }
}
