package com.telsalor.dbx.jwt.auth.utils;

import com.konylabs.middleware.controller.DataControllerRequest;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
 * Auth key pairs per backend and certificate name (request params BackendName, CertName). No key is
 * stored anywhere: each pair is a throw-away RSA pair generated on first use and kept for the
 * life of the server. The map holds CertPrivateKey (PKCS#8) and CertPublicKey (X.509), Base64.
 */
public class GetCertifcateKeysOnboarding {

	private static final Logger logger = LogManager.getLogger(GetCertifcateKeysOnboarding.class);
	private static final GetCertifcateKeysOnboarding INSTANCE = new GetCertifcateKeysOnboarding();
	private final Map<String, Map<String, String>> keyPairs = new ConcurrentHashMap<>();

	private GetCertifcateKeysOnboarding() {
	}

	public static GetCertifcateKeysOnboarding getInstance() {
		return INSTANCE;
	}

	public Map<String, String> getCertKeyPair(DataControllerRequest request) {
		String name = request.getParameter("BackendName") + "_" + request.getParameter("CertName");
		return new HashMap<>(keyPairs.computeIfAbsent(name, n -> generateKeyPair()));
	}

	public PrivateKey getPrivateKey(Map<String, String> certMap, DataControllerRequest request) {
		try {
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
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			logger.error("Error in reading auth public key", e);
			return null;
		}
	}

	private Map<String, String> generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			Map<String, String> certMap = new HashMap<>();
			certMap.put("CertPrivateKey", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
			certMap.put("CertPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
			return certMap;
		} catch (Exception e) {
			throw new IllegalStateException("RSA key generation failed", e);
		}
	}
}
