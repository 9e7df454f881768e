package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.GroupEntity;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A set of group codes. The system's instance holds all groups with their descriptions, kept
 * through GroupEntity; getGroup gives the groups of a user in a project. The system
 * administrator's, the project administrators' and the guests' groups are built in.
 */
public class Group extends HashSet
{
	public static final String ADMIN = "admin";
	public static final String PROJECT_ADMIN = "projectadmin";
	public static final String GUEST = "guest";

	private static Group instance;

	/** group code to its description */
	private Map groups = new TreeMap();

	/**
	 * Created and loaded once, under the class lock. If loading fails, the error is logged and the
	 * empty instance stays without a retry.
	 */
	public static synchronized Group getInstance()
	{
		if (instance == null)
		{
			instance = new Group();
			try
			{
				GroupEntity.load(instance);
			}
			catch (DBException e)
			{
				Log.error(e);
			}
		}
		return instance;
	}

	public static boolean isAdmin(String group)
	{
		// Built-in group names match regardless of case.
		return ADMIN.equalsIgnoreCase(group);
	}

	public static boolean isProjectAdmin(String group)
	{
		return PROJECT_ADMIN.equalsIgnoreCase(group);
	}

	public static boolean isGuest(String group)
	{
		return GUEST.equalsIgnoreCase(group);
	}

	/** True where every one of the groups is the guests' group. */
	public boolean isGuest(Set groupSet)
	{
		// A null or empty set counts as no guest.
		if (groupSet == null || groupSet.isEmpty())
			return false;
		for (Iterator i = groupSet.iterator(); i.hasNext();)
		{
			if (!isGuest((String) i.next()))
				return false;
		}
		return true;
	}

	/** The built-in groups stand for a type of user. */
	public boolean isTypeGroup(String group)
	{
		return isAdmin(group) || isProjectAdmin(group) || isGuest(group);
	}

	/** True where one of the given groups is in this set. */
	public boolean containsOne(Set groupSet)
	{
		if (groupSet == null)
			return false;
		for (Iterator i = groupSet.iterator(); i.hasNext();)
		{
			if (contains(i.next()))
				return true;
		}
		return false;
	}

	public Map getAllGroups()
	{
		return groups;
	}

	public synchronized void setGroups(Map map)
	{
		// The set always mirrors the keys of groups; both change together under the lock.
		groups = new TreeMap(map);
		clear();
		addAll(groups.keySet());
	}

	/** Makes the named groups the system's, keeping the descriptions of those already there. */
	public synchronized void reload(String[] names)
	{
		Map map = new TreeMap();
		for (int i = 0; i < names.length; i++)
		{
			if (names[i] != null && names[i].trim().length() > 0)
				map.put(names[i].trim(), groups.get(names[i].trim()));
		}
		setGroups(map);
	}

	public void save() throws DBException, InfoException
	{
		GroupEntity.save(this);
	}

	public String[] codes()
	{
		return (String[]) groups.keySet().toArray(new String[0]);
	}

	/** The groups that have access to the project, as standalone groups or through its users. */
	public String[] codes(Project project)
	{
		Access access = project.getAccess();
		Set codes = new HashSet(access.getStandaloneGroups());
		for (Iterator i = access.getAllUsernames().iterator(); i.hasNext();)
			codes.addAll(getGroup(project, (String) i.next()));
		// Only groups the system knows are kept; a bare user name standing in as a group is
		// dropped.
		codes.retainAll(groups.keySet());
		return (String[]) codes.toArray(new String[0]);
	}

	/**
	 * The groups of a user in a project: the groups of its roles there, or else its own
	 * group; for a name that is no user, the group of that name.
	 */
	public static Group getGroup(Project project, String name)
	{
		// A fresh set, not the system's instance.
		Group set = new Group();
		Map roleMap = project.getAccess().getRoleMap(name);
		if (roleMap != null)
			set.addAll(roleMap.keySet());
		// Only without any role group does the user's own group count. Where Persons gives none,
		// the name itself is the group.
		if (set.isEmpty())
		{
			String group = Persons.getInstance().getGroup(name);
			set.add(group != null ? group : name);
		}
		return set;
	}
}
