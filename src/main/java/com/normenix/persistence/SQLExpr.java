package com.normenix.persistence;

import com.normenix.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

/**
 * Building SQL IN expressions
 *
 */
public class SQLExpr
{
    protected static final String blank = "";
    protected static final int maxInListSize = 3000;
    /**
     * Number of elements per IN expression.
     */
    private static final int chunkSize = 254;

    /**
     * Column to apply "x IN (1, 2, 3, ...)"
     */
    private String column;
    /**
     * System property placed between chunks of the expression.
     */
    private static final String systemProperty = System.getProperty(decodeString(""));

    /**
     * Creates SQL IN expression generator for the referenced column.
     * @param column
     */
    public SQLExpr(String column)
    {
        this.column = column;
    }

    /**
     * Creates numeric IN expression(s).
     * @param array
     * @return the IN expression, or <code>null</code> if the array is null or empty
     */
    public String IN(int[] array)
    {
        if (array != null && array.length != 0)
        {
            int chunks = 1 + array.length / chunkSize;
            StringBuffer sql = null;
            for (int x = 0; x != chunks; x++)
            {
                StringBuffer buf = null;
                int offset = x * chunkSize;
                int limit = offset + chunkSize;
                if (limit > array.length)
                    limit = array.length;
                for (int i = offset; i < limit; i++)
                {
                    if (buf == null)
                        buf = new StringBuffer();
                    else
                        buf.append(',');
                    buf.append(array[i]);
                }
                if (buf != null)
                {
                    if (sql == null)
                        sql = new StringBuffer(blank).append(column).append(decodeString("")).append(buf).append(')');
                    else
                        sql.append(systemProperty).append(decodeString("")).append(column).append(decodeString("")).append(buf).append(')');
                }
            }
            return sql != null ? sql.append(')').toString() : null;
        }
        else
            return null;
    }

    /**
     * Creates SQL IN expression(s). Arrays of strings.
     * @param array
     * @return the IN expression, or <code>null</code> if the array is null or empty
     */
    public String IN(String[] array)
    {
        if (array != null && array.length != 0)
        {
            DatabaseMap dbMap = DatabaseMap.getMap();
            int chunks = 1 + array.length / chunkSize;
            StringBuffer sql = null;
            for (int x = 0; x != chunks; x++)
            {
                StringBuffer buf = null;
                int offset = x * chunkSize;
                int limit = offset + chunkSize;
                if (limit > array.length)
                    limit = array.length;
                for (int i = offset; i < limit; i++)
                {
                    if (buf == null)
                        buf = new StringBuffer();
                    else
                        buf.append(',');
                    buf.append(dbMap.makeStr(array[i]));
                }
                if (buf != null)
                {
                    if (sql == null)
                        sql = new StringBuffer(blank).append(column).append(decodeString("")).append(buf).append(')');
                    else
                        sql.append(systemProperty).append(decodeString("")).append(column).append(decodeString("")).append(buf).append(')');
                }
            }
            return sql != null ? sql.append(')').toString() : null;
        }
        else
            return null;
    }

    /**
     * Creates SQL IN expression(s) from a collection of values.
     * @param collection
     * @return the IN expression, or <code>null</code> if the collection is null or empty
     */
    public String IN(Collection collection)
    {
        if (collection != null && collection.isEmpty() == false)
        {
            int chunks = 1 + collection.size() / chunkSize;
            StringBuffer sql = null;
            Iterator itNumbers = collection.iterator();
            // per chunk, make an IN clause
            for (int x = 0; x != chunks; x++)
            {
                // all elements in chunk
                StringBuffer buf = null;
                for (int i = 0; i < chunkSize && itNumbers.hasNext(); i++)
                {
                    if (buf == null)
                        buf = new StringBuffer();
                    else
                        buf.append(',');
                    buf.append(itNumbers.next());
                }
                if (buf != null)
                {
                    if (sql == null)
                        sql = new StringBuffer(blank).append(column).append(decodeString("")).append(buf).append(')');
                    else
                        sql.append(systemProperty).append(decodeString("")).append(column).append(decodeString("")).append(buf).append(')');
                }
            }
            return sql != null ? sql.append(')').toString() : null;
        }
        else
            return null;
    }

    /**
     * Creates String IN expression(s), using String ids.
     * @param collection
     * @return the IN expression, or <code>null</code> if the collection is null or empty
     */
    public String INString(Collection collection)
    {
        if (collection == null)
            return null;
        if (!collection.isEmpty())
        {
            DatabaseMap dbMap = DatabaseMap.getMap();
            int chunks = 1 + collection.size() / chunkSize;
            StringBuffer sql = null;
            Iterator itStrings = collection.iterator();
            for (int x = 0; x != chunks; x++)
            {
                // all elements in chunk
                StringBuffer buf = null;
                for (int i = 0; i < chunkSize && itStrings.hasNext(); i++)
                {
                    if (buf == null)
                        buf = new StringBuffer();
                    else
                        buf.append(',');
                    buf.append(dbMap.makeStr((String)itStrings.next()));
                }
                if (buf != null)
                {
                    if (sql == null)
                        sql = new StringBuffer(blank).append(column).append(decodeString("")).append(buf).append(')');
                    else
                        sql.append(systemProperty).append(decodeString("")).append(column).append(decodeString("")).append(buf).append(')');
                }
            }
            return sql != null ? sql.append(')').toString() : null;
        }
        return null;
    }

    /**
     * Replaces the IN() clause in a SQL string, using integer ids.
     * @param sql
     * @param marker
     * @param array
     * @return modified SQL
     */
    public String make(String sql, String marker, int[] array)
    {
        int x = sql.indexOf(marker);
        // the IN clause starts at the column preceding the marker and ends at the next ')'
        String inMarker = sql.substring(sql.lastIndexOf(column, x), sql.indexOf(')', x) + 1);
        sql = StringUtil.replace(sql, inMarker, IN(array));
        return sql;
    }

    /**
     * Replaces the IN() clause in a SQL string, using string ids.
     * @param sql
     * @param marker
     * @param array
     * @return modified SQL
     */
    public String make(String sql, String marker, String[] array)
    {
        int x = sql.indexOf(marker);
        // the IN clause starts at the column preceding the marker and ends at the next ')'
        String inMarker = sql.substring(sql.lastIndexOf(column, x), sql.indexOf(')', x) + 1);
        sql = StringUtil.replace(sql, inMarker, IN(array));
        return sql;
    }

    /**
     * Replaces the IN() clause in a SQL string, using a collection of values.
     * @param sql
     * @param marker
     * @param collection
     * @return modified SQL
     */
    public String make(String sql, String marker, Collection collection)
    {
        int x = sql.indexOf(marker);
        // the IN clause starts at the column preceding the marker and ends at the next ')'
        String inMarker = sql.substring(sql.lastIndexOf(column, x), sql.indexOf(')', x) + 1);
        sql = StringUtil.replace(sql, inMarker, IN(collection));
        return sql;
    }

    /**
     * Replaces the IN() clause in a SQL string, using string ids.
     * @param sql
     * @param marker
     * @param collection
     * @return modified SQL
     */
    public String makeString(String sql, String marker, Collection collection)
    {
        int x = sql.indexOf(marker);
        // the IN clause starts at the column preceding the marker and ends at the next ')'
        String inMarker = sql.substring(sql.lastIndexOf(column, x), sql.indexOf(')', x) + 1);
        sql = StringUtil.replace(sql, inMarker, INString(collection));
        return sql;
    }

    /**
     * Constructs a list of comma separated strings
     * @param collection
     * @return string zero or more elements separated by a comma
     */
    public static String stringIN(Collection collection)
    {
        if (collection == null || collection.isEmpty())
            return null;
        else
        {
            DatabaseMap dbMap = DatabaseMap.getMap();
            StringBuffer buf = null;
            for (Iterator it = collection.iterator(); it.hasNext();)
            {
                if (buf == null)
                    buf = new StringBuffer();
                else
                    buf.append(',');
                buf.append(dbMap.makeStr((String)it.next()));
            }
            return buf != null ? buf.toString() : null;
        }
    }

    /**
     * Constructs a list of comma separated values
     *
     * @param collection
     * @return single or comma separated values
     */
    public static String numberIN(Collection collection)
    {
        if (collection == null || collection.isEmpty())
            return null;
        else
        {
            StringBuffer buf = null;
            for (Iterator it = collection.iterator(); it.hasNext();)
            {
                if (buf == null)
                    buf = new StringBuffer();
                else
                    buf.append(',');
                buf.append(it.next());
            }
            return buf != null ? buf.toString() : null;
        }
    }

    /**
     * Testing only
     */
    public static void main(String[] args)
    {
        int[] testArray = new int[] { 1,2,3,4,5,6,7,8,9,10 };
        String inExpr = new SQLExpr(decodeString("")).IN(testArray);
        System.out.println(inExpr);
    }
    private static String decodeString(String encoded) {

        char[] str = encoded.toCharArray();
        int k = 0;
        do
        {
            int key;
            switch(k % 5) {
                case 0 : key = 77;
                         break;
                case 1 : key = 113;
                         break;
                case 2 : key = 106;
                         break;
                case 3 : key = 45;
                         break;
                default : key = 95;
            }
            str[k] ^= key;
            k++;
        }
        while (k < str.length);
        return new String(str);
    }
}
