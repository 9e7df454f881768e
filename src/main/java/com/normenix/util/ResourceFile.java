package com.normenix.util;

import java.io.File;
import java.net.URLDecoder;

/**
 * Wrap search for resource file from project.
 */
public class ResourceFile
{
	public static String getPath(String path)
	{
 	 	String filePath;
 	 	try
 	 	{
	 	 	// decode the escapes of the resource URL's file part
 	 	 	filePath = URLDecoder.decode(ClassLoaderUtil.getClassLoader().getResource(path).getFile());
 	 	}
 	 	catch (Exception e)
 	 	{
 	 		// resource missing or not decodable
 	 		filePath = null;
 	 	}
 	 	return filePath;
	}

	public static File getFile(String path)
	{
		path = getPath(path);
		return path != null ? new File(path) : null;
	}
}
