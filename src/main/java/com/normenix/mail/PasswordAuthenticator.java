/*
 * Supplies a fixed user name and password to JavaMail whenever a session asks its Authenticator
 * for credentials, returning a new PasswordAuthentication each time.
 */
package com.normenix.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PasswordAuthenticator extends Authenticator {
    private String username;
    private String password;

    public PasswordAuthenticator(String username,
                                 String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
