/*
 * Checks that when only the second field name is set, a value put by key reads back by key alone
 * and with a null first argument.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AssignmentTest {
    @Test
    public void routesByTheSecondFieldWhenItIsTheOnlyOneInUse() {
        Assignment assignment = new Assignment(null);
        assignment.setField2Name("category");
        assignment.put("ui", "anna");
        assertEquals("anna", assignment.get("ui"));
        assertEquals("anna", assignment.get(null, "ui"));
    }
}
