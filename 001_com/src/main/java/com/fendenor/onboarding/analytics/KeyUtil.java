/*
 * Loads the service-account private key from raw PKCS#12 key-store bytes. The public overload
 * wraps the bytes in a stream, and the private one opens the key store and extracts one entry.
 */
package com.fendenor.onboarding.analytics;

import com.google.api.client.util.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import org.apache.commons.lang3.Validate;

public final class KeyUtil {

    /**
     * Password for PrivateKey in P12 file.
     */
    private static final String PRIVKEY_PASSWORD = "notasecret";

    private static final String PRIVKEY_ALIAS = "privatekey";

    private static PrivateKey loadPrivateKey(InputStream is)
            throws GeneralSecurityException, IOException {
        // The same constant serves as both the key-store password and the key password, and the
        // alias picks which entry is returned.
        final PrivateKey pkey = SecurityUtils.loadPrivateKeyFromKeyStore(
            SecurityUtils.getPkcs12KeyStore(), is,
            PRIVKEY_PASSWORD, // the keystorePass
            PRIVKEY_ALIAS, // the alias (specifies which PK to load)
            PRIVKEY_PASSWORD);
        // Validate.notNull throws NullPointerException with this message, so a null key never
        // reaches callers.
        Validate.notNull(pkey, "PrivateKey is null");
        return pkey;
    }

    /**
     * Load a P12 private key from raw bytes
     */
    @SuppressWarnings("resource")
	public static PrivateKey loadPrivateKey(byte[] keyData)
            throws GeneralSecurityException, IOException {
    	return loadPrivateKey(new ByteArrayInputStream(keyData));
    }

}
