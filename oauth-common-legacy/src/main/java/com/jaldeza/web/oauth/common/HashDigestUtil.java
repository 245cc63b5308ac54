package com.jaldeza.web.oauth.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Calculates HMAC digests with a secret key.
 */
final class HashDigestUtil {

	/**
	 * Private constructor to disable creating instances of this class.
	 */
	private HashDigestUtil() {
		// disable creation of instances
	}

	/**
	 * Calculates HMAC digest for given input data.
	 *
	 * @param secretKey secret key used for HMAC hash calculation.
	 * @param data input data on which digest should be calculated
	 * @return digest value
	 * @throws NoSuchAlgorithmException if given algorithm name does not exist
	 * @throws InvalidKeyException if given secret key is not valid (e.g. if it is encoded incorrectly)
	 */
	public static String calculateDigest(SecretKey secretKey, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mc = Mac.getInstance(secretKey.getAlgorithm());
		mc.init(secretKey);
		mc.update(data, 0, data.length);
		byte[] digest = mc.doFinal();
		return new String(Base64.getUrlEncoder().encode(digest));
	}
}
