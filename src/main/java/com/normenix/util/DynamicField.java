/*
 * Extends Field with a map from value to display text and a dirty flag. Mutators such as add,
 * remove, clear and the set overloads edit the map and mark it dirty. The next getValue or getText
 * call rebuilds the parent's value and text arrays from the map, passing them through SortedField,
 * and clears the flag. set with arrays writes the parent first and then refills the map through
 * add, which marks it dirty again.
 */
package com.normenix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DynamicField extends Field {
	public DynamicField(){}

	public DynamicField(String name){
		super(name);
	}

	/**
	 * Returns the map's live key view, or null when no map is held.
	 */
	public Set getValueList(){
		if (values2 == null){
			return null;
		}
		return values2.keySet();
	}

	public String[] getValue(){
		if (!dirty){
			return super.getValue();
		}

		if (values2 == null || values2.isEmpty()) {
			super.set((String[]) null);
			dirty = false;
			return super.getValue();
		}

		Set idSet = values2.entrySet();
		String[] values = new String[idSet.size()];
		String[] texts = new String[idSet.size()];
		int i = 0;

		for (Iterator iterator = idSet.iterator(); iterator.hasNext(); i++)
		{
			Map.Entry entry = ((Map.Entry) iterator.next());
			String value =(String) entry.getKey();
			String text =(String) entry.getValue();

			values[i] = value;
			// A null text falls back to the value itself.
			texts[i] = text == null ? value: text;
		}

		SortedField sf= new SortedField(values, texts);
		values = sf.getValue();
		texts = sf.getText();

		super.set(values, texts);
		dirty = false;

		return super.getValue();
	}

	public String[] getText(){
		if (dirty){
			getValue(); //Update value(this will update texts)
		}
		return super.getText();
	}

	public void add(String value)
	{
		add(value, value);
	}

	public void add(String value, String text){
		if (value == null) {
			return;
		}
		if (values2 == null){
			values2 = new HashMap();
		}

		// Keys are trimmed on add, but remove, contains and getText look up the value as given, so
		// after add(" a ") contains(" a ") is false.
		String v = value.trim();
		values2.put(v, text);

		dirty = true;
	}

	public String getText(String value){
		// With no map the value is echoed back; with a map an unknown value yields null.
		return (value == null || values2 == null) ? value:(String) values2.get(value);
	}

	public void remove(String value)
	{
		if (values2 != null && value != null){
			values2.remove(value);
			dirty = true;
		}
	}

	public void clear()
	{
		if (values2 != null){
			values2.clear();
			dirty = true;
		}
	}

	public void set(Map values){
		// The caller's map is kept, not copied, so later add, remove and clear calls change that
		// map too.
		this.values2 = values;
		dirty = true;
	}

	public void set(Set values){
		if (values != null)
		{
			values2 = new HashMap(values.size());

			for (Iterator i = values.iterator(); i.hasNext();)
			{
				String value = (String) i.next();

				values2.put(value, value);
			}

			dirty = true;
		}
	}

	public void set(String[] values){
		set(values, null);
	}

	public void set(String[] values, String[] texts){
		super.set(values, texts);

		if (values2 != null){
			values2.clear();
		}

		dirty = false;

		if (values == null) {
			return;
		}else if (texts != null && texts.length == values.length){
			for (int i = 0; i < values.length; i++)
			{
				add(values[i], texts[i]);
			}
		}else{
			for (int i = 0; i < values.length; i++)
			{
				add(values[i]);
			}
		}
	}

	public boolean contains(String value){
		return values2 != null && values2.containsKey(value);
	}

	public boolean isEmpty(){
		return values2 == null || values2.isEmpty();
	}

	public static void main(String args[])
	{
		new DynamicField(decodeText("")).add(null);
	}

	private static String decodeText(String value) {
		char[] a = value.toCharArray();
		int len = a.length;
		int i = 0;

		// the first character is always touched, even for an empty value
		do {
			char b = a[i];
			switch (i % 5) {
				case 0: b = (char) (b ^ 'M'); break;
				case 1: b = (char) (b ^ 'n'); break;
				case 2: b = (char) (b ^ '\b'); break;
				case 3: b = (char) (b ^ 'h'); break;
				default: b = (char) (b ^ '0'); break;
			}
			a[i]= b;
			i++;
		} while (i < len);

		return new String(a);
	}

	private Map values2;
	private boolean dirty = false;
}
