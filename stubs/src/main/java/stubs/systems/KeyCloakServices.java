/* Stand-in for the token service KeyCloakServices (getBackendToken): mints an HS256 access token for the one client
   it knows (the IOB_KEY_CLOAK_* settings at start), signed with a key generated at start */
package stubs.systems;

import java.security.SecureRandom;
import java.util.Date;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import stubs.Services;

public class KeyCloakServices {
    private static final byte[] KEY = new SecureRandom().generateSeed(32);
    /** The client it knows, as the settings give it when it first runs. */
    private static final String[][] CLIENT = { { "client_id", System.getProperty("IOB_KEY_CLOAK_CLIENT_ID") },
            { "client_secret", System.getProperty("IOB_KEY_CLOAK_CLIENT_SECRET") },
            { "username", System.getProperty("IOB_KEY_CLOAK_USERNAME") },
            { "password", System.getProperty("IOB_KEY_CLOAK_PASSWORD") } };

    static Object handle(Services.Call call) throws Exception {
        if (!"getBackendToken".equals(call.operationId)) {
            return null;
        }
        for (String[] credential : CLIENT) {
            String given = call.param(credential[0]);
            if (given == null || !given.equals(credential[1])) {
                return Systems.error(401, credential[0] + " not recognised").put("error", "invalid_grant");
            }
        }
        Date now = new Date();
        SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
                .subject(call.param("username")).claim("azp", call.param("client_id")).issueTime(now)
                .expirationTime(new Date(now.getTime() + 300_000)).build());
        token.sign(new MACSigner(KEY));
        return Systems.ok().put("access_token", token.serialize()).put("token_type", "Bearer").put("expires_in", 300);
    }
}
