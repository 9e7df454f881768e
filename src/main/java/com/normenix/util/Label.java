/*
 * Label keeps one text table per language in a static map and hands them out through getInstance.
 * The static block picks a starting locale from the JVM default, switching to Locale.US when no
 * matching resource is found. It stores that Label under currentLanguage, then adds one Label for
 * each entry of Language.getList() that is not already in the map. Lookups that take a section try
 * "key/section" first and fall back to the bare key. set and remove write into the Label's
 * ResourceProperties.
 */
package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Label {
	private ResourceProperties properties;
	private Locale locale;
	/**
	 * Initial capacity comes from Language.getSize(), so Language's static block has run before
	 * this map exists; keys are language strings and values are Label instances.
	 */
	private static HashMap labels = new HashMap(Language.getSize());
	/**
	 * Key of the default Label returned by getInstance(); the static block can rename it to the
	 * list's US entry.
	 */
	private static String currentLanguage = null;
	private static final char pathSeparator = '/';
	
	static {
		ResourceProperties properties = new ResourceProperties(decode(""), decode(""));
		Locale labelLocale = Locale.getDefault();
		// If neither the language-only resource nor the language-plus-country resource is found,
		// the default locale becomes Locale.US; any exception leaves the system default in place.
		try {
			ClassLoader cl = ClassLoaderUtil.getClassLoader();
			URL url = cl.getResource(decode("") + labelLocale.getLanguage() + decode(""));
			if (url == null) {
				url = cl.getResource(decode("") + labelLocale.getLanguage() + "" + labelLocale.getCountry() + decode(""));
			}
			if (url == null) {
				labelLocale = Locale.US;
			}
		} catch (Exception ex) {}
		
		// For Locale.US the key is only the language code; for any other locale the country code
		// is appended.
		currentLanguage = labelLocale.getLanguage();
		if (!labelLocale.equals(Locale.US)) {
			currentLanguage += "" + labelLocale.getCountry();
		}
		labels.put(currentLanguage, new Label(properties, labelLocale));
		
		Field languages = Language.getList();
		if (languages != null && !languages.isEmpty()) {
			String[] langs = languages.getValue();
			for (int i = 0; i < langs.length; ++i) {
				String language = langs[i];
				if (!labels.containsKey(language)) {
					Locale lang;
					// When the list holds the US locale's string form and the default key is the
					// bare US language code, the existing Label is moved to the list's key rather
					// than built twice, and currentLanguage follows it.
					if (language.equals(Locale.US.toString())) {
						if (currentLanguage.equals(Locale.US.getLanguage())) {
							labels.put(language, labels.remove(currentLanguage));
							currentLanguage = language;
							continue;
						}
					}

					// Splits on underscores: "fr" gives a language-only Locale, "pt_BR" gives
					// language and country, and "a_b_c" gives language, country and variant, with
					// everything after the second underscore kept as the variant.
					int pos1 = language.indexOf('_');
					if (pos1 == -1) {
						lang = new Locale(language);
					} else {
						int pos2 = language.indexOf('_', pos1 + 1);
						if (pos2 == -1) {
							String val1 = language.substring(0, pos1);
							String val2 = language.substring(pos1 + 1);
							lang = new Locale(val1, val2);
						} else {
							String val1 = language.substring(0, pos1);
							String val2 = language.substring(pos1 + 1, pos2);
							String val3 = language.substring(pos2 + 1);
							lang = new Locale(val1, val2, val3);
						}
					}
					// A locale whose string equals the US language code gets an empty-language
					// Locale for its properties.
					if (Locale.US.getLanguage().equals(lang.toString())) {
						properties = new ResourceProperties(decode(""), decode(""), new Locale(""));
					} else {
						properties = new ResourceProperties(decode(""), decode(""), lang);
					}
					labels.put(language, new Label(properties, lang));
				}
			}
		}
	}
	
	public static Label getInstance() {
		Label label = (Label) labels.get(currentLanguage);
		return label;
	}
	
	/**
	 * Null or unknown keys fall back to the default Label instead of returning a missing entry.
	 */
	public static Label getInstance(String language) {
		if (language == null) {
			return getInstance();
		}
		Label label = (Label) labels.get(language);
		return label == null ? getInstance() : label;
	}

	private Label(ResourceProperties properties, Locale locale) {
		this.properties = properties;
		this.locale = locale;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public String get(String key) {
		return properties.getPropertyOrSelf(key);
	}
	
	/**
	 * Example: get("save", "toolbar") reads "save/toolbar"; a null or empty value falls back to
	 * get("save").
	 */
	public String get(String key, String section) {
		if (section == null) {
			return get(key);
		}
		String entry = properties.getProperty(key + pathSeparator + section);
		if (entry == null || entry.length() == 0) {
			entry = get(key);
		}
		return entry;
	}
	
	public void set(String key, String value) {
		if (key != null && value != null) {
			properties.put(key, value);
		}
	}
	
	public void set(String key, String value, String section) {
		if (key != null && value != null) {
			if (section != null) {
				properties.put(key + pathSeparator + section, value);
			} else {
				properties.put(key, value);
			}
		}
	}
	
	public void remove(String key) {
		remove(key, null);
	}
	
	public void remove(String key, String section) {
		if (key != null) {
			if (section != null) {
				properties.remove(key + pathSeparator + section);
			} else {
				properties.remove(key);
			}
		}
	}
	
	public String getEscaped(String key, String section) {
		return StringUtil.escape(get(key, section));
	}
	
	public String getEscaped(String key) {
		return StringUtil.escape(get(key));
	}
	
	public String getRaw(String key) {
		if (key == null) {
			return null;
		}
		return properties.getProperty(key);
	}
	
	/**
	 * Unlike get(key, section), only null triggers the fallback, so an empty stored value is
	 * returned as is, and lookups use getProperty rather than getPropertyOrSelf.
	 */
	public String getRaw(String key, String section) {
		if (section == null) {
			return getRaw(key);
		}
		String entry = properties.getProperty(key + pathSeparator + section);
		if (entry == null) {	
			entry = getRaw(key);
		}
		return entry;
	}
	
	/**
	 * Iterates the language keys of the shared static map, not the keys of one Label.
	 */
	public static Iterator iterator() {
		return labels.keySet().iterator();
	}
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String enc_string) {
		char c[] = enc_string.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 69;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c);
	}
}
