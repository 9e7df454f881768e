package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

/**
 * DBProperties gives access to the configuration of the databases.
 */
public final class DBProperties {

    /**
     * Name of the key name suffix
     */
    private static final String keySuffix = "";

    /**
     * All the properties of the databases.
     */
    private static final Properties properties =
    	PropertyLoader.getProperties(decodeString(""));

    private DBProperties() {
    }

    /**
     * Returns a reference to the properties.
     *
     * @return Reference to the properties
     */
    public static Properties getProperties() {
    	return properties;
    }
    
    /**
     * Returns the database name of the database type specified
     * by the given key.
     *
     * @param key Name of database key.
     * @return Database name.
     */
    public static String getDatabaseName(String key) {
    	
    	String value = properties.getProperty(key + decodeString(""));

    	return value == null ? decodeString("") : value;
    }
    
    /**
     * Returns `true' if the pooling database is managed by the 
     * container. Returns `false' otherwise.
     * 
     * @param key Key of the database for the current session.
     * @return `true' if the pooling database is managed by the 
     * container. `false' otherwise.
     */
    public static boolean isContainerPooling(String key) {
    	
    	return BooleanUtil.getBoolean(
    		properties.getProperty(key + decodeString("")), false);
    }
    
    /**
     * Decodes the encoded string.
     * @param enc encoded string.
     * @return decoded string.
     */
    private static String decodeString(String enc) {
        char idx[] = enc.toCharArray();
        int len = idx.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 54;
                    break;
            }
            idx[i] = (char) (idx[i] ^ key);
            i++;
        } while (i < len);

        return new String(idx);
    }
}
