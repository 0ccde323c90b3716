package se.dradedex.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based DES encryption (PBEWithMD5AndDES). The encrypted form is an 8 byte random salt
 * followed by the cipher text.
 */
public class DesEncrypter {
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final int SALT_LENGTH = 8;
	/**
	 * SALT_LENGTH, ITERATIONS and ALGORITHM must stay the same for decrypt to read data written
	 * earlier.
	 */
	private static final int ITERATIONS = 1000;

	private final SecretKey key;

	public DesEncrypter(String password) {
		try {
			// A null password is treated as the empty one.
			key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec((password != null ? password : "").toCharArray()));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex); // the algorithm is part of every Java runtime
		}
	}

	public byte[] encrypt(byte[] plain) throws IOException {
		byte[] salt = new byte[SALT_LENGTH];
		// A fresh salt on each call makes two encryptions of the same bytes differ.
		new SecureRandom().nextBytes(salt);
		try {
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(plain);
			// copyOf leaves the salt in the first 8 bytes and sizes the array for the cipher text.
			// For example, 8 salt bytes and 16 cipher bytes give 24.
			byte[] out = Arrays.copyOf(salt, SALT_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, out, SALT_LENGTH, cipherText.length);
			return out;
		} catch (GeneralSecurityException ex) {
			throw new IOException("Encryption failed", ex);
		}
	}

	/** The plain bytes, or null when encrypted cannot be decrypted with this password. */
	public byte[] decrypt(byte[] encrypted) {
		// encrypted must not be null. Input shorter than the salt gives null rather than an
		// exception.
		if (encrypted.length < SALT_LENGTH)
			return null;
		try {
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(encrypted, SALT_LENGTH))
					.doFinal(encrypted, SALT_LENGTH, encrypted.length - SALT_LENGTH);
		} catch (GeneralSecurityException ex) {
			// A wrong password and damaged data both end here as null.
			return null;
		}
	}

	private Cipher cipher(int mode, byte[] salt) throws GeneralSecurityException {
		// A new Cipher on each call, so no cipher state is shared between calls.
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(mode, key, new PBEParameterSpec(salt, ITERATIONS));
		return c;
	}
}
