/*
 * Abstract base for project records: it holds an int id, and subclasses supply the owning Project
 * and raw string access to field values. The shared methods look up the project's Field definition
 * for a name and reformat the raw value by field type for editing, display, sorting or HTML links.
 * URL fields hold several entries, each optionally "label:target". parseToken splits each entry
 * into target and label, and the display, sorting and link builders join the results with ", ".
 */
package com.normenix.bean;

import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.URLEncoder;

import java.io.Serializable;
import java.util.StringTokenizer;

public abstract class Record implements Serializable
{
   private int id;
   
   public int getId()
   {
      return id;
   }
   
   public void setId(int id)
   {
      this.id = id;
   }
   
   public abstract Project getProject();
   
   public abstract String get(String fieldName);
   
   public abstract void set(String fieldName, String value);
   
   /**
    * Returns the default value of the field specified by 'fieldName'.
    */
   public String getDefault(String fieldName)
   {
      String defvalue = null;
      // A null fieldName or an unknown field yields null without creating the field.
      Field field = (fieldName != null)?getProject().getFieldNoCreate(fieldName):null;
      if (field != null) {
         defvalue = field.getDefault();
      }     
      return defvalue;
   }
   
   /**
    * Returns the value of the field specified by 'fieldName' formatted for editing.
    */
   public String getEdit(String fieldName)
   {
      // Null values are returned as is; dates and numbers are converted to edit form, and other
      // types are left as stored.
      String value = get(fieldName);
      if (value != null) {
         Field field = getProject().getField(fieldName);
         if (field.isDateField()) {
            value = DateFormater.formatEdit(value);
         } else if (field.isNumberField()) {
            value = NumberFormater.db2ui(value);
         }
      }
      return value;
   }
   
   /**
    * Returns the formatted value(date and int)  of the field specified by 'fieldName' for displaying purpose.
    */
   public String getDisplay(String fieldName)
   {
      return getDisplay(getProject(), fieldName, get(fieldName));
   }
   
   /**
    * Static, so callers holding only a project and a raw value can format it; for user fields the
    * login is replaced by the full name from the project's access.
    */
   public static String getDisplay(Project project, String fieldName, String value)
   {
      if (value != null) {
         Field field = project.getField(fieldName);
         if (field.isUserField()) {
            value = project.getAccess().getFullname(value);
         } else if (field.isDateField()) {
            value = DateFormater.format(value);
         } else if (field.isNumberField()) {
            value = NumberFormater.db2ui(value);
         } else if (field.isURLField()) {
            StringBuffer buffer = null; 
            // Each entry is shown as "label: target", or just the target when it has no label, and
            // entries are joined by ", ".
            for(StringTokenizer st = new StringTokenizer(value, decode("")); st.hasMoreTokens(); ) {
               String[] elements = parseToken(st.nextToken(), false);
               if (buffer == null) {
                  buffer = new StringBuffer();
               } else {
                  buffer.append(',').append(' ');
               }
               if (elements[1] != null) {
                  buffer.append(elements[1]).append(':').append(' ');
               }
               buffer.append(elements[0]);
            }
            // If tokenizing yields no entries, the raw value is kept.
            if (buffer != null) {
               value = buffer.toString();
            }
         }
      }
      return value;
   }
   
   /**
    * Returns the value of the field specified by 'fieldName' as sanitized HTML links; an empty string is
    * returned if the value is null or empty.
    */
   public String getLink(String fieldName)
   {
      String value = get(fieldName);
      if (value != null && value.length() > 0) {
         StringBuffer buffer = null; 
         // Each entry becomes markup around its target and label, and the whole result passes
         // through HtmlParser.sanitizeOut before it is returned.
         for(StringTokenizer st = new StringTokenizer(value, decode("")); st.hasMoreTokens(); ) {
            String[] elements = parseToken(st.nextToken(), true);
            if (buffer == null) {
               buffer = new StringBuffer();
            } else {
               buffer.append(',').append(' ');
            }
            buffer.append(decode(""));
            buffer.append(elements[0]);
            // How the opening markup is closed depends on whether the final target still counts as
            // unprefixed.
            if (isNotPrefixed(elements[0])) {
               buffer.append('"').append('>');
            } else {
               buffer.append(decode(""));
            }
            // With forLink set, an entry without a label uses its target as the link text.
            buffer.append(elements[1]).append(decode(""));
         }
         if (buffer != null) {
            value = buffer.toString();
         }
         value = HtmlParser.sanitizeOut(value);
      } else {
         value = "";
      }
      return value;
   }
   
   /**
    * Same as getDisplay except that date and number values stay in stored form.
    */
   public String get4Sorting(String fieldName)
   {
      String value = get(fieldName);
      if (value != null) {
         Project project = getProject();
         Field field = project.getField(fieldName);
         if (field.isUserField()) {
            value = project.getAccess().getFullname(value);
         } else if (field.isURLField()) {
            StringBuffer buffer = null; 
            for(StringTokenizer st = new StringTokenizer(value, decode("")); st.hasMoreTokens(); ) {
               String[] elements = parseToken(st.nextToken(), false);
               if (buffer == null) {
                  buffer = new StringBuffer();
               } else {
                  buffer.append(',').append(' ');
               }
               if (elements[1] != null) {
                  buffer.append(elements[1]).append(':').append(' ');
               }
               buffer.append(elements[0]);
            }
            if (buffer != null) {
               value = buffer.toString();
            }
         }
      }
      return value; 
   }

   /**
    * Returns {target, label}. The entry is split at the first ':' unless that colon is where the
    * decoded marker first occurs. Example: "Spec: page one" gives label "Spec" and target "page
    * one"; the target is trimmed, URL-encoded because it contains a space, and prefixed if
    * isNotPrefixed holds.
    */
   private static String[] parseToken(String token, boolean forLink)
   {
      String[] ret = new String[2];
      int index = token.indexOf((int)':');
      if (index == -1 || token.indexOf(decode("")) == index) {
         ret[0] = token;
         if (forLink) {
            ret[1] = token;
         } else {
            ret[1] = null;
         }
      } else {
         ret[0] = token.substring(index+1);
         ret[1] = token.substring(0, index);
      }
      ret[0] = ret[0].trim();
      // A numeric target gets a prefix only for links; display and sorting show the bare number.
      if (StringUtil.isNumber(ret[0])) { 
         if (forLink) {
           ret[0] = new StringBuffer().append(decode("")).append(ret[0]).toString();
         }
      } else {
         // Only targets containing a space are URL-encoded.
         if (ret[0].indexOf(' ') != -1)
            ret[0] = URLEncoder.encode(ret[0]);
         if (isNotPrefixed(ret[0])) {
            ret[0] = new StringBuffer().append(decode("")).append(ret[0]).toString();
         }
      }
      return ret;
   }
   
   private static boolean isNotPrefixed(String url)
   {
      // True when the decoded marker is absent or first appears after index 8, that is, not near
      // the start of the URL.
      int idx = url.indexOf(decode(""));
      return (idx == -1 || idx > 8);
   }

   /**
    * Decodes a string obfuscated with a repeating five character XOR key.
    */
   private static String decode(String s)
   {
      // Each character is XORed with one of five key values chosen by position modulo 5, with key
      // values that differ from QuickAction's.
      char[] chars = s.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 111;
               break;
            case 2:
               key = 102;
               break;
            case 3:
               key = 101;
               break;
            default:
               key = 100;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
