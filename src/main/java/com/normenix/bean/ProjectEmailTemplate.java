/*
 * An email template bound to a project. It takes the sender address from that project and carries
 * a usage number and a fromDb flag. Saving and deleting go through ProjectEmailTemplateEntity.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEmailTemplateEntity;

public class ProjectEmailTemplate extends EmailTemplate
{
	private Project project;
	private int usage;
	private boolean fromDb;
	
	public ProjectEmailTemplate(Project project, String name, String message)
	{
		// The project must not be null, because its email address is read before the field is set.
		super(project.getEmailAddress(), name, message);
		this.project = project;
	}

	public Project getProject()
	{
		return project;
	}

	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}
	
	public boolean isFromDb()
	{
		return fromDb;
	}

	public void setFromDb(boolean fromDb)
	{
		this.fromDb = fromDb;
	}

	public void save() throws DBException
	{
		ProjectEmailTemplateEntity.save(this);
	}
	
	public void delete() throws DBException
	{
		ProjectEmailTemplateEntity.delete(this);
	}
}
