package com.normenix.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The option lists of a project's select fields, kept by FieldSetEntity. A list belongs to a
 * key: the field's name alone, or merged with up to two parent fields and their values, in
 * which case it holds the options for those parent values.
 */
public class FieldSet
{
	/** Separates the parts of a merged key. */
	private static final char SEP = '|';

	private final Project project;

	/** key to a map of option to its order */
	private Map items = new LinkedHashMap();

	public FieldSet(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	/** Joins a field name with its parent fields and their values into one key. */
	public static String mergeKey(String name, String parent, String parentValue, String parent2, String parent2Value)
	{
		if (parent == null && parent2 == null)
			return name;
		StringBuffer buf = new StringBuffer(name);
		String[] parts = {parent, parentValue, parent2, parent2Value};
		for (int i = 0; i < parts.length; i++)
			buf.append(SEP).append(parts[i] == null ? "" : parts[i]);
		return buf.toString();
	}

	/** The field name, parent field, its value, second parent field and its value of a key. */
	public static String[] splitKey(String key)
	{
		String[] parts = new String[5];
		int start = 0;
		// The bound start <= length lets the empty part after a trailing separator be read. Parts
		// that are never reached stay null.
		for (int i = 0; i < 5 && start <= key.length(); i++)
		{
			int end = key.indexOf(SEP, start);
			if (end == -1)
				end = key.length();
			String part = key.substring(start, end);
			// Empty parts become null, so a null from mergeKey comes back as null: "b|a|1||" gives
			// {b, a, 1, null, null}.
			parts[i] = part.length() == 0 ? null : part;
			start = end + 1;
		}
		return parts;
	}

	/**
	 * The field that gathers the options of a dependent key under all values of its parent
	 * fields; null for a key without parents.
	 */
	public static String getCombinedKeyFieldName(String key)
	{
		String[] parts = splitKey(key);
		if (parts[1] == null && parts[3] == null)
			return null;
		// Keeps the parents but drops their values: "b|a|1||" gives "b|a|||".
		return mergeKey(parts[0], parts[1], null, parts[3], null);
	}

	public void put(String name, String option, int order, String parent, String parentValue,
		String parent2, String parent2Value)
	{
		String key = mergeKey(name, parent, parentValue, parent2, parent2Value);
		Map options = (Map) items.get(key);
		if (options == null)
			items.put(key, options = new HashMap());
		// Putting an option again replaces its order.
		options.put(option, Integer.valueOf(order));
	}

	public void setOrder(String key, String option, int order)
	{
		Map options = (Map) items.get(key);
		if (options != null)
			options.put(option, Integer.valueOf(order));
	}

	public Set getNames()
	{
		return items.keySet();
	}

	/** The options of a key with their order. */
	public Map getItems(String key)
	{
		return (Map) items.get(key);
	}

	/** The options of a key in their order. */
	public String[] getOptions(String key)
	{
		final Map options = getItems(key);
		if (options == null)
			return new String[0];
		List list = new ArrayList(options.keySet());
		// The sort is stable, but equal orders keep the HashMap's key order, which is unspecified.
		list.sort((a, b) -> ((Integer) options.get(a)).compareTo((Integer) options.get(b)));
		return (String[]) list.toArray(new String[0]);
	}

	public String getParent(String fieldName)
	{
		return findPart(fieldName, 1);
	}

	public String getParent2(String fieldName)
	{
		return findPart(fieldName, 3);
	}

	private String findPart(String fieldName, int index)
	{
		for (Iterator i = items.keySet().iterator(); i.hasNext();)
		{
			String[] parts = splitKey((String) i.next());
			// Returns the parent of the first key, in insertion order, that names one.
			if (parts[0].equals(fieldName) && parts[index] != null)
				return parts[index];
		}
		return null;
	}

	/** The fields whose options depend on the parent field. */
	public Set getChildren(String parentFieldName)
	{
		Set children = new HashSet();
		for (Iterator i = items.keySet().iterator(); i.hasNext();)
		{
			String[] parts = splitKey((String) i.next());
			// A child counts as depending on a parent in either parent slot.
			if (parentFieldName.equals(parts[1]) || parentFieldName.equals(parts[3]))
				children.add(parts[0]);
		}
		return children;
	}

	/** Drops all option lists, before they are read anew. */
	public void clearBase()
	{
		items.clear();
	}

	public void clone(FieldSet fieldSet)
	{
		items = new LinkedHashMap();
		for (Iterator i = fieldSet.items.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			// Each option map is copied, so orders set here do not reach the other set.
			items.put(e.getKey(), new HashMap((Map) e.getValue()));
		}
	}
}
