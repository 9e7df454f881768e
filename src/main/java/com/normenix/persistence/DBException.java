package com.normenix.persistence;

import com.normenix.bean.AppException;

public class DBException extends AppException {

	/**
	 * Exception code when the object could not be found in the database.
	 */
	public static final int OBJECT_NOT_EXIST = 1001;

	/**
	 * Exception code when a database exception is thrown.
	 */
	public static final int DATABASE_EXCEPTION = 1002;

	/**
	 * Default message.
	 */
	private static final String defaultMessage = "";

	/**
	 * Constructs an exception with a default message code.
	 */
	public DBException() {
		super(decodeString(""));
	}

	/**
	 * Constructs an exception with the given message code.
	 *
	 * @param messageCode messageCode
	 */
	public DBException(String messageCode) {
		super(messageCode);
	}

	/**
	 * Constructs an exception with the given message code.
	 *
	 * @param messageCode messageCode
	 * @param e cause
	 */
	public DBException(String messageCode, Throwable e) {
		super(messageCode, e);
	}

	/**
	 * Constructs an exception with a default message code.
	 *
	 * @param e cause
	 */
	public DBException(Throwable e) {
		super(decodeString(""), e);
	}

	/**
	 * Constructs an exception with the given message code.
	 *
	 * @param messageCode messageCode
	 * @param e exception
	 * @param errorCode errorCode
	 */
	public DBException(String messageCode, Throwable e, int errorCode) {
		super(messageCode, e, errorCode);
	}

	/**
	 * Constructs an exception with the given message code.
	 *
	 * @param messageCode messageCode
	 * @param errorCode errorCode
	 */
	public DBException(String messageCode, int errorCode) {
		super(messageCode, errorCode);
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
                    key = 101;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 30;
                    break;
            }
            idx[i] = (char) (idx[i] ^ key);
            i++;
        } while (i < len);

        return new String(idx);
    }

}
