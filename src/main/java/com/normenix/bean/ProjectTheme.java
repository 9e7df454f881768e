/*
 * Holds a project's optional logo and CSS. Blank values are stored as null, and the getters then
 * fall back to a value built by xorWithKeyCycle. A shared default theme has no project and is
 * never saved.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectThemeEntity;

public class ProjectTheme
{
	private String project;
	private String logo;
	private String css;
	
	/**
	 * Its project is null, so save does nothing for it.
	 */
	private static ProjectTheme defaultTheme = new ProjectTheme(null);
	
	public static ProjectTheme getDefault()
	{
		return defaultTheme;
	}
	
	public ProjectTheme(String project)
	{
		this.project = project;
	}

	public String getProject()
	{
		return project;
	}

	public String getLogo()
	{
		return logo!=null?logo:xorWithKeyCycle("");
	}

	public String getCss()
	{
		return css!=null?css:xorWithKeyCycle("");
	}

	public void setLogo(String logo)
	{
		int u=Project.controlMode;
		String val;
		// With controlMode 0, null is kept as null and a value that is empty after trimming
		// becomes null; any other value is stored untrimmed. For example, " " gives null, while "
		// a.png " is kept with its spaces. setCss follows the same rule.
		if(u==0)
		{
			if(logo==null)
			{
				this.logo = logo;
				return;
			}
			val = logo.trim();
		}
		else
		{
			val = logo;
		}
		if(val.length()==0)
		{
			this.logo = null;
			if(u==0)return;
		}
		this.logo = logo;
	}

	public void setCss(String css)
	{
		int u=Project.controlMode;
		String val;
		if(u==0)
		{
			if(css==null)
			{
				this.css = css;
				return;
			}
			val = css.trim();
		}
		else
			val=css;
		if(val.length()==0)
		{
			this.css = null;
			if(u==0)return;
		}
		this.css = css;
	}
	
	public void save() throws DBException
	{
		// Themes without a project, such as the default one, are never written to the database.
		if(project!=null)
		{
			ProjectThemeEntity.save(this);
		}
	}
	
	private static String xorWithKeyCycle(String s)
	{
		// xor each char with a key that cycles over five values
		char[] chars = s.toCharArray();
		int charLen = chars.length;
		boolean b=true;
		for(int i=0; b?true:i<charLen; i++)
		{
			b=false;
			int xorVal;
			int i2 = i;
			char[] cs = chars;
			switch(i%5)
			{
				case 0: xorVal=0x1D; break;
				case 1: xorVal=0x45; break;
				case 2: xorVal=0x6B; break;
				case 3: xorVal=0x4B; break;
				default: xorVal=0x2F;
			}
			cs[i2] = (char)(cs[i2]^xorVal);
		}
		return new String(chars);
	}
}
