/*
 * Static helpers for AES decryption with a key derived from a string, and for random hex tokens.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class Digest {

	//AES 解密，密钥为 key 的 MD5，失败返回空串
	public static String decrypt(String str, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			// MD5 yields 16 bytes, so this is an AES-128 key; the encrypting side must derive it
			// the same way, as the test's enc does.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	//随机字符串
	public static String randStr(String str) {
		// The result is always 32 lowercase hex characters.
		return DigestUtils.md5Hex(str + UUID.randomUUID());
	}
}
