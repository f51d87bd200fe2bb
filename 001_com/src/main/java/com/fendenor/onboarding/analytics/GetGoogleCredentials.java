package com.fendenor.onboarding.analytics;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds a service-account GoogleCredential for whichever TIInstance the server environment
 * selects.
 */
public class GetGoogleCredentials {
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /** Global instance of the {@link HttpTransport}. */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * Only the userinfo.email scope is requested; key loading errors propagate to the caller as
     * GeneralSecurityException or IOException.
     */
    public GoogleCredential getGlobalTMCredential(DataControllerRequest request) throws GeneralSecurityException, IOException {
        Collection<String> serviceAccountScopes = new ArrayList<>();
        serviceAccountScopes.add("https://www.googleapis.com/auth/userinfo.email");

        return getGoogleCredential(getServiceAccountId(request), getServiceAccountPrivateKey(request), serviceAccountScopes);
    }

    private static String getServiceAccountId( DataControllerRequest request) {
        TIInstance instance = TIInstance.getTIInstance(request);
        String accountId = instance.serviceAccountId;
        return accountId;
    }

    /**
     * Retrieve the P12 private key file from the classpath
     * and load it into a {@link PrivateKey} object.
     */
    private static PrivateKey getServiceAccountPrivateKey(DataControllerRequest request) throws GeneralSecurityException, IOException {
        TIInstance instance = TIInstance.getTIInstance(request);

        String KeyFileName = instance.keyFilename;

        // The key file name is a classpath resource name; getResourceAsStream returns null when it
        // is absent, and the read below then throws NullPointerException.
        byte[] targetArray;
        try (InputStream keyInputStream = GetGoogleCredentials.class.getClassLoader().getResourceAsStream(KeyFileName)) {
            targetArray = keyInputStream.readAllBytes();
        }

        // The bytes must be PKCS12 data holding the alias and password that KeyUtil expects.
        return KeyUtil.loadPrivateKey(targetArray);
    }

    /**
     * Build a {@link GoogleCredential} limiting its use to the assigned @param scope(s)
     * Using the authorised client's service account ID and its correspondent Private Key
     * see getServiceAccountId() and getServiceAccountPrivateKey()
     */
    private static GoogleCredential getGoogleCredential(String serviceAccountId, PrivateKey serviceAccountKey, Collection<String> serviceAccountScopes)
            throws GeneralSecurityException, IOException {
        // Transport and JSON factory are static and shared by every credential built here.
        return new GoogleCredential.Builder()
                .setTransport(HTTP_TRANSPORT)
                .setJsonFactory(JSON_FACTORY)
                .setServiceAccountId(serviceAccountId)
                .setServiceAccountPrivateKey(serviceAccountKey)
                .setServiceAccountScopes(serviceAccountScopes)
                .build();
    }

}
