package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Set;

public final class Project$Edition
{
    private static int num5Value = 5;
    private static int num99Value = 99;
    private static boolean ldap = false;
    private static boolean screenshot = false;
    private static boolean reminder = false;
    private static boolean typable = false;
    private static boolean userstatus = false;

    static
    {
        check:
        {
            try
            {
                LicenseManager lm = LicenseManager.getInstance();
                if (lm.isMissing())
                {
                    Log.error(decrypt(""));
                    break check;
                }
                if (!lm.hash(decrypt("")).equals(decrypt("")))
                {
                    Log.error(decrypt(""));
                    break check;
                }
                if (!lm.isValid())
                {
                    Log.error(decrypt(""));
                    break check;
                }
                int pos = VersionUID.version.indexOf(lm.getFeature(decrypt("")));
                if (pos != 8)
                {
                    Log.error(decrypt("")+VersionUID.version+"");
                    break check;
                }
                if (!isLocalHost(lm.getFeature(decrypt(""))))
                {
                    Log.error(decrypt(""));
                    break check;
                }
                try
                {
                    num5Value = Integer.parseInt(
                                    lm.getFeature(decrypt("")));
                }
                catch(Exception ignore) {}
                try
                {
                    num99Value = Integer.parseInt(
                                    lm.getFeature(decrypt("")));
                }
                catch(Exception ignore) {}

                // without this feature (or with a blank one) the optional features stay enabled
                String baseFeature = lm.getFeature(decrypt(""));
                String value;
                if (baseFeature == null)
                {
                    value = lm.getFeature(decrypt(""));
                }
                else
                {
                    if (baseFeature.trim().length() == 0)
                    {
                        baseFeature = null;
                    }
                    value = lm.getFeature(decrypt(""));
                }
                boolean verify;
                if (baseFeature == null)
                {
                    verify = true;
                }
                else
                {
                    verify = value != null && value.equals(decrypt(""));
                }
                ldap = verify;

                value = lm.getFeature(decrypt(""));
                if (baseFeature == null)
                {
                    verify = true;
                }
                else
                {
                    verify = value != null && value.equals(decrypt(""));
                }
                screenshot = verify;

                value = lm.getFeature(decrypt(""));
                if (baseFeature == null)
                {
                    verify = true;
                }
                else
                {
                    verify = value != null && value.equals(decrypt(""));
                }
                reminder = verify;

                value = lm.getFeature(decrypt(""));
                if (baseFeature == null)
                {
                    verify = true;
                }
                else
                {
                    verify = value != null && value.equals(decrypt(""));
                }
                typable = verify;

                value = lm.getFeature(decrypt(""));
                if (value == null)
                {
                    verify = false;
                }
                else
                {
                    verify = value.equals(decrypt(""));
                }
                userstatus = verify;
            }
            catch(Throwable ignore) {}
        }
    }

    private static boolean isLocalHost(String hosts)
    {
        if (hosts == null || hosts.trim().length() == 0)
        {
            return true;
        }

        try
        {
            InetAddress local = InetAddress.getLocalHost();
            Set names = StringUtil.makeSet(hosts,decrypt(""));
            for (Iterator i = names.iterator(); i.hasNext(); )
            {
                String h = ((String)i.next()).trim();

                if (local.equals(InetAddress.getByName(h)))
                {
                    String name = local.getHostName();
                    if (name.equals(h))
                    {
                        return true;
                    }
                    int pos = name.indexOf('.');
                    if (pos != -1)
                    {
                        name = name.substring(0,pos);
                    }
                    pos = h.indexOf('.');
                    if (pos != -1)
                    {
                        h = h.substring(0,pos);
                    }
                    if (name.equals(h))
                    {
                        return true;
                    }
                }
            }
        }
        catch(Exception ignore)
        {
        }
        return false;
    }

    public static int num5()
    {
        return num5Value;
    }

    public static int num99()
    {
        return num99Value;
    }

    public static boolean ldap()
    {
        return ldap;
    }

    public static boolean screenshot()
    {
        return screenshot;
    }

    public static boolean reminder()
    {
        return reminder;
    }

    public static boolean typable()
    {
        return typable;
    }

    public static boolean userstatus()
    {
        return userstatus;
    }

    private static String decrypt(String key)
    {
        char[] encStr = key.toCharArray();
        for(int i=0;i<encStr.length;i++)
        {
            int locck = encStr[i];
            switch(i%5)
            {
                case 0:locck ^= 123; break;
                case 1:locck ^= 30; break;
                case 2:locck ^= 80; break;
                case 3:locck ^= 121; break;
                default:locck ^= 101; break;
            }
            encStr[i] = (char) locck;
        }

        String decrypted = new String(encStr);
        return decrypted;
    }
}
