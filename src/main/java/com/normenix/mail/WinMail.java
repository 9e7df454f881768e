package com.normenix.mail;

public class WinMail {
    private static final String encodedMarker = "";

    public WinMail() {
    }

    public static String remove(String str) {
        if (str == null) {
            return str;
        }

        int key = str.indexOf(decodeString(""));

        // We need a 5 character word
        // This may be the word we're looking for
        String word = (key - 10 >= 0) ? str.substring(key - 10, key - 5) : null;

        if (word != null && word.equals(decodeString(""))) {
            // Get the position of the next ending string which is 3 chars
            int startpos = str.indexOf(decodeString(""), key - 10);

            if (startpos != -1) { // Marker found
                // Replace everything from the word through the ending string
                str = new StringBuffer(str.substring(0, key - 10)).append(decodeString("")).append(decodeString("")).append(decodeString("")).append(str.substring(startpos + 3)).toString();
            }

        }

        return str;
    }

    private static String decodeString(String s) {
        String result = "";

        char[] value = s.toCharArray();
        int len = value.length;

        for (int i = 0; i < len; i++) {
            int key;

            switch (i % 5) {
            case 0: key = 79; break;

            case 1: key = 40; break;

            case 2: key = 9; break;

            case 3: key = 123; break;

            default: key = 12; break;
            }

            value[i] = (char)(value[i] ^ key);
        }

        result = new String(value);

        return result;
    }
}
