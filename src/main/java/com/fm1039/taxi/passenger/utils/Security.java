/*
 * Builds lowercase hex MD5 strings over UTF-8 bytes. toMD5 and toThirdMD5 layer md5 calls on top
 * of it.
 */
package com.fm1039.taxi.passenger.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 描述:接口用的MD5加密
 */
public class Security {

	/**
	 * Indexed by a 4-bit value 0..15 to give one hex digit.
	 */
	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 字符串(UTF-8字节)的MD5, 32位小写十六进制
	 * 
	 * @param s
	 * @return 例如 md5("") = "d41d8cd98f00b204e9800998ecf8427e"
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// The mask undoes sign extension: byte 0xff is -1, and (-1 >> 4) & 0x0f = 15 gives
				// 'f'. Byte 0x0a gives "0a", so each byte is always two characters and the result
				// is 32 long.
				sb.append(HEX[(b >> 4) & 0x0f]);
				sb.append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// 每个Java平台都必须提供MD5与UTF-8
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 登录校验值: md5(用户名 + md5(密码)), 服务器用注册时保存的md5(密码)算出同样的值
	 * 
	 * @param username
	 * @param password 明文密码
	 */
	public static String toMD5(String username, String password) {
		return md5(username + md5(password));
	}

	/**
	 * 第三方登录校验值: 再做一次MD5, 即 md5(toMD5(用户名, 密码))
	 * 
	 * @param username
	 * @param password 明文密码
	 */
	public static String toThirdMD5(String username, String password) {
		return md5(toMD5(username, password));
	}
}
