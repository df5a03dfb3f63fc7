/*
 * Computes the MD5 digest of a string's UTF-8 bytes, returning null for empty input or when MD5 or
 * UTF-8 is not available.
 */
package com.dalvolin.gamemaster.engine.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5计算工具类
 * 
 */
public class MD5 {
	
	/**
	 * 对输入的数据计算MD5，返回计算结果（16个字节）
	 *  
	 * @param input 输入数据
	 * @return 计算结果（16个字节）
	 */
	 private static byte[] digest(byte[] input) {
		 MessageDigest md;
		 try {
			 md = MessageDigest.getInstance("MD5");
		 } catch (NoSuchAlgorithmException e) {
			 return null;
		 }
		 return md.digest(input);
	 }
	 
	 /**
	  * 对输入的字符串计算MD5，返回计算结果（16个字节）
	  *  
	  * @param input 输入字符串
	  * @return 计算结果（16个字节）；输入为空时返回null
	  */
	 public static byte[] digest(String input) {
		 // null and "" both return null before any hashing takes place.
		 if (TextUtils.isEmpty(input)) return null;	
		 byte[] data;
		 try {
			 data = digest(input.getBytes("UTF-8"));
		 } catch (UnsupportedEncodingException e) {
			 data = null;
		 }
		 return data;	 
	 }
}
