/*
 * Keeps an in-memory cache of users, split into an active map and a deactivated map, both keyed by
 * username. The cache is a single shared instance. It is filled by handing itself to
 * PersonsEntity.load, and refilled by getInstance whenever it has expired. A failed load leaves it
 * marked expired, so the next getInstance call tries again. Most lookups first check active users,
 * by exact key and then ignoring case, and some then fall back to an exact-key lookup among
 * deactivated users. obtainBase moves a record between the two maps, so add keeps each username in
 * at most one of them.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonsEntity;
import com.normenix.util.MaskingUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Persons extends Reloadable
{
	/**
	 * Active users keyed by username exactly as it was added; the case-insensitive lookups scan
	 * these keys.
	 */
	private Map activeUsers;
	private Map deactivatedUsers;
	/**
	 * Set by init and read by getInstance after a reload, to decide whether to mark the cache
	 * expired again.
	 */
	private boolean loadFailed;
	
	private static final Persons instance = new Persons();
	
	private Persons()
	{
		init();
	}
	
	protected void init()
	{
		// The maps are cleared and reused rather than replaced, so a reload starts from empty
		// before the loader refills them.
		if(activeUsers==null)
		{
			activeUsers = new HashMap();
		}
		else
		{
			activeUsers.clear();
		}
		if(deactivatedUsers==null)
		{
			deactivatedUsers = new HashMap();
		}
		else
		{
			deactivatedUsers.clear();
		}
		try
		{
			// The loader gets this instance so it can fill both maps, which happens while the maps
			// are empty.
			PersonsEntity.load(this);
			loadFailed = false;
		}
		catch (DBException e)
		{
			Log.error(e);
			// the users are not known: load them again on the next call
			loadFailed = true;
			setExpired();
		}
	}
	
	public static final Persons getInstance()
	{
		// Double-checked: the second isExpired test inside the lock stops a thread that waited for
		// the lock from reloading a cache another thread has just refreshed.
		if(instance.isExpired())
		{
			synchronized (instance)
			{
				if (instance.isExpired())
				{
					instance.reload();
					// Reloading may clear the expiry, so a failed load sets it again and the next
					// caller retries instead of using the empty maps.
					if (instance.loadFailed)
						instance.setExpired();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Only marks the cache; the actual reload happens on the next getInstance call.
	 */
	public static void invalidate()
	{
		instance.setExpired();
	}
	
	/**
	 * obtainBase first places the record in the map that matches active, reusing an existing
	 * record from the other map. For example, if "bob" is active and this runs with active false,
	 * the same object moves to the deactivated map before its fields are overwritten.
	 */
	public void add(int id, String username, String email, String fullname, String euid, String group, boolean active, String salt)
	{
		PersonBase pb = obtainBase(username, active);
		pb.setId(id);
		pb.setEmail(email);
		pb.setFullname(fullname);
		pb.setEuid(euid);
		pb.setGroup(group);
		pb.setActive(active);
		
		pb.setSalt(salt);
	}
	
	public void add(PersonBase p)
	{
		add(p.getId(), p.getUsername(), p.getEmail(), p.getFullname(), p.getEuid(), groupOf(p), p.isActive(), p.getSalt());
	}
	
	/**
	 * Matches the exact key only, active map first; returns the removed user's id, or 0 when
	 * neither map has the username.
	 */
	public synchronized int remove(String username)
	{
		PersonBase pb = (PersonBase)activeUsers.remove(username);
		if(pb==null)
		{
			pb = (PersonBase)deactivatedUsers.remove(username);
		}
		if(pb!=null)
		{
			return pb.getId();
		}
		return 0; 
	}
	
	/**
	 * Active users match ignoring case, while deactivated users match only by exact key; null when
	 * both miss.
	 */
	public String getSalt(String username)
	{
		PersonBase pb = findBase(username);
		if (pb == null) 
		{
			pb = (PersonBase)deactivatedUsers.get(username);
		}
		return pb != null ? pb.getSalt() : null;
	}
	
	public void updateSalt(String username, String salt)
	{
		PersonBase pb = findBase(username);
		if (pb == null) 
		{
			pb = (PersonBase)deactivatedUsers.get(username);
		}
		if (pb != null)
		{
			pb.setSalt(salt);
		}
	}
	
	public void update(PersonBase p)
	{
		updateDetails(p.getUsername(), p.getEmail(), p.getFullname(), p.getEuid(), groupOf(p));
	}
	
	/**
	 * Finds only active users, so details of a deactivated or unknown user are not changed; id,
	 * active flag and salt are left as they are.
	 */
	private void updateDetails(String username, String email, String fullname, String euid, String group)
	{
		PersonBase pb = findBase(username);
		if(pb!=null)
		{
			pb.setEmail(email);
			pb.setFullname(fullname);
			pb.setEuid(euid);
			pb.setGroup(group);
		}
	}
	
	/**
	 * Returns 0 when the username is in neither map.
	 */
	public int getPersonId(String username)
	{
		PersonBase pb = findBase(username);
		if (pb == null) 
		{
			pb = (PersonBase)deactivatedUsers.get(username);
		}
		return pb != null ? pb.getId() : 0;
	}
	
	public Person getPersonWithDeactivated(String username)
	{
		PersonBase pb = findBase(username);
		if (pb == null) 
		{
			pb = (PersonBase)deactivatedUsers.get(username);
		}
		// A record whose id is still 0 is treated as absent and yields null.
		if (pb != null && pb.getId() != 0)
		{
			Person p = new Person();
			p.setId(pb.getId());
			p.setEmail(pb.getEmail());
			p.setFullname(pb.getFullname());
			p.setGroup(pb.getGroup());
			p.setActive(pb.isActive());
			p.setSalt(pb.getSalt());
			return p;
		}
		return null;
	}
	
	public boolean contains(String username)
	{
		return contains(username, false);
	}
	
	/**
	 * Tries the exact key, then scans active usernames ignoring case and, when checkEuid is set,
	 * each user's euid too. For example, "ALICE" matches a stored "alice". Deactivated users never
	 * match.
	 */
	public synchronized boolean contains(String username, boolean checkEuid)
	{
		boolean bln = activeUsers.containsKey(username);
		if(!bln&&username!=null)
		{
			for(Iterator it=getUsernames().iterator(); it.hasNext();)
			{
				String _username = (String)it.next();
				if(username.equalsIgnoreCase(_username))
				{
					bln = true;
					break;
				}
				if(checkEuid && username.equalsIgnoreCase(((PersonBase)activeUsers.get(_username)).getEuid()))
				{
					bln = true;
					break;
				}
			}
		}
		return bln;
	}

	public synchronized boolean contains(Person p)
	{
		int u=Project.controlMode;
		
		boolean bln;
		String username = p.getUsername();
		bln = activeUsers.containsKey(username);
		// With controlMode 0, a miss on the exact key falls back to a case-insensitive username
		// scan, and then to an euid scan.
		if(u==0&&!bln&&username!=null)
		{
			for(Iterator it=getUsernames().iterator(); it.hasNext();)
			{
				bln = username.equalsIgnoreCase((String)it.next());
				if(u!=0||u==0&&(bln))break;
			}
		}
		if(u==0&&!bln&&username!=null)
		{
			for(Iterator it=getUsernames().iterator(); it.hasNext();)
			{
				String pusername = (String)it.next();
				bln = username.equalsIgnoreCase(((PersonBase)activeUsers.get(pusername)).getEuid());
				if(u!=0)break;
				if(u==0&&bln)
				{
					// On an euid match, the caller's Person gets the stored username, so later
					// lookups use the cached key.
					p.setUsername(pusername);
					break;
				}
			}
		}
		return bln;
	}
	
	public boolean isDeactivatedUser(String username)
	{
		// Exact key only, with no case-insensitive fallback.
		return findDeactivated(username) != null;
	}
	
	public boolean isAliasUser(String username)
	{
		PersonBase pb = findBase(username);
		return pb != null ? pb.isAlias() : false;
	}
	
	public String getEmail(String username)
	{
		PersonBase pb = findBase(username);
		return pb!=null ? pb.getEmail() : null;
	}
	
	public String getFullname(String username)
	{
		PersonBase pb = findBase(username);
		if(pb == null)
		{
			pb = findDeactivated(username);
		}
		// Unknown users get MaskingUtil.maskEmail of the username instead of null; the two display
		// methods below do the same.
		return pb!=null ? pb.getFullname() : MaskingUtil.maskEmail(username);
	}
	
	public String getDisplay(String username)
	{
		PersonBase pb = findBase(username);
		if(pb == null)
		{
			pb = findDeactivated(username);
		}
		return pb!=null ? pb.getDisplay() : MaskingUtil.maskEmail(username);
	}
	
	public String getDisplay2(String username)
	{
		PersonBase pb = findBase(username);
		if(pb == null)
		{
			pb = findDeactivated(username);
		}
		return pb!=null ? pb.getDisplay2() : MaskingUtil.maskEmail(username);
	}
	
	public String getUsername(String username)
	{
		PersonBase pb = findBase(username);
		return pb!=null ? pb.getUsername() : null;
	}
	
	protected String getGroup(String username)
	{
		PersonBase pb = findBase(username);
		return pb!=null ? pb.getGroup() : null;
	}
	
	private String groupOf(PersonBase p)
	{
		return p.getGroup();
	}

	/**
	 * Returns the live key view of the active map, not a copy, so removing from it removes the
	 * user; the synchronized methods iterate it under this object's lock.
	 */
	public Set getUsernames()
	{
		return activeUsers.keySet();
	}
	
	public Set getUsernames2()
	{
		return deactivatedUsers.keySet();
	}
	
	/**
	 * Maps each group to the comma-and-space separated names of its active users, for example "qa"
	 * to "alice, bob", in HashMap iteration order. Users whose group is null are left out.
	 */
	public synchronized Map getUserGroups()
	{
		Map ug = new HashMap();
		Set usernames = getUsernames();
		String group, existing, username;
		for(Iterator it=usernames.iterator(); it.hasNext();)
		{
			username = (String)it.next();
			group = getGroup(username);
			if(group!=null)
			{
				if((existing = (String)ug.get(group))==null)
					ug.put(group, username);
				else
					ug.put(group, new StringBuffer(existing).append(',').append(' ').append(username).toString());
			}
		}
		return ug;
	}
	
	/**
	 * Maps each active user in the group to the user's display text; group is compared with
	 * equals, so a null group matches nobody.
	 */
	public synchronized Map getUsersOfGroup(final String group)
	{
		Map users = new HashMap();
		Set usernames = getUsernames();
		String g, username;
		for(Iterator it=usernames.iterator(); it.hasNext();)
		{
			username = (String)it.next();
			g = getGroup(username);
			if(g!=null && g.equals(group))
			{
				users.put(username, getDisplay(username));
			}
		}
		return users;
	}
	
	public synchronized Map getUserFullnamesOfGroup(final String group)
	{
		Map users = new HashMap();
		Set usernames = getUsernames();
		String g, username;
		for(Iterator it=usernames.iterator(); it.hasNext();)
		{
			username = (String)it.next();
			g = getGroup(username);
			if(g!=null && g.equals(group))
			{
				users.put(username, getFullname(username));
			}
		}
		return users;
	}
	
	/**
	 * Tries the exact key, then does a linear case-insensitive scan. If several keys differ only
	 * by case, the first one in iteration order wins.
	 */
	private synchronized PersonBase findBase(String username)
	{
		PersonBase bp = (PersonBase)activeUsers.get(username);
		if(bp==null&&username!=null)
		{
			for(Iterator it=getUsernames().iterator(); it.hasNext();)
			{
				String _username = (String)it.next();
				if(username.equalsIgnoreCase(_username))
				{
					bp = (PersonBase)activeUsers.get(_username);
					break;
				}
			}
		}
		return bp;
	}
	
	private PersonBase findDeactivated(String username)
	{
		return (PersonBase)deactivatedUsers.get(username);
	}
	
	/**
	 * Creates a new record only when the username is absent from the other map; otherwise the
	 * existing object and its fields move across.
	 */
	private synchronized PersonBase obtainBase(String username, boolean active)
	{
		PersonBase bp = null;
		if(active)
		{
			bp = (PersonBase)deactivatedUsers.remove(username);
			if(bp == null)
			{
				bp = new PersonBase(username);
			}
			activeUsers.put(username, bp);
		}
		else
		{
			bp = (PersonBase)activeUsers.remove(username);
			if(bp == null)
			{
				bp = new PersonBase(username);
			}
			deactivatedUsers.put(username, bp);
		}
		return bp;
	}
}
