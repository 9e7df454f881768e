package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldBaseEntity;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The fields of a project with their labels, types, defaults, mandatory flags, maximum
 * lengths, and the groups for which a field is denied or read-only; kept by FieldBaseEntity.
 */
public class FieldBase
{
	private final Project project;
	private Map fields = new TreeMap();
	private Map deniedGroups = new HashMap();
	private Map readOnlyGroups = new HashMap();
	private boolean modified;

	public FieldBase(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	/** The fields that every project has, which need no definition of their own. */
	public static boolean isDefaultField(String name)
	{
		try
		{
			// A negative id marks a field that every project has. A name that FieldID rejects with
			// a runtime exception counts as no default field.
			return name != null && FieldID.getId(name) < 0;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public static boolean defaultMandatory(String name)
	{
		return Schema.STATE.equals(name);
	}

	/** A field only labels other fields and holds no value of an issue. */
	public static boolean isLabelField(String name)
	{
		return false;
	}

	/** A field of the options of a dependent field for some parent values. */
	public static boolean isSubField(String name)
	{
		// A sub-field's name carries its parents: "b|a|1||" splits to "b", which differs from the
		// whole name.
		return name != null && !name.equals(FieldSet.splitKey(name)[0]);
	}

	/**
	 * Marks the base modified even where the setter leaves the value as it was.
	 */
	private Field obtain(String name)
	{
		Field field = (Field) fields.get(name);
		if (field == null)
			fields.put(name, field = new Field(name));
		modified = true;
		return field;
	}

	public void addField(Field field)
	{
		fields.put(field.getName(), field);
		modified = true;
	}

	public void removeField(String name)
	{
		if (name != null && fields.remove(name) != null)
			modified = true;
	}

	public boolean contains(String name)
	{
		return fields.containsKey(name);
	}

	public Field getField(String name)
	{
		return (Field) fields.get(name);
	}

	public Set getNames()
	{
		// The live key set, sorted by name; removing from it removes the field.
		return fields.keySet();
	}

	/** The sub-fields, whose options depend on another field's values. */
	public Set getDependentNames()
	{
		Set names = new HashSet();
		for (Iterator i = fields.keySet().iterator(); i.hasNext();)
		{
			String name = (String) i.next();
			if (isSubField(name))
				names.add(name);
		}
		return names;
	}

	/** The fields with denied or read-only groups. */
	public Set getControlledFieldNames()
	{
		Set names = new HashSet(deniedGroups.keySet());
		names.addAll(readOnlyGroups.keySet());
		return names;
	}

	public String getLabel(String name)
	{
		Field field = getField(name);
		return field == null ? null : field.getLabel();
	}

	public void setLabel(String name, String label)
	{
		obtain(name).setLabel(label);
	}

	public void setType(String name, int type)
	{
		obtain(name).setType(type);
	}

	public void setDefault(String name, String value)
	{
		obtain(name).setDefault(value);
	}

	public void setMaxLength(String name, int maxLength)
	{
		obtain(name).setMaxLength(maxLength);
	}

	public int getMaxLength(String name)
	{
		Field field = getField(name);
		// An unknown field has a maximum length of 0.
		return field == null ? 0 : field.getMaxLength();
	}

	/** The flag as stored: any value but a blank one makes the field mandatory. */
	public void setMandatory(String name, String flag)
	{
		// "x" makes a field mandatory; null, "" and "  " do not.
		obtain(name).setMandatory(flag != null && flag.trim().length() > 0);
	}

	public boolean isMandatory(String name)
	{
		Field field = getField(name);
		// Of the fields without a definition, only the state field is mandatory.
		return field == null ? defaultMandatory(name) : field.isMandatory();
	}

	public Set getDeniedGroups(String name)
	{
		return (Set) deniedGroups.get(name);
	}

	public void setDeniedGroups(String name, Set groups)
	{
		putGroups(deniedGroups, name, groups);
	}

	public void setDeniedGroups(String name, String[] groups)
	{
		setDeniedGroups(name, toSet(groups));
	}

	public Set getReadOnlyGroups(String name)
	{
		return (Set) readOnlyGroups.get(name);
	}

	public void setReadOnlyGroups(String name, Set groups)
	{
		putGroups(readOnlyGroups, name, groups);
	}

	public void setReadOnlyGroups(String name, String[] groups)
	{
		setReadOnlyGroups(name, toSet(groups));
	}

	/** Read-only where all the user's groups are read-only groups of the field. */
	public boolean isFieldReadOnly(String name, Set groups)
	{
		Set readOnly = getReadOnlyGroups(name);
		// An empty group set is never read-only. With read-only groups {guest}, a user in {guest,
		// dev} may still edit.
		return readOnly != null && groups != null && !groups.isEmpty() && readOnly.containsAll(groups);
	}

	private void putGroups(Map map, String name, Set groups)
	{
		// A null or empty set removes the entry, so the getters give null rather than an empty
		// set, and getControlledFieldNames lists only fields that have groups.
		if (groups == null || groups.isEmpty())
			map.remove(name);
		else
			map.put(name, groups);
		modified = true;
	}

	private static Set toSet(String[] values)
	{
		Set set = new HashSet();
		for (int i = 0; values != null && i < values.length; i++)
			set.add(values[i]);
		return set;
	}

	public void clear()
	{
		fields.clear();
		deniedGroups.clear();
		readOnlyGroups.clear();
		modified = true;
	}

	public void clone(FieldBase fieldBase)
	{
		fields = new TreeMap();
		for (Iterator i = fieldBase.fields.values().iterator(); i.hasNext();)
			addField((Field) ((Field) i.next()).clone());
		deniedGroups = new HashMap(fieldBase.deniedGroups);
		readOnlyGroups = new HashMap(fieldBase.readOnlyGroups);
		modified = true;
	}

	public void save() throws DBException
	{
		FieldBaseEntity.save(this);
		// Cleared only after the save returns; a failed save leaves it set, so reset saves again.
		modified = false;
	}

	protected void reset() throws DBException
	{
		if (modified)
			save();
	}
}
