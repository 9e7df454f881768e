package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class UtilTest {
    @Test
    public void arrayUtilRemovesIgnoringCaseAndComparesNullSafe() {
        // Matching ignores case: "a" and "C" remove "A" and "c".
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
        // Values follow the alphabetical order of their texts, not the order they were added.
        assertArrayEquals(new String[] {"2", "1", "3"}, field.getValue());
        assertArrayEquals(new String[] {"Assigned", "Closed", "Open"}, field.getText());
    }

    @Test
    public void attachedFileNamesAreCountedUpBeforeTheExtension() {
        Map<String, Integer> taken = new HashMap<>();
        taken.put("shot.png", 1);
        taken.put("shot1.png", 1);
        // Both shot.png and shot1.png are taken, so the count goes on to 2, placed before the
        // extension.
        assertEquals("shot2.png", FileNameEncoder.getUniqueFileName("shot.png", taken));
        assertEquals("notes1", FileNameEncoder.getUniqueFileName("notes", Collections.singletonMap("notes", 1)));
        assertEquals("new.png", FileNameEncoder.getUniqueFileName("new.png", taken));
    }

    @Test
    public void collectionsCompareNullSafeAndShareMembers() {
        // The casts pick the Map overload; two nulls are equal, but an empty list differs from
        // null.
        assertTrue(CollectionUtil.equals((Map) null, (Map) null));
        assertFalse(CollectionUtil.equals(Collections.emptyList(), null));
        assertTrue(CollectionUtil.containsOne(Arrays.asList("a", "b"), Arrays.asList("c", "b")));
        assertFalse(CollectionUtil.containsOne(Arrays.asList("a"), Arrays.asList("c")));
    }
}
