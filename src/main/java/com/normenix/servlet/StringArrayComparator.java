/*
 * Orders string arrays by their first element using the default-locale Collator, sorting null
 * arrays after all others and arrays with a null first element just before those.
 */
package com.normenix.servlet;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
Orders string arrays by their first element, null arrays and elements last.
*/
class StringArrayComparator
    implements Comparator, Serializable
{
    private StringArrayComparator() {
    }

    /**
     * The argument is ignored; only the private no-argument constructor runs.
     */
    StringArrayComparator(Placeholder placeholder) {
        this();
    }

    public int compare(Object object1, Object object2) {
    String first[] = (String[])object1;
    String second[] = (String[])object2;

    if (first == null && second != null) return 1;
    if (first != null && second == null) return -1;
    if (first == null && second == null) return 0;

    // Non-null arrays must have at least one element, because index 0 is read without a length
    // check.
    if (first[0] == null && second[0] != null) return 1;
    if (first[0] != null && second[0] == null) return -1;
    if (first[0] == null && second[0] == null) return 0;

    return collator.compare(first[0], second[0]);
    }

    private static final Collator collator = Collator.getInstance();
}
