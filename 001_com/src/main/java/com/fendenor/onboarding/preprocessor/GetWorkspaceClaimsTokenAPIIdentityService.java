/*
 * Adds a workspace claims token to each request, keeping one token in a static field that all
 * requests through this class share. execute takes the caller's X-Kony-Authorization header as the
 * auth token. It then either validates the cached token with a Ping call or, when none is cached,
 * requests one from the workspace login operation. A rejected ping falls through to the same login
 * path. Both paths finish in updateRequestHeader, and any exception is logged and turned into a
 * false return.
 */
package com.fendenor.onboarding.preprocessor;

import com.dbp.core.fabric.extn.DBPServiceExecutor;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.OnboardingUtilities;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GetWorkspaceClaimsTokenAPIIdentityService implements DataPreProcessor2 {

    /**
     * Null or empty until the first successful login call; later requests reuse it as long as Ping
     * accepts it.
     */
    static String claimsToken;
    private static final Logger log = LogManager.getLogger(GetWorkspaceClaimsTokenAPIIdentityService.class);

    @SuppressWarnings("rawtypes")
    @Override
    public boolean execute(HashMap requestParams, DataControllerRequest request, DataControllerResponse response, Result resultObj)
            throws Exception, ParseException {

        boolean result = true;
        // Defaults to an empty string when the caller sends no authorization header.
        String currentToken = "";

        if (request.getHeader("X-Kony-Authorization") != null) {
            currentToken = request.getHeader("X-Kony-Authorization");
        }

        try {
            // Taking the ping path first avoids a login call while the cached token is still
            // accepted.
            if (claimsToken != null && !claimsToken.isEmpty()) {
                isClaimsTokenValid(request, currentToken);
            } else {
                getNewClaimsToken(request, currentToken);
            }

        } catch (Exception e) {
            log.error("Error in claims token preprocessor ", e);
            return false;
        }
        return true;
    }

    /**
     * Requests a token using only the caller's auth token, stores it in the shared cache, then
     * updates the headers; a null token or a call error is logged and rethrown as a
     * RuntimeException carrying the original message.
     */
    public void getNewClaimsToken(DataControllerRequest dcRequest, String currentToken) {

        String serviceId = "WorkspaceCustomLoginAPI";

        String objectId = null;
        String operationId = "CustomLoginAPI";

        try {
            String newClaimsToken = hitServiceAndGetClaimsToken(serviceId, objectId, operationId, currentToken);
            if (newClaimsToken != null) {
                claimsToken = newClaimsToken;
            } else {
                // A response that parsed to null leaves the token null and ends up here.
                throw new IllegalStateException("Claims token not received");
            }
            updateRequestHeader(dcRequest);
        } catch (Exception e) {
            log.error("Error in claims token preprocessor");
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Posts the cached token to Ping with the caller's headers; for example {"opstatus":1}
     * triggers a new login, while {"opstatus":0} or a response with no opstatus reuses the token.
     */
    public void isClaimsTokenValid(DataControllerRequest dcRequest, String currentToken) throws Exception {

        String serviceId = "OnboardingC360Services";
        String objectId = null;
        String operationId = "Ping";

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("token", claimsToken);

        DBPServiceExecutorBuilder dbpServiceexe = DBPServiceExecutorBuilder.builder();
        dbpServiceexe.withDataControllerRequest(dcRequest);
        dbpServiceexe.withServiceId(serviceId);
        dbpServiceexe.withOperationId(operationId);
        dbpServiceexe.withObjectId(objectId);
        dbpServiceexe.withRequestParameters(requestParams);
        dbpServiceexe.withFabricAuthToken(currentToken);
        // Captured before updateRequestHeader runs, so the ping goes out with the caller's own
        // authorization header.
        dbpServiceexe.withRequestHeaders(dcRequest.getHeaderMap());
        dbpServiceexe.withPassThroughOutput(true);

        DBPServiceExecutor executor = dbpServiceexe.build();
        String value = executor.getResponse();

        JSONObject ValueResponseJSON = OnboardingUtilities.getStringAsJSONObject(value);
        // A non-numeric opstatus makes getInt throw, and execute then returns false.
        if (ValueResponseJSON.has("opstatus") && ValueResponseJSON.getInt("opstatus") != 0) {
            getNewClaimsToken(dcRequest, currentToken);
        } else {
            updateRequestHeader(dcRequest);
        }
    }

    /**
     * Builds a bare executor with no request, parameters or headers, and wraps any error in an
     * exception prefixed "Error in AccessAPI".
     */
    private String hitService(String serviceId, String objectId, String operationId, String token) throws Exception {
        String Response;
        try {

            DBPServiceExecutorBuilder dbpServiceexe = DBPServiceExecutorBuilder.builder();
            dbpServiceexe.withServiceId(serviceId);
            dbpServiceexe.withOperationId(operationId);
            dbpServiceexe.withObjectId(objectId);
            dbpServiceexe.withFabricAuthToken(token);
            DBPServiceExecutor executor = dbpServiceexe.build();
            Response = executor.getResponse();
        } catch (Exception e) {
            log.error("Unknown Error Occured " + e.getStackTrace());
            log.error("Error from Previous Service" + e.getMessage());
            throw new Exception("Error in AccessAPI " + e.getMessage());
        }

        return Response;
    }

    private String hitServiceAndGetClaimsToken(String serviceId, String objectId, String operationId, String token)
            throws Exception {
        String ClaimsToken = null;
        try {
            String Response = hitService(serviceId, objectId, operationId, token);
            JSONObject ResponseJSON = null;
            ResponseJSON = OnboardingUtilities.getStringAsJSONObject(Response);
            if (ResponseJSON != null) {
                if (ResponseJSON instanceof JSONObject) {

                    // getString throws when Claims_Token is missing, which the catch rethrows with
                    // the same prefix.
                    ClaimsToken = ResponseJSON.getString("Claims_Token");

                } else {
                    log.info("Wrong Response received from AccessAPI" + Response.toString());
                    throw new Exception("Wrong Response received from AccessAPI");
                }
            }
        } catch (Exception e) {
            log.error("Unknown Error Occured " + e.getStackTrace());
            log.error("Error from Previous Service" + e.getMessage());
            throw new Exception("Error in AccessAPI " + e.getMessage());
        }
        return ClaimsToken;
    }

    /**
     * Swaps in the cached token only if the request carried X-Kony-Authorization; the access-by
     * marker is added in every case.
     */
    public void updateRequestHeader(DataControllerRequest request) {
        Map<String, Object> headerMap = request.getHeaderMap();
        if (request.getHeader("X-Kony-Authorization") != null) {
            headerMap.put("X-Kony-Authorization", claimsToken);
        }
        headerMap.put("X-Kony-AC-API-Access-By", "loans");
    }

}
