package com.normenix.bean;

import java.util.Iterator;
import java.util.Set;

/**
 * Who may save issues of a project: a user with access to the project, directly or through
 * one of its groups.
 */
public class Permission
{
	public static boolean saveAllowed(Project project, int issueId, String user, Set groups)
	{
		Access access = project.getAccess();
		// Direct access comes first; the groups are checked only without it.
		if (access.hasAccess(user))
			return true;
		if (groups != null)
		{
			for (Iterator i = groups.iterator(); i.hasNext();)
			{
				// A group grants access only where it has an access code; a group mapped to null
				// counts as none.
				if (access.getAccessCodeOfGroup((String) i.next()) != null)
					return true;
			}
		}
		return false;
	}
}
