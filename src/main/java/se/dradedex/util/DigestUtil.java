/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents. Both overloads feed a
 * fresh MessageDigest and end in md5(MessageDigest), which turns the digest into lowercase hex.
 */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex strings.
 */
public class DigestUtil {

	public static String md5(String s) {
		MessageDigest md = newMD5();
		md.update(s.getBytes(StandardCharsets.UTF_8));
		return md5(md);
	}

	public static String md5(File f) throws IOException {
		MessageDigest md = newMD5();
		byte[] buf = new byte[65536];
		try (InputStream in = Files.newInputStream(f.toPath())) {
			int n;
			// Reads 64 KiB at a time until read returns -1; an empty file yields the MD5 of no
			// bytes.
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
		}
		return md5(md);
	}

	/** Completes the digest md has accumulated. */
	public static String md5(MessageDigest md) {
		StringBuilder sb = new StringBuilder();
		// Each byte is masked to 0..255 and printed as two hex digits, so the 16-byte digest gives
		// 32 characters. For example, byte -1 becomes "ff".
		for (byte b : md.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex); // every Java runtime has MD5
		}
	}
}
