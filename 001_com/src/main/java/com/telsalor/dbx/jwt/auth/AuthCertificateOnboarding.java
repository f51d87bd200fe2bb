/*
 * Gives access to certificate keys per backend. getCertMap looks the key up in the cache through
 * FendenorUtilsOnboarding and parses the cached JSON into a map. On a miss it adds BackendName and
 * CertName AUTH parameters to the request, fetches the key pair through
 * GetCertifcateKeysOnboarding and caches the result. getPrivateKey and getPublicKey both go
 * through getCertMap and return null, with an error log, when the map has no CertPrivateKey.
 */
package com.telsalor.dbx.jwt.auth;

import com.telsalor.dbx.jwt.auth.utils.GetCertifcateKeysOnboarding;
import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthCertificateOnboarding {
	private static Logger logger = LogManager.getLogger(AuthCertificateOnboarding.class);
    GetCertifcateKeysOnboarding certifcateKeys = GetCertifcateKeysOnboarding.getInstance();

    /**
     * volatile ensures that an instance published by getInstance is seen fully constructed by
     * other threads under double-checked locking.
     */
    private static volatile AuthCertificateOnboarding instance = null;

    // private constructor restricted to this class itself
    private AuthCertificateOnboarding() {
    }

    public static AuthCertificateOnboarding getInstance() {

        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (instance == null) {
            synchronized (AuthCertificateOnboarding.class) {
                if (instance == null) {
                    instance = new AuthCertificateOnboarding();
                }
            }
        }
        return instance;
    }

    public PrivateKey getPrivateKey(DataControllerRequest request, String backendName, String key) {

        PrivateKey privateKey = null;
        Map<String, String> certMap = getCertMap(request, backendName, key);

        if (certMap != null && certMap.get("CertPrivateKey") != null) {
            privateKey = certifcateKeys.getPrivateKey(certMap, request);
        } else {
            logger.error("auth private key is null");
        }

        return privateKey;
    }

    public PublicKey getPublicKey(DataControllerRequest request, String backendName, String key) {
        PublicKey publicKey = null;
        Map<String, String> certMap = getCertMap(request, backendName, key);
        if (certMap != null && certMap.get("CertPrivateKey") != null) {
            publicKey = certifcateKeys.getPublicKey(certMap);
        } else {
            logger.error("auth public key is null");
        }

        return publicKey;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getCertMap(DataControllerRequest request, String backendName, String key) {
        FendenorUtilsOnboarding fendenorUtils = FendenorUtilsOnboarding.getInstance();
        Map<String, String> certMap = null;
        
        String cachedData = (String) fendenorUtils.getDataFromCache(request, key);
        // A blank or null cached string counts as a miss.
        if (StringUtils.isNotBlank(cachedData)) {
            certMap = (Map<String, String>) (Object) fendenorUtils.buildObjectFromJSONString(cachedData);
            logger.error("auth keys retrieved from cache");
        } else {
            // getCertKeyPair receives only the request, so the backend and certificate names reach
            // it as request parameters.
            request.addRequestParam_("BackendName", backendName);
            request.addRequestParam_("CertName", "AUTH");

            certMap = certifcateKeys.getCertKeyPair(request);
            // The result is cached under the same key read above, so the next call for this key is
            // served from the cache.
            fendenorUtils.insertDataIntoCache(request, certMap, key, 3600);
            logger.error("auth keys stored in cache");
        }

        return certMap;
    }
}
