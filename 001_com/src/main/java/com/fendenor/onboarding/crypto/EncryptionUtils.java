/*
 * encrypt draws a fresh salt and IV, derives an AES key from the password and salt, and writes
 * salt, IV and GCM output in that order. decrypt reads the same fixed-length prefix back to
 * rebuild the key and cipher, so both sides must keep the lengths and derivation settings
 * identical. Each call creates its own Cipher, so calls share no cipher state.
 */
package com.fendenor.onboarding.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES-GCM encryption. The output is URL-safe Base64 (no padding) of salt, IV and
 * ciphertext, so it can stand after the "#" of a link. A wrong key fails the GCM tag check and
 * decrypt throws.
 */
public class EncryptionUtils {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String plainText, char[] key) throws Exception {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// The GCM output is the ciphertext plus a 16-byte tag, so 5 plaintext bytes give 21 bytes,
		// 49 with salt and IV, which encodes to 66 characters.
		ByteBuffer buffer = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
		buffer.put(salt).put(iv).put(cipherText);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
	}

	public static String decrypt(String cipherText, String key) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(cipherText));
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// Input under 28 decoded bytes fails here with a BufferUnderflowException; altered bytes
		// get past this point and fail the tag check in doFinal.
		buffer.get(salt).get(iv);
		byte[] encrypted = new byte[buffer.remaining()];
		buffer.get(encrypted);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(key.toCharArray(), salt), new GCMParameterSpec(128, iv));
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec deriveKey(char[] key, byte[] salt) throws Exception {
		// PBKDF2 with HMAC-SHA256 over 65536 rounds yields 256 bits, so the cipher runs AES-256;
		// changing any of these settings makes texts encrypted earlier undecryptable.
		KeySpec spec = new PBEKeySpec(key, salt, ITERATIONS, 256);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(keyBytes, "AES");
	}
}
