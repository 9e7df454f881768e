package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.WorkflowEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A project's workflow, kept by WorkflowEntity, as items of four types: 1, the states that may
 * follow a state; 2, who an issue is assigned to when it enters a state; 3, the rights of a
 * group (a group with rights may close issues); 4, the groups that may move an issue on from a
 * state. Two flags say whether only the responsible person or only the original author may close.
 */
public class Workflow
{
	private final Project project;
	private Map[] items = newItems();
	private boolean closeAllowedOnlyByResponsible;
	private boolean closeAllowedOnlyByOriginalAuthor;
	private boolean modified;

	public Workflow(Project project)
	{
		this.project = project;
	}

	private static Map[] newItems()
	{
		// Types 1 to 4 index the array directly, hence five maps.
		Map[] maps = new Map[5];
		for (int i = 0; i < maps.length; i++)
			maps[i] = new HashMap();
		return maps;
	}

	public Project getProject()
	{
		return project;
	}

	public void put(String key, int type, String value)
	{
		items[type].put(key, value);
	}

	public void put(String key, int type, String[] values)
	{
		// Null values remove the key rather than store null.
		if (values == null)
			items[type].remove(key);
		else
			items[type].put(key, values);
	}

	public Object get(String key, int type)
	{
		return items[type].get(key);
	}

	public Set keySet(int type)
	{
		// A copy, so changing it leaves the workflow's keys alone.
		return new HashSet(items[type].keySet());
	}

	public boolean isCloseAllowedOnlyByResponsible()
	{
		return closeAllowedOnlyByResponsible;
	}

	public void setCloseAllowedOnlyByResponsible(boolean flag)
	{
		closeAllowedOnlyByResponsible = flag;
	}

	public boolean isCloseAllowedOnlyByOriginalAuthor()
	{
		return closeAllowedOnlyByOriginalAuthor;
	}

	public void setCloseAllowedOnlyByOriginalAuthor(boolean flag)
	{
		closeAllowedOnlyByOriginalAuthor = flag;
	}

	/** The person, or the rule, that an issue entering the state is assigned to. */
	public String autoAssign(String state)
	{
		return (String) items[2].get(state);
	}

	/**
	 * The state itself followed by the states that may follow it, or the state alone where
	 * groups are named for it and the user is in none of them.
	 */
	public String[] nextAllowed(String state, Set roles)
	{
		Set next = new LinkedHashSet();
		// The state comes first; the LinkedHashSet keeps that order and drops the state where it
		// also lists itself as next.
		next.add(state);
		String[] groups = (String[]) items[4].get(state);
		// No groups named, or an empty list, lets every user move the issue on; null roles match
		// no group.
		if (groups == null || groups.length == 0 || containsOne(roles, groups))
		{
			String[] states = (String[]) items[1].get(state);
			if (states != null)
				next.addAll(Arrays.asList(states));
		}
		return (String[]) next.toArray(new String[0]);
	}

	/** Where no group has rights, all may close; else the groups with rights. */
	public boolean closeAllowed(Set roles)
	{
		// An empty rights map lets everyone close.
		if (items[3].isEmpty())
			return true;
		for (Iterator i = items[3].entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			// A group listed with an empty array of rights does not count.
			if (roles != null && roles.contains(e.getKey()) && ((String[]) e.getValue()).length > 0)
				return true;
		}
		return false;
	}

	/** Closing from the state: the closed state must follow it, for a group that may close. */
	public boolean closeAllowed(Set roles, String state)
	{
		return closeAllowed(roles)
			&& Arrays.asList(nextAllowed(state, roles)).contains(project.getClosedState());
	}

	private static boolean containsOne(Set roles, String[] groups)
	{
		for (int i = 0; roles != null && i < groups.length; i++)
		{
			if (roles.contains(groups[i]))
				return true;
		}
		return false;
	}

	public void clone(Workflow workflow)
	{
		// New maps, but their String arrays are shared with the other workflow.
		items = newItems();
		for (int i = 0; i < items.length; i++)
			items[i].putAll(workflow.items[i]);
		closeAllowedOnlyByResponsible = workflow.closeAllowedOnlyByResponsible;
		closeAllowedOnlyByOriginalAuthor = workflow.closeAllowedOnlyByOriginalAuthor;
		// Marked so that reset saves it.
		modified = true;
	}

	public void save() throws DBException
	{
		WorkflowEntity.save(this);
	}

	/** Saves the other workflow and takes it over; false where nothing changed. */
	public boolean update(Workflow workflow) throws DBException
	{
		if (same(workflow))
			return false;
		// Saved before it is taken over, so a DBException leaves this workflow as it was.
		WorkflowEntity.save(this, workflow);
		clone(workflow);
		// Already saved by update, so reset has nothing to save.
		modified = false;
		return true;
	}

	/** Saves a workflow taken over from another project. */
	protected void reset() throws DBException
	{
		if (modified)
			save();
		modified = false;
	}

	private boolean same(Workflow other)
	{
		if (closeAllowedOnlyByResponsible != other.closeAllowedOnlyByResponsible
				|| closeAllowedOnlyByOriginalAuthor != other.closeAllowedOnlyByOriginalAuthor)
			return false;
		// From type 1 on; type 0 is not compared.
		for (int type = 1; type < items.length; type++)
		{
			if (!items[type].keySet().equals(other.items[type].keySet()))
				return false;
			for (Iterator i = items[type].keySet().iterator(); i.hasNext();)
			{
				Object key = i.next();
				Object a = items[type].get(key), b = other.items[type].get(key);
				// Arrays compare by content, other values by equals.
				if (a instanceof String[] ? !(b instanceof String[]) || !Arrays.equals((String[]) a, (String[]) b) : !a.equals(b))
					return false;
			}
		}
		return true;
	}
}
