/*
 * Counts are gathered by adding into a map of x value to a map of y value to count, and are read
 * back per cell or as a row total. The x and y fields list only the values that have a count,
 * ordered after the project's own field of that name.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Summary report carries counts by the values of two criteria.
 */
public class SummaryReport extends Report {

    /** x value to a map of y value to its count */
    private Map counts;

    public SummaryReport(Person person, String xName, String yName) {
        super(person, xName, yName);
    }

    public boolean isEmpty() {
        return counts == null || counts.isEmpty();
    }

    public Field getXField() {
        // Only x values with a count appear; a report without counts gives a field with no values.
        return buildField(getXName(), counts == null ? new HashSet() : counts.keySet());
    }

    public Field getYField() {
        // The y values are the union of the keys of every row, since each x value may have counts
        // for different y values.
        Set vals = new HashSet();
        if (counts != null) {
            for (Iterator i = counts.values().iterator(); i.hasNext();)
                vals.addAll(((Map) i.next()).keySet());
        }
        return buildField(getYName(), vals);
    }

    /** The values in the order of the project's field. */
    private Field buildField(String name, Set vals) {
        Field meta = getProject().getField(name);
        return new Field(name, ArrayUtil.sort(vals, meta == null ? null : meta.getValue(), false));
    }

    /** The count of the x value over all y values. */
    public int getCount(String x) {
        Map row = counts == null ? null : (Map) counts.get(x);
        int sum = 0;
        if (row != null) {
            for (Iterator i = row.values().iterator(); i.hasNext();)
                sum += ((Integer) i.next()).intValue();
        }
        return sum;
    }

    public void setCount(String x, int count) {
        // A row total cannot be set; getCount(x) always sums the row's cells.
        throw new UnsupportedOperationException();
    }

    public int getCount(String x, String y) {
        Map row = counts == null ? null : (Map) counts.get(x);
        Integer count = row == null ? null : (Integer) row.get(y);
        return count == null ? 0 : count.intValue();
    }

    public void setCount(String x, String y, int count) {
        if (counts == null) {
            counts = new HashMap();
        }
        Map row = (Map) counts.get(x);
        if (row == null) {
            counts.put(x, row = new HashMap());
        }
        // Counts add up: setting 2 and then 3 for the same x and y leaves 5, so the caller may
        // call this once per issue.
        row.put(y, Integer.valueOf(getCount(x, y) + count));
    }
}
