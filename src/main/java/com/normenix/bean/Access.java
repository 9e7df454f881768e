package com.normenix.bean;

import com.normenix.persistence.AccessEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A project's users with their access codes and their roles in groups, and the access codes
 * of the groups that have access to the project as a whole; loaded and saved by AccessEntity.
 */
public class Access
{
	private final Project project;

	/** username to access code */
	private final Map codes = new TreeMap();

	/** username to a map of group to role */
	private final Map roles = new HashMap();

	/** standalone group to access code */
	private final Map groupCodes = new TreeMap();

	public Access(Project project)
	{
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * Adds to what this access already holds, and entries of the other replace those of the same
	 * name. Each user's role map is copied, so a later setRole here leaves the other unchanged.
	 */
	public void clone(Access access)
	{
		codes.putAll(access.codes);
		for (Iterator i = access.roles.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			roles.put(e.getKey(), new HashMap((Map) e.getValue()));
		}
		groupCodes.putAll(access.groupCodes);
	}

	public void save() throws DBException
	{
		AccessEntity.save(this);
	}

	public void put(String username, String accessCode)
	{
		codes.put(username, accessCode);
	}

	/** A user that registers itself joins the project with the access code of its group. */
	public void selfAdd(String username, String group) throws DBException
	{
		// A group without an access code gives null. The user is still put, and hasAccess then
		// counts it, since that checks only the key.
		String code = getAccessCodeOfGroup(group);
		put(username, code);
		// Saves only this user's entry, not the whole access.
		AccessEntity.save(this, username, code);
	}

	public void setRole(String username, String group, String role)
	{
		// The role map of a user is created with its first role.
		Map map = (Map) roles.get(username);
		if (map == null)
			roles.put(username, map = new HashMap());
		map.put(group, role);
	}

	public Map getRoleMap(String username)
	{
		return (Map) roles.get(username);
	}

	public String getCodeOfUser(String username)
	{
		return (String) codes.get(username);
	}

	public boolean hasAccess(String username)
	{
		// The null check comes first because the TreeMap with natural ordering throws
		// NullPointerException on a null key.
		return username != null && codes.containsKey(username);
	}

	public Set getAllUsernames()
	{
		// A copy, so the caller may change it without touching the codes.
		return new TreeSet(codes.keySet());
	}

	public void setAccessCodeOfGroup(String group, String accessCode)
	{
		groupCodes.put(group, accessCode);
	}

	public String getAccessCodeOfGroup(String group)
	{
		return (String) groupCodes.get(group);
	}

	public Set getStandaloneGroups()
	{
		return new TreeSet(groupCodes.keySet());
	}

	public int getPersonId(String username)
	{
		return Persons.getInstance().getPersonId(username);
	}

	public String getEmail(String username)
	{
		return Persons.getInstance().getEmail(username);
	}

	public String getFullname(String username)
	{
		return Persons.getInstance().getFullname(username);
	}

	public boolean isAliasUser(String username)
	{
		return Persons.getInstance().isAliasUser(username);
	}

	/** The addresses that an alias user's email stands for. */
	public Set getEmailsOfAliasUser(String username)
	{
		// The stored email may list several addresses, split at ';' or ','.
		return StringUtil.makeSet(getEmail(username), ";,");
	}

	/** The roles of a user in the project, or its groups where it has no role. */
	public Set getBaseRole(String username)
	{
		Set set = new TreeSet();
		Map map = getRoleMap(username);
		if (map != null)
		{
			for (Iterator i = map.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry) i.next();
				// A group with a null role stands for itself: {dev=null, qa=tester} gives {dev,
				// tester}.
				set.add(e.getValue() != null ? e.getValue() : e.getKey());
			}
		}
		return set;
	}

	public String getBaseRoleList(String username)
	{
		return StringUtil.makeString(getBaseRole(username), ',');
	}

	public boolean isUserValid(String username, String[] roleNames, String state)
	{
		// A user without an access code is never valid, whatever its roles.
		if (!hasAccess(username))
			return false;
		Set baseRole = getBaseRole(username);
		for (int i = 0; roleNames != null && i < roleNames.length; i++)
		{
			if (baseRole.contains(roleNames[i]))
				return true;
		}
		// Null role names accept every user with access; an empty array accepts none.
		return roleNames == null;
	}

	public Field getUsers(String role, boolean sorted)
	{
		return getUsers(new String[] {role}, sorted);
	}

	public Field getUsers(String[] roleNames, boolean sorted)
	{
		Set users = new TreeSet();
		for (Iterator i = codes.keySet().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			if (isUserValid(username, roleNames, null))
				users.add(username);
		}
		return makeField(users);
	}

	public Field getUsersWithDefaultRole()
	{
		Set users = new TreeSet();
		for (Iterator i = codes.keySet().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			// This takes users with no role map as well as users whose map is empty.
			if (getBaseRole(username).isEmpty())
				users.add(username);
		}
		return makeField(users);
	}

	/** The users with the list of their roles as text. */
	public Field getUserRoleMap()
	{
		Map map = new TreeMap();
		for (Iterator i = codes.keySet().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			map.put(username, getBaseRoleList(username));
		}
		// Keys and values of one TreeMap iterate in the same order, so the two arrays pair by
		// index.
		return new Field(null, (String[]) map.keySet().toArray(new String[0]),
			(String[]) map.values().toArray(new String[0]));
	}

	/** The users who may write issues; alias users only where asked for. */
	public Field getAuthors(boolean withAlias)
	{
		Set users = new TreeSet();
		for (Iterator i = codes.keySet().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			if (withAlias || !isAliasUser(username))
				users.add(username);
		}
		return makeField(users);
	}

	/** The users of the project, of the given role where one is given, but the one excepted. */
	public Field getAllUsers(Set groups, String role, String except, boolean sorted)
	{
		Set users = new TreeSet();
		for (Iterator i = codes.keySet().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			// A null except excludes nobody, since equals(null) is false.
			if ((role == null || isUserValid(username, new String[] {role}, null)) && !username.equals(except))
				users.add(username);
		}
		return makeField(users);
	}

	/** The users who may be responsible for an issue: those of the base role where one is given. */
	public Field getResponsibles(String state, Set groups, String username, String baseRole)
	{
		// Without a base role, every user of the project may be responsible.
		return baseRole == null ? getAllUsers(groups, null, null, true) : getUsers(baseRole, true);
	}

	/** The users with their display names, in the order of those names (so always sorted). */
	private static DynamicField makeField(Collection usernames)
	{
		DynamicField field = new DynamicField();
		Persons persons = Persons.getInstance();
		for (Iterator i = usernames.iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			field.add(username, persons.getDisplay(username));
		}
		return field;
	}
}
