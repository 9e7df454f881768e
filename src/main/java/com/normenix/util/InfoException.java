/*
 * Checked exception that carries only a message string.
 */
package com.normenix.util;

public class InfoException extends Exception {
    public InfoException(String msg) {
        super(msg);
    }
}
