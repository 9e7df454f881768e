package com.normenix.security.internal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Makes the public key that verifies the license from its X.509 encoding.
 */
final class KeyUtil {
	/**
	 * The bytes must be the X.509 encoding of a DSA public key. Anything else throws
	 * InvalidKeySpecException.
	 */
	static PublicKey getPublic (byte[] encoded) throws GeneralSecurityException {
		return KeyFactory.getInstance ("DSA").generatePublic (new X509EncodedKeySpec (encoded));
	}
}
