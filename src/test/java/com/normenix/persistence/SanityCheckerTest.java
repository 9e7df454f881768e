/*
 * Checks SanityChecker's rules for identifiers and for lists of values.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SanityCheckerTest {
    @Test
    public void identifiersMustBeShortWordCharactersAndNotPurelyNumeric() {
        SanityChecker checker = new SanityChecker();
        assertTrue(checker.isOK("issue_42"));
        assertFalse(checker.isOK((String) null));
        // This 18-letter word is refused, so the length limit lies below 18.
        assertFalse(checker.isOK("abcdefghijklmnopqr"));
        assertFalse(checker.isOK("issue-42"));
        // An identifier made only of digits is refused.
        assertFalse(checker.isOK("4242"));
    }

    @Test
    public void valueListsRefuseNullItemsAndItemsOverFiftyCharacters() {
        SanityChecker checker = new SanityChecker();
        assertTrue(checker.isOK(new String[] {"open", "closed"}));
        assertFalse(checker.isOK((String[]) null));
        assertFalse(checker.isOK(new String[] {"open", null}));
        // An item of 51 characters is refused.
        assertFalse(checker.isOK(new String[] {"x".repeat(51)}));
    }
}
