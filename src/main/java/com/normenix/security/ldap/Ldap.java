package com.normenix.security.ldap;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The Ldap class is a service class that provides authentication against an
 * LDAP directory.
 * <p/>
 * The LDAP object defines the attributes and methods which enable applications
 * to query and bind to a configured LDAP server.
 */
public class Ldap {

    /** string array containing DN attribute name */
    private static final String[] dnOnlyAttributes = {decode("")};

    /** hashtable containing JNDI LDAP connection environment information */
    private static Hashtable connectionEnv;

    /** string array containing base DNs for login lookups */
    private static String[] baseDns;

    /** extra search filter */
    private static String extraFilter;

    /** string containing login attribute used to perform authentication */
    private static String loginAttribute;

    /** string array containing user information attributes to return */
    private static String[] returnAttributes;

    /** str array slots for parsing return attributes from properties list */
    private static String[] attributeSlots;

    /** int value representing the milliseconds before LDAP timeout */
    private static int timeLimit;

    /** boolean indicating whether LDAP authentication is enabled */
    private static boolean enabled;

    /** string array containing additional user info */
    private String[] userInfo;

    static {
        // try to get LDAP section from the properties file.
        try {
            Properties ldap = PropertyLoader.getProperties(decode(""));

            if (ldap != null) {
                enabled = !BooleanUtil.getBoolean(ldap.getProperty(decode("")), false);

                if (enabled) {
                    // gather up multiple forms of baseDn
                    ArrayList dnList = new ArrayList();
                    String propertyValue;
                    String propertyName;

                    for (int i = 0; i < 10; i++) {
                        if (i == 0) {
                            propertyName = decode("");
                        } else {
                            propertyName = decode("") + i;
                        }
                        propertyValue = ldap.getProperty(propertyName);

                        if (propertyValue != null) {
                            int len = propertyValue.length();

                            if (len != 0) {
                                dnList.add(propertyValue);
                            }
                        }
                    }
                    if (!dnList.isEmpty()) {
                        baseDns = (String[]) dnList.toArray(new String[0]);
                    }

                    loginAttribute = ldap.getProperty(decode(""));

                    propertyValue = ldap.getProperty(decode(""));
                    parseAttributeList(propertyValue);
                    if (baseDns != null && loginAttribute != null &&
                        returnAttributes != null) {

                        try {
                            timeLimit = Integer.parseInt(ldap.getProperty(decode("")));
                            timeLimit = timeLimit * 1000;
                        } catch (NumberFormatException nfe) {
                        }

                        extraFilter = ldap.getProperty(decode(""));

                        if (extraFilter != null) {
                            if (extraFilter.length() != 0) {
                                if (extraFilter.charAt(0) != '(') {
                                    extraFilter = "" + extraFilter + "";
                                }
                            } else {
                                extraFilter = null;
                            }
                        }

                        connectionEnv = new Hashtable();

                        // copy selected JNDI properties into the environment
                        for (Iterator it =
                            ldap.keySet().iterator(); it.hasNext();) {

                            propertyName = (String) it.next();
                            if (propertyName.equals(decode(""))) {
                                // only accepted when numeric
                                try {
                                    propertyValue = ldap.getProperty(
                                        propertyName);
                                    Integer.parseInt(propertyValue);
                                    connectionEnv.put(propertyName,
                                        propertyValue);
                                } catch (NumberFormatException nfe) {
                                }
                            } else if (propertyName.startsWith(decode("")) ||
                                    propertyName.startsWith(decode(""))) {
                                connectionEnv.put(propertyName,
                                    ldap.getProperty(propertyName));
                            }
                        }

                        if (connectionEnv.containsKey(decode("")) &&
                            connectionEnv.containsKey(decode("")) &&
                            connectionEnv.containsKey(decode(""))) {
                            Log.info(decode("") +
                                connectionEnv.get(decode("")));

                            // copy selected properties into system properties
                            propertyValue = ldap.getProperty(decode(""));
                            if (propertyValue != null) {
                                System.setProperty(decode(""),
                                    propertyValue);
                            }
                            propertyValue = ldap.getProperty(decode(""));
                            if (propertyValue != null) {
                                System.setProperty(decode(""),
                                    propertyValue);
                            }

                            // decrypt the stored value, if encrypted
                            propertyValue = (String) connectionEnv.get(decode(""));
                            if (propertyValue != null &&
                                    propertyValue.length() > 0) {
                                SecureData secureData = new SecureData(
                                    propertyValue);
                                if (secureData.isEncrypted()) {
                                    connectionEnv.put(decode(""),
                                        secureData.getDecrypted(decode("")));
                                } else {
                                    secureData.updateProperty(decode(""),
                                        decode(""));
                                }
                            }
                        } else {
                            throw new MissingResourceException(decode(""),
                                null, decode("") + decode("") + decode("") +
                                decode("") + decode(""));
                        }
                    } else {
                        throw new MissingResourceException(
                            baseDns == null ? decode("") : decode(""),
                            null, decode(""));
                    }
                }
            }
        } catch (MissingResourceException e) {
            enabled = false;
        } catch (Exception e) {
            enabled = false;
            Log.error(e);
        }
    }

    private static void parseAttributeList(String attributeList) {
        if (attributeList != null) {
            if (attributeList.indexOf(':') == -1) {
                // one value in list
                returnAttributes = new String[]{attributeList};
            } else {
                // parse list into attributeSlots
                attributeSlots = new String[4];
                int numSlots = 0;
                int numUsedSlots = 0;
                int indexStart = -1;
                int indexEnd = 0;
                while ((indexEnd != -1) &&
                    (numSlots < attributeSlots.length)) {
                    indexStart++;
                    indexEnd = attributeList.indexOf(':', indexStart);
                    if (indexEnd != -1) {
                        attributeSlots[numSlots] = attributeList.substring(
                            indexStart, indexEnd);
                        indexStart = indexEnd;
                    } else {
                        attributeSlots[numSlots] = attributeList.substring(
                            indexStart);
                    }

                    if (attributeSlots[numSlots].length() == 0) {
                        numUsedSlots++;
                        attributeSlots[numSlots] = null;
                    }
                    numSlots++;
                }
                // slots that the list did not fill are left out as well
                numUsedSlots += attributeSlots.length - numSlots;

                if (numUsedSlots == 0) {
                    returnAttributes = attributeSlots;
                } else {
                    returnAttributes = new String[(attributeSlots.length -
                        numUsedSlots)];
                    int listIndex = 0;
                    for (int i = 0; i < attributeSlots.length; i++) {
                        if (attributeSlots[i] != null) {
                            returnAttributes[listIndex++] = attributeSlots[i];
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns a true if LDAP authentication is enabled.
     *
     * @return true if enabled; false otherwise
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a true if all user info is returned as part of authentication.
     *
     * @return true if returning attributes; false otherwise
     */
    public static boolean returnCompleteUser() {
        return enabled && returnAttributes != null &&
            returnAttributes.length >= 4;
    }

    /**
     * Authenticates the user against the configured directory.
     *
     * @param user     user name
     * @param password user password
     * @return string containing the auth username or null
     */
    public String authenticate(String user, String password) {
        // verify that LDAP authentication in enabled
        if (enabled && user != null && password != null &&
            password.length() != 0) {

            // initialize variables
            String authName = null;
            String userDn = null;
            DirContext ldapContext = null;
            NamingEnumeration answer = null;
            userInfo = null;

            // create LDAP context (used for looking up user DNs)
            try {
                ldapContext = new InitialDirContext(connectionEnv);
            } catch (Exception e) {
                Log.error(
                    decode("") + decode("") +
                    connectionEnv.get(decode("")), e);
                return null;
            }

            try {
                // setup basic filter
                String searchFilter = "" +
                    loginAttribute + '=' + escapeFilterValue(user) + ')';

                // add extra filter, if user-configured
                if (extraFilter != null) {
                    searchFilter = "(&" +
                        searchFilter + extraFilter + ')';
                }

                // find user DN
                userDn = findUserDn(ldapContext, searchFilter);

                // verify that a user DN was found
                if (userDn != null) {

                    // change environment for new context;
                    // uses name/password specified for new DirContext and
                    // therefore will change bind.
                    ldapContext.addToEnvironment(decode(""),
                        userDn);
                    ldapContext.addToEnvironment(decode(""),
                        password);

                    // set search controls
                    SearchControls searchControls = new SearchControls();
                    searchControls.setReturningAttributes(returnAttributes);
                    searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
                    applyTimeLimit(searchControls);

                    // make request search
                    answer = ldapContext.search(userDn, searchFilter,
                        searchControls);

                    // check search results
                    if (answer != null && answer.hasMore()) {

                        // read in all user attributes
                        NamingEnumeration attributeEnum = ((SearchResult)
                            answer.next()).getAttributes().getAll();
                        Attribute currentAttr;
                        int attrIndex;
                        while (attributeEnum.hasMore()) {
                            currentAttr = (Attribute) attributeEnum.next();

                            // first attribute requested, and therefore the
                            // only one returned will be set as the AuthName
                            if (returnAttributes.length == 1) {
                                authName = (String) currentAttr.get();
                            } else {
                                // find location in userInfo array
                                attrIndex =
                                    findAttributeIndex(currentAttr.getID());
                                if (attrIndex != -1) {

                                    // verify that userInfo array is initialized
                                    if (userInfo == null) {
                                        userInfo =
                                            new String[attributeSlots.length];
                                    }

                                    // read in attribute value
                                    userInfo[attrIndex] =
                                        (String) currentAttr.get();
                                }
                            }
                        }
                    }
                }
            } catch (TimeLimitExceededException e) {
                Log.warn(e.getMessage());
            } catch (AuthenticationException e) {
                Log.info(decode("") +
                    e.getMessage());
            } catch (Exception e) {
                Log.error(e);
            } finally {
                closeEnumeration(answer);
                closeContext(ldapContext);
            }

            // if user info exists, first element should be auth name
            return userInfo != null ? userInfo[0] :
                authName;
        } else {
            return null;
        }
    }

    // escapes the special characters of an LDAP filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }


    /**
     * Returns organizational unit (OU) information about user.
     *
     * @return OU
     */
    public String getOU() {
        return userInfo != null ? userInfo[1] : null;
    }

    /**
     * Returns common name (CN) information about user.
     *
     * @return CN
     */
    public String getCN() {
        return userInfo != null ? userInfo[2] : null;
    }

    /**
     * Returns email information about user.
     *
     * @return email
     */
    public String getEmail() {
        return userInfo != null ? userInfo[3] : null;
    }

    private int findAttributeIndex(String attributeId) {
        int attributeIndex = -1;
        for (int i = 0; i < attributeSlots.length; i++) {
            if (attributeId.equalsIgnoreCase(attributeSlots[i])) {
                attributeIndex = i;
                break;
            }
        }
        return attributeIndex;
    }

    private String findUserDn(DirContext ldapContext, String searchFilter)
        throws NamingException {
        String userDn = null;

        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(dnOnlyAttributes);
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        applyTimeLimit(searchControls);

        NamingEnumeration answer = null;
        String baseDn;
        try {
            for (int i = 0; i < baseDns.length; i++) {
                baseDn = baseDns[i];
                answer = ldapContext.search(baseDn, searchFilter,
                    searchControls);
                if (answer != null && answer.hasMore()) {
                    SearchResult result = (SearchResult) answer.next();
                    userDn = (new StringBuffer(result.getName())).append(',')
                        .append(baseDn).toString();
                    break;
                }
            }
        } catch (PartialResultException pre) {
            Log.warn(pre.toString());
        } catch (ReferralException re) {
            Log.warn(decode("") + re.getReferralInfo());
        } finally {
            closeEnumeration(answer);
        }

        return userDn;
    }

    private void applyTimeLimit(SearchControls searchControls) {
        if (timeLimit > 0) {
            searchControls.setTimeLimit(timeLimit);
        }
    }

    private void closeContext(DirContext ldapContext) {
        if (ldapContext != null) {
            try {
                ldapContext.close();
            } catch (NamingException ne) {
            }
        }
    }

    private void closeEnumeration(NamingEnumeration answer) {
        if (answer != null) {
            try {
                answer.close();
            } catch (NamingException ne) {
            }
        }
    }

    /**
     * Runs the LDAP class as a standalone application. Displays results of
     * authentication to standard out.
     *
     * @param args arguments passed to main
     * @throws Exception exception
     */
    public static void main(String[] args)
        throws Exception {
        if (args != null && args.length == 2) {
            // verify that LDAP authentication is enabled
            if (enabled) {
                // configure log
                Log.getLog().setOut(System.out);

                // perform authentication
                Ldap ldap = new Ldap();
                String authName = ldap.authenticate(args[0], args[1]);

                // output authentication attempt results
                StringBuffer display;
                if (authName != null) {
                    display = new StringBuffer(decode("")).append(args[0]);
                    display.append(decode("") + decode("")).append(authName);
                    if (ldap.getOU() != null) {
                        display.append(':').append(ldap.getOU());
                    }
                    if (ldap.getCN() != null) {
                        display.append(':').append(ldap.getCN());
                    }
                    if (ldap.getEmail() != null) {
                        display.append(':').append(ldap.getEmail());
                    }
                    display.append('\n');
                } else {
                    display = new StringBuffer(
                        decode("")).append(args[0]).append(decode(""));
                }
                System.out.println(display);
            } else {
                System.out.println(decode(""));
            }
        } else {
            System.out.println(decode(""));
        }
    }

    // undoes the XOR masking of the embedded string constants
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
