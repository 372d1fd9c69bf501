/*
 * Hashes the string's bytes in the platform default charset; a missing MD5 provider is rethrown
 * unchecked as IllegalStateException.
 */
package com.ralsarex.netmsg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 登录用的 MD5 摘要
 */
public class NetMd5 {

	/**
	 * 字符串的 16 字节 MD5
	 */
	public static byte[] GetByteMD5(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
