package com.normenix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A data field of an object. A field can have string values or nominal values. A field can also have
 * nominal values with different string representations. By default, the text is the same as the value.
 *
 */
public class Field implements Serializable {

  /** Field type: selection of one value from a menu. */
  public static final int MENU_SELECT = 0;

  /** Field type: single-line text input. */
  public static final int TEXT_INPUT = 1;

  /** Field type: multi-line text area. */
  public static final int TEXT_AREA = 2;

  /** Field type: date and time. */
  public static final int DATE_TIME = 3;

  /** Field type: number. */
  public static final int NUMBER = 4;

  /** Field type: URL link. */
  public static final int URL_LINK = 5;

  /** Field type: user. */
  public static final int USER = 6;

  /** Field type: reference to an object. */
  public static final int OBJECT = 7;

  /** Field type: e-mail address. */
  public static final int EMAIL = 8;

  /** Field type: responsible user. */
  public static final int RESPONSIBLE = 9;

  /** Field type: selection of several values from a menu. */
  public static final int MULTI_SELECT = 10;

  /**
   * The combo field contains single value combination of predefined values and values which are not
   * in predefined values.
   */
  public static final int COMBO_SELECT = 11;

  /** The special value for the current date. */
  private static final String DATE_NOW_TOKEN = "";

  /** The special value for the 00:00 time of the current date. */
  private static final String DATE_TODAY_TOKEN = "";

  /** The separator within a text value for two text representations. */
  private static final String VALUE_SEPARATOR = "";

  /** The name. */
  private String name;

  /** The label. */
  private String label;

  /** The field type. */
  private int type;

  /** The default text value. */
  private String defaultValue;

  /** The maximum length. */
  private int maxLength;

  /** The mandatory flag. */
  private boolean mandatory;

  /** The names. */
  private String[] values;

  /** The texts. */
  private String[] texts;

  /** The object id. */
  private String objectId;

  /** The parameters. */
  private String[] params;

  /** The enableNoEmailToResponsible flag. */
  private boolean enableNoEmailToResponsible;

  /** The enableChangeConfirmation flag. */
  private boolean enableChangeConfirmation;

  /** When set, getDefault() does not fall back to the first menu value. */
  private boolean everMandatory;

  /** The constructor. Use setName(name) and set(values, texts) to fill in the field later. */
  public Field() {}

  /**
   * The constructor. Use set(values, texts) to set the values later. @see #set
   * @param name the name of the field
   */
  public Field(String name) {
    if (name != null) {
      this.name = name.trim();
    }
  }

  /**
   * The constructor.
   * @param name the name of the field
   * @param values the names of the values
   */
  public Field(String name, String[] values) {
    this(name);
    set(values);
  }

  /**
   * The constructor.
   * @param name the name of the field
   * @param values the names of the values
   * @param texts the text representation of the values
   */
  public Field(String name, String[] values, String[] texts) {
    this(name);
    set(values, texts);
  }

  /**
   * Return a clone of this Field.
   * @return a clone of this Field
   */
  public Object clone() {
    Field ret = new Field(name, values, texts);
    ret.setLabel(label);
    ret.setType(type);
    ret.setDefault(defaultValue);
    ret.setMaxLength(maxLength);
    ret.setMandatory(mandatory);
    ret.setObjectId(objectId);
    ret.setParams(params);
    ret.enableNoEmailToResponsible = enableNoEmailToResponsible;
    ret.enableChangeConfirmation = enableChangeConfirmation;
    return ret;
  }

  /**
   * Get the name.
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Get the label.
   * @return the label (or the name, if no label is specified)
   */
  public String getLabel() {
    return label == null || label.trim().length() == 0 ? name : label;
  }

  /**
   * Set the name.
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set the label.
   * @param label the label to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Return the mandatory flag.
   * @return the mandatory flag
   */
  public boolean isMandatory() {
    return mandatory;
  }

  /**
   * Set the mandatory flag.
   * @param mandatory the mandatory flag
   */
  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  /**
   * Set the everMandatory flag.
   * When set, getDefault() does not fall back to the first menu value.
   * @param everMandatory the value for everMandatory
   */
  public void setEverMandatory(boolean everMandatory) {
    this.everMandatory = everMandatory;
  }

  /**
   * Return the maximum length.
   * @return the maximum length
   */
  public int getMaxLength() {
    return maxLength;
  }

  /**
   * Set the maximum length.<p>
   * For text fields with negative values, the absolute value is the number of visible rows.
   * @param maxLength the maximum length to set
   */
  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Get the number of rows.
   * For negative maximum lengths, the absolute value is the number of visible rows.
   * @return the number of rows
   */
  public int getTextAreaRows() {
    return maxLength < 0 ? -maxLength : maxLength;
  }

  /**
   * Get the object id.
   * @return the object id
   */
  public String getObjectId() {
    return objectId;
  }

  /**
   * Set the object id.
   * @param objectId the object id
   */
  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  /**
   * Return the enableNoEmailToResponsible flag.
   * @return the enableNoEmailToResponsible flag
   */
  public boolean getEnableNoEmailToResponsible() {
    return enableNoEmailToResponsible;
  }

  /**
   * Set the enableNoEmailToResponsible flag.
   * @param enableNoEmailToResponsible the enableNoEmailToResponsible flag
   */
  public void setEnableNoEmailToResponsible(boolean enableNoEmailToResponsible) {
    this.enableNoEmailToResponsible = enableNoEmailToResponsible;
  }

  /**
   * Return the enableChangeConfirmation flag.
   * @return the enableChangeConfirmation flag
   */
  public boolean getEnableChangeConfirmation() {
    return enableChangeConfirmation;
  }

  /**
   * Set the enableChangeConfirmation flag.
   * @param enableChangeConfirmation the enableChangeConfirmation flag
   */
  public void setEnableChangeConfirmation(boolean enableChangeConfirmation) {
    this.enableChangeConfirmation = enableChangeConfirmation;
  }

  /**
   * Return the parameter values list.
   * @return the parameter values list
   */
  public String[] getParams() {
    return params;
  }

  /**
   * Set the parameter values list.
   * @param params the parameter values list
   */
  public void setParams(String[] params) {
    this.params = params;
  }

  /**
   * Return the nominal values of the select field.
   * @return the nominal values
   */
  public String[] getValue() {
    return values;
  }

  /**
   * Return the text values of the select field.
   * @return the text values
   */
  public String[] getText() {
    if (texts == null) {
      return values;
    }
    return texts;
  }

  /**
   * Return the text representation for one value.
   * @param value the value
   * @return the text
   */
  public String getText(String value) {
    if (values == null || texts == null) {
      return value;
    }
    for (int i = 0; i < values.length; i++) {
      if (value.equals(values[i])) {
        return texts[i];
      }
    }
    return null;
  }

  //------------------ value helpers -------------------

  /**
   * Split a value option into value and text at the separator.
   * @param option the String to parse
   * @return the value and the text, or null if there is no separator
   */
  private String[] parseOption(String option) {
    String[] params = null;
    if (option != null) {
      int i = option.indexOf(unscramble(""));
      if (i != -1) {
        params = new String[2];
        params[0] = option.substring(0, i);
        params[1] = option.substring(i + 2);
      }
    }
    return params;
  }

  /**
   * Set the values of this select field. Options containing the separator are split into value and text.
   * @param values the options
   */
  public void set(String[] values) {
    if (values != null) {
      this.values = new String[values.length];
      texts = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        String[] params = parseOption(values[i]);
        if (params != null) {
          this.values[i] = params[0];
          texts[i] = params[1];
        } else {
          this.values[i] = values[i];
          texts[i] = values[i];
        }
      }
    } else {
      this.values = null;
      texts = null;
    }
  }

  /**
   * Set the values and texts of this select field.
   * @param values the nominal names
   * @param texts the text values
   */
  public void set(String[] values, String[] texts) {
    this.values = values;
    if (values != null && texts != null && texts.length == values.length) {
      this.texts = texts;
    } else {
      this.texts = null;
    }
  }

  /**
   * Return true if this is a text field or has no option values.
   * @return true if this is a text field or has no option values
   */
  public boolean isEmpty() {
    return isTextField() || getValue() == null || getValue().length == 0;
  }

  /**
   * Check if the given value is contained.
   * @param value the value to look for
   * @return true if the value is one of the values of this field
   */
  public boolean contains(String value) {
    if (values == null || value == null) {
      return false;
    }
    for (int i = 0; i < values.length; i++) {
      if (value.equals(values[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove the values of the given field from this field.
   * @param field the field with the values to remove
   */
  public void removeAll(Field field) {
    if (field == null || field.isEmpty() || isEmpty()) {
      return;
    }

    // copy the values into a list and the texts into a map, then remove the other field's values from the list
    ArrayList valueList = new ArrayList(values.length);
    HashMap argsMap = new HashMap(values.length);
    for (int i = 0; i < values.length; i++) {
      valueList.add(values[i]);
      argsMap.put(values[i], getText()[i]);
    }
    for (int i = 0; i < field.values.length; i++) {
      valueList.remove(field.values[i]);
    }
    // create the new object arrays
    values = (String[]) valueList.toArray(new String[] {});
    texts = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      texts[i] = (String) argsMap.get(values[i]);
    }
  }

  /**
   * Get the field type.<p>Note that a field with more or fewer than one value is a menu field
   * unless it is a multi-valued select or combo field.
   * @return the field type
   */
  public int getType() {
    if (getValue() == null || getValue().length == 1) {
      return type;
    }
    if (type == MULTI_SELECT) {
      return MULTI_SELECT;
    }
    if (type == COMBO_SELECT) {
      return COMBO_SELECT;
    }
    return MENU_SELECT;
  }

  /**
   * Set the field type.
   * @param type the field type
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Return true if the type is MENU_SELECT.
   * @return true if the type is MENU_SELECT
   */
  public boolean isMenuField() {
    return getType() == MENU_SELECT;
  }

  /**
   * Return true if the type is none of MENU_SELECT, MULTI_SELECT and COMBO_SELECT.
   * @return true if the type is none of MENU_SELECT, MULTI_SELECT and COMBO_SELECT
   */
  public boolean isTextField() {
    int type = getType();
    return type != MENU_SELECT && type != MULTI_SELECT && type != COMBO_SELECT;
  }

  /**
   * Return true if the type is TEXT_AREA or (TEXT_INPUT and maxLength < 0).
   * @return true if the type is TEXT_AREA or (TEXT_INPUT and maxLength < 0)
   */
  public boolean isTextAreaField() {
    int type = getType();
    return type == TEXT_AREA || (type == TEXT_INPUT && maxLength < 0);
  }

  /**
   * Return true if the type is USER or RESPONSIBLE.
   * @return true if the type is USER or RESPONSIBLE
   */
  public boolean isUserField() {
    int type = getType();
    return type == USER || type == RESPONSIBLE;
  }

  /**
   * Return true if the type is RESPONSIBLE.
   * @return true if the type is RESPONSIBLE
   */
  public boolean isResponsibleField() {
    return getType() == RESPONSIBLE;
  }

  /**
   * Return true if the type is DATE_TIME.
   * @return true if the type is DATE_TIME
   */
  public boolean isDateField() {
    return getType() == DATE_TIME;
  }

  /**
   * Return true if the type is NUMBER.
   * @return true if the type is NUMBER
   */
  public boolean isNumberField() {
    return getType() == NUMBER;
  }

  /**
   * Return true if the type is URL.
   * @return true if the type is URL
   */
  public boolean isURLField() {
    return getType() == URL_LINK;
  }

  /**
   * Return true if the type is OBJECT and an object id is set.
   * @return true if the type is OBJECT and an object id is set
   */
  public boolean isObjectField() {
    return getType() == OBJECT && objectId != null;
  }

  /**
   * Return true if the type is EMAIL.
   * @return true if the type is EMAIL
   */
  public boolean isEmailField() {
    return getType() == EMAIL;
  }

  /**
   * Return true if the type is MULTI_SELECT.
   * @return true if the type is MULTI_SELECT
   */
  public boolean isMultiSelectField() {
    return getType() == MULTI_SELECT;
  }

  /**
   * Return true if the type is COMBO_SELECT.
   * @return true if the type is COMBO_SELECT
   */
  public boolean isComboField() {
    return getType() == COMBO_SELECT;
  }

  //------------------ text helpers -------------------

  /**
   * Return the default text value.
   * @return the default text value
   */
  public String getDefault() {
    String ret = defaultValue;
    if (isDateField() && defaultValue != null) {
      if (defaultValue.equals(unscramble(""))) {
        ret = DateFormater.formatEdit(new Date());
      } else if (defaultValue.equals(unscramble(""))) {
        ret = DateFormater.formatEdit(new Date());
        int blank = ret.indexOf(' ');
        if (blank != -1) {
          ret = ret.substring(0, blank);
        }
      }
    } else if (defaultValue == null && !everMandatory && isMenuField() && !isEmpty()) {
      ret = values[0];
    }
    return ret;
  }

  /**
   * Return the raw default text value.
   * @return the raw default text value
   */
  public String getRawDefault() {
    return defaultValue;
  }

  /**
   * Set the default text value. Blank values are ignored.
   * @param defaultValue the default text value to set
   */
  public void setDefault(String defaultValue) {
    if (defaultValue != null && defaultValue.trim().length() != 0) {
      this.defaultValue = defaultValue;
    }
  }

  /**
   * Format a single-valued text of this field.
   * @param value the value
   * @return the formatted value
   * @throws DateFormatException if a date cannot be parsed
   */
  public String format(String value) throws DateFormatException {
    if (value != null) {
      if (isDateField()) {
        value = DateParser.toSqlDate(value);
      } else if (isNumberField()) {
        value = NumberFormater.ui2db(value);
      } else if (isMenuField() && !isEmpty()) {
        value = findValue(value);
      }
    }
    return value;
  }

  /**
   * Format a multi-valued text of this select field. Texts without a matching value are dropped.
   * @param values the texts
   * @return the nominal names
   */
  public String[] format(String[] values) {
    if (values == null || values.length == 0) {
      return values;
    }
    if (isEmpty()) {
      return null;
    }
    int pos = 0;
    String[] ret = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      String value = findValue(values[i]);
      if (value != null) {
        ret[pos++] = value;
      }
    }
    if (pos == values.length) {
      return ret;
    }
    String[] shrinked = new String[pos];
    for (int i = 0; i < pos; i++) {
      shrinked[i] = ret[i];
    }
    return shrinked;
  }

  /**
   * Find a single value, first exactly, then ignoring case.
   * @param text the text to find
   * @return the value
   */
  private String findValue(String text) {
    String ret = null;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && values[i].equals(text)) {
        ret = values[i];
        break;
      }
    }
    if (ret == null) {
      for (int i = 0; i < values.length; i++) {
        if (values[i] != null && values[i].equalsIgnoreCase(text)) {
          ret = values[i];
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Check if the two fields are equal excluding the values of select fields.<br>
   * This ignores the values of menu and multi-select fields.
   * @param field the field to test
   * @return true if they are equal excluding the values of select fields
   */
  public boolean sameBase(Field field) {
    return
        field != null
            && StringUtil.equals(name, field.name)
            && StringUtil.equals(label, field.label)
            && getType() == field.getType()
            && StringUtil.equals(defaultValue, field.defaultValue)
            && maxLength == field.maxLength
            && StringUtil.equals(objectId, field.objectId)
            && ArrayUtil.equals(params, field.params)
            && mandatory == field.mandatory
            && enableNoEmailToResponsible == field.enableNoEmailToResponsible
            && enableChangeConfirmation == field.enableChangeConfirmation;
  }

  /**
   * Test if the values of the two fields are the same.<br>
   * This tests the values of any field type.
   * @param field the field to test
   * @return true if the values are the same
   */
  public boolean sameValues(Field field) {
    return field != null && ArrayUtil.equals(getValue(), field.getValue());
  }

  /**
   * Restore an obfuscated string literal.
   * @param s the obfuscated string
   * @return the plain string
   */
  private static String unscramble(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 78;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 5;
          break;
        default:
          key = 102;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
