package com.fendenor.onboarding.crypto;

import com.fendenor.onboarding.configuration.EnvironmentConfiguration;

/**
 * Encrypts stored text with the server's ENCRYPTION_KEY (see EncryptionUtils).
 */
public class CryptoText {

	public static String encrypt(String plainText) throws Exception {
		return EncryptionUtils.encrypt(plainText, EnvironmentConfiguration.ENCRYPTION_KEY.getValue().toCharArray());
	}
}
