/*
 * Keeps a project's ordered list of field names and stores it through FieldOrderEntity. reset
 * brings a stored order in line with the project's FieldBase by dropping stale names and sub
 * fields, appending missing names, and saving when anything changed or when clone marked the
 * object modified. With no stored order, getFields falls back to a default list built once from
 * FieldID's ranges and the project's enabled fields.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldOrderEntity;
import com.normenix.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class FieldOrder {

  private Project project;
  /**
   * Stored order; null means none is held, and getFields then falls back to defaultFields.
   */
  private String[] order;
  private String[] defaultFields;
  /**
   * Set by clone so that the next reset saves even when it finds nothing to reconcile.
   */
  private boolean modified = false;

  public FieldOrder(Project p) {
    project = p;
  }

  /**
   * Copies into a new array, so later changes to fo's array do not reach this one; a null or empty
   * source leaves both the order and the flag unchanged.
   */
  public void clone(FieldOrder fo) {
    if (fo.order != null && fo.order.length > 0) {
      this.order = new String[fo.order.length];
      System.arraycopy(fo.order, 0, this.order, 0, fo.order.length);
      modified = true;
    }
  }

  public void save() throws DBException{
    FieldOrderEntity.save(this);
  }

  /**
   * Returns false without saving when fo is null or holds an equal order; otherwise it saves fo
   * and then takes fo's array as its own, so both objects share one array while modified keeps its
   * value.
   */
  public boolean update(FieldOrder fo) throws DBException {
    if (fo == null || equals(fo)) {
      return false;
    }
    FieldOrderEntity.save(fo);
    order = fo.order;
    return true;
  }

  public Project getProject() {
    return project;
  }

  public String[] getOrder() {
    return order;
  }

  public void setOrder(String[] order) {
    this.order = order;
  }

  protected void reset() throws DBException {
    boolean changed = false;
    FieldBase fb = project.getFieldBase();
    ArrayList list = null;
    if (fb != null && order != null) {
      list = new ArrayList(order.length);
      for (int i = 0; i < order.length; i++) {
        list.add(order[i]);
      }
      Set fbList = fb.getNames();
      Iterator it = list.iterator();
      // drop fields that no longer exist or are sub fields
      while (it.hasNext()) {
        String name = (String)it.next();
        // Removes a name that the field base no longer has unless it is a default field; the
        // continue skips the sub field test for a name already removed.
        if (!fbList.contains(name) && !FieldBase.isDefaultField(name)) {
          it.remove();
          changed = true;
          continue;
        }
        if (FieldBase.isSubField(name)) {
          it.remove();
          changed = true;
        }
      }
      // append fields that are missing from the order
      it = fbList.iterator();
      while (it.hasNext()) {
        String name = (String)it.next();
        // Reference-type projects never get these two names appended, but copies already in the
        // order survive the first loop.
        if (project.isReferenceType()) {
          if (name.equals(decodeString("")))
            continue;
          if (name.equals(decodeString("")))
            continue;
        }
        if (!list.contains(name) && !FieldBase.isSubField(name)) {
          list.add(name);
          changed = true;
        }
      }
    } else if (order == null) {
      // With no stored order only the default cache is rebuilt, and changed stays false.
      computeDefaultFields();
    }
    if (changed) {
      order = (String[])list
          .toArray(new String[0]);
    }
    // modified is cleared only after save returns, so a DBException leaves it set and a later
    // reset tries again.
    if (!modified && !changed) {
      return;
    }
    save();
    modified = false;
  }

  /**
   * Returns the stored or cached array itself, not a copy.
   */
  public String[] getFields() {
    if (order != null)
      return order;
    if (defaultFields != null)
      return defaultFields;
    return computeDefaultFields();
  }

  /**
   * The default sequence puts the enabled non-text-area custom fields first, then state and the
   * enabled trail fields, then the enabled numbered fields, and then the enabled text-area custom
   * ids 19 to 21, with fixed names placed between these groups.
   */
  private String[] computeDefaultFields() {
    ArrayList list = new ArrayList();
    String name;
    list.add(decodeString(""));
    for (int i = 0; i < FieldID.MAX; i++) {
      name = FieldID.getName(i);
      if (project.isFieldEnabled(name) && !FieldID.isTextAreaCustomField(i))
        list.add(name);
    }
    list.add(Schema.STATE);
    for (int i = 0; i < 3; i++) {
      name = Schema.TRAIL_FIELDS[i];
      if (project.isFieldEnabled(name))
        list.add(name);
    }
    if (!project.isReferenceType()) {
      list.add(decodeString(""));
      list.add(decodeString(""));
    }
    list.add(decodeString(""));
    // Numbers 1 to 60 under a separate prefix, each kept only when the project enables it.
    for (int i = 1; i <= 60; i++) {
      name = new StringBuffer().append(decodeString("")).append(i).toString();
      if (project.isFieldEnabled(name))
        list.add(name);
    }
    for (int i = 0; i < FieldID.MAX; i++) {
      name = FieldID.getName(i);
      if (project.isFieldEnabled(name) && FieldID.isTextAreaCustomField(i))
        list.add(name);
    }
    list.add(decodeString(""));
    list.add(decodeString(""));

    if (project.isFieldEnabled(decodeString("")))
      list.add(decodeString(""));
    defaultFields = (String[])list.toArray(new String[0]);
    return defaultFields;
  }

  /**
   * This overloads Object.equals instead of overriding it, so it runs only when the argument's
   * static type is FieldOrder.
   */
  public boolean equals(FieldOrder o) {
    if (this == o)
      return true;
    if (o == null)
      return false;
    return ArrayUtil.equals(order, o.order);
  }

  private static String decodeString(String s) {
    char[] c = s.toCharArray();
    int len = c.length;
    int z = 0;
    // XOR each character with a five-byte repeating key
    do {
      int key;
      switch (z % 5) {
        case 0:
          key = 71;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 7;
          break;
        default:
          key = 26;
          break;
      }
      c[z] = (char) (c[z] ^ key);
      z++;
    } while (z < len);
    return new String(c);
  }

}
