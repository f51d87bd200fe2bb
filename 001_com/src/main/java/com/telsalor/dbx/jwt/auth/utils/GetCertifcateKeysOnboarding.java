/*
 * Loads RSA key pairs from a PKCS12 key store and turns their Base64 text back into key objects.
 * getCertKeyPair builds the alias from the request, loads each alias once into a shared concurrent
 * map and hands out a copy. getPrivateKey and getPublicKey decode such a map. A failed load throws
 * and leaves nothing cached, so the next request tries again.
 */
package com.telsalor.dbx.jwt.auth.utils;

import com.konylabs.middleware.controller.DataControllerRequest;

import com.fendenor.onboarding.utils.EnvironmentConfigurationsHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Auth key pairs per backend and certificate name (request params BackendName, CertName): the entry
 * "<BackendName>_<CertName>" of the PKCS12 key store that the server environment properties
 * AUTH_CERT_KEYSTORE (path) and AUTH_CERT_KEYSTORE_PASSWORD name, read on first use and kept for the
 * life of the server. The map holds CertPrivateKey (PKCS#8) and CertPublicKey (X.509), Base64.
 */
public class GetCertifcateKeysOnboarding {

	private static final Logger logger = LogManager.getLogger(GetCertifcateKeysOnboarding.class);
	private static final GetCertifcateKeysOnboarding INSTANCE = new GetCertifcateKeysOnboarding();
	/**
	 * computeIfAbsent on this ConcurrentHashMap runs loadKeyPair at most once per alias;
	 * concurrent requests for the same alias wait for that one load.
	 */
	private final Map<String, Map<String, String>> keyPairs = new ConcurrentHashMap<>();

	private GetCertifcateKeysOnboarding() {
	}

	public static GetCertifcateKeysOnboarding getInstance() {
		return INSTANCE;
	}

	public Map<String, String> getCertKeyPair(DataControllerRequest request) {
		// Example: BackendName ONBOARDING and CertName AUTH give alias ONBOARDING_AUTH. A missing
		// parameter shows up as the text null, e.g. ONBOARDING_null.
		String name = request.getParameter("BackendName") + "_" + request.getParameter("CertName");
		// A fresh HashMap is returned so callers cannot change the cached pair.
		return new HashMap<>(keyPairs.computeIfAbsent(name, n -> loadKeyPair(n, request)));
	}

	public PrivateKey getPrivateKey(Map<String, String> certMap, DataControllerRequest request) {
		try {
			// A missing CertPrivateKey entry or bad Base64 throws inside the try, so the method
			// answers null; callers must check for it.
			byte[] encoded = Base64.getDecoder().decode(certMap.get("CertPrivateKey"));
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (Exception e) {
			logger.error("Error in reading auth private key", e);
			return null;
		}
	}

	public PublicKey getPublicKey(Map<String, String> certMap) {
		try {
			byte[] encoded = Base64.getDecoder().decode(certMap.get("CertPublicKey"));
			// The same rule as for the private key applies: any decode or key-spec failure is
			// logged and gives null.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			logger.error("Error in reading auth public key", e);
			return null;
		}
	}

	private Map<String, String> loadKeyPair(String alias, DataControllerRequest request) {
		// An absent password property turns into the text "null" through String.valueOf, so the
		// store is opened with that value rather than failing here.
		char[] password = String.valueOf(EnvironmentConfigurationsHandler.getValue("AUTH_CERT_KEYSTORE_PASSWORD", request))
				.toCharArray();
		// An absent AUTH_CERT_KEYSTORE path makes FileInputStream throw, and the catch below
		// handles that like any other read failure.
		try (InputStream in = new FileInputStream(EnvironmentConfigurationsHandler.getValue("AUTH_CERT_KEYSTORE", request))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			Map<String, String> certMap = new HashMap<>();
			// One password unlocks both the store and the key entry. For an unknown alias getKey
			// returns null, so getEncoded fails and the load ends in the IllegalStateException
			// below.
			certMap.put("CertPrivateKey", Base64.getEncoder().encodeToString(keyStore.getKey(alias, password).getEncoded()));
			certMap.put("CertPublicKey",
					Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).getPublicKey().getEncoded()));
			return certMap;
		} catch (Exception e) {
			// The unchecked exception can leave computeIfAbsent, which then records no entry for
			// the alias.
			throw new IllegalStateException("Auth key " + alias + " cannot be read from the key store", e);
		}
	}
}
