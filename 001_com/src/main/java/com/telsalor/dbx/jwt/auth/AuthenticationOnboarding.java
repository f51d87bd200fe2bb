/*
 * Builds short-lived signed tokens. getAuthToken and generateDMSToken each start from claims(),
 * add their own claims and pass the builder to sign(). sign() fetches the ONBOARDING private key
 * from AuthCertificateOnboarding for every token and serializes the signed JWT. Issue and expiry
 * times are read from the clock when the claims are built. The singleton itself holds no mutable
 * state.
 */
package com.telsalor.dbx.jwt.auth;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.Date;

/**
 * Singleton that builds RS256-signed JWTs for the backend services (storage, configuration,
 * catalogue, entitlements, documents), signed with the ONBOARDING auth key of
 * AuthCertificateOnboarding. Tokens are valid for 30 minutes.
 */
public class AuthenticationOnboarding {

	public static final String BACKEND_NAME = "ONBOARDING";
	public static final String CERT_CACHE_KEY = "ONBOARDING_AUTH_CERT";
	private static final String ISSUER = "Onboarding";

	/**
	 * The holder class is initialised only on the first getInstance call, so the instance is
	 * created lazily and once, with JVM class initialisation preventing a second copy.
	 */
	private static class Holder {
		private static final AuthenticationOnboarding instance = new AuthenticationOnboarding();
	}

	public static AuthenticationOnboarding getInstance() {
		return Holder.instance;
	}

	private AuthenticationOnboarding() {
	}

	/**
	 * Carries the request's flowType (e.g. PreLogin) as a claim.
	 */
	public String getAuthToken(DataControllerRequest request) throws Exception {
		return sign(request, claims().claim("flowType", request.getParameter("flowType")));
	}

	public String generateDMSToken(DataControllerRequest request, String role, String userId) throws Exception {
		// Example: role "viewer" and userId "u1" give claims iss=Onboarding, sub=u1, role=viewer,
		// plus iat and exp.
		return sign(request, claims().subject(userId).claim("role", role));
	}

	private JWTClaimsSet.Builder claims() {
		Instant now = Instant.now();
		// Example: a token built at 10:00:00 expires at 10:30:00, since 30 * 60 = 1800 seconds.
		return new JWTClaimsSet.Builder().issuer(ISSUER).issueTime(Date.from(now))
				.expirationTime(Date.from(now.plusSeconds(30 * 60)));
	}

	private String sign(DataControllerRequest request, JWTClaimsSet.Builder claims) throws Exception {
		PrivateKey privateKey = AuthCertificateOnboarding.getInstance().getPrivateKey(request, BACKEND_NAME,
				CERT_CACHE_KEY);
		// A missing key stops token creation with a plain Exception, so no unsigned token is
		// produced.
		if (privateKey == null) {
			throw new Exception("error in getting private key");
		}
		// The header declares RS256 and type JWT. RSASSASigner needs an RSA private key, so the
		// key returned for ONBOARDING must be RSA.
		SignedJWT signedJWT = new SignedJWT(
				new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).build(), claims.build());
		signedJWT.sign(new RSASSASigner(privateKey));
		return signedJWT.serialize();
	}
}
