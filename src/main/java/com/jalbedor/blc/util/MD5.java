/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex digits, or an empty
 * string if hashing fails.
 */
package com.jalbedor.blc.util;

import java.security.MessageDigest;

/**
 * @comment MD5加密（小写十六进制）
 */
public class MD5 {

	public static String encryption(String plainText) {
		try {
			StringBuilder buf = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"))) {
				// Masking with 0xff turns a negative byte such as -1 into 255, written as "ff".
				buf.append(String.format("%02x", b & 0xff));
			}
			return buf.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
