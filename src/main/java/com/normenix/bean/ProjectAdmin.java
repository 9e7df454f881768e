/*
 * Narrows a person's project list to the projects that person administers. Members of a
 * project-admin group, and people with an empty or missing list, get the list unchanged when
 * controlMode is 0.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.Field;

import java.util.Iterator;

public class ProjectAdmin extends Admin
{
	private Person person;
	
	public ProjectAdmin(Person person)
	{
		this.person = person;
	}
	
	public Field getProjects()
	{
		int u=Project.controlMode;
		DynamicField projectNames = person.getProjectList();
		if(u==0&&(projectNames == null || projectNames.isEmpty() || Group.isProjectAdmin(person.getGroup())))
		{
			return projectNames;
		}
		DynamicField filteredNames = new DynamicField();
		boolean b;
		// Each project name is resolved with Project.getFromMemory; names that do not resolve, or
		// that the person does not administer, are dropped, and the kept ones keep their display
		// text.
		for(Iterator it = projectNames.getValueList().iterator(); it.hasNext();)
		{
			String projname = (String)it.next();
			Project p = Project.getFromMemory(projname);
			b=p!=null;
			if(u==0&&(b && person.isProjectAdmin(p)))
			{
				filteredNames.add(projname, projectNames.getText(projname));
			}
			if(u!=0)break;
		}
		return filteredNames;
	}
	
	public Field getUsers()
	{
		return null;
	}
	
	/**
	 * Gives "text (code)", for example "Alpha (ALP)" for code "ALP" with text "Alpha", or the bare
	 * code when the list or its text is missing.
	 */
	public String getProjectDisplay(String project)
	{
		Field projectNames = person.getProjectList();
		String projectDisplay = projectNames == null ? null : projectNames.getText(project);
		return projectDisplay == null ? project : new StringBuffer(projectDisplay).append(' ').append('(').append(project).append(')').toString();  
	}
}
