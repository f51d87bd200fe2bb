/* Stand-in for the document store DocumentStorageObjects (object DocumentStorage): uploaded documents kept by id
   within their document group, with their content; the caller's token must name a user that EntitlementAPIs
   granted the token's role on the group */
package stubs.systems;

import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import com.nimbusds.jwt.JWTClaimsSet;

import stubs.Services;

public class DocumentStorageObjects {
    /** Documents by id: documentGroup, ownerSystemId, documentName, mimeType, category, referenceId, content. */
    public static final Map<String, JSONObject> DOCUMENTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(5000);

    static Object handle(Services.Call call) {
        if (!"DocumentStorage".equals(call.objectId)) {
            return null;
        }
        switch (call.operationId) {
        case "uploadDocument":
            return upload(call);
        case "downloadDocument":
            return download(call);
        default:
            return null;
        }
    }

    private static JSONObject upload(Services.Call call) {
        String refused = refused(call);
        if (refused != null) {
            return error(403, refused);
        }
        if (StringUtils.isAnyBlank(call.param("documentName"), call.param("content"))) {
            return error(400, "documentName and content are required");
        }
        try {
            Base64.getDecoder().decode(call.param("content"));
        } catch (IllegalArgumentException e) {
            return error(400, "content is not Base64");
        }
        String id = "DOC" + IDS.incrementAndGet();
        JSONObject document = new JSONObject();
        for (String name : new String[] { "documentGroup", "ownerSystemId", "documentName", "mimeType", "category",
                "referenceId", "content" }) {
            document.put(name, call.param(name));
        }
        DOCUMENTS.put(id, document);
        return Systems.ok().put("documentId", id);
    }

    private static JSONObject download(Services.Call call) {
        String refused = refused(call);
        if (refused != null) {
            return error(403, refused);
        }
        JSONObject document = DOCUMENTS.get(String.valueOf(call.param("documentId")));
        if (document == null || !document.getString("documentGroup").equals(call.param("documentGroup"))) {
            return error(404, "No document " + call.param("documentId") + " in group " + call.param("documentGroup"));
        }
        return Systems.ok().put("documentId", call.param("documentId")).put("documentName",
                document.getString("documentName")).put("mimeType", document.optString("mimeType"))
                .put("content", document.getString("content"));
    }

    /** Why the call's token may not use the document group, or null if it may. */
    private static String refused(Services.Call call) {
        try {
            JWTClaimsSet claims = Systems.onboardingClaims(call.param("authorization"));
            if (claims == null) {
                return "Not a token the onboarding services signed";
            }
            if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
                return "Token expired";
            }
            String role = claims.getStringClaim("role");
            return EntitlementAPIs.granted(claims.getSubject(), "documentGroup=" + call.param("documentGroup"), role)
                    ? null : "User " + claims.getSubject() + " has no role " + role + " on " + call.param("documentGroup");
        } catch (ParseException | NullPointerException e) {
            return "No valid token";
        }
    }

    /** The store's error: errmsg "<code>:<text>". */
    private static JSONObject error(int code, String message) {
        return Systems.error(code, code + ":" + message);
    }
}
