package com.normenix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Utility class to do higher level File I/O and manipulation functions like cp, mv, rm, etc.
 * utility class.
 */
public class FileUtil {
	public static InputStream getInputStream(String path) throws IOException {
		InputStream in = ClassLoaderUtil.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			String etcFolder = SystemProperties.getProperty(decode(""));
			if (etcFolder != null && (new File(etcFolder)).exists()) {
				try {
					in = new FileInputStream(new File(etcFolder, path));
				} catch(IOException e) {
				}
			}
		}
		if (in == null) {
			throw new IOException(decode("") + path);
		}
		
		return in;
	}
	
	/**
	 * Read a java resource file and return its contents as a byte array.
	 * @param path java resource path.
	 * @return resource file contents as a byte array
	 * @throws IOException
	 */
	public static byte[] read(String path) throws IOException {
		InputStream in = null;
		try {
			in = getInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			byte[] byteArray = out.toByteArray();
			
			return byteArray;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * Read a java resource file and return its contents as a string.
	 * @param path java resource path.
	 * @param charset to use
	 * @return resource file contents as a string
	 * @throws IOException
	 */
	public static String read(String path, String charset) throws IOException {
		InputStream in = null;
		try {
			in = getInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			byte[] byteArray = out.toByteArray();
			
			if (charset != null) {
				return new String(byteArray, charset);
			} else {
				return new String(byteArray);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	public static void cp(String sourcePath, String toPath) throws IOException {
		File source = new File(sourcePath);
		File destination = new File(toPath);
		
		if (!source.exists()) {
			throw new IOException(new StringBuffer(decode("")).insert(18, sourcePath).toString());
		}
		
		String sourcePathValue = source.getAbsolutePath();
		String toPathValue = destination.getAbsolutePath();
		
		// a copy onto itself, into itself or into a folder that holds it is skipped
		if (toPathValue.equals(sourcePathValue) || toPathValue.startsWith(sourcePathValue + File.separator)) {
			return;
		}
		if (sourcePathValue.startsWith(toPathValue + File.separator)) {
			return;
		}
	
		if (source.isFile()) {
			copyFile(source, destination);
			return;
		}
		if (!destination.exists()) {
			destination.mkdirs();
		} else if (destination.isFile()) {
			if (!destination.delete()) {
				throw new IOException(new StringBuffer(decode("")).insert(0, toPathValue).toString());
			} else {
				destination.mkdir();
			}
		}
		
		File[] files = source.listFiles();
		for (int i = 0; i < files.length; i++) {
			File subFile = files[i];
			if (subFile.isFile()) {
				copyFile(subFile, destination);
				continue;
			}
			String dirName = subFile.getName();
			if (!sourcePath.endsWith(File.separator)) {
				sourcePath += File.separator;
			}
			if (!toPath.endsWith(File.separator)) {
				toPath += File.separator;
			}			
			String sourceDir = sourcePath + dirName;
			String toDir = toPath + dirName;
			cp(sourceDir, toDir);
		}
	}	
	
	private static void copyFile(File source, File destination) throws IOException {
		if (!source.exists() || !source.isFile()) {
			throw new IOException(new StringBuffer(decode("")).insert(5, source.getPath()).toString());
		}
		if (destination.exists()) {
			if (destination.isFile()) {
				if (!destination.delete()) {
					throw new IOException(new StringBuffer(decode("")).insert(5, destination.getPath()).toString());
				}
			} else {
				String fileName = source.getName();
				destination = new File(destination, fileName);
				if (destination.exists()) {
					rm(destination);
				}
			}
		}
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(destination);
		copy(in, out);
	}

	public static void mv(String fromPath, String toPath) throws IOException {
		File source = new File(fromPath);
		if (!source.exists()) {
			throw new IOException(new StringBuffer(decode("")).insert(5, fromPath).toString());
		}
		File destination = new File(toPath);
		if (destination.exists()) {
			if (rm(destination) || !destination.exists()) {
				Files.move(source.toPath(), destination.toPath());
			} else {
				throw new IOException(new StringBuffer(decode("")).insert(5, toPath).toString());
			}
		} else {
			Files.move(source.toPath(), destination.toPath());
		}
	}
	
	public static boolean rm(String path) {
		return rm(new File(path));
	}
	
	public static boolean rm(File file) {
		if (!file.exists()) {
			return false;
		}
		if (file.isFile()) {
			return file.delete();
		}
		File[] subFiles = file.listFiles();
		if (subFiles.length == 0) {
			return file.delete();
		}
		for (int i = 0; i < subFiles.length; i++) {
			if (!rm(subFiles[i])) {
				return false;
			}
		}
		return file.delete();
	}
	
	/**
	 * Write an array of string data into the file.
	 * Make sure to delete the file before copying what's in it.
	 * @param text source text lines.
	 * @param file file destination.	 
	 */
	public static void copyTextArrayToFile(String[] text, String file, String charset) throws IOException {
		rm(file);
		BufferedOutputStream out = null;
		byte[] newLineBytes = System.getProperty(decode("")).getBytes();
		try {
			if (charset == null) {
				charset = decode("");
			}
			out = new BufferedOutputStream(new FileOutputStream(file));
			for (int i = 0; i < text.length; i++) {
				if (i > 0) {
					out.write(newLineBytes);
				}
				out.write(text[i].getBytes(charset));
			}
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Read a file and return array of string data.  Each independent line in the file
	 * is considered as one entry.
	 * @param file file source.
	 * @return text array.	 
	 */
	public static String[] copyFileToTextArray(String file, String charset) throws IOException {
		if (charset == null) {
			charset = decode("");
		}
		String fileText = copyFileToString(file, charset);
		return StringUtil.makeLines(fileText);
	}

	/**
	 * Read a file and return text.
	 * @param file file source.
	 * @return text.	 
	 */
	public static String copyFileToString(String file, String charset) throws IOException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			
			if (charset != null) {
				return new String(buffer, charset);
			} else {
				return new String(buffer);
			}			
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * This is a foundational function that moves bytes from the source location
	 * to the destination location. Both streams are closed afterwards.
	 * @param in source location stream of bytes
	 * @param out destination location stream of bytes
	 * @throws IOException
	 */	
	public static void copy(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(in);
			int streamSize = 0;
			byte[] byteStream = new byte[1024];
			while ((streamSize = input.read(byteStream)) > -1) {
				out.write(byteStream, 0, streamSize);
				out.flush();
			}
		} finally {
			if (out != null) {
				out.close();
			}
			if (input != null) {
				input.close();
			}
		}
	}
	
	public static void copyToFile(byte[] data, File file, boolean append) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(data);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}	
	}
	
	public static URL toURL(File file) throws MalformedURLException {
		try {
			return file.toURI().toURL();
		} catch(LinkageError e) {
			return file.toURL();
		}
	}

	/**
	 * Decodes a string literal by XOR-ing each character with a five-value key cycle.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 45;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
