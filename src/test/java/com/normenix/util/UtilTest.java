package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {
    @Test
    public void arrayUtilRemovesIgnoringCaseAndComparesNullSafe() {
        assertArrayEquals(new String[] {"b"}, ArrayUtil.remove(new String[] {"A", "b", "c"}, new String[] {"a", "C"}));
        assertArrayEquals(new String[] {"b"}, ArrayUtil.common(new String[] {"a", "b"}, new String[] {"b", "c"}));
        assertTrue(ArrayUtil.equals(new String[] {null, "x"}, new String[] {null, "x"}));
        assertFalse(ArrayUtil.equals(new String[] {"x"}, new String[] {null}));
    }

    @Test
    public void dynamicFieldSortsItsValuesByText() {
        DynamicField field = new DynamicField("state");
        field.add("3", "Open");
        field.add("1", "Closed");
        field.add("2", "Assigned");
        assertArrayEquals(new String[] {"2", "1", "3"}, field.getValue());
        assertArrayEquals(new String[] {"Assigned", "Closed", "Open"}, field.getText());
    }
}
