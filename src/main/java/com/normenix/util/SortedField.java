/*
 * Reorders a field's values and texts together by sorting them as SortedEntry pairs.
 */
package com.normenix.util;

import java.util.Arrays;

/**
 * A field whose values are ordered by their texts, as the user reads them.
 */
public class SortedField extends Field
{
	public SortedField(Field field)
	{
		this(field.getValue(), field.getText());
		// This call runs after this(...), which Java requires to come first, so the name, label
		// and type are set on the sorted field.
		setName(field.getName());
		setLabel(field.getLabel());
		setType(field.getType());
	}

	public SortedField(String[] values, String[] texts)
	{
		// With null values the field stays as the superclass left it. With null texts, each value
		// is used as its own text.
		if (values == null)
			return;
		SortedEntry[] entries = new SortedEntry[values.length];
		for (int i = 0; i < values.length; i++)
			entries[i] = new SortedEntry(this, values[i], texts == null ? values[i] : texts[i]);
		Arrays.sort(entries);
		String[] sortedValues = new String[entries.length];
		String[] sortedTexts = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			sortedValues[i] = SortedEntry.getLabel(entries[i]);
			sortedTexts[i] = SortedEntry.getSortKey(entries[i]);
		}
		set(sortedValues, sortedTexts);
	}
}
