/*
 * Pairs a display label with a sort key and orders entries by that key through a collator, so
 * sorted arrays or collections follow locale rules rather than raw char order. getLabel and
 * getSortKey read the two fields back.
 */
package com.normenix.util;

import java.text.Collator;

class SortedEntry implements Comparable 
{
    private String label;
    private String sortKey;
    private final SortedField sortedField;

    public SortedEntry (SortedField sortedField, String label, String sortKey) 
    {
    	this.sortedField = sortedField;
        this.label = label;
        this.sortKey = sortKey;
    }

    // Entries without a sort key are ordered after all others
    public int compareTo (Object obj) 
    {
    	// Comparing with anything that is not a SortedEntry throws ClassCastException.
    	SortedEntry sortedEntry = (SortedEntry) obj;

        if (sortKey == null && sortedEntry.sortKey == null) 
        {
            return 0;
        } 
        else if (sortKey == null) 
        {
        	return 1;
        }
        else if (sortedEntry.sortKey == null) 
        {
            return -1;
        } 
        else 
        {
            // A collator for the current default locale is fetched on every comparison, so
            // changing the default locale changes the ordering of later sorts.
            return Collator.getInstance ().compare (sortKey, sortedEntry.sortKey);
        }
    }

    static String getLabel (SortedEntry entry) 
    {
        return entry.label;
    }

    static String getSortKey (SortedEntry entry) 
    {
        return entry.sortKey;
    }
}
