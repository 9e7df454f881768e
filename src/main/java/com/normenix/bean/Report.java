/*
 * Abstract base for count reports owned by a person. It holds the names of one or two axes, an
 * optional project list and a filter, and delegates loading to ReportEntity. Subclasses supply the
 * count storage through the abstract one- and two-axis accessors.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ReportEntity;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

public abstract class Report implements Serializable {
    
    private Person person;
    /**
     * When this list is non-empty, getProjectNames joins its texts instead of using the person's
     * project name.
     */
    private Field projectList;
    private String xName;
    private String yName;
    private Filter filter;
    
    /**
     * yName stays null for one-axis reports.
     */
    public Report(Person person, String xName)
    {
		this.person = person;
		this.xName = xName;
    } 
    
    public Report(Person person, String xName, String yName)
    {
		this(person, xName);
		this.yName = yName;
    } 
    
    public void load() throws DBException
    {
		ReportEntity.load(this);
    } 
    
    public void load(Date start, Date end) throws DBException
    {
		// Same as load() but bounded by the start and end dates.
		ReportEntity.load(this, start, end);
    } 
    
    public Person getPerson()
    {
		return this.person;
    } 
    
    public Project getProject()
    {
		// Looked up through the person on every call rather than stored.
		return this.person.getProject();
    } 
    
    public String getXName()
    {
		return xName;
    } 
    
    public String getYName()
    {
		return yName;
    } 
    
    public Field getProjectList()
    {
		return this.projectList;
    } 
    
    public void setProjectList(Field projectList)
    {
		this.projectList = projectList;
    } 
    
    public String getProjectNames()
    { 
	if (projectList != null && !projectList.isEmpty())
	{
	    // Joins the list's texts with a fixed separator.
	    return StringUtil.makeString(projectList.getText(), decryptString(""));
	}
	
	Project temp = getProject();
	
	String name = temp.getName();
	return (name);
    }
    
    public Filter getFilter()
    {
	return filter;
    } 
    
    public void setFilter(Filter filter)
    {
	this.filter = filter;
    } 
    
    public abstract boolean isEmpty();
    
    public abstract Field getXField();
    
    public abstract Field getYField();
    
    /**
     * One-axis count, keyed by the x value only.
     */
    public abstract int getCount(String x);
    
    public abstract void setCount(String x, int count);
    
    /**
     * Two-axis count, keyed by the x and y values.
     */
    public abstract int getCount(String x, String y);
    
    public abstract void setCount(String x, String y, int count);
    
    /**
     * True when the field's name matches either of two fixed names, ignoring case, or when the
     * field marks itself as a user field.
     */
    protected boolean isUserField(Field field)
    { 
	boolean matches = decryptString("").equalsIgnoreCase(field.getName());
	
	return (matches || 
		(decryptString("")).equalsIgnoreCase(field.getName())
		|| field.isUserField());
    }
    
    /**
     * Same rolling five-key XOR as in ReminderTimerTask, but with different key values.
     */
    private static String decryptString(String encoded)
    {
        char[] byteArray = encoded.toCharArray();
        int arrayLength = byteArray.length;
        int i = 0;
        
        // XOR each character with a five-value rolling key
        do
        {
            int key;
            
            switch (i % 5)
            {
                case 0: key = 0x6C; break;
                case 1: key = 0x6E; break;
                case 2: key = 0x4E; break;
                case 3: key = 0x0F; break;
                
                default: key = 0x58; break;
            }
            
            byteArray[i] = (char)(byteArray[i] ^ key);
            i++;
        } while (i < arrayLength);
        
        String decoded = new String(byteArray);
        return decoded;
    }
}
