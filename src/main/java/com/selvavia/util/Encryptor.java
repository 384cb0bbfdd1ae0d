/*
 * Encrypts and decrypts strings with AES in CBC mode, putting a fresh random IV in front of the
 * cipher text and encoding both as one Base64 string. The key is derived on each call rather than
 * stored: the first 16 bytes of the SHA-256 hash of this class's fully qualified name. Values
 * therefore stay readable across restarts as long as the class keeps that name.
 */
package com.selvavia.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credentials, so that preferences don't hold them as plain text. The same
 * key is used on every start, so a value encrypted once can be decrypted after a restart.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Encryptor.class.getName().getBytes("UTF-8"));
		// Taking 16 of the 32 digest bytes gives a 128-bit AES key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	/**
	 * @param plain text to encrypt, may be null
	 * @return the random IV and the cipher text in Base64, null for null
	 */
	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV on every call makes the same text encrypt to a different string each time.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
			// The IV's 16 bytes come first, then the cipher text; a 5-byte text pads to one
			// 16-byte block, giving 32 bytes and 44 Base64 characters.
			byte[] all = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, all, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param encrypted a value given by {@link #encrypt(String)}, may be null
	 * @return the plain text, null for null
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Splits the input as encrypt packed it: the first 16 bytes are the IV and the rest
			// the cipher text; damaged input usually fails the padding check in doFinal and is
			// rethrown unchecked.
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
