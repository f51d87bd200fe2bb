/*
 * Checks link encryption and the signed JWTs used for backend calls. The first test encrypts an
 * application-and-user string with one key, reads it back with that key and expects failure with
 * another. The second builds a host request around a fresh session, fetches the public key under
 * the backend name and cache key, and verifies both the general auth token and the
 * document-service token with it, together with their claims and expiry.
 */
package com.fendenor.onboarding.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.telsalor.dbx.jwt.auth.AuthCertificateOnboarding;
import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;

import stubs.HostRequest;
import stubs.HostServices;
import stubs.HostSession;
import stubs.Runner;

/** Link encryption and the backend JWTs. */
class CryptoAndTokenTest {

    @Test
    void encryptedLinkRoundTripsAndRefusesAnotherKey() throws Exception {
        String link = EncryptionUtils.encrypt("APP123499~user1", "link-key".toCharArray());
        // URI.create throws on characters not allowed in a URI, so this line shows the encrypted
        // text can stand after the fragment mark of a link as it is.
        URI.create("http://localhost/app#" + link);
        assertFalse(link.contains("APP123"));
        assertEquals("APP123499~user1", EncryptionUtils.decrypt(link, "link-key"));
        assertThrows(Exception.class, () -> EncryptionUtils.decrypt(link, "other-key"));
    }

    @Test
    void backendTokensAreSignedByTheOnboardingKey() throws Exception {
        Runner.loadSettings();
        HostSession session = new HostSession();
        HostRequest request = new HostRequest(Map.of("flowType", "PreLogin"), Map.of(), session,
                new HostServices(session, null, null, null));
        AuthenticationOnboarding auth = AuthenticationOnboarding.getInstance();
        RSASSAVerifier verifier = new RSASSAVerifier((RSAPublicKey) AuthCertificateOnboarding.getInstance()
                .getPublicKey(request, AuthenticationOnboarding.BACKEND_NAME, AuthenticationOnboarding.CERT_CACHE_KEY));

        SignedJWT token = SignedJWT.parse(auth.getAuthToken(request));
        assertTrue(token.verify(verifier));
        assertEquals("PreLogin", token.getJWTClaimsSet().getStringClaim("flowType"));
        assertTrue(token.getJWTClaimsSet().getExpirationTime().after(new Date()));

        SignedJWT dms = SignedJWT.parse(auth.generateDMSToken(request, "DocumentOwner", "user-7"));
        assertTrue(dms.verify(verifier));
        assertEquals("user-7", dms.getJWTClaimsSet().getSubject());
        assertEquals("DocumentOwner", dms.getJWTClaimsSet().getStringClaim("role"));

        String[] parts = dms.serialize().split("\\.");
        // Keeps the document token's header and signature but swaps in the payload of the other
        // token, so verification must fail because the signature no longer covers that payload.
        SignedJWT forged = SignedJWT.parse(parts[0] + "." + token.serialize().split("\\.")[1] + "." + parts[2]);
        assertFalse(forged.verify(verifier));
    }
}
