/*
 * Checks how Reminder keeps bar-separated criteria, turns a repeat interval into minutes and
 * milliseconds, and splits a condition into a field name and values.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReminderTest {
    @Test
    public void criteriaAreKeptAsBarSeparatedLists() {
        Reminder reminder = new Reminder("web", "weekly");
        reminder.setAuthor("anna| bob||");
        assertArrayEquals(new String[] {"anna", "bob"}, reminder.getAuthor());
        // The items are trimmed, empty ones are left out, and the string form ends with a bar.
        assertEquals("anna|bob|", reminder.getAuthorAsString());
        reminder.setState((String[]) null);
        assertEquals(null, reminder.getStateAsString());
    }

    @Test
    public void intervalsAreCountedInMinutes() {
        Reminder reminder = new Reminder("web", "weekly");
        reminder.setRepeatInterval(1, 2, 3);
        // 1 day, 2 hours and 3 minutes gives 1440 + 120 + 3 = 1563 minutes.
        assertEquals(1563, reminder.getRepeatInterval());
        // Milliseconds are the minutes times 60,000.
        assertEquals(1563 * 60 * 1000L, reminder.getRepeatIntervalMillis());
        assertEquals(2880, reminder.getSdtValue());
    }

    @Test
    public void conditionNamesItsFieldBeforeTheColon() {
        Reminder reminder = new Reminder("web", "weekly");
        reminder.setCdm("priority:high|urgent");
        assertEquals("priority", reminder.getCdmName());
        assertArrayEquals(new String[] {"high", "urgent"}, reminder.getCdmValue());
    }
}
