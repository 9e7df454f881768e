/*
 * Validates identifiers and value lists, recording the reason in message whenever a check fails.
 * isOK(String) accepts only non-null strings of at most 17 ASCII letters, digits and underscores
 * that do not parse as a long. isOK(String[]) requires a non-null array whose elements are
 * non-null and at most 50 characters long. getMessage returns the reason from the most recent
 * failed check, since a passing check leaves message unchanged.
 */
package com.normenix.persistence;

public class SanityChecker
{
    private static final int MAX_ID_LENGTH        = 17;
    private static final int MAX_ELEMENT_LENGTH   = 50;

    private static final String NULL_MESSAGE          = "";

    private static final String TOO_LONG_MESSAGE      = "";

    private static final String INVALID_CHAR_MESSAGE
                                                  = "";

    private static final String NUMERIC_MESSAGE       = "";

    private static final String ARRAY_ITEM_MESSAGE    = "";

    private String message;

    public SanityChecker()
    {
    }

    /**
     * ensures that the string is not null, doesnt have a length of greater
     * than MAX_ID_LENGTH, does not contain invalid characters and is not
     * purely numeric
     */
    public boolean isOK(final String s)
    {
        // The checks run in the order null, length, characters, numeric, and the first failure
        // sets message. An empty string passes every check, because Long.parseLong throws on it.
        // An all-digit string that reaches the numeric test has at most 17 digits, so it always
        // parses and is always rejected, while a signed value such as -5 is already refused by the
        // character test.
        int i;
        if (s == null)
        {
            message = decodeString("");
            return false;
        }
        else if (s.length() > MAX_ID_LENGTH)
        {
            message = decodeString("");
            return false;
        }
        for (i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            if (!((c >= '0' && c <= '9')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || c == '_'))
            {
                // The reason ends with the offending character followed by a closing quote.
                message = new StringBuffer(decodeString("")).
                                    append(s.charAt(i)).
                                    append('\'').toString();
                return false;
            }
        }

        // purely numeric strings are rejected
        try
        {
            Long.parseLong(s);
            message = decodeString("");
            return false;
        }
        catch (NumberFormatException nfe)
        {
        }
        return true;
    }

    public boolean isOK(final String[] values)
    {
        if (values == null)
        {
            message = decodeString("");
            return false;
        }

        // Elements are checked only for null and length, not for their characters, and an empty
        // array passes.
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null)
            {
                message = decodeString("");
                return false;
            }
            else if (values[i].length() > MAX_ELEMENT_LENGTH)
            {
                message = new StringBuffer(values[i]).
                    append(decodeString("")).append(MAX_ELEMENT_LENGTH).
                    toString();
                return false;
            }
        }

        return true;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Runs the null case and prints the reason it produces.
     */
    public static void main(final String[] args)
    {
        final SanityChecker sc = new SanityChecker();
        if (!sc.isOK((String)null))
        {
            System.out.println(sc.getMessage());
        }
    }

  private static String decodeString(String encoded) {
    final char[] cArray = encoded.toCharArray();
    final int length = cArray.length;
    // each character is XOR-ed with a key that repeats every five positions
    for (int idx = 0; idx < length; idx++) {
        cArray[idx] = (char) (cArray[idx] ^ ((idx % 5 == 0) ? 63 :
                                            ((idx % 5 == 1) ? 58 :
                                            ((idx % 5 == 2) ? 42 :
                                            ((idx % 5 == 3) ? 122 : 115)))));
    }
    return new String(cArray);
  }
}
