package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Routes a new issue of a project to a responsible person by the value of one field, or of
 * two; kept by AssignmentEntity. Its entries are {value of the field, value of the second
 * field, person}.
 */
public class Assignment
{
	private final Project project;
	private String fieldName;
	private String field2Name;
	private List entries = new ArrayList();
	private boolean modified;

	public Assignment(Project project)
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

	/** Routes by the value of the one field in use. */
	public void put(String value, String person)
	{
		// Where only the second field is set, the single value goes in the second slot.
		if (fieldName == null && field2Name != null)
			put(null, value, person);
		else
			put(value, null, person);
	}

	public void put(String value, String value2, String person)
	{
		entries.add(new String[] {value, value2, person});
	}

	public String get(String value)
	{
		// Reads from the same slot that put(value, person) writes to.
		if (fieldName == null && field2Name != null)
			return get(null, value);
		return get(value, null);
	}

	/** The person for the two values, or for the first where none is set for both. */
	public String get(String value, String value2)
	{
		String person = null;
		for (Iterator i = iterator(); i.hasNext();)
		{
			String[] entry = (String[]) i.next();
			// A match on both values returns at once and wins over any earlier match on the first
			// value alone.
			if (StringUtil.equals(entry[0], value) && entry[1] != null && entry[1].equals(value2))
				return entry[2];
			// Later entries overwrite earlier ones, so the last entry for the value alone wins.
			// For entries {a,null,p1}, {a,null,p2}, get("a","x") gives p2.
			if (entry[0] != null && entry[0].equals(value) && entry[1] == null)
				person = entry[2];
		}
		return person;
	}

	public Iterator iterator()
	{
		return entries.iterator();
	}

	public void clone(Assignment assignment)
	{
		fieldName = assignment.fieldName;
		field2Name = assignment.field2Name;
		// Copies the list but shares the entry arrays, which this class never changes in place.
		entries = new ArrayList(assignment.entries);
		// Marks the routing taken over, so reset saves it.
		modified = true;
	}

	public void save() throws DBException
	{
		AssignmentEntity.save(this);
	}

	/** Saves the routing of the other assignment and takes it over; false where nothing changed. */
	public boolean update(Assignment assignment) throws DBException
	{
		if (same(assignment))
			return false;
		// Saves first: if saving throws, this assignment keeps its old routing.
		AssignmentEntity.save(assignment);
		clone(assignment);
		// clone marked it modified, but it was just saved.
		modified = false;
		return true;
	}

	/** Saves a routing taken over from another project. */
	protected void reset() throws DBException
	{
		if (modified)
			save();
		modified = false;
	}

	private boolean same(Assignment other)
	{
		if (!StringUtil.equals(fieldName, other.fieldName) || !StringUtil.equals(field2Name, other.field2Name)
				|| entries.size() != other.entries.size())
			return false;
		for (int i = 0; i < entries.size(); i++)
		{
			// Entries match element by element and in the same order; the same entries in another
			// order count as a change.
			if (!Arrays.equals((Object[]) entries.get(i), (Object[]) other.entries.get(i)))
				return false;
		}
		return true;
	}
}
