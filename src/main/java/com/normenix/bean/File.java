package com.normenix.bean;

import java.io.Serializable;

/**
 * A file attached to an issue: its name, content type and content, or, where only listed,
 * its name with its sequence number or length.
 */
public class File implements Serializable
{
	private final String name;
	private String type;
	private byte[] content;
	private int length;

	public File(String name, String type, byte[] content)
	{
		this.name = name;
		this.type = type;
		this.content = content;
		// The length follows the content; without content it is 0.
		this.length = content == null ? 0 : content.length;
	}

	/** A listed file: the number is its sequence number, or its length where it is saved. */
	public File(String name, int number)
	{
		this.name = name;
		// A listed file has no type or content.
		this.length = number;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public byte[] getContent()
	{
		return content;
	}

	public int getLength()
	{
		return length;
	}

	/** The size in kilobytes, rounded up. */
	public String getKb()
	{
		// 0 bytes give 0, 1 to 1024 give 1, and 1025 gives 2.
		return String.valueOf((length + 1023) / 1024);
	}
}
