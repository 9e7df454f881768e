/*
 * Application-wide settings, read once from SystemProperties in the static initializer when the
 * class loads. The getters return these cached values, so later property changes are not seen.
 * getHome instead resolves a directory from a resource file each time it is called.
 */
package com.normenix.bean;

import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

public
class AppContext
{
	public static
	String getHome()
	{
		// Returns the path three levels above the resource file, so /a/b/c/d/file gives /a/b. Any
		// exception, including a missing parent, is swallowed and yields null.
		String home = null;
		try
		{
			home = ResourceFile.getFile(decryptString("")).
				getParentFile().getParentFile().getParent();
		}
		catch(Exception excp)
		{
		}
		return(home);
	}

	public static
	boolean getEnableForgotPassword()
	{
		return(enableForgotPassword);
	}

	public static
	boolean getEnableNewUserRegister()
	{
		return(enableNewUserRegister);
	}

	public static
	boolean getEnableCaptcha()
	{
		return(enableCaptcha);
	}

	public static
	boolean getEnableGuestPrefs()
	{
		return(enableGuestPrefs);
	}

	public static
	boolean getEnablePageOverflow()
	{
		return(enablePageOverflow);
	}

	public static
	boolean getEnableLogDownload()
	{
		return(enableLogDownload);
	}

	public static
	boolean getEnableBccMail()
	{
		return(enableBccMail);
	}

	public static
	int getAccountLockoutThreshold()
	{
		return(accountLockoutThreshold);
	}

	public static
	int getAccountLockoutDuration()
	{
		return(accountLockoutDuration);
	}

	/**
	 * Lockout counts as enabled only for a positive threshold, so the default of 0, or a negative
	 * value, disables it.
	 */
	public static
	boolean getEnableAccountLockout()
	{
		return(accountLockoutThreshold > 0 ? true : false);
	}

	private static boolean enableForgotPassword;
	private static boolean enableNewUserRegister;
	private static boolean enableCaptcha;
	private static boolean enableGuestPrefs;
	private static boolean enablePageOverflow;
	private static boolean enableLogDownload;
	private static boolean enableBccMail;
	/**
	 * Held in milliseconds, so a configured 15 becomes 900000.
	 */
	private static int accountLockoutDuration;
	private static int accountLockoutThreshold;

	/**
	 * Forgot-password and log download default to on, the other flags default to off, and both
	 * lockout numbers default to 0.
	 */
	static
	{
		enableForgotPassword = SystemProperties.getPropertyAsBoolean(
			decryptString(""), true);
		enableNewUserRegister = SystemProperties.getPropertyAsBoolean(
			decryptString(""), false);
		enableCaptcha = SystemProperties.getPropertyAsBoolean(
			decryptString(""), false);
		enableGuestPrefs = SystemProperties.getPropertyAsBoolean(
			decryptString(""), false);
		enablePageOverflow = SystemProperties.getPropertyAsBoolean(
			decryptString(""), false);
		enableBccMail = SystemProperties.getPropertyAsBoolean(
			decryptString(""), false);
		enableLogDownload = SystemProperties.getPropertyAsBoolean(
			decryptString(""), true);
		accountLockoutThreshold = SystemProperties.getPropertyAsInteger(
			decryptString(""), 0);
		// configured in minutes, kept in milliseconds
		accountLockoutDuration = 60 * 1000 * SystemProperties.getPropertyAsInteger(
			decryptString(""), 0);
	}

	/**
	 * Same position-based XOR as in Admin, but with its own five constants.
	 */
	private static
	String decryptString(String str)
	{
		char chars[] = str.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			switch(i % 5)
			{
				case 0:	chars[i] ^= '\023'; break;
				case 1:	chars[i] ^= 'D'; break;
				case 2:	chars[i] ^= '*'; break;
				case 3:	chars[i] ^= '\017'; break;
				default:	chars[i] ^= '\n'; break;
			}
		}
		return new String(chars);
	}
}
