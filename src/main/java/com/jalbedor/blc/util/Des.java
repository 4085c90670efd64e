/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, carrying the ciphertext as
 * Base64 text. Both directions build the cipher the same way from the key string's UTF-8 bytes.
 */
package com.jalbedor.blc.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * @comment 接口数据DES加解密（Base64文本）
 */
public class Des {

	public static String encryptDES(String encryptString, String encryptKey) throws Exception {
		byte[] encryptedData = cipher(Cipher.ENCRYPT_MODE, encryptKey).doFinal(encryptString.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 output on one line with no line breaks.
		return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
	}

	public static String decryptDES(String decryptString, String decryptKey) throws Exception {
		// DEFAULT decoding also accepts line breaks in the input.
		byte[] decryptedData = cipher(Cipher.DECRYPT_MODE, decryptKey).doFinal(Base64.decode(decryptString, Base64.DEFAULT));
		return new String(decryptedData, "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the key and throws InvalidKeyException when fewer
		// than 8 are given.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
