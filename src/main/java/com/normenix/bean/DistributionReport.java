/*
 * Holds a one-dimensional tally of counts keyed by value and builds the ordered x axis for a
 * report, either from this report's own values or from the union of several reports. Plain fields
 * take their axis order from the project field's values through ArrayUtil.sort. A user field is
 * ordered against the project's author list instead, and uses full names as display texts.
 * getYField and the two-value count methods throw UnsupportedOperationException, so the cross-tab
 * CSV export cannot take this type, since it calls getYField.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Distribution report carries counts by a criteria value.
 */
public class DistributionReport extends Report {

    /**
     * Created on the first setCount; null means no counts yet, which isEmpty treats the same as an
     * empty map.
     */
    private Map counts;
    
    public DistributionReport(Person person, String baseurl) {
        super(person, baseurl);
    }
    
    public boolean isEmpty() {
        return counts == null || counts.isEmpty();
    }
    
    /**
     * Needs at least one setCount beforehand, because it reads counts directly.
     */
    public Field getXField() {
        return buildXField(counts.keySet());
    }
    
    /**
     * Returns the x field covering the values of all given reports.
     */
    public Field getXField(DistributionReport[] y_reports) {
    	Set vals = new HashSet();
        for (int y = 0; y < y_reports.length; y++) {
            DistributionReport y_report = y_reports[y];
            // Reports without counts are skipped, and values shared by several reports collapse
            // into one set entry.
            if (!y_report.isEmpty())
                vals.addAll(y_report.counts.keySet());
        }
    	return buildXField(vals);
    }
    
    private Field buildXField(Set vals) {
        Field xField = null;
        String xLabel = getXName();
        Project project = getProject();
        Field xmeta = project.getField(xLabel);
        // For a user field, both the order and the display texts come from the project's authors,
        // not from the field's own values.
        if (!isUserField(xmeta)) {
            String[] values = ArrayUtil.sort(vals, project.getField(xLabel).getValue(), false);
            xField = new Field(xLabel, values);
            return xField;
        }
        xField = buildAuthorField(project, xLabel, vals);
        return xField; 
    }
    
    public Field getYField() {
        throw new UnsupportedOperationException();
    }

    public int getCount(String value) {
        if (isEmpty())
            return 0;
        // An unknown value and an empty report both give 0.
        Integer toto = (Integer) counts.get(value);
        return toto == null ? 0 : toto.intValue();
    }
    
    public int getCount(String xValue, String yValue) {
        throw new UnsupportedOperationException();
    }
        
    /**
     * Adds to any existing count rather than replacing it: setCount("a", 2) followed by
     * setCount("a", 3) leaves 5.
     */
    public void setCount(String value, int val) {
        if (counts == null) {
            counts = new HashMap();
        }
        Integer toto = (Integer) counts.get(value);
        counts.put(value, 
                new Integer(toto != null ? toto.intValue() + val : val));
    }
    
    public void setCount(String xValue, String yValue, int val) {
        throw new UnsupportedOperationException();
    }
    
    private Field buildAuthorField(Project project, String xLabel, Set vals) {
        Access access = project.getAccess();
        Field authors = access.getAuthors(false);
        String[] ids = ArrayUtil.sort(vals, authors.getValue(), false);
        // Full names are looked up per id in the same order, so that ids and text stay parallel
        // arrays.
        String[] text = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            text[i] = access.getFullname(ids[i]);
        }
        Field xField = new Field(xLabel, ids, text);
        return xField;
    }
}
