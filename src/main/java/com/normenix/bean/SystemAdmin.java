package com.normenix.bean;

import com.normenix.persistence.AccessEntity;
import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonsEntity;
import com.normenix.persistence.SystemAdminEntity;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.SortedField;
import com.normenix.util.log.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The system administrator's administration: all projects and all users, kept through
 * SystemAdminEntity, as ProjectAdmin is a project administrator's.
 */
public class SystemAdmin extends Admin
{
	/** project id to its name */
	private final Map projects = new TreeMap();

	public SystemAdmin()
	{
		try
		{
			// A load failure is only logged; this administration then has no projects.
			SystemAdminEntity.load(this);
		}
		catch (DBException e)
		{
			Log.error(e);
		}
	}

	public void addProject(String projectId, String name)
	{
		// Without a name the id is shown as the name.
		projects.put(projectId, name == null ? projectId : name);
	}

	/** The ids of all projects. */
	public Set getProjectIds()
	{
		// A view of the map, sorted by id, not a copy.
		return projects.keySet();
	}

	public Field getProjects()
	{
		DynamicField field = new DynamicField();
		field.set(projects);
		return new SortedField(field);
	}

	public Field getUsers()
	{
		Persons persons = Persons.getInstance();
		DynamicField field = new DynamicField();
		for (Iterator i = persons.getUsernames().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			field.add(username, persons.getDisplay(username));
		}
		return field;
	}

	public String getProjectDisplay(String projectId)
	{
		String name = (String) projects.get(projectId);
		// "Name (p1)" for a known project; an unknown id is shown alone.
		return name == null ? projectId
			: new StringBuffer(name).append(' ').append('(').append(projectId).append(')').toString();
	}

	/** The administrator's username. */
	public static String getUsername()
	{
		// The administrator's username is the administrator group's name.
		return Group.ADMIN;
	}

	/** The administrator, as stored. */
	public static Person getAdmin()
	{
		Person admin = new Person();
		admin.setUsername(getUsername());
		try
		{
			// A load failure is only logged; the person returned then carries only its username.
			PersonsEntity.load(admin);
		}
		catch (DBException e)
		{
			Log.error(e);
		}
		return admin;
	}

	public static String getEmail()
	{
		return getAdmin().getEmail();
	}

	/** A user with its stored data, deactivated ones included. */
	public Person getPerson(String username)
	{
		Person p = Persons.getInstance().getPersonWithDeactivated(username);
		if (p != null)
			p.setUsername(username);
		return p;
	}

	/** Releases the issues that the user has locked in any project. */
	public void unlockUser(String username) throws DBException, InfoException
	{
		for (Iterator i = projects.keySet().iterator(); i.hasNext();)
			Issue.unlock((String) i.next(), username);
	}

	/** Removes a deleted user from every project. */
	public void removeAccess(String username) throws DBException
	{
		for (Iterator i = projects.keySet().iterator(); i.hasNext();)
		{
			// Projects that getFromMemory does not return are skipped.
			Project p = Project.getFromMemory((String) i.next());
			Access access = p == null ? null : p.getAccess();
			if (access != null && access.hasAccess(username))
				AccessEntity.delete(access, username);
		}
	}

	/** Reloads every project once groups are deleted, which takes them from its access. */
	public void removeAccessOfGroups(Set groups)
	{
		// Every project is invalidated, whichever groups were deleted.
		for (Iterator i = projects.keySet().iterator(); i.hasNext();)
			Project.invalidate((String) i.next());
	}
}
