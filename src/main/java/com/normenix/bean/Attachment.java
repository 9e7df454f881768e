package com.normenix.bean;

import com.normenix.util.FileNameEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files being attached to an issue form. Files added or removed since the last ok()
 * are undone by cancel().
 */
public class Attachment implements Serializable
{
	private Map files = new LinkedHashMap();
	private Map confirmed = new LinkedHashMap();

	public void add(File file)
	{
		// A file of the same name replaces the earlier one.
		files.put(file.getName(), file);
	}

	public void remove(String name)
	{
		files.remove(name);
	}

	public Collection getFiles()
	{
		return new ArrayList(files.values());
	}

	/** The size of all files in bytes. */
	public long getSize()
	{
		long size = 0;
		for (Iterator i = files.values().iterator(); i.hasNext();)
			size += ((File) i.next()).getLength();
		return size;
	}

	/** The name, with a counter before its extension where a file of that name is attached. */
	public String getUniqueFileName(String name)
	{
		return FileNameEncoder.getUniqueFileName(name, files);
	}

	public void ok()
	{
		// A copy, so later add and remove calls leave the confirmed files unchanged.
		confirmed = new LinkedHashMap(files);
	}

	public void cancel()
	{
		// Copied again, so cancel can be called more than once.
		files = new LinkedHashMap(confirmed);
	}
}
