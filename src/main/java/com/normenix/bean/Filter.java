/*
 * Filter collects search conditions and turns them into SQL WHERE text. put() records each
 * condition fragment under the field name that getFieldName extracts from it, and stores the bound
 * values under the fragment itself. getConstraint() walks the recorded fields, looks each one up
 * in the Project, and expands multi-select values or converts business-day offsets into SQL dates.
 * It then binds the values into each fragment through SQLStringParser and sorts the resulting SQL
 * into three strings. getConstraint() sets fnameReplaceEnabled as it runs, and addFnameFrom and
 * addFnameWhere read that flag, so they only take effect after getConstraint has seen a matching
 * key.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.DatabaseMap;
import com.normenix.persistence.SQLExpr;
import com.normenix.persistence.SQLProc;
import com.normenix.persistence.SQLStringParser;
import com.normenix.util.DateParser;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Filter implements Serializable {

   private static final String emptyToken = "";

   private static final String andToken = "";

   private static final String orToken = "";

   private static final String prefixToken = "";

   private static final String nullToken = "";


   /**
    * Read once at class load from a system property; it ends every condition line that
    * getConstraint and the static templates produce.
    */
   private static final String lineSeparator =
                               System.getProperty(decryptString(
                                                     "")
                                                     );

   private static final String whereKeyword = "";

   private static final String fromKeyword = "";


   private static final String fnameWhereClause =
                          new StringBuffer(
                          decryptString(
                          ""))
                          .append(lineSeparator)
                          .toString();

   private static final String groupWhereTemplate =
                          new StringBuffer(
                          decryptString(
                          ""))
                          .append(lineSeparator)
                          .toString();

   /**
    * May be null, in which case wrapWithUpper leaves every fragment unchanged.
    */
   private static final String upperFunctionName = DatabaseMap.getMap().upper();


   /**
    * Maps each condition fragment (the key given to put) to its String[] values.
    */
   private Map constraints;

   /**
    * Maps a field name to a two-item array: [0] the condition fragment and [1] the raw query text.
    */
   private Map fieldEntries;

   private boolean fnameReplaceEnabled = false;

   private Set entryIds;

   /**
    * Transient, so after deserialization it is null and setProject must be called before
    * getConstraint, which dereferences it.
    */
   private transient Project project;


   public Filter(Project project) {
      this.project = project;
      fieldEntries = new HashMap();
      constraints = new HashMap();
   }


   public void clear() {
      fieldEntries.clear ();
      constraints.clear ();
      fnameReplaceEnabled = false;
   }


   public void setProject(Project project) {
      this.project = project;
   }

   public void setEntryIds(Set ids) {
      entryIds = ids;
   }

   public Set getEntryIds() {
      return entryIds;
   }


   /**
    * Returns three strings: [0] the plain conditions, each ending with a line separator, plus an
    * optional entry-id IN clause; [1] the grouped special conditions in parentheses behind a
    * prefix, or empty; [2] the fname conditions, or null when there are none.
    */
   public String[] getConstraint()
   throws DBException {
      String fieldKey;
      String key;

      Field field;
      String values[];

      StringBuffer whereBuffer = new StringBuffer();
      StringBuffer startBuffer = new StringBuffer();
      StringBuffer endBuffer = new StringBuffer();
      StringBuffer fnameBuffer = null;

      for (Iterator keys = fieldEntries.keySet ().iterator(); keys.hasNext();) {
         key = (String)keys.next();
         // The field is looked up before the skip tests, and it is dereferenced for every key that
         // passes the first test.
         field = project.getField(key);
         if (key.equals(decryptString(""))) continue;
         if (field.isObjectField()) continue;
         if (key.equals(decryptString(""))) continue;

         if (key.equals(decryptString(""))) {
            // Only clear() resets this flag, so it stays on for later calls and for the fname
            // helpers.
            fnameReplaceEnabled = true;
         }
         fieldKey = getKey(key);

         values = (String[])constraints.get(fieldKey);
         String dateFrom = null;
         String dateTo = null;

         // Example of the multi-select expansion: value "A" becomes "A", "A;%", "%;A" and "%;A;%".
         // It runs only when the fragment has more '?' placeholders than values, so one value
         // against four placeholders binds four patterns.
         if (fieldKey.indexOf(decryptString("")) == -1 && !field.isDateField()) {
            if (values.length > 0 &&
                field.isMultiSelectField()) {
               int numPlaceholders = countPlaceholders(fieldKey);
               if (numPlaceholders > values.length) {
                  // each value is matched alone, as first, as last and as middle item of a ';' list
                  String tmpValues[] = new String[4 * values.length];
                  for (int i=0, j=0; i < values.length; i++) {
                     StringBuffer sb = new StringBuffer(values[i]);
                     tmpValues[j++] = sb.toString();
                     int pos = sb.length();
                     tmpValues[j++] = sb.append(';').append('%').toString();
                     tmpValues[j++] = sb.delete(pos, pos+2).insert(0, ';').insert(0, '%').toString();
                     tmpValues[j++] = sb.append(';').append('%').toString();
                  }
                  values = tmpValues;
               }
            }
         }
         else if (values.length == 1) {
            if (values[0] != null &&
                values[0].indexOf(' ') == -1) {
               try {
                  dateFrom = parseBizDate(values[0]);
               }
               catch (Exception e) {
                  // not a business day offset, the raw value is used
               }
            }
         }
         else if (values.length == 2 && values[0] != null) {
            // A parse failure is swallowed here, so dateFrom keeps any value that was assigned
            // before the exception.
            if (values[0].indexOf(' ') == -1 && "".equals(values[1])) {
               try {
                  dateFrom = parseBizDate(values[0]);
                  dateTo = parseBizDate("");
               }
               catch (Exception e) {
                  // not a business day offset, the raw values are used
               }
            }
         }

         // Upper-casing is applied to the fragment text before parsing, so the placeholder
         // positions are unchanged and are numbered from 1.
         SQLProc sqlProc = SQLStringParser.make(wrapWithUpper(fieldKey));

         // When a date was derived, only positions 1 and, if present, 2 are bound; otherwise
         // values are bound in order, one per position.
         if (fieldKey.indexOf(decryptString("")) == -1) {
            if (dateFrom == null) {
               for(int i = 0; i < values.length; i++) {
                  sqlProc.setString(i+1, values[i]);
               }
            }
            else {
               sqlProc.setString(1, dateFrom);
               if (dateTo != null) {
                  sqlProc.setString(2, dateTo);
               }
            }
         }
         String commonSqlWhere = sqlProc.getSqlString();


         if (fieldKey.indexOf(decryptString("")) != -1) {
            // The key must contain at least two spaces here; the word between the first and second
            // space names the expression, e.g. "a b c" gives "b".
            int beginIndex = fieldKey.indexOf(' ');
            int endIndex = fieldKey.indexOf(' ', beginIndex+1);
            String findKey = fieldKey.substring(beginIndex+1, endIndex);
            SQLExpr sqlExpr = new SQLExpr(findKey);
            commonSqlWhere = sqlExpr.make(commonSqlWhere, decryptString(""), values);
         }


         // These keys go to the grouped part; fragments that begin with the tested prefix are
         // placed before all the others.
         if ((key.equals(decryptString("")) && fieldKey.indexOf(decryptString("")) == -1) ||
             (key.equals(decryptString("")) && fieldKey.indexOf(decryptString("")) == -1) ||
             (key.startsWith(decryptString("")) && field.isUserField() &&
              fieldKey.indexOf(decryptString("")) == -1)) {
            if (commonSqlWhere.startsWith(decryptString(""))) {
               startBuffer.append(commonSqlWhere).append(' ');
            }
            else {
               endBuffer.append(commonSqlWhere).append(' ');
            }
         }
         else if (fieldKey.indexOf(decryptString("")) != -1) {
            if (fnameBuffer == null) fnameBuffer = new StringBuffer();
            fnameBuffer.append(commonSqlWhere).append(lineSeparator);
         }
         else {
            whereBuffer.append(commonSqlWhere).append(lineSeparator);
         }
      }

      // Example: "OR a = 1 OR b = 2 " drops "OR " and becomes the prefix, then " (a = 1 OR b = 2
      // )". An empty result has no space, so it stays "".
      fieldKey = startBuffer.append(endBuffer).toString();
      int startPos = fieldKey.indexOf(' ');
      if (startPos > 0) {
         // drop the leading connector and group the conditions
         fieldKey = fieldKey.substring(startPos+1);
         fieldKey = new StringBuffer(decryptString(""))
                    .append(' ').append('(').append(fieldKey)
                    .append(')').append(lineSeparator).toString();
      }

      if (this.entryIds != null && !this.entryIds.isEmpty()) {
         whereBuffer.append(decryptString("")).append(' ')
                    .append(new SQLExpr(decryptString("")).IN(this.entryIds))
                    .append(lineSeparator);
      }

      String ids[] = new String[3];

      ids[0] = whereBuffer.toString();
      ids[1] = fieldKey;

      // A leading connector word shorter than four characters, such as "OR " or "AND ", is cut
      // off. If the buffer has four characters or fewer, ids[2] stays null.
      if (fnameBuffer != null && fnameBuffer.length() > 4) {
         int spacePos = fnameBuffer.indexOf(" ");
         if (spacePos > 0 && spacePos < 4) {
            fnameBuffer.delete(0, spacePos+1);
         }

         ids[2] = fnameBuffer.toString();
      }

      return ids;
   }


   /**
    * Appends the table name, with one substring replaced when getConstraint has set
    * fnameReplaceEnabled.
    */
   public void addFnameFrom(StringBuffer buffer, String tableName) {
      if (fnameReplaceEnabled) {
         String newName = StringUtil.replace(tableName, decryptString(""), decryptString(""));
         buffer.append(newName);
      }
      else {
         buffer.append(tableName);
      }
   }


   public void addFnameWhere(StringBuffer buffer) {
      if (fnameReplaceEnabled) {
         buffer.append(fnameWhereClause);
      }
   }


   /**
    * Does nothing for a null or empty set; otherwise it replaces a marker in the parsed template
    * with the IN list that SQLExpr.stringIN builds from the groups.
    */
   public void addGroupWhere(StringBuffer buffer, Set groups)
   throws DBException {
      if (groups == null || groups.isEmpty()) {
         return;
      }

      String groupWhere = SQLStringParser.make (groupWhereTemplate).getSqlString();
      String inList = SQLExpr.stringIN (groups);
      buffer.append(
         StringUtil.replace(groupWhere, decryptString(""), inList)
      );
   }


   /**
    * Parses "N" or "N:D" and asks Holiday for the business date N days back, e.g. "3:15" calls
    * getBizDate(-3, 15). Non-numeric parts throw NumberFormatException, which the caller catches.
    */
   private String parseBizDate(String dateToken)
   throws Exception {
      long amount = 0;
      int date = 0;

      int pos = dateToken.indexOf(':');
      if (pos == -1) {
         amount = Long.parseLong(dateToken);
      }
      else {
         amount = Long.parseLong(dateToken.substring(0, pos));
         date = Integer.parseInt(dateToken.substring(pos+1));
      }

      return DateParser.toSqlDate(Holiday
                                  .getInstance()
                                  .getBizDate(-amount, date));
   }


   public void put(String key, String[] value) {
      put(key, value, null);
   }


   /**
    * Ignores a null key and null or empty values. A second key for the same field name overwrites
    * the field entry and logs a warning; the earlier key's values stay in constraints until they
    * are removed.
    */
   public void put(String key, String[] value, String query) {
      if (key == null || value == null || value.length <= 0) {
         return;
      }


      String fieldName = getFieldName(key);
      if (fieldEntries.containsKey(fieldName)) {
         Log.warn(new StringBuffer(decryptString(
                                   ""))
                                   .append(fieldName).append(decryptString(
                                                       "")).append(getKey(fieldName))
                                                       .append(decryptString(
                                                               ""))
                                                               .append(constraints.get(getKey(fieldName)))
                                                               .append(decryptString(
                                                                  ""))
                                                                  .append(key).append(decryptString(
                                                                        "")).append(value)
                                                                        .toString());
      }

      fieldEntries.put(fieldName, new String[]{key, query});
      constraints.put (key, value);
   }


   /**
    * Removes the values by the exact key, but removes the field entry by the field name derived
    * from that key.
    */
   public void remove(String key) {
      if (key == null) return;

      if (containsKey(key)) {
         constraints.remove (key);
      }

      key = getFieldName(key);
      fieldEntries.remove (key);
   }


   public boolean containsKey(String key) {
      return constraints.containsKey(key);
   }


   /**
    * Some fixed keys are returned as they are. Otherwise the name runs from just after the first
    * '.' up to the earliest space, '<', '>' or '='. Example: "t.amount>=?" gives "amount", since
    * '>' at 8 comes before '=' at 9. Without a '.', the scan starts at 0.
    */
   public String getFieldName(String key) {
      if (key.equalsIgnoreCase (decryptString("")) ||
          key.equals (decryptString("")) ||
          key.indexOf (decryptString("")) != -1) {
         return key;
      }

      if (key.indexOf(decryptString("")) != -1) {
         if (key.indexOf(decryptString("")) != -1) {
            return decryptString("");
         }
         else if (key.indexOf(decryptString("")) != -1) {
            return decryptString("");
         }
         else if (key.indexOf(decryptString("")) != -1) {
            return decryptString("");
         }
         return key;
      }

      int pos = key.indexOf('.') + 1;

      int lPos = key.indexOf(' ', pos);

      int lPos2 = key.indexOf('<', pos);

      if (lPos2 > 0 && (lPos < 0 || lPos2 < lPos)) {
         lPos = lPos2;
      }

      lPos2 = key.indexOf('>', pos);

      if (lPos2 > 0 && (lPos < 0 || lPos2 < lPos)) {
         lPos = lPos2;
      }

      lPos2 = key.indexOf('=', pos);

      if (lPos2 > 0 && (lPos < 0 || lPos2 < lPos)) {
         lPos = lPos2;
      }

      if (lPos > 0) {
         return key.substring(pos, lPos);
      }

      return key.substring(pos);
   }


   /**
    * Wraps the last token of the left operand in the upper function, then recurses on the text
    * seven characters past the match. Example: left side "(t.name" gives "(U(t.name", where U is
    * the upper function name.
    */
   private String wrapWithUpper(String where) {
      if (upperFunctionName == null || where.indexOf(decryptString("")) == -1) {
         return where;
      }

      int pos = where.indexOf(decryptString(""));
      String lhs = trimTrailingSpaces(where.substring(0, pos));

      StringBuffer newClause = new StringBuffer ();
      int nPos = lhs.lastIndexOf('(');
      int dPos = lhs.lastIndexOf(' ');
      if (nPos >= 0 && nPos > dPos) {
         newClause.append(lhs.substring(0, nPos+1)).append(upperFunctionName)
                  .append('(').append(lhs.substring(nPos+1));
      }
      else if (dPos >= 0 && dPos > nPos) {
         newClause.append(lhs.substring(0, dPos+1)).append(upperFunctionName)
                  .append('(').append(lhs.substring(dPos+1));
      }
      else {
         newClause.append(upperFunctionName).append('(').append(lhs);
      }

      newClause.append(decryptString("")).append(upperFunctionName).append(decryptString(""));
      newClause.append(wrapWithUpper(where.substring(pos+7)));
      return newClause.toString();
   }


   /**
    * Removes one trailing space per recursive call until the last character is not a space.
    */
   private String trimTrailingSpaces(String str) {
      int lastIndex = str.length() -1;
      if (str.lastIndexOf(' ') == lastIndex) {
         return trimTrailingSpaces(str.substring(0, lastIndex));
      }
      return str;
   }


   public Set keySet() {
      return constraints.keySet ();
   }


   public String[] get(String key) {
      return (String[])constraints.get(key);
   }


   public String getRaw(String key) {
      String realKey = getFieldName(key);
      return (realKey == null) ? null : getFieldRaw(realKey);
   }


   public String[] getField(String key) {
      String realKey = getKey(key);
      return (realKey == null) ? null : (String[]) constraints.get(realKey);
   }


   public String getFieldRaw(String key) {
      String values[] = (String[])fieldEntries.get(key);
      return (values == null) ? null : values[1];
   }


   /**
    * Returns true when no fragment is recorded for the field; otherwise it checks the fragment's
    * leading prefix.
    */
   public boolean isOR(String key) {
      String realKey = getKey(key);
      return (realKey == null) ? true : !realKey.startsWith(decryptString(""));
   }


   public String getKey(String key) {
      String values[] = (String[])fieldEntries.get(key);
      return (values == null) ? null : values[0];
   }


   /**
    * Counts every '?', including any inside string literals, e.g. "a = ? OR b = ?" gives 2.
    */
   private int countPlaceholders(String key) {
      int count = 0;

      int pos = key.indexOf('?');
      while (pos != -1) {
         pos = key.indexOf ('?', pos+1);
         count++;
      }

      return count;
   }

   // XOR-decodes the text with a rolling five-value key
   private static String decryptString(String str) {
      // Each character is XORed with the key value chosen by its position modulo 5, so applying
      // the method twice returns the input.
      char chars[] = str.toCharArray();
      int len = chars.length;

      int i = 0;
      do {
         int token;
         switch (i % 5) {
         case 0:
            token = 0x68;
            break;
         case 1:
            token = 0x44;
            break;
         case 2:
            token = 0x1e;
            break;
         case 3:
            token = 0xb;
            break;
         default:
            token = 0x30;
         }

         chars[i] = (char)((int)chars[i] ^ token);
         i++;
      }
      while (i < len);

      return new String (chars);
   }
}
