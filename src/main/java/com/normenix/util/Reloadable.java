package com.normenix.util;

/**
 *
 * This abstract class shall be inherited by subclass in order to control
 * whether it has been reloaded or not. The subclass itself shall decide
 * when it has expired, and expire itself by calling setExpired().
 *
 */
public abstract class Reloadable
{
	private volatile boolean expired = false;

	public static boolean reloadEnabled;

	public static boolean toggled;

	/**
	 * Return true if it has been expired.
	 *
	 * @return boolean
	 */
	public final boolean isExpired()
	{
		return expired;
	}

	public final void setExpired()
	{
		expired = true;
	}

	protected abstract void init();

	public final void reload()
	{
		init();
		expired = false;
	}
}
