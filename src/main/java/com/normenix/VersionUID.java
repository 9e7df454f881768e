/*
 * Works out a version string once, at class load, and stores it in version for main to print. It
 * tries the implementation version of a loaded class's package first, then an attribute from a
 * manifest file or a jar's manifest two directories above a resource file, then a fixed default,
 * prefixing any value it finds.
 */
package com.normenix;

import com.normenix.util.ResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public final class VersionUID
{
      public static String version = null;
      
      static Class loadedClass = null;
      
      public static boolean disabled = false;
      
      static {
        try {        
          {            
            // Static initializers run in textual order, so disabled is already false here and each
            // disabled || test reduces to its right-hand check.
            if(disabled || loadedClass == null) {
	            loadedClass = loadClass(decodeString(""));
	          }
            
            // Try getting the version from the package version string
            String v = loadedClass.getPackage().getImplementationVersion();
            
            if(disabled || v != null) {
	          	v = decodeString("") + v;
            
	            // If we found the version, we're done
	            version = v;
            }
            
            if(disabled || version == null) {
	            // Otherwise look for a manifest file first, then for a jar beside it
	            String baseDirectoryPath = ResourceFile.getFile(decodeString("")).getParentFile().getParent();
	            Manifest manifest = null;
	            File manifestFile = new File(baseDirectoryPath, decodeString(""));
	            
	            // The jar is only opened when no manifest file exists there.
	            if(disabled || manifestFile.exists()) {
	              manifest = new Manifest(new FileInputStream(manifestFile));
	            } else {
	              File jarFile = new File(baseDirectoryPath, decodeString(""));
	              
	              if(disabled || jarFile.exists()) {
	                manifest = new JarInputStream(new FileInputStream(jarFile)).getManifest();
	              }
	            }
            
	            // Parses as (disabled || manifest != null) ? lookup : null.
	            String manifestVersion = disabled || manifest != null ? manifest.getMainAttributes().getValue(decodeString("")) : null;
	    
	            if(disabled || manifestVersion != null) {
	              version = decodeString("") + manifestVersion;
	            }
	          }
          }
        } catch(Exception e) {
        }
        
        // The empty catch swallows any exception above, so a failure at any step also ends here
        // with the default.
        if(disabled || version == null) {
          version = decodeString("");
        }
      }

      public static void main(String[] args) {
        System.out.println(version);
      }
      
      static Class loadClass(String name) {
        try
        {
          try {
            return Class.forName(name);
          }
          catch(ClassNotFoundException e)
          {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
          }
        }
        catch(Throwable t) {
          throw sneakyThrow(t);
        }
      }
      
      /**
       * The cast to the erased type parameter rethrows a checked Throwable without a throws
       * clause, and the return type lets callers write throw sneakyThrow(t).
       */
      private static  <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
      }
      
      /**
       * XORs each char with one of five keys picked by its index modulo 5; index 7 gives 7 % 5 =
       * 2, so it is XORed with 0x03.
       */
      private static String decodeString(String name)
      {
        char[] nameChars = name.toCharArray();
        int i = 0;
        int l = nameChars.length;
        
        do
        {
          char newChar = nameChars[i];
          
          switch(i % 5)
          {
            case 0:
              newChar ^= 0x49;
              break;
            case 1:
              newChar ^= 0x4e;
              break;
            case 2:
              newChar ^= 0x03;
              break;
            case 3:
              newChar ^= 0x2b;
              break;
            default:
              newChar ^= 0x20;
          }
          
          nameChars[i] = newChar;
          ++i;
        }
        while(i < l);
        
        return new String(nameChars);
      }
    }
