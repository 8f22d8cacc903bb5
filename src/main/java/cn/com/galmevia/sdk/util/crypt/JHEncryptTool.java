/*
 * Encrypts and decrypts text with AES/CBC/PKCS5Padding, keyed by a password string. Both methods
 * hash the password with SHA-256, use the first 16 bytes as the AES-128 key and the last 16 as the
 * IV, and handle GBK-encoded text carried as URL-safe Base64. A value from encryptAes128 decrypts
 * with decryptAes128 only under the same password.
 */
package cn.com.galmevia.sdk.util.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class JHEncryptTool {

	public JHEncryptTool() {
	}

	/**
	 * AES128加密，加密方式为 使用 SHA-256算法(摘要)对 key进行摘要（从摘要结果中获取128bit的密钥 
	 * 和初始向量，算法模式为CBC，填充方式为PKCS5Padding）
	 * 
	 * @param input
	 *            待加密数据
	 * @param key
	 *            用于派生密钥和初始向量的口令
	 * @return aes128加密后的数据，参数为空或加密失败时返回null
	 */
	public static String encryptAes128(String input, String key) {
		if (input == null || key == null || "".equals(input) || "".equals(key)) {
			return null;
		}
		
		try {
			// SHA-256 gives exactly 32 bytes, so the two 16-byte copies below split it with no
			// overlap; DigestUtils hashes the UTF-8 bytes of key.
			byte[] hash = DigestUtils.sha256(key);
			byte[] keyByte = new byte[16];
			byte[] ivByte = new byte[16];
			System.arraycopy(hash, 0, keyByte, 0, 16);
			System.arraycopy(hash, 16, ivByte, 0, 16);
			SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(ivByte);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encrypted = cipher.doFinal(input.getBytes("GBK"));
			// Uses the URL-safe alphabet without padding; Base64.decodeBase64 in decryptAes128
			// accepts this form.
			return Base64.encodeBase64URLSafeString(encrypted);
		} catch (Exception e) {
			// Any failure returns null rather than throwing.
			return null;
		}
	}

	/**
	 * AES128解密, 解密方式为 使用 SHA-256算法(摘要)对 key进行摘要（从摘要结果中获取128bit的密钥和
	 * 初始向量，算法模式为CBC，填充方式为PKCS5Padding）
	 * 
	 * @param input
	 *            加密后的数据
	 * @param key
	 *            用于派生密钥和初始向量的口令
	 * @return AES128解密后的数据，参数为空时返回空字符串，解密失败时返回null
	 */
	public static String decryptAes128(String input, String key) {
		if (input == null || key == null || "".equals(input) || "".equals(key)) {
			// Unlike encryptAes128, empty or null arguments give an empty string here rather than
			// null, so callers must check for both.
			return "";
		}
		
		try {
			byte[] hash = DigestUtils.sha256(key);
			byte[] keyByte = new byte[16];
			byte[] ivByte = new byte[16];
			System.arraycopy(hash, 0, keyByte, 0, 16);
			System.arraycopy(hash, 16, ivByte, 0, 16);
			SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(ivByte);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] decoder = Base64.decodeBase64(input);
			// A wrong password usually fails here on padding, which lands in the catch and returns
			// null; it can also pass the padding check and yield garbled text.
			byte[] original = cipher.doFinal(decoder);
			return new String(original, "GBK");
		} catch (Exception e) {
			return null;
		}
	}

}
