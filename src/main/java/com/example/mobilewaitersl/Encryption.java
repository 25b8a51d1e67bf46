/*
 * Encrypts a text with AES, keyed by the 128-bit MD5 digest of a key string, and returns the
 * ciphertext as Base64 text.
 */
package com.example.mobilewaitersl;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	// MD5 of the key, AES/ECB/PKCS7Padding over the UTF-16LE text, Base64
	public static String encrypt(String key, String data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("md5");
		SecretKeySpec skeySpec = new SecretKeySpec(md.digest(key.getBytes("UTF-16LE")), "AES");

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		// Base64.DEFAULT breaks long output into lines and ends it with a newline.
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-16LE")), Base64.DEFAULT);
	}
}
