/* Stand-in for the document generation service (serviceId DocumentIntegrationServices): generateDocument renders a
   template's XML data into a text document kept by id within its owner system and document group;
   downloadDocument hands it back */
package stubs.systems;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Node;

import com.nimbusds.jwt.JWTClaimsSet;

import stubs.Services;

public class DocumentIntegrationServices {
    private static final Map<String, JSONObject> DOCUMENTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    static Object handle(Services.Call call) {
        try {
            switch (call.operationId) {
            case "generateDocument":
                return generate(call);
            case "downloadDocument":
                checkToken(call.param("authorization"));
                JSONObject document = DOCUMENTS.get(String.valueOf(call.param("documentId")));
                if (document == null || !document.getString("ownerSystemId").equals(call.param("ownerSystemId"))
                        || !document.getString("documentGroup").equals(call.param("documentGroup"))) {
                    return error(404, "Document " + call.param("documentId") + " not found in this group");
                }
                return new JSONObject(document.toString()).put("opstatus", 0).put("httpStatusCode", 200);
            default:
                return null;
            }
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage());
        }
    }

    /** The document kept under the id, or null (for tests). */
    public static JSONObject document(String documentId) {
        return DOCUMENTS.get(documentId);
    }

    private static JSONObject generate(Services.Call call) {
        checkToken(call.param("Authorization"));
        if (StringUtils.isAnyBlank(call.param("ownerSystemId"), call.param("documentGroup"), call.param("payload"))) {
            throw new IllegalArgumentException("ownerSystemId, documentGroup and payload are required");
        }
        JSONObject generation = new JSONObject(call.param("payload")).getJSONObject("generationDetails");
        String template = generation.getString("templateName");
        StringBuilder text = new StringBuilder();
        try {
            render(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                    Base64.getDecoder().decode(generation.getString("data")))).getDocumentElement(), text);
        } catch (Exception e) {
            throw new IllegalArgumentException("Template data is not base64 XML: " + e.getMessage());
        }
        String id = "DOC-" + (1000 + IDS.incrementAndGet());
        DOCUMENTS.put(id, new JSONObject().put("documentId", id).put("documentName", template + "-" + id + ".txt")
                .put("mimeType", "text/plain").put("ownerSystemId", call.param("ownerSystemId"))
                .put("documentGroup", call.param("documentGroup"))
                .put("content", Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8))));
        return new JSONObject().put("documentId", id).put("opstatus", 0).put("httpStatusCode", 200);
    }

    /** One line per element that holds text ("name: value"), a blank line before each element group. */
    private static void render(Node node, StringBuilder text) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (child.getChildNodes().getLength() == 1 && child.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                text.append(child.getNodeName()).append(": ").append(child.getTextContent().trim()).append('\n');
            } else {
                text.append('\n').append(child.getNodeName()).append('\n');
                render(child, text);
            }
        }
    }

    /** A token the onboarding plug-ins signed, that names its subject and has not expired. */
    private static void checkToken(String token) {
        JWTClaimsSet claims = Systems.onboardingClaims(token);
        if (claims == null) {
            throw new IllegalArgumentException("Authorization is not a token the onboarding services signed");
        }
        if (StringUtils.isBlank(claims.getSubject()) || claims.getExpirationTime() == null
                || claims.getExpirationTime().before(new Date())) {
            throw new IllegalArgumentException("Authorization token has no subject or has expired");
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("opstatus", code).put("httpStatusCode", code).put("errmsg", message);
    }
}
