/*
 * Wraps DES-style symmetric encryption through javax.crypto and exposes a native routine from the
 * yhModule library whose output is turned into an uppercase hex string. The static initializer
 * loads that library when the class is first used, so every native call depends on that load
 * having succeeded. encryptString is the text entry point: it takes the UTF-8 bytes, passes them
 * to encryptNative and hex-encodes the result. decrypt and encrypt instead take the key, IV, key
 * algorithm and transformation names explicitly and share toKey.
 */
package com.pelronor.hybird.module.mdyhModule;

import android.util.Base64;

import java.security.Key;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIUtils {

	static{
		System.loadLibrary("yhModule");
	}
	/**
	 * Builds the key from a DESKeySpec, which reads the first 8 bytes of key and throws
	 * InvalidKeyException if fewer are given; algorithm must name a SecretKeyFactory that accepts
	 * that spec.
	 */
	private static  Key toKey(byte[] key,String algorithm) throws Exception
	{
		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		return keyFactory.generateSecret(dks);
	}

	private static String getDate(){
		Calendar calendar = Calendar.getInstance();
		String year = calendar.get(Calendar.YEAR)+"";
		int sm = calendar.get(Calendar.MONTH)+1;
		int sd = calendar.get(Calendar.DAY_OF_MONTH);
		String month = sm<10?"0"+sm:sm+"";
		String day = sd<10?"0"+sd:sd+"";
		return day;
	}


	/**
	 * Key, IV and transformation must match those given to encrypt, and for a block mode such as
	 * CBC the IV length must equal the cipher block size or init throws.
	 */
	public static  byte[] decrypt(byte[] data,byte[] key,byte[] iv, String algorithm,String transformation)throws Exception
	{

		Key deskey = toKey(key,algorithm);
		Cipher cipher= Cipher.getInstance(transformation);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, deskey,ivSpec);
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] data, byte[] key,byte[] iv, String algorithm,String transformation)throws Exception
	{
		Key deskey = toKey(key,algorithm);
		Cipher cipher= Cipher.getInstance(transformation);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, deskey,ivSpec);

		return cipher.doFinal(data);
	}



	public native String kqSecretFromJNI();
	public static void init(){
	}

  	/**
  	 * Any failure, including a null str or an error from the native call, is printed and the empty
  	 * string is returned instead of throwing.
  	 */
  	public static String encryptString(String str){
		String hex = "";
		try {
			hex = bytesToHexFun3(encryptNative(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hex;
	}

	/**
	 * Masking with 0xff makes negative bytes format as two digits, e.g. byte -1 becomes "FF" and
	 * 10 becomes "0A".
	 */
	public static String bytesToHexFun3(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		for(byte b : bytes) { // 使用String的format方法进行转换
			buf.append(String.format("%02x", new Integer(b & 0xff)).toUpperCase());
		}
		return buf.toString();
	}
	private static String encryptBASE64(byte[] key) {
		return Base64.encodeToString(key, Base64.DEFAULT);
	}

	private static byte[] decryptBASE64(String key) {
		return Base64.decode(key, Base64.DEFAULT);
	}

	public static native byte[] encryptNative(byte[] data);



}
