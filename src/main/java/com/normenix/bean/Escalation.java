package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Escalates an issue of a project to a person once it has waited a time, by the value of
 * one field or of two; kept by AssignmentEntity. Its entries are {value of the field,
 * value of the second field, time, person}.
 */
public class Escalation
{
	private final Project project;
	private String fieldName;
	private String field2Name;
	private List entries = new ArrayList();
	private boolean modified;

	public Escalation(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getField2Name()
	{
		return field2Name;
	}

	public void setField2Name(String field2Name)
	{
		this.field2Name = field2Name;
	}

	/** Escalates by the value of the one field in use. */
	public void put(String value, int time, String person)
	{
		// Where only the second field is set, the single value goes in the second slot.
		if (fieldName == null && field2Name != null)
			put(null, value, time, person);
		else
			put(value, null, time, person);
	}

	public void put(String value, String value2, int time, String person)
	{
		// The time is kept as text, 30 as "30", so entries stay string arrays and compare with
		// Arrays.equals.
		entries.add(new String[] {value, value2, String.valueOf(time), person});
	}

	public Iterator iterator()
	{
		return entries.iterator();
	}

	public void clone(Escalation escalation)
	{
		fieldName = escalation.fieldName;
		field2Name = escalation.field2Name;
		// Copies the list but shares the entry arrays, which this class never changes in place.
		entries = new ArrayList(escalation.entries);
		// Marks the escalation taken over, so reset saves it.
		modified = true;
	}

	/** Saves the escalation of the other and takes it over; false where nothing changed. */
	public boolean update(Escalation escalation) throws DBException
	{
		if (same(escalation))
			return false;
		// Saves first: if saving throws, this escalation keeps its old entries.
		AssignmentEntity.save(escalation);
		clone(escalation);
		// clone marked it modified, but it was just saved.
		modified = false;
		return true;
	}

	/** Saves an escalation taken over from another project. */
	protected void reset() throws DBException
	{
		if (modified)
			AssignmentEntity.save(this);
		modified = false;
	}

	private boolean same(Escalation other)
	{
		if (!StringUtil.equals(fieldName, other.fieldName) || !StringUtil.equals(field2Name, other.field2Name)
				|| entries.size() != other.entries.size())
			return false;
		for (int i = 0; i < entries.size(); i++)
		{
			// Entries match element by element and in the same order.
			if (!Arrays.equals((Object[]) entries.get(i), (Object[]) other.entries.get(i)))
				return false;
		}
		return true;
	}
}
