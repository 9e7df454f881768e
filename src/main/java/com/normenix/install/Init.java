/*
 * Works out the program's environment once per JVM and reads simple key=value resources. The first
 * constructor call runs loadEnvironment, which sets the shared static fields. An OS-related system
 * property decides whether unsupportedEnv is set. A resource file's location supplies parentDir
 * and home, which subclasses such as InstallMail use to build file paths. makePair and subclasses
 * read the public static state, and only state 0 gives the normal parsing and saving behaviour.
 */
package com.normenix.install;

import com.normenix.util.Reloadable;
import com.normenix.util.ResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Init
{
    /**
     * Each property is read once, at class initialization, under a name produced by decodeString.
     */
    static protected final String systemProperty1 = System.getProperty(decodeString(""));
    static protected final String systemProperty2 = System.getProperty(decodeString(""));
    static protected final String systemProperty3 = System.getProperty(decodeString(""));
    /**
     * If the resource file is /a/b/c/f, parentDir is /a/b/c and home is /a/b.
     */
    static protected String parentDir;
    static protected String home;
    static protected boolean unsupportedEnv = false;
    /**
     * Nothing shown assigns this, so subclasses pass null as the encoding to FileUtil.
     */
    static protected String encoding = null;

    /**
     * The guard is static, so only the first instance built loads the environment.
     */
    private static boolean initialized = false;
    public static int state;

    public Init()
    {
        if (!initialized)
        {
            loadEnvironment();
            initialized = true;
        }
    }

    public String getHome()
    {
        return home;
    }

    private void loadEnvironment()
    {
        final String os = System.getProperty(decodeString(""));
        // The message is printed only when the property is missing, but a missing value and a
        // value lacking the marker both set unsupportedEnv.
        if (os == null)
            System.out.println(decodeString(""));
        if ((os == null) || (os.toLowerCase().indexOf(decodeString("")) < 0))
            unsupportedEnv = true;

        // The file must sit at least two directories deep, or getParentFile returns null and the
        // home lookup throws NullPointerException.
        final File root = ResourceFile.getFile(decodeString(""));
        parentDir = root.getParent();
        home = root.getParentFile().getParent();
    }

    // Reads key=value lines from a classpath resource, skipping '#' and '!' comment lines.
    public Pair[] makePair(String filename) throws IOException
    {
        // State is read once, so a change during the read has no effect.
        final int reverse = Init.state;
        final InputStream inputstream = ClassLoader.getSystemResourceAsStream(filename);
        if (inputstream == null)
            throw new IOException(decodeString("") + filename);

        BufferedReader br = null;

        try
        {
            final ArrayList arraylist = new ArrayList();
            br = new BufferedReader(new InputStreamReader(inputstream));
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                // Blank lines pass this check, but they contain no '=' and are dropped.
                if (line.indexOf('#') == 0 || line.indexOf('!') == 0)
                    continue;
                if (reverse == 0)
                {
                    // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
                    // Spaces are kept, so "k = v" gives key "k " and value " v".
                    final int i = line.indexOf('=');
                    if (reverse == 0)
                    {
                        if ((i >= 0) || (reverse != 0))
                            arraylist.add(new Pair(line.substring(0, i), line.substring(i + 1)));
                        else if (reverse != 0)
                            Reloadable.reloadEnabled = !Reloadable.reloadEnabled;
                    }
                }
                // With a nonzero state the loop stops at the first line that is not a comment, and
                // the method returns an empty array.
                if (reverse != 0)
                    break;
            }

            return (Pair[]) arraylist.toArray(new Pair[0]);
        }
        finally
        {
            if (reverse == 0)
            {
                if (br != null)
                    br.close();
            }
            else
            {
                br.close();
            }
        }
    }
    
    // Reverses the XOR obfuscation applied to string literals.
    private static String decodeString(String cypher)
    {
    	// Each character is XORed with a key picked by index mod 5, cycling through 2, 119, 85, 38
    	// and 12. Index 5 reuses the key of index 0, and applying the method twice restores the
    	// input.
    	char cText[]=cypher.toCharArray();
    	int len=cText.length,subID=0;
    	// The flag starts false for the first pass, so index 0 is transformed before the bound
    	// check, and the method returns once subID reaches len.
    	boolean stateFlag=len>1;
		do {
			if(stateFlag)
			{
				if(subID < len)
				{
					stateFlag=false;
				}else
				{
					return new String(cText);
				}
			}
			cText[subID]= (char) (cText[subID] ^ ((subID%5)==0?2:((subID%5)==1?119:((subID%5)==2?85:((subID%5)==3?38:12)))));
			subID++;
			stateFlag=true;
		} while(len!=0);
		return (String)null;
	}
}
