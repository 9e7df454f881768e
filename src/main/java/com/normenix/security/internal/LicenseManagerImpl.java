package com.normenix.security.internal;

import com.normenix.security.MD5;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides verification service for product license file. 
 */

public final class LicenseManagerImpl extends LicenseManager {
	private final static String EMPTY = "";
	private final static int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private License license = null;

	protected LicenseManagerImpl () {
		try {
			license = License.loadLicense ();
		} catch (LicenseNotFoundException e) {}
	}

	/**
	 * Check if the license file is missing.
	 * <p>
	 * @return <code>true</code> if the license file is missing, <code>false</code> otherwise.
	 */

	public boolean isMissing () {
		return (license == null);
	} 

	/**
	 * Check if the license file is valid.
	 * <p>
	 * <ul>
	 * <li> Check if the license has a signature and content </li>
	 * <li> Check if the license file has valid content <i>(secure signature check)</i> </li>
	 * <li> Check if the license has expired </li>
	 * </ul>
	 * <p>
	 * 
	 * @return <code>true</code> if the license file is valid, <code>false</code> otherwise.
	 * @exception GeneralSecurityException Throws Java security exception.
	 */

	public boolean isValid () throws GeneralSecurityException {
		String signature = (license == null) ? null : license.getSignature ();
		String content = (license == null) ? null : license.getContent ();

		if (signature == null || signature.length() == 0) return false;
		if (content == null || content.length() == 0) return false;

		boolean flag = true;
		if (flag)
			flag = verifySignature (content, ByteHex.convert(signature), ByteHex.convert(xorDecode (EMPTY)));
		if (flag)
			flag = daysLeft() >= 0;

		return flag;
	}

	public String hash (String str) {
		return MD5.hash (xorDecode (EMPTY) + str);
	} 

	/**
	 * Check how many days are left for the license file.
	 * <p>
	 * @return <code>-1</code> if there is no license or its expiration cannot be parsed,
	 *         <code>0</code> if the expiration is blank or unlimited, or the number of days left.
	 * 
	 */

	public int daysLeft () {
		String expiration = (license == null) ? null : license.getExpiration ();
		if (expiration == null)
			return -1;
		else if (expiration.trim().length() == 0 || expiration.indexOf (xorDecode (EMPTY)) != -1)
			return 0;
		else {
			int dayLeft = 1; // today is counted
			try {
				Date today = new Date ();
				Date date = parseDate (expiration);
				dayLeft += (int) ((date.getTime() - today.getTime()) / MILLIS_PER_DAY);
			} catch (Exception ex) {
				return -1;
			}
			return dayLeft;
		}
	} 

	/**
	 * Get the value of a certain feature of the license.
	 * 
	 * @param name String key for the request feature
	 * @return the feature value, or <code>null</code> if no license is loaded.
	 * 
	 */

	public String getFeature (String name) {
		return (license == null) ? null : license.getFeature (name);
	} 

	private boolean verifySignature (String data, byte key1[], byte key2[]) throws GeneralSecurityException {
		Signature signature = Signature.getInstance (xorDecode (EMPTY));
		signature.initVerify (KeyUtil.getPublic (key2));
		signature.update (data.getBytes ());
		return signature.verify (key1);
	}

	// Tries the primary date pattern first, then falls back to the second one.
	private Date parseDate (String date) throws Exception {
		Date obj = null;
		try {
			obj = new SimpleDateFormat (xorDecode (EMPTY)).parse (date);
		} catch (Exception ex1) {
			obj = new SimpleDateFormat (xorDecode (EMPTY)).parse (date);
		}
		return obj;
	}

	// Decodes a string by XOR-ing each character with a rotating five-value key.
	private static String xorDecode (String cipherText) {
		final int key = 5;
		final char chars[] = cipherText.toCharArray();
		final int length = chars.length;

		int code = 0;
		do {
			char dum = chars[code];
			switch (code % key) {
				case 0 : dum ^= ':'; break;
				case 1 : dum ^= 'N'; break;
				case 2 : dum ^= '}'; break;
				case 3 : dum ^= '\n'; break;
				default : dum ^= 'i';
			}
			chars[code] = dum;
			code++;
		} while (code < length);

		return new String (chars);
	}

}
