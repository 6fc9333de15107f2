package com.pelrara.android.shared;

import android.util.Base64;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encryption shared with the server: AES/CBC/PKCS5Padding under the key below, a
 * random IV in front of the cipher text, the whole as Base64 text.
 */
public class Crypto
{
	private static final byte[]	KEY	= "PelraraJsonKey16".getBytes();

	/**
	 * The current time in GMT, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrenTimeInGMT()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	/**
	 * The queryID of a request: its time, encrypted, so the server can check it against "time".
	 */
	public static String encryptString(String time) throws Exception
	{
		return realEncrypt(time);
	}

	public static String realEncrypt(String text) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] all = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, all, iv.length, body.length);
		return Base64.encodeToString(all, Base64.NO_WRAP);
	}

	public static String realDecrypt(String text) throws Exception
	{
		byte[] all = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}
}
