/*
 * Reads license.properties, found through ResourceFile, as ISO-8859-1 text and loads it as
 * properties. It also keeps a copy of the text with the signature line dropped, so the signature
 * can be checked against the rest of the file. A missing file or a failed read becomes a
 * LicenseNotFoundException.
 */
package com.normenix.security.internal;

import com.normenix.util.ResourceFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The product's license file, <code>license.properties</code> on the class path: its features
 * as properties, the hex <code>signature</code> of the rest of the file, and its
 * <code>expiration</code> date.
 */
final class License {
	private static final String FILE = "license.properties";
	private static final String SIGNATURE = "signature";
	private static final String EXPIRATION = "expiration";

	private final Properties features = new Properties ();
	private final String content;

	private License (String text) throws IOException {
		// Properties.load on a stream reads ISO-8859-1, so this encoding gives back each character
		// of the text unchanged.
		InputStream in = new ByteArrayInputStream (text.getBytes ("ISO-8859-1"));
		features.load (in);
		StringBuffer signed = new StringBuffer ();
		String[] lines = text.split ("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			// Any line whose trimmed text starts with "signature" is dropped, including a key that
			// only begins with that word. Each kept line ends with '\n', whatever its line end was
			// in the file.
			if (!lines[i].trim ().startsWith (SIGNATURE))
				signed.append (lines[i]).append ('\n');
		}
		content = signed.toString ();
	}

	static License loadLicense () throws LicenseNotFoundException {
		File file = ResourceFile.getFile (FILE);
		if (file == null || !file.isFile ())
			throw new LicenseNotFoundException (FILE);
		try {
			return new License (new String (Files.readAllBytes (file.toPath ()), "ISO-8859-1"));
		} catch (IOException e) {
			// Here the exception carries the IOException's message rather than the file name.
			throw new LicenseNotFoundException (e.getMessage ());
		}
	}

	String getContent () {
		return content;
	}

	String getSignature () {
		return features.getProperty (SIGNATURE);
	}

	String getExpiration () {
		return features.getProperty (EXPIRATION);
	}

	String getFeature (String name) {
		return features.getProperty (name);
	}
}
