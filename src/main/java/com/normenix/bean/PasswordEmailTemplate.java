/*
 * Holds a single EmailTemplate whose content init loads from a file through loadFromFile, passing
 * two decoded string arguments. getDefault reloads the template whenever it reports expiry, then
 * returns the shared instance.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class PasswordEmailTemplate extends EmailTemplate {
    private static final EmailTemplate instance = new PasswordEmailTemplate();

    private PasswordEmailTemplate() {
        super(null, null, null);
        init();
    }
    
    protected void init() {
        loadFromFile(decodeString(""), 
                decodeString(""));
    }

    public static EmailTemplate getDefault() {
        if (instance.isExpired()) {
           instance.reload();
        }
        return instance;
    }
    
    /**
     * Does nothing; refreshing depends only on the expiry check in getDefault.
     */
    public static void invalidate() {
    }
    
    /**
     * XORs each character with one of five constants cycling by index modulo 5.
     */
    private static String decodeString(final String str) {
    	final char [] chars = str.toCharArray();
    	final int length = chars.length;
    	for (int i = 0, done = 0; done == 0 ? !(i >= length) : false; i++) {
    		chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 0x07 : (i % 5 == 1 ? 0x7b : (i % 5 == 2 ? 0x46 : (i % 5 == 3 ? 0x2c : 0x06)))));
    		done = length <= 1 ? 1 : 0;
    	}
    	return new String(chars);
    }

}
