/*
 * Abstract, serializable base for administration screens. Subclasses supply the project list, the
 * user list and a project's display text, while the concrete helpers build pick lists. The helpers
 * filter users from the Persons singleton, groups from the Group singleton and field ids from a
 * Project and its Access. Maps of id to label are wrapped in a DynamicField and then a
 * SortedField, and field lists are returned as parallel id and label arrays in a Field. An empty
 * result is an empty Field in getAvailableUsers, but null in most other helpers.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public
abstract class Admin implements Serializable
{
	/**
	 * Returns list of projects for management
	 * @return Field - projects (id's and names)
	 */
	public abstract
	Field getProjects();

	/**
	 * Returns list of all users
	 * @return Field - user ids and display names
	 */
	public abstract
	Field getUsers();

	/**
	 * displays the project
	 * @param projectId		project id
	 * @return				project as understood by user
	 */
	public abstract
	String getProjectDisplay(String projectId);

	/**
	 * Lists every user known to Persons who is not already in the project's access. A null project
	 * or access excludes nobody. For example, users {a, b, c} with b in the project give a sorted
	 * Field of a and c with their display names.
	 */
	public
	Field getAvailableUsers(Project project)
	{
		Persons persons = Persons.getInstance();

		Set usernames = persons.getUsernames();
		if((usernames == null) || usernames.isEmpty())
			return new Field();

		// get usernames already involved in the project
		Set projectUsers = null;
		if(project != null)
		{
			Access projectAccess = project.getAccess();
			if(projectAccess != null)
				projectUsers = projectAccess.getAllUsernames();
		}

		// get list of all users not involved with the project
		Map users = null;
		for(Iterator iter = usernames.iterator(); iter.hasNext();)
		{
			String userId = (String) iter.next();
			if((projectUsers != null) && projectUsers.contains(userId))
				continue;

			// The map is created only when a user passes the filter, so a null map below means
			// nobody qualified.
			if(users == null)
				users = new HashMap();
			users.put(userId, persons.getDisplay(userId));
		}

		if(users == null)
			return new Field();

		// sort the users
		DynamicField users1 = new DynamicField();
		users1.set(users);

		return(new SortedField(users1));
	}

	/**
	 * Lists every group except admin groups and the project's standalone groups, with each name
	 * used as both key and label. Returns null, not an empty Field, when no group remains.
	 */
	public
	Field getAvailableGroups(Project project)
	{
		Group groups = Group.getInstance();
		Map groupMap = groups.getAllGroups();

		// get list of existing standalone groups of the project
		Set projectGroups = null;
		if(project != null)
		{
			Access projectAccess = project.getAccess();
			if(projectAccess != null)
				projectGroups = projectAccess.getStandaloneGroups();
		}

		// get list of all groups not involved with the project
		Map groups1 = null;
		for(Iterator iter = groupMap.keySet().iterator(); iter.hasNext();)
		{
			String group = (String) iter.next();
			if(Group.isAdmin(group) ||
				((projectGroups != null) && projectGroups.contains(group)))
			{
				continue;
			}

			if(groups1 == null)
				groups1 = new HashMap();
			groups1.put(group, group);
		}

		if(groups1 == null)
			return null;

		// sort the groups
		DynamicField groups2 = new DynamicField();
		groups2.set(groups1);

		return(new SortedField(groups2));
	}

	/**
	 * Keeps each user of the project's access whose groups in that project, as given by
	 * Group.getGroup, contain the role name. Returns null if the project, its access or its user
	 * set is missing, or if nobody matches.
	 */
	public
	Field getUsersOfRole(Project project, String role)
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;

		Set allUsernames = projectAccess.getAllUsernames();
		if(allUsernames == null)
			return null;

		Map users = null;
		Persons persons = Persons.getInstance();
		for(Iterator iter = allUsernames.iterator(); iter.hasNext();)
		{
			String userId = (String) iter.next();

			Set groups = Group.getGroup(project, userId);
			if((groups == null) || !groups.contains(role))
				continue;

			if(users == null)
				users = new HashMap();
			users.put(userId, persons.getDisplay(userId));
		}

		if(users == null)
			return null;

		DynamicField users1 = new DynamicField();
		users1.set(users);

		return(new SortedField(users1));
	}

	/**
	 * Lists all non-admin groups, and always returns a SortedField, even an empty one. A type
	 * group appears twice, so a type group dev gives the entries dev and [dev].
	 */
	public
	Field getGroups()
	{
		Group groups = Group.getInstance();
		Map groupMap = groups.getAllGroups();
		Map groups1 = new HashMap();
		for(Iterator iter = groupMap.keySet().iterator(); iter.hasNext();)
		{
			String group = (String) iter.next();
			if(Group.isAdmin(group))
				continue;
			groups1.put(group, group);

			// type groups are also listed in brackets
			if(groups.isTypeGroup(group))
			{
				group = (new StringBuffer(group)).insert(0, '[').
					append(']').toString();
				groups1.put(group, group);
			}
		}
		DynamicField groups2 = new DynamicField();
		groups2.set(groups1);
		return(new SortedField(groups2));
	}

	/**
	 * Keeps the project's standalone groups whose access code equals groupPrefix exactly. Returns
	 * null when the project or access is missing or no group matches.
	 */
	public
	Field getGroups(Project project, String groupPrefix)
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;

		Map groups = null;
		Set projectGroups = projectAccess.getStandaloneGroups();
		for(Iterator iter = projectGroups.iterator(); iter.hasNext();)
		{
			String groupName = (String) iter.next();
			String groupPrefix1 = projectAccess.getAccessCodeOfGroup(groupName);
			if(groupPrefix.equals(groupPrefix1))
			{
				if(groups == null)
					groups = new HashMap();
				groups.put(groupName, groupName);
			}
		}
		if(groups == null)
			return null;

		// sort the groups
		DynamicField groups1 = new DynamicField();
		groups1.set(groups);
		return(new SortedField(groups1));
	}

	/**
	 * Returns null without a project or access; otherwise it passes the Access result through
	 * unchanged, as do the next three methods.
	 */
	public
	Field getUsers(Project project, String role)
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;
		return(projectAccess.getUsers(role, true));
	}

	public
	Field getUsers(Project project, String roles[])
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;
		return(projectAccess.getUsers(roles, true));
	}

	public
	Field getUsersWithDefaultRole(Project project)
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;
		return(projectAccess.getUsersWithDefaultRole());
	}

	public
	Field getUserRoleMap(Project project)
	{
		if(project == null)
			return null;
		Access projectAccess = project.getAccess();
		if(projectAccess == null)
			return null;
		return(projectAccess.getUserRoleMap());
	}

	/**
	 * Returns the fields for which a menu is defined
	 * @return Field - fields with a menu field and their display labels
	 */
	public
	Field getMenuFields(Project project)
	{
		if(project == null)
			return null;

		// Two passes: the first collects ids that have a menu field, keeping project order, and
		// the second looks up each label, so fieldIds and fieldNames stay index-aligned.
		String fieldIds[] = project.getFields();
		ArrayList fieldIdList = null;
		for(int i = 0, noFields = fieldIds.length; i < noFields; i++)
		{
			String fieldId = fieldIds[i];

			Field menuField = project.getMenuField(fieldId);
			if(menuField == null)
				continue;
			if(fieldIdList == null)
				fieldIdList = new ArrayList(fieldIds.length);
			fieldIdList.add(fieldId);
		}
		if(fieldIdList == null)
			return null;

		fieldIds = (String[]) fieldIdList.toArray(new String[0]);
		String fieldNames[] = new String[fieldIds.length];
		for(int i = 0; i < fieldIds.length; i++)
			fieldNames[i] = project.getField(fieldIds[i]).getLabel();

		return(new Field(null, fieldIds, fieldNames));
	}

	/**
	 * Returns the fields which can drive other fields
	 * @return Field - fields usable as driving fields and their display labels
	 */
	public
	Field getDrivingFields(Project project)
	{
		if(project == null)
			return null;

		String fieldIds[] = project.getFields();
		ArrayList fieldIdList = null;
		for(int i = 0, noFields = fieldIds.length; i < noFields; i++)
		{
			String fieldId = fieldIds[i];
			// skip the excluded field ids
			if((fieldId == null) ||

			(fieldId.equals(decryptString("")) ||
			fieldId.equals(decryptString("")) ||
			fieldId.equals(decryptString("")) ||
			fieldId.equals(decryptString("")) ||
			fieldId.equals(decryptString("")) ||
			fieldId.equals(decryptString(""))))
			{
				continue;
			}

			// A field is kept only if it is not a user, URL or object field, and is either a text
			// field or has a menu. A non-text field with a menu is kept, and a non-text field
			// without one is dropped.
			Field mainField = project.getField(fieldId);
			if((mainField.isUserField()) ||
				(mainField.isURLField()) ||
				(mainField.isObjectField()) ||
				(!mainField.isTextField() && (project.getMenuField(fieldId) == null)))
			{
				continue;
			}

			if(fieldIdList == null)
				fieldIdList = new ArrayList(fieldIds.length);
			fieldIdList.add(fieldId);
		}
		if(fieldIdList == null)
			return null;

		fieldIds = (String[]) fieldIdList.toArray(new String[0]);
		String fieldNames[] = new String[fieldIds.length];
		for(int i = 0; i < fieldIds.length; i++)
			fieldNames[i] = project.getField(fieldIds[i]).getLabel();

		return(new Field(null, fieldIds, fieldNames));
	}

	/**
	 * Returns the custom fields which are menu fields
	 * @return Field - fields with a menu field and their display labels
	 */
	public
	Field getCustomMenuFields(Project project)
	{
		if(project == null)
			return null;

		String fieldIds[] = project.getFields();
		ArrayList fieldIdList = null;
		for(int i = 0, noFields = fieldIds.length; i < noFields; i++)
		{
			String fieldId = fieldIds[i];

			// Unlike getMenuFields, this asks the field itself whether it is a menu field, not
			// project.getMenuField, and it first limits the list to custom fields.
			if(!FieldID.isCustomField(fieldId))
				continue;
			Field field = project.getField(fieldId);
			if(!field.isMenuField())
				continue;

			if(fieldIdList == null)
				fieldIdList = new ArrayList(fieldIds.length);
			fieldIdList.add(fieldId);
		}
		if(fieldIdList == null)
			return null;

		fieldIds = (String[]) fieldIdList.toArray(new String[0]);
		String fieldNames[] = new String[fieldIds.length];
		for(int i = 0; i < fieldIds.length; i++)
			fieldNames[i] = project.getField(fieldIds[i]).getLabel();

		return(new Field(null, fieldIds, fieldNames));
	}

	/**
	 * Returns date type fields
	 * @return Field - fields of date type and their display labels
	 */
	public
	Field getDateFields(Project project)
	{
		if(project == null)
			return null;

		String fieldIds[] = project.getFields();
		ArrayList fieldIdList = null;
		for(int i = 0, noFields = fieldIds.length; i < noFields; i++)
		{
			String fieldId = fieldIds[i];

			// Keeps only the fields whose own definition reports a date type. Returns null when
			// there are none.
			Field field = project.getField(fieldId);
			if(!field.isDateField())
				continue;
			if(fieldIdList == null)
				fieldIdList = new ArrayList(fieldIds.length);
			fieldIdList.add(fieldId);
		}
		if(fieldIdList == null)
			return null;

		fieldIds = (String[]) fieldIdList.toArray(new String[0]);
		String fieldNames[] = new String[fieldIds.length];
		for(int i = 0; i < fieldIds.length; i++)
			fieldNames[i] = project.getField(fieldIds[i]).getLabel();

		return(new Field(null, fieldIds, fieldNames));
	}

	/**
	 * Each character is XORed with one of five fixed constants, chosen by its index mod 5, so
	 * running the method twice on a string returns the original.
	 */
	private static
	String decryptString(String str)
	{
		char chars[] = str.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			switch(i % 5)
			{
				case 0:	chars[i] ^= '\\'; break;
				case 1:	chars[i] ^= '\177'; break;
				case 2:	chars[i] ^= '('; break;
				case 3:	chars[i] ^= '['; break;
				default:	chars[i] ^= '^'; break;
			}
		}
		return new String(chars);
	}
}
