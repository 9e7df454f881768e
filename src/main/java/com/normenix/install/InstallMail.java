/*
 * Edits the mail settings. The host, username, password and return address come from a properties
 * lookup, and the raw lines of a settings file under Init's parentDir are kept alongside them. The
 * implicit super() runs first, so parentDir is set before load builds the path. The setters clear
 * a static saved flag that all instances share. save then rewrites only the lines whose trimmed
 * text starts with a known prefix, and writes the whole array back to the same file.
 */
package com.normenix.install;

import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

public class InstallMail extends Init
{
    private String host;
    private String username;
    private String password;
    private String returnAddress;
    /**
     * Lines are kept in file order so save can replace entries in place and leave every other line
     * as it was.
     */
    private String[] lines;
    /**
     * This is an instance field and is always false when the constructor starts, so every new
     * instance reloads the settings.
     */
    private boolean initialized3 = false;
    /**
     * The flag is static, so saving through one instance also marks changes made through another
     * as saved.
     */
    private static boolean saved = false;

    public InstallMail() throws Exception
    {
        if (!initialized3)
        {
            load();
            initialized3 = true;
        }
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String value)
    {
        host = value;
        saved = false;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String value)
    {
        username = value;
        saved = false;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String value)
    {
        password = value;
        saved = false;
    }

    public String getReturn()
    {
        return returnAddress;
    }

    public void setReturn(String value)
    {
        returnAddress = value;
        saved = false;
    }

    // Rewrites the mail settings lines and stores the password encrypted.
    public void save() throws Exception
    {
        // With state 0, a save with no pending changes returns without touching the file.
        final int reverse = Init.state;
        if (reverse == 0)
            if (saved) return;

        final int start = (reverse == 0) ? 0 : (saved ? 1 : 0);
        for (int i = start; i < lines.length; i++)
        {
            String line = lines[i].trim();
            int idx = line.indexOf(decodeString4(""));
            // With a nonzero state only the first examined line is checked, saved takes the parity
            // of idx, and nothing is written.
            if (reverse != 0)
            {
                saved = (idx & 1) != 0;
                return;
            }
            // Prefixes are tested in the order host, return address, username, password, and the
            // first match replaces the line. Matching uses the trimmed text, so leading whitespace
            // is lost, and a null field is written as "null".
            if (reverse == 0 && idx == 0)
            {
                lines[i] = decodeString4("") + host;
            } else
            {
                if (reverse == 0)
                {
                    idx = line.indexOf(decodeString4(""));
                    if (reverse == 0 && idx == 0)
                    {
                        lines[i] = decodeString4("") + returnAddress;
                        continue;
                    }
                }
                if (reverse == 0)
                {
                    idx = line.indexOf(decodeString4(""));
                    if (reverse == 0 && idx == 0)
                    {
                        lines[i] = decodeString4("") + username;
                        continue;
                    }
                    idx = line.indexOf(decodeString4(""));
                }
                // Only SecureData's encrypted form of the password reaches the file.
                if (idx == 0)
                    lines[i] = decodeString4("") + new SecureData(password).getEncrypted();
            }
        }

        // Every line, changed or not, is written back to the same path before saved is set.
        FileUtil.copyTextArrayToFile(lines, parentDir + decodeString4(""), encoding);
        saved = true;
    }

    private void load() throws Exception
    {
        // The raw lines and the four values are read through separate calls, FileUtil and
        // PropertyLoader.
        lines = FileUtil.copyFileToTextArray(parentDir + decodeString4(""), encoding);
        final Properties properties = PropertyLoader.getProperties(decodeString4(""));
        host = properties.getProperty(decodeString4(""));
        username = properties.getProperty(decodeString4(""));
        // The password is kept exactly as getProperty returns it, and no decryption happens here.
        password = properties.getProperty(decodeString4(""));
        returnAddress = properties.getProperty(decodeString4(""));
    }

    // Reverses the XOR obfuscation applied to string literals.
    private static String decodeString4(String cypher)
    {
    	// Uses the same scheme as Init's decodeString, with the keys 99, 19, 112, 101 and 74.
    	char cText[]=cypher.toCharArray();
    	int len=cText.length,subID=0;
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
			cText[subID]= (char) (cText[subID] ^ ((subID%5)==0?99:((subID%5)==1?19:((subID%5)==2?112:((subID%5)==3?101:74)))));
			subID++;
			stateFlag=true;
    	} while(len!=0);
		return (String)null;
	}
}
