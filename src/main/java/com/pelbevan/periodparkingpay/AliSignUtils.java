/*
 * Signs a string with RSA over SHA-1 using a base64-encoded PKCS#8 private key, and returns the
 * base64 signature with no line breaks.
 */
package com.pelbevan.periodparkingpay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单签名
 */
class AliSignUtils {

	/**
	 * SHA1withRSA 签名
	 * 
	 * @param content 待签名内容
	 * @param privateKey PKCS#8 私钥(base64)
	 * @return base64 签名，失败返回 null
	 */
	static String sign(String content, String privateKey) {
		// Any failure, such as bad base64, a malformed key or a missing algorithm, is printed and
		// turned into a null return, so callers must check for null.
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			// Content is hashed as UTF-8 bytes, so the verifier must encode it the same way.
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
