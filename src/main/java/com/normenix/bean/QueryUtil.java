/*
 * Turns search text typed on query pages into filter entries. parse splits the text into bind
 * values plus a condition string, and addFilter or the doFilter methods put a key and its values
 * into a caller-supplied Map or Filter. doQuickFilter runs parse once in quick mode and reuses the
 * resulting condition as a template for every enabled field, swapping a marker token for each
 * field's column. Helpers recognise null-check phrases, mask quoted phrases so tokenising leaves
 * them whole, strip wildcards and read number lists. All methods are static and share only
 * constant tables built when the class loads, several of them through decodeString.
 */
package com.normenix.bean;

import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class contains logic used in query pages
 *
 */

public class QueryUtil
{
    /**
     * Wrapped around each value in parse; both the quick and normal branches there use it.
     */
    private static final String emptyString = "";

    /**
     * Line break placed between conditions in the text parse builds; it is read once from a system
     * property when the class loads.
     */
    private static final String lineSeparator = System.getProperty(decodeString(""));

    /**
     * Parallel to operatorNames. parseOp returns the name at the index of the first symbol found,
     * so both arrays must keep the same ten-entry order and length.
     */
    private static final String[] operatorSymbols = {"",
                                                     decodeString(""),
                                                     decodeString(""),
                                                     decodeString(""),
                                                     decodeString(""),
                                                     decodeString(""),
                                                     decodeString(""),
                                                     "",
                                                     "",
                                                     ""};

    /**
     * Entry i is the name parseOp reports for operatorSymbols[i].
     */
    private static final String[] operatorNames = {decodeString(""),
                                                   decodeString(""),
                                                   decodeString(""),
                                                   decodeString(""),
                                                   decodeString(""),
                                                   decodeString(""),
                                                   decodeString(""),
                                                   "",
                                                   "",
                                                   ""};

    /**
     * Add a filter for the giving field and corresponding options
     * 
     * @param tableName
     * @param colName
     * @param filter
     * @param values
     */
    public static void doFilter(String tableName,
                                String colName,
                                Map filter,
                                String[] values)
    {
        // size treats a null array as empty, so a null or empty values array adds nothing to the
        // filter.
        int numValues = QueryUtil.size(values);

        if(numValues > 0)
        {
            // The key is a fixed prefix, then table and column with no separator between them,
            // then the comparison.
            StringBuffer key    = new StringBuffer(decodeString(""));

            key.append(tableName).append(colName);

            // One value gives an equality with a single placeholder. Several values give a list
            // with one ? per value, so the key's placeholders line up with the array.
            if(numValues == 1)
            {
                key.append('=').append('?');

                filter.put(key.toString(), values);
            }
            else
            {
                key.append(decodeString(""));

                // Writes numValues-1 "?," pairs, and the last ? is closed with ')' below; for
                // example, three values give "?,?,?)".
                for(int i=0; i < numValues - 1; i++)
                {
                    key.append('?').append(',');
                }

                key.append('?').append(')');

                filter.put(key.toString(), values);
            }
        }
    }

    /**
     * Variant that writes into a Filter and separates table from column with a space. A non-null
     * refTable turns the condition into its negated form: "!=?" for one value, or an extra piece
     * before the list for several. refTable is only tested for null and is never written into the
     * key.
     */
    public static void doFilter(String table,
                                String refTable,
                                String refPrefix,
                                String colName,
                                Filter filter,
                                String[] values)
    {
        int numValues = QueryUtil.size(values);

        if(numValues > 0)
        {
            if(table == null)
            {
                // A null table is replaced by a fixed default name before the key is built.
                table = decodeString("");
            }

            // The key is table, a space, then refPrefix and colName joined directly.
            StringBuffer key = new StringBuffer(table)
                                    .append(' ')
                                    .append(refPrefix)
                                    .append(colName);

            if(numValues == 1)
            {
                if(refTable != null)
                {
                    // With one value, the '!' written before "=?" yields "!=?".
                    key.append('!');
                }

                key.append('=').append('?');

                filter.put(key.toString(), values);
            }
            else
            {
                if(refTable != null)
                {
                    key.append(decodeString(""));
                }

                key.append(decodeString(""));

                // Same placeholder list as in the first doFilter: one ? per value, closed with
                // ')'.
                for(int i=0; i < numValues - 1; i++)
                {
                    key.append('?').append(',');
                }

                key.append('?').append(')');

                filter.put(key.toString(), values);
            }
        }
    }

    /**
     * Parse the specified query string and add a filter
     * for each enabled field of the project.
     *
     * @param project    the project
     * @param fields     visible fields
     * @param filter     output filter object
     * @param queryText  query string
     */
    public static void doQuickFilter(Project project,
                                     Set fields,
                                     Filter filter,
                                     String queryText)
    {
        // DATE is the marker token parse writes in place of a column; it is replaced by each
        // field's column below.
        String DATE = decodeString("");

        // Quick mode compares every word with the same operator and no ranges. A single leading %,
        // * or # is dropped before parsing.
        ArrayList data = QueryUtil.parse(true, DATE, QueryUtil.stripLeadingWildcard(queryText));

        if(data != null && data.size() >= 1)
        {
            // parse puts the condition text last. Removing it leaves only the values, which every
            // field reuses.
            String template = (String) data.remove(data.size()-1);

            // Fields are visited in the project's order, and each qualifying field adds its own
            // filter entry.
            String[] allFields = project.getFields();

            for(int i=0; i < allFields.length; i++)
            {
                String name = allFields[i];
                Field  f    = project.getField(name);

                // Only enabled fields that are not object fields, and not one of two names
                // excluded here, get a condition.
                if(false != project.isFieldEnabled(name, fields) &&
                   !name.equals(decodeString("")) &&
                   !name.equals(decodeString("")) &&
                   !f.isObjectField())
                {
                    // The column prefix depends on the kind of field. Issue fields, non-text-area
                    // fields other than one excluded name, and the rest each get their own prefix.
                    if(project.isIssueField(name))
                    {
                        data.add(StringUtil.replace(template,
                                                    DATE,
                                                    new StringBuffer()
                                                        .append(decodeString(""))
                                                        .append(name)
                                                        .toString()));
                    }
                    else if(!name.equals(decodeString("")) &&
                            !f.isTextAreaField())
                    {
                        data.add(StringUtil.replace(template,
                                                    DATE,
                                                    new StringBuffer()
                                                        .append(decodeString(""))
                                                        .append(name).toString()));
                    }
                    else
                    {
                        data.add(StringUtil.replace(template,
                                                    DATE,
                                                    new StringBuffer()
                                                        .append(decodeString(""))
                                                        .append(name).toString()));
                    }

                    // addFilter removes the substituted text just appended, so data holds only the
                    // values again before the next field. null is passed as logOp.
                    QueryUtil.addFilter(data,
                                        null,
                                        filter,
                                        decodeString(""));
                }
            }
        }
    }

    public static int size(String[] values)
    {
        // Null counts as zero, so callers can test arrays without their own null check.
        return ((values == null) ? 0 : values.length);
    }

    /**
     * Turns parse output into one filter entry. The last element, the condition text, is wrapped
     * in parentheses after defaultTable to form the key, and the elements before it become the
     * value array. data is changed in place and loses its last element. Null data returns null and
     * touches nothing. Returns the key it stored.
     */
    public static String addFilter(ArrayList data, String logOp,
                                   Filter filter, String defaultTable)
    {
        if(data == null)
        {
            return null;
        }

        Object    values = data.remove(data.size()-1);
        StringBuffer key = new StringBuffer(defaultTable).append('(').append(values).append(')');
        // The typed array requires every remaining element to be a String; parse only adds
        // Strings.
        String[]   array = (String[]) data.toArray(new String[0]);

        String     input = key.toString();

        filter.put(input, array, logOp);

        return input;
    }

    /**
     * Reads one or more positive numbers from text. Returns a set of Integers, or null when the
     * text is empty, does not start with a digit from 1 to 9, or holds any token that is not an
     * integer.
     */
    public static Set parseNumbers(String numbers)
    {
        if(numbers == null || numbers.length() == 0)
        {
            return null;
        }

        char first = numbers.charAt(0);

        // A leading 0 or non-digit rejects the whole text, so "012" or "-5" returns null.
        if(!Character.isDigit(first) || first == '0')
        {
            return null;
        }

        // No comma, semicolon or space means a single number. It must parse as an int greater than
        // zero, so "12" gives {12}, while "12a" or a value past Integer.MAX_VALUE returns null.
        if (numbers.indexOf(',') == -1 &&
            numbers.indexOf(';') == -1 &&
            numbers.indexOf(' ') == -1)
        {
            try
            {
                Integer one = new Integer(numbers);

                if(one.intValue() > 0)
                {
                    Set set = new HashSet(1);

                    set.add(one);

                    return set;
                }
            }
            catch(NumberFormatException ex)
            {
            }

            return null;
        }

        // Several numbers are split by StringUtil.makeSet and parsed one by one. A single bad
        // token discards all of them and returns null.
        Set numberSet = StringUtil.makeSet(numbers, decodeString(""));
        // Created only once a token parses, so input that yields no tokens returns null rather
        // than an empty set.
        Set      outputSet = null;
        Iterator allValues = numberSet.iterator();

        while(allValues.hasNext())
        {
            try
            {
                Integer next = new Integer((String) allValues.next());

                if(outputSet == null)
                {
                    outputSet = new HashSet(numberSet.size());
                }

                outputSet.add(next);
            }
            catch(NumberFormatException ex)
            {
                return null;
            }
        }

        return outputSet;
    }

    /**
     * Drops one leading %, * or # only when more characters follow: "%abc" becomes "abc", but "%"
     * alone is kept.
     */
    private static String stripLeadingWildcard(String value)
    {
        String input = value;

        if(input != null && input.length() > 1)
        {
            char wild = input.charAt(0);

            if(wild == '%' || wild == '*' || wild == '#')
            {
                input = input.substring(1);
            }
        }

        return input;
    }

    /**
     * Splits search text into bind values and a condition string. Returns null for null or blank
     * input; otherwise a list whose elements before the last are the values, in the order of their
     * ? placeholders, and whose last element is the condition text. TABLE is written in front of
     * each operator, and quick forces the plain operator for every value.
     */
    public static ArrayList parse(boolean quick, String TABLE, String input)
    {
        if(input == null)
        {
            return null;
        }

        String query = input.trim();
        int    len   = query.length();

        if(len == 0)
        {
            return null;
        }

        ArrayList output = null;

        // Null-check phrases are short, so only inputs under 15 characters are tested. When one
        // matches, its two-element result is returned as is.
        if(len < 15)
        {
            output = QueryUtil.parseNullCheck(TABLE, query);

            if(output != null)
            {
                return output;
            }
        }

        // QUOTE is the empty constant in both modes, so values get nothing wrapped around them;
        // only the operator differs between quick and normal mode.
        String OP     = decodeString("");
        String QUOTE  = QueryUtil.emptyString;

        if(quick)
        {
            OP    = decodeString("");
            QUOTE = QueryUtil.emptyString;
        }

        output = new ArrayList();

        StringBuffer newTextBuffer = new StringBuffer();

        Map     stringTable = new HashMap();

        // Quoted phrases become placeholder keys so that separators inside quotes do not split
        // them; resolvePlaceholder restores each phrase after tokenising.
        query = maskQuotedStrings(query, stringTable);

        StringTokenizer tokens = new StringTokenizer(query, decodeString(""));

        for(int j=0; tokens.hasMoreTokens(); j++)
        {
            // Each token after the first is joined to the text with a line break and a fixed
            // connector.
            if(j > 0)
            {
                newTextBuffer.append(lineSeparator).append(decodeString(""));
            }

            String part = tokens.nextToken();

            // Tokens holding '&' are split further. Their conditions are grouped in parentheses
            // and joined with the same line break and connector.
            if(part.indexOf('&') != -1)
            {
                StringTokenizer subparts = new StringTokenizer(part, "");
                newTextBuffer.append('(');

                for(int i=0;  subparts.hasMoreTokens(); i++)
                {
                    if(i > 0)
                    {
                        newTextBuffer.append(lineSeparator).append(decodeString(""));
                    }

                    // Placeholders from maskQuotedStrings are swapped back for their quoted text
                    // here, after splitting.
                    String val = resolvePlaceholder(subparts.nextToken(), stringTable);

                    // check if the value is greater than or less than something
                    if(quick || val == null ||
                       val.length() == 0 || (val.charAt(0) != '>' && val.charAt(0) != '<'))
                    {
                        newTextBuffer.append(TABLE).append(OP);

                        output.add(new StringBuffer(QUOTE)
                                        .append(stripWildcards(val))
                                        .append(QUOTE).toString());
                    }
                    else
                    {
                        // Comparison prefixes: ">=5" writes TABLE + ">=? " and binds "5", while
                        // ">5" writes TABLE + ">? " and binds "5". Wildcards are then stripped
                        // from the value.
                        if(val.length() > 1 && val.charAt(1) == '=')
                        {
                            newTextBuffer.append(TABLE).append(val.charAt(0))
                                         .append('=').append('?').append(' ');

                            output.add(stripWildcards(val.substring(2)));
                        }
                        else
                        {
                            newTextBuffer.append(TABLE).append(val.charAt(0))
                                         .append('?').append(' ');

                            output.add(stripWildcards(val.substring(1)));
                        }
                    }
                }

                newTextBuffer.append(')');
            }
            else
            {
                // Same handling as the grouped branch, for a token with no '&'.
                String val = resolvePlaceholder(part, stringTable);

                // check if the value is greater than or less than something
                if(quick || val == null ||
                   val.length() == 0 || (val.charAt(0) != '>' && val.charAt(0) != '<'))
                {
                    newTextBuffer.append(TABLE).append(OP);

                    output.add(new StringBuffer(QUOTE)
                                    .append(stripWildcards(val))
                                    .append(QUOTE).toString());
                }
                else
                {
                    if(val.length() > 1 && val.charAt(1) == '=')
                    {
                        newTextBuffer.append(TABLE).append(val.charAt(0))
                                     .append('=').append('?').append(' ');

                        output.add(stripWildcards(val.substring(2)));
                    }
                    else
                    {
                        newTextBuffer.append(TABLE).append(val.charAt(0))
                                     .append('?').append(' ');

                        output.add(stripWildcards(val.substring(1)));
                    }
                }
            }
        }

        // The condition text goes last so addFilter and doQuickFilter can take it off the end.
        output.add(newTextBuffer.toString());

        return output;
    }

    /**
     * Recognises whole-input phrases meaning empty or any value: a lone * or %, quotes holding
     * only spaces, a quoted * or %, and "null", "is null", "not null" or "is not null" in any
     * letter case with extra spaces between words. Returns a two-element list (a fixed first
     * element, then table plus a null or not-null suffix), or null when nothing matches.
     */
    private static ArrayList parseNullCheck(String table, String input)
    {
        ArrayList output = null;

        // nullCheck selects the null suffix and notCheck the not-null suffix; leaving the labelled
        // block with both false means no match.
        boolean  nullCheck = false;
        boolean  notCheck  = false;
        char[]   text      = input.toCharArray();
        int      length    = text.length;

        check:
        {
            // a single wildcard matches any value
            if(length == 1 &&
               (text[0] == '*' ||
                text[0] == '%'))
            {
                notCheck = true;
                break check;
            }

            if(length > 1 && ((text[0] == '\'' && text[length-1] == '\'') ||
                              (text[0] == '"'  && text[length-1] == '"')))
            {
                // An empty pair such as '' also counts as a null check, since the loop below does
                // not run.
                nullCheck = true;

                // quotes holding nothing but spaces stand for an empty value
                for(int i=1 ; i < length-1; i++)
                {
                    if(text[i] != ' ')
                    {
                        nullCheck = false;
                        break;
                    }
                }

                // a quoted wildcard, e.g. '*' or "%"
                if(length == 3 && (text[1] == '*' || text[1] == '%'))
                {
                    notCheck = true;
                }

                break check;
            }

            // all remaining forms end with the word null in any case
            if(length < 4 ||
               (text[length-4] != 'N' && text[length-4] != 'n') ||
               (text[length-3] != 'U' && text[length-3] != 'u') ||
               (text[length-2] != 'L' && text[length-2] != 'l') ||
               (text[length-1] != 'L' && text[length-1] != 'l'))
            {
                break check;
            }

            // Exactly "null" in any case.
            if(length == 4)
            {
                nullCheck = true;
                break check;
            }

            // e.g. not null
            if(length > 7 && text[length-5] == ' ' &&
               (text[0] == 'N' || text[0] == 'n') &&
               (text[1] == 'O' || text[1] == 'o') &&
               (text[2] == 'T' || text[2] == 't') &&
               text[3] == ' ')
            {
                // "not null" needs a length over 7: "not " at the start, a space before "null",
                // and only spaces between them.
                notCheck = true;

                for(int i=4; i < length-5; i++)
                {
                    if(text[i] != ' ')
                    {
                        notCheck = false;
                        break;
                    }
                }

                break check;
            }

            // e.g. is null
            if(length <= 6 || text[length-5] != ' ' ||
               (text[0] != 'I' && text[0] != 'i') ||
               (text[1] != 'S' && text[1] != 's') ||
               text[2] != ' ')
            {
                break check;
            }

            // "is null" with any number of spaces stays a null check. For example, "is null" (7
            // characters) skips the loop below and leaves at the next test, because its length is
            // under 11.
            nullCheck = true;

            int nullPtr = 0;

            // The first non-space after "is " clears the null check; if it is an n or N, its index
            // is kept as the possible start of "not".
            if(length > 7)
            {
                for(int i=3; i < length-5; i++)
                {
                    if(text[i] != ' ')
                    {
                        nullCheck = false;

                        if(text[i] == 'N' || text[i] == 'n')
                        {
                            nullPtr = i;
                        }

                        break;
                    }
                }
            }

            // e.g. is not null
            if(length <= 10 || nullPtr <= 0)
            {
                break check;
            }

            // For "is not null", nullPtr is 3, so from is 4 and 'o', 't' and ' ' are checked at
            // positions 4 to 6.
            int from = nullPtr + 1;

            if((text[from] != 'O' && text[from] != 'o') ||
               (text[from+1] != 'T' && text[from+1] != 't') ||
               text[from+2] != ' ')
            {
                break check;
            }

            notCheck = true;

            for(int i=from+3; i < length-5; i++)
            {
                if(text[i] != ' ')
                {
                    notCheck = false;
                    break;
                }
            }
        }

        if(nullCheck || notCheck)
        {
            output = new ArrayList(2);

            // A fixed first element, stored whichever check matched.
            output.add(decodeString(""));

            if(nullCheck)
            {
                output.add(new StringBuffer().append(table).append(decodeString("")).toString());
            }
            else
            {
                output.add(new StringBuffer().append(table).append(decodeString("")).toString());
            }
        }

        return output;
    }

    /**
     * Reports the name for the first operator symbol found anywhere in value. Symbols are scanned
     * in table order, so earlier entries win. Returns an empty string when none occurs.
     */
    public static String parseOp(String value)
    {
        for(int i=0; i<operatorSymbols.length; i++)
        {
            if(value.indexOf(operatorSymbols[i]) != -1)
            {
                return operatorNames[i];
            }
        }

        return "";
    }

    /**
     * Check the input for quoted strings and mask them.
     * Each quoted string is replaced by a placeholder key made
     * of a fixed prefix and the position of its closing quote.
     *
     * @param input
     * @param maskingTable This is an out argument. It is cleared
     *                     and then filled with the found strings,
     *                     mapped from their placeholder keys.
     *
     * @return  String
     */
    private static String maskQuotedStrings(String input, Map maskingTable)
    {
        // start is the index of an open quote, or -1; end is where the next unmasked text begins.
        int         start   = -1;
        int         end     = 0;

        boolean     inDQ    = false; // in double quote
        boolean     inSQ    = false; // in single quote

        maskingTable.clear();

        StringBuffer output = new StringBuffer();

        for(int i=0; i < input.length(); i++)
        {
            boolean  stateToggled = false;

            // A double quote counts only outside single quotes and vice versa, so an apostrophe
            // inside a double-quoted phrase stays part of the phrase.
            if(input.charAt(i) == '"' && !inSQ)
            {
                inDQ   = true;
                stateToggled = true;
            }
            else
            if(input.charAt(i) == '\'' && !inDQ)
            {
                inSQ   = true;
                stateToggled = true;
            }

            if(stateToggled)
            {
                if(start == -1)
                {
                    start = i;
                }
                else  // found ending quote
                {
                    if(start > end)
                    {
                        // append the part before the quoted string
                        output.append(input.substring(end, start));
                    }

                    // The key is a fixed prefix plus the index of the closing quote, which is
                    // unique within one input. For example, in foo "a b" the phrase opens at 4 and
                    // closes at 8, so prefix+8 maps to a b and the output becomes "foo " plus that
                    // key.
                    end = i;

                    // create dummy constant
                    StringBuffer numbers = new StringBuffer(decodeString("")).append(end);

                    // end++ moves past the closing quote after the substring is taken.
                    maskingTable.put(numbers.toString(), input.substring(start+1, end++));
                    String numberString = numbers.toString();

                    // A space is added on either side unless the neighbouring character is already
                    // a separator, so the key stays a token on its own. A quote at index 0 or 1
                    // gets no leading check.
                    if(start-1 > 0)
                    {
                        appendSeparator(output, input.charAt(start-1));
                    }

                    output.append(numberString);

                    if(end < input.length())
                    {
                        appendSeparator(output, input.charAt(end));
                    }

                    // Reset so the next quote of either kind opens a new phrase. An unclosed quote
                    // is never masked and stays in the text.
                    start = -1;
                    inDQ  = false;
                    inSQ  = false;
                }
            }
        }

        // With no phrase masked, the input is used unchanged; otherwise the rest after the last
        // closing quote is added.
        if(!maskingTable.isEmpty())
        {
            // append the end part of the string
            output.append(input.substring(end));
            input = output.toString();
        }

        // A fixed series of substrings is then removed from the result, in order, whether or not
        // anything was masked.
        return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(input, decodeString(""), ""), decodeString(""), ""), "", ""), decodeString(""), ""), decodeString(""), ""), decodeString(""), ""), decodeString(""), ""), decodeString(""), "");
    }

    /**
     * Adds a space unless test is a space, '|', ',' or '&'.
     */
    private static void appendSeparator(StringBuffer output, char test)
    {
        if(test != ' ' && test != '|' && test != ',' && test != '&')
        {
            output.append(' ');
        }
    }

    /**
     * If the specified key is a dummy number, replace this with
     * the corresponding real string value. If the key is not
     * a dummy number, return the key itself.
     */
    private static String resolvePlaceholder(String key, Map map)
    {
        // Keys not in the map, such as ordinary words, come back unchanged.
        String result = (String) map.get(key);
        return (result != null) ? result : key;
    }

    /**
     * Remove the wildcard character in front of and at the end of a string value.
     *
     *  Valid wildcards: % and *
     *
     *   Input  : some string
     *   Return : some string
     *
     *   Input  : %some string%
     *   Return : some string
     *
     *   Input  : some%
     *   Return : some
     * @param str
     * @return String
     */
    private static String stripWildcards(String str)
    {
        String result = str;

        int len = (result == null) ? 0 : result.length();

        if (len == 0)
        {
            return result;
        }

        char firstChar = result.charAt(0);
        char lastChar  = result.charAt(len-1);

        // At most one character is cut from each end, and a lone character is kept: "%" stays "%",
        // "%%" becomes "%", and "*abc%" becomes "abc".
        if((firstChar == '%' || firstChar == '*') && len > 1)
        {
            result = result.substring(1);
            len--;
        }

        if((lastChar == '%' || lastChar == '*') && len > 1)
        {
            result = result.substring(0, len-1);
        }

        return result;
    }

    /**
     * Returns a copy of encoded with each character XORed with a key chosen by its position modulo
     * 5, so the five keys repeat along the string. Applying it twice gives back the input.
     */
    private static String decodeString(String encoded)
    {
        char[] tmp = encoded.toCharArray();
        int    l   = tmp.length;
        int    x   = 0;

        // the first character is decoded without a length check
        do
        {
            int key;

            switch(x % 5)
            {
                case 0:  key = 55;  break;
                case 1:  key = 107; break;
                case 2:  key = 15;  break;
                case 3:  key = 78;  break;
                default: key = 113; break;
            }

            // tmp comes from toCharArray, a fresh array, so the argument string is left as it was.
            tmp[x] = (char) (tmp[x] ^ key);

            x++;
        }
        while(x < l);

        return new String(tmp);
    }
}
