/*
 * Keeps one shared, refreshable set of substring rules for mail headers, bodies and relay hosts,
 * read from rule files by loadRules. init fills four two-list rule tables and the host list, and
 * getFilter reloads them once invalidate has marked the instance expired. Each check method passes
 * its text to passesRules, which rejects text containing any entry of the list chosen by the allow
 * flag.
 */
package com.normenix.mail;

import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MailFilter
    extends Reloadable
{
    /**
     * Created eagerly, so the constructor's init loads every rule file when the class is first
     * used.
     */
    private static final MailFilter instance = new MailFilter();

    private String[][] receivedRules;
    private String[][] fromRules;
    private String[][] subjectRules;
    private String[][] bodyRules;
    private String[] hostFilters;

    private static final String defaultText = "";

    private MailFilter() {
        init();
    }

    @Override
    protected void init() {
        // Load received rules
        String filename = decodeString("");
        String[][] tempRules = loadRules(filename);

        // Assigned even when loadRules returns null, so an unreadable or empty file turns these
        // checks off, because passesRules accepts any text against null rules.
        receivedRules = tempRules;

        // Load from rules
        filename = decodeString("");
        tempRules = loadRules(filename);

        fromRules = tempRules;

        // Load subject rules
        filename = decodeString("");
        tempRules = loadRules(filename);
        subjectRules = tempRules;

        // Load body rules
        filename = decodeString("");
        tempRules = loadRules(filename);
        bodyRules = tempRules;

        // Load host filter rules; previous filters are kept if none could be loaded
        filename = decodeString("");
        tempRules = loadRules(filename);

        if (tempRules != null) {
            // Only index 1, the unprefixed entries, serves as host filters, so prefixed lines in
            // this file are ignored.
            hostFilters = tempRules[1];
        }
        tempRules = null;
    }

    public static final MailFilter getFilter() {
        // The second test inside the lock stops threads that were waiting on it from reloading
        // again after the first thread has finished.
        if (instance.isExpired()) {
            synchronized (instance) {
                if (instance.isExpired()) {
                    instance.reload();
                }
            }
        }

        return instance;
    }

    public static void invalidate() {
        instance.setExpired();
    }

    /**
     * Accepts as soon as one host contains one filter as a substring. Elements of path must be
     * non-null, since indexOf is called on each one.
     */
    public boolean isHostAllowed(String[] path) {
        if (hostFilters == null || hostFilters.length == 0) {
            return true;
        } else if (path == null || path.length == 0) {
            return false;
        }

        for (int i = 0; i < path.length; i++) {
            String host = path[i];

            for (int j = 0; j < hostFilters.length; j++) {
                if (host.indexOf(hostFilters[j]) != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean checkFrom(String from, boolean allow) {
        return passesRules(fromRules, from, allow);
    }

    public boolean checkSubject(String subject, boolean allow) {
        return passesRules(subjectRules, subject, allow);
    }

    /**
     * Every header must pass, and the loop stops at the first failure. Null or empty input counts
     * as failing.
     */
    public boolean checkReceived(String[] received, boolean allow) {
        // If all of the received pass, return true
        if (received == null || received.length == 0) {
            return false;
        }

        boolean passed = true;

        for (int i = 0; i < received.length; i++) {
            passed = passesRules(receivedRules, received[i], allow);

            if (!passed) {
                break;
            }
        }

        return passed;
    }

    public boolean checkBody(String body, boolean allow) {
        return passesRules(bodyRules, body, allow);
    }

    // Return true if all of the rules pass
    private boolean passesRules(String[][] rules, String text, boolean allow) {
        boolean passed = true;

        if (rules != null && text != null) {
            // allow true selects index 0, the prefixed entries from loadRules, and false selects
            // index 1. Example: with allow false and rules[1] = {"spam"}, the text "cheap spam"
            // contains "spam", so passed becomes false.
            int allowedCheck = (allow) ? 0 : 1;

            for (int i = 0; i < rules[allowedCheck].length; i++) {
                if (text.indexOf(rules[allowedCheck][i]) != -1) {
                    passed = false;
                    break;
                }
            }
        }

        return passed;
    }

    /**
     * Parses the specified file for entries and returns them as two lists:
     * index 0 holds the prefixed entries, index 1 all other entries.
     * Returns null if the file has no entries or cannot be read.
     */
    private static String[][] loadRules(String filename) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(FileUtil.getInputStream(filename)));
            ArrayList allowList = new ArrayList();
            ArrayList blockList = new ArrayList();

            String entry = null;

            // Retrieve all of the information.....
            while ((entry = reader.readLine()) != null) {
                // Lines are trimmed first, so indented comment lines and lines holding only spaces
                // are also skipped.
                entry = entry.trim();
                if (entry.length() == 0) {
                    continue;
                } else if (entry.charAt(0) == '#') {
                    // comment
                    continue;
                } else if (entry.charAt(0) == '!') {
                    // comment
                    continue;
                }

                boolean allow = entry.startsWith(decodeString(""));

                if (allow) {
                    // The marker is removed and the rest is trimmed again, so a line holding only
                    // the marker adds nothing.
                    entry = entry.substring(decodeString("").length()).trim();

                    if (entry.length() > 0) {
                        allowList.add(entry);
                    }

                    continue;
                }

                blockList.add(entry);
            }

            // One non-empty list is enough for a result. The other list is then an empty array,
            // and passesRules loops zero times over it.
            return (allowList.isEmpty() && blockList.isEmpty()) ? null :
                new String[][] { (String[])allowList.toArray(new String[0]),
                                 (String[])blockList.toArray(new String[0]) };
        } catch (IOException e) {
            // Read failures are only logged at debug level and fall through to return null.
            if (Log.doDebug()) {
                Log.debug(decodeString("") + e.getMessage());
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {}
        }

        return null;
    }

    public static void main(String[] args) {
        getFilter();
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its position modulo 5.
     */
    private static String decodeString(String s) {
        String result = "";

        char[] value = s.toCharArray();
        int len = value.length;

        for (int i = 0; i < len; i++) {
            int key;

            switch (i % 5) {
            case 0: key = 1; break;

            case 1: key = 89; break;

            case 2: key = 2; break;

            case 3: key = 26; break;

            default: key = 118; break;
            }

            value[i] = (char)(value[i] ^ key);
        }

        result = new String(value);

        return result;
    }
}
