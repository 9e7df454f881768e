package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonsEntity;
import com.normenix.security.Login;
import com.normenix.security.MD5;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The signed-in user: its own data, kept through PersonsEntity, its password hashed with its
 * salt, the projects it may use with its roles and access codes there, and its session state
 * (the current project, query, stored queries and reports).
 */
public class Person extends PersonBase implements Login
{
	/**
	 * Holds the hash made by hashPassword, never the plain text.
	 */
	private String password;
	private String signature;
	private String browseMode;
	private String defaultProjectId;
	private Date timestamp;
	private boolean authenticated;
	private Project project;
	private DynamicField projectList;
	private Query query;
	private DynamicField storedQuery = new DynamicField();
	private DynamicField storedReport = new DynamicField();

	public Person()
	{
	}

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getBrowseMode() { return browseMode; }
	public void setBrowseMode(String browseMode) { this.browseMode = browseMode; }
	public String getDefaultProjectId() { return defaultProjectId; }
	public void setDefaultProject(String projectId) { defaultProjectId = projectId; }
	public Date getTimestamp() { return timestamp; }
	public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
	public boolean isAuthenticated() { return authenticated; }
	public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
	public Query getQuery() { return query; }
	public void setQuery(Query query) { this.query = query; }
	public DynamicField getStoredQuery() { return storedQuery; }
	public DynamicField getStoredReport() { return storedReport; }
	public Project getProject() { return project; }
	public void setProject(Project project) { this.project = project; }

	public String getProjectId()
	{
		return project == null ? null : project.getId();
	}

	/** Hashes the password with a new salt and keeps the hash. */
	public void hashPassword(String plain)
	{
		// A new salt on every call, so the same password gives a different hash each time; salt
		// and hash have to be stored together, as updatePassword does.
		setSalt(SecureRandomGenerator.get());
		password = MD5.hash(plain, getSalt());
	}

	/** Signs the user in where the password matches the stored hash, and loads its projects. */
	public void login(String user, String token) throws Exception
	{
		// The username is set before PersonsEntity.load, which is given this object to fill.
		setUsername(user);
		PersonsEntity.load(this);
		// A zero id, an inactive user or no stored hash each refuse the sign-in; the token is
		// hashed with the stored salt and compared with the stored hash.
		authenticated = getId() != 0 && isActive() && password != null
			&& password.equals(MD5.hash(token, getSalt()));
		// The project list is loaded only on success; a failed sign-in keeps whatever list was
		// there.
		if (authenticated)
			loadProjectList();
	}

	public boolean isAdmin()
	{
		return Group.isAdmin(getGroup());
	}

	public boolean isProjectAdmin()
	{
		return isAdmin() || Group.isProjectAdmin(getGroup());
	}

	public boolean isProjectAdmin(Project p)
	{
		// A project administrator counts only for projects whose access holds its username; p must
		// not be null.
		return isAdmin() || (Group.isProjectAdmin(getGroup()) && p.getAccess().hasAccess(getUsername()));
	}

	/** The system administrator manages everything, a project administrator its projects. */
	public Admin getAdmin()
	{
		if (isAdmin())
			return new SystemAdmin();
		// Null for users who are neither kind of administrator.
		return isProjectAdmin() ? new ProjectAdmin(this) : null;
	}

	/** The projects the user has access to, by id with their names. */
	public void loadProjectList() throws InfoException
	{
		DynamicField list = new DynamicField();
		// A new SystemAdmin on each call, so the list reflects the projects as stored now.
		for (Iterator i = new SystemAdmin().getProjectIds().iterator(); i.hasNext();)
		{
			Project p = Project.getInstance((String) i.next());
			// Inactive projects are left out even for the administrator; public projects are
			// listed for every user.
			if (p != null && p.isActive() && (isAdmin() || hasAccess(p)))
				list.add(p.getId(), p.getName());
		}
		// Replaced only once the loop is done, so an exception from it keeps the previous list.
		projectList = list;
	}

	private boolean hasAccess(Project p)
	{
		return p.getAccess().hasAccess(getUsername()) || p.isPublic();
	}

	public DynamicField getProjectList()
	{
		return projectList;
	}

	public void setProjectList(DynamicField projectList)
	{
		this.projectList = projectList;
	}

	public boolean containsProject(String projectId)
	{
		return projectList != null && projectList.contains(projectId);
	}

	/** Makes the project current where the user may use it; null where it may not. */
	public Project switchProject(String projectId) throws InfoException
	{
		// The administrator may switch to any project, also one missing from its list.
		if (projectId == null || !(isAdmin() || containsProject(projectId)))
			return null;
		Project p = Project.getInstance(projectId);
		// A project that is not persisted is refused.
		if (p == null || !p.isPersisted())
			return null;
		project = p;
		// The query belonged to the previous project, so it is dropped.
		query = null;
		return p;
	}

	/** The user's groups in the current project. */
	public Set getRoles()
	{
		return getRoles(project);
	}

	public Set getRoles(Project p)
	{
		// Without a project the user's own group stands for its roles; the set is empty where
		// there is none.
		if (p == null)
		{
			Set set = new HashSet();
			if (getGroup() != null)
				set.add(getGroup());
			return set;
		}
		return Group.getGroup(p, getUsername());
	}

	public String getAccessCode()
	{
		return getAccessCode(project);
	}

	/** The user's own access code in the project, or that of one of its groups. */
	public String getAccessCode(Project p)
	{
		if (p == null)
			return null;
		Access access = p.getAccess();
		String code = access.getCodeOfUser(getUsername());
		// The user's own code wins; else the first group, in the set's iteration order, that has a
		// code.
		for (Iterator i = getRoles(p).iterator(); code == null && i.hasNext();)
			code = access.getAccessCodeOfGroup((String) i.next());
		return code;
	}

	/** An action is allowed where the access code holds it; the administrator may do all. */
	public boolean isAllowed(String action)
	{
		String code = getAccessCode();
		// A substring test: code "rw" allows "r", "w" and "rw".
		return isAdmin() || (code != null && action != null && code.indexOf(action) != -1);
	}

	/** Guests may only read. */
	public boolean canEdit()
	{
		return !Group.getInstance().isGuest(getRoles());
	}

	public boolean viewAllowed(int issueId)
	{
		return isAdmin() || (project != null && (project.isPublic() || getAccessCode() != null));
	}

	public boolean saveAllowed(int issueId)
	{
		return isAdmin() || (project != null && canEdit()
			&& Permission.saveAllowed(project, issueId, getUsername(), getRoles()));
	}

	/** The users of the current project who share one of the user's groups there. */
	public Set getGroupedUsers()
	{
		Set users = new TreeSet();
		if (project == null)
			return users;
		Set roles = getRoles();
		for (Iterator i = project.getAccess().getAllUsernames().iterator(); i.hasNext();)
		{
			String username = (String) i.next();
			Set groups = Group.getGroup(project, username);
			// Any group shared with the user is enough; the user itself is included where it has a
			// group in the project.
			groups.retainAll(roles);
			if (!groups.isEmpty())
				users.add(username);
		}
		return users;
	}

	/** False where the user has been removed or deactivated since it signed in. */
	public boolean doSync()
	{
		Persons persons = Persons.getInstance();
		return persons.contains(getUsername()) && !persons.isDeactivatedUser(getUsername());
	}

	public void save() throws DBException, InfoException
	{
		PersonsEntity.save(this);
	}

	public void delete() throws DBException, InfoException
	{
		PersonsEntity.delete(getUsername());
	}

	public static void delete(String username) throws DBException, InfoException
	{
		PersonsEntity.delete(username);
	}

	public void updatePassword(String plain) throws DBException, InfoException
	{
		// A new salt and hash, then both saved in one save.
		hashPassword(plain);
		save();
	}

	public void updateStatus() throws DBException, InfoException
	{
		save();
	}

	/** Keeps the time of the user's last access; a failure to store it is logged. */
	public void saveTimestamp(Date date)
	{
		// The time is kept in memory even where saving it fails, and the failure is not thrown.
		timestamp = date;
		try
		{
			save();
		}
		catch (Exception e)
		{
			Log.error(e);
		}
	}
}
