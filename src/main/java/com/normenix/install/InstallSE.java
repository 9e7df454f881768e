/*
 * Keeps the engine the user picked from a list that is loaded once and shared by all instances. It
 * reads that engine's text file and checks whether the home path marks that engine as deployed.
 * File names, the list spec and home-path markers all go through decode first.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;

public class InstallSE extends Init
{
    /**
     * Static and shared by every instance, it is filled by the first constructor call and never
     * reloaded after that.
     */
    private static Pair[] list;

    // Name of the engine currently selected from the list
    private String engine;

    private static boolean initialized = false;


    public InstallSE() throws Exception
    {
        if (!initialized)
        {
            loadList();
            initialized = true;
        }
    }


    public Pair[] getList()
    {
        return list;
    }


    public int selectedIndex()
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].name.equals(engine))
            {
                return i;
            }
        }

        // Reached when engine is unset or matches no entry, so the first entry is the default; an
        // engine equal to list[2].name returns 2.
        return 0;
    }


    public String getEngine()
    {
        return engine;
    }


    public void setEngine(String engine)
    {
        String temp = engine;
        this.engine = temp;
    }


    public String getText()
    {
        String fn = decode("");

        if (unsupportedEnv)
        {
            fn = decode("");
        }

        String text = null;

        try
        {
            // The path joins parentDir, a decoded segment, the engine name and the suffix. If the
            // read throws, the exception's message becomes the text, and a null message leaves
            // text null.
            text = FileUtil.copyFileToString(parentDir + decode("") + engine + fn, null);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            text = msg;
        }

        if (text != null)
        {
            text = text.trim();
        }

        return text;
    }


    public boolean isDeployed()
    {
        // The home path is lowercased, and each marker must be found past index 0, so a marker at
        // the very start of the path does not count.
        String iasConfigName = getHome().toLowerCase();

        // Each engine name is checked in turn against its marker in the home path
        boolean result = (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0)
                || (decode("").equals(engine) && iasConfigName.indexOf(decode("")) > 0);

        return result;
    }


    private void loadList() throws Exception
    {
        list = makePair(decode(""));
    }

    /**
     * Each character is XORed with one of five fixed keys chosen by its index mod 5, so indices 0,
     * 5 and 10 share a key, and decoding twice gives back the input.
     */
    private static String decode(String string)
    {
        char[] chars = string.toCharArray();
        int size = chars.length;

        int index = 0;

        while (true)
        {
            chars[index] = (char) (chars[index] ^ (int) ((index % 5 == 0) ? 101 : ((index % 5 == 1) ? 21 : ((index % 5 == 2) ? 39 : ((index % 5 == 3) ? 36 : 45)))));

            if (++index >= size)
            {
                break;
            }
        }

        return new String(chars);
    }

}
