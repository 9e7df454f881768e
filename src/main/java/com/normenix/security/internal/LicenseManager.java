/*
 * Hands out one shared license checker, made as a LicenseManagerImpl on the first getInstance
 * call. The synchronization keeps two first calls at once from making two checkers.
 */
package com.normenix.security.internal;

import java.security.GeneralSecurityException;

/**
 * Verifies the product's license; getInstance() gives the implementation.
 */
public abstract class LicenseManager {
	private static LicenseManager instance;

	public static synchronized LicenseManager getInstance () {
		if (instance == null)
			instance = new LicenseManagerImpl ();
		return instance;
	}

	public abstract boolean isMissing ();

	public abstract boolean isValid () throws GeneralSecurityException;

	public abstract String hash (String str);

	public abstract String getFeature (String name);
}
