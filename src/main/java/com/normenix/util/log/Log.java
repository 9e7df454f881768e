/*
 * A single process-wide logger whose instance is built when the class loads. The private
 * constructor reads a properties resource, opens an appending file writer or wraps standard
 * output, and sets the five level switches, the date format, the mail settings and the rotation
 * limits. Each static level method checks its switch and passes the entry to writeEntry, which
 * writes a tag, a timestamp, the message and any stack trace, flushes, and then counts the entry.
 * When a count reaches its limit, rotateFile renames the file with a timestamp suffix and reopens
 * the path. All state is held in static fields, so setOut and the constructor both replace the one
 * shared writer.
 */
package com.normenix.util.log;

import com.normenix.mail.Mailer;
import com.normenix.util.BooleanUtil;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;

public class Log {

/**
 * These are the level codes passed to writeEntry, whose switch cases and level == 4 checks use the
 * matching literal numbers, so a changed value must be changed there too.
 */
private static final    int         debugLevel     = 0
                ,            logLevel       = 1
                ,            infoLevel      = 2
                ,            warnLevel      = 3
                ,            errorLevel     = 4;

private static final    String      TIME_STAMP_FORMAT    = ""
                    , LOCK_OPEN      = ""
                    , LOCK_CLOSE     = ""
                    , ENCODING       = ""
                    , NO_TEXT        = ""
                    , EMPTY_TEXT     = "";

/**
 * These switches are read from the properties in the constructor and default to false; after that,
 * only debugEnabled can change, through setDebug.
 */
private static boolean logEnabled
            ,   infoEnabled
            ,   debugEnabled
            ,   errorEnabled
            ,   warnEnabled;

private static DateFormat   dateFormat;
private static PrintWriter  writer ;
/**
 * filePath is the full path of the log file, not a folder; initError is set when the properties
 * are missing or the file cannot be opened.
 */
private static String       initError = null
            ,   filePath
            ,   mailTo
            ,   mailSubject;
/**
 * The limits are stored as one less than the configured value because the counters are compared
 * with '<'. With 500 configured, maxErrors is 499, so the 500th error entry is the last one
 * written before rotation.
 */
private static int          maxErrors   , maxLines
            ,   errorCount     , lineCount;

/**
 * Static fields are initialized in textual order, so any field with an initializer must stay above
 * this line. If it were below, its initializer would run after the constructor and overwrite what
 * the constructor set.
 */
private static final Log     instance      = new Log();
static Class        cachedClass;
public static int initState;
/**
 * Returns an instance of Log.
 */
public static final Log getLog() { return instance; }

public void setOut(PrintWriter out){ setOut(out, null); }
/**
 * The closing message goes through info, so it reaches the old writer only when info is enabled,
 * and it is written before that writer is closed and replaced.
 */
public void setOut(PrintWriter out, String closeLogMessage){
    if (writer != null){
        if (closeLogMessage != null)
            info(closeLogMessage);

        writer.close();
    }
    writer = out;
}

public void setOut(OutputStream stream){ setOut(stream, null); }
public void setOut(OutputStream stream, String closeLogMessage){
    // The PrintWriter has no autoflush; writeEntry flushes after each entry instead.
    setOut(new PrintWriter(stream), closeLogMessage);
}

/**
 * Returns the status of debugging
 */
public static boolean doDebug(){ return debugEnabled; }

/**
 * Sets on or off debugging
 */
public static void setDebug(boolean on){ debugEnabled = on; }

/**
 * The result holds either the initialization error or the five switch values followed by the file
 * path.
 */
public static String currentLog(){
    StringBuffer sb = new StringBuffer();
    if (initError != null){
        sb.append(decode(""));
        sb.append(initError);
    }
    else
        sb.append(decode(""))
        .append(decode(""))
        .append(debugEnabled)
        .append(decode(""))
        .append(logEnabled)
        .append(decode(""))
        .append(infoEnabled)
        .append(decode(""))
        .append(warnEnabled)
        .append(decode(""))
        .append(errorEnabled)
        .append(decode(""))
        .append( (filePath != null ? filePath : decode("")) );

    return sb.toString();
}

/**
 * Returns the text before the last '/', for example "logs" for "logs/app.log", or null when there
 * is no path or no slash.
 */
public static String getLogDir(){
    if (filePath == null) return null;
    int ix = filePath.lastIndexOf('/');
    if (ix == -1) return null;
    return filePath.substring(0, ix);
}

/**
 * Returns the full path, but only when the path contains a '/'.
 */
public static String getFilePath(){
    if (filePath == null) return null;
    int ix = filePath.lastIndexOf('/');
    if (ix == -1) return null;
    return filePath;
}

/**
 * Returns an initialization error (if any)
 */
public static String getInitError(){ return writer == null? initError : null; }

public static  void log  (String message){ log  (message, null); }
public static  void debug(String message){ debug(message, null); }
public static  void info (String message){ info (message, null); }
public static  void warn (String message){ warn (message, null); }
public static  void error(String message){ error(message, null); }

public static  void log  (Throwable t){ log  (null, t); }
public static  void debug(Throwable t){ debug(null, t); }
public static  void info (Throwable t){ info (null, t); }
public static  void warn (Throwable t){ warn (null, t); }
public static  void error(Throwable t){ error(null, t); }

/**
 * Entries at the log level are also written when only debug is enabled.
 */
public static  void log  (String message, Throwable t){
    if (logEnabled || debugEnabled)
        writeEntry(logLevel, message, t);
}
public static  void debug(String message, Throwable t){
    if (debugEnabled)
        writeEntry(debugLevel, message, t);
}
public static  void info (String message, Throwable t){
    if (infoEnabled)
        writeEntry(infoLevel, message, t);
}
public static  void warn (String message, Throwable t){
    if (warnEnabled)
        writeEntry(warnLevel, message, t);
}
public static  void error(String message, Throwable t){
    if (errorEnabled){
        writeEntry(errorLevel, message, t);
        // Mail is sent only when a recipient is configured and errorCount is still zero after this
        // entry was counted. If no writer is open, the count never advances, so every error sends
        // mail.
        if (mailTo != null && errorCount == 0){
            //Again if there is an exception in sending mail
            //will anyone get notified ?
            try{
                String mailSub = mailSubject;
                if (mailSub == null)
                    mailSub = new StringBuffer(decode("")).append(maxErrors+1).toString();

                Mailer.getMailer()
                    .send(mailTo
                    , mailSub
                    , new StringBuffer(decode("")).append(filePath).toString()
                    , false);
            }
            catch (Exception e){
                // A failed send is reported at debug level, so it is silent unless debugging is
                // on.
                debug(new StringBuffer(decode("")).append(e.getMessage()).toString());
            }
        }
    }
}

/**
 * Synchronized on the class so that entries from different threads do not interleave. When no
 * writer is open but a path is known, it first tries to reopen the file in append mode.
 */
private static synchronized void writeEntry(int level, String message, Throwable t){

    if (writer == null && filePath != null)
        try{
            writer = new PrintWriter(new FileOutputStream(filePath, true));
        }catch (FileNotFoundException e){ ;
        }
        // Without a writer, only error entries are printed, to System.out; every other level is
        // dropped.
        if (writer != null){

            StringBuffer buffer = new StringBuffer();
            switch (level){
                case 2 : buffer.append(decode(""));  break;
                case 3 : buffer.append(decode(""));  break;
                // A blank line is printed before each error entry.
                case 4 : writer.println();
                         buffer.append(decode(""));  break;
                case 0 : buffer.append(decode("")); break;
                case 1 : buffer.append(decode("")); break;
                default :
            }
            buffer.append(' ');
            // Without a configured format, the text comes from Date.toString.
            if (dateFormat == null)
                buffer.append(new Date());
            else
                buffer.append(dateFormat.format(new Date()));

            buffer.append(decode(""));

            writer.print(buffer.toString());

            if (message != null)
                writer.println(message);
            if (t != null)
                t.printStackTrace(writer);

            writer.flush();

            // An error advances both counters through advanceErrorCount, while every other level
            // advances only lineCount.
            if (level == 4)
                advanceErrorCount();
            else
                advanceLineCount();
        }
        else if (level == 4){
            if (message != null)
                System.out.println(message);
            if (t != null)
                t.printStackTrace();
        }
}

/**
 * Once errorCount has reached maxErrors, the current entry is not counted; the file is rotated
 * instead, and rotation resets both counters.
 */
private static void advanceErrorCount(){
    if (errorCount < maxErrors){
        ++errorCount;
        ++lineCount;
    }
    else
        rotateFile();
}

private static void advanceLineCount(){
    if (lineCount < maxLines)
        ++lineCount;
    else
        rotateFile();

}

/**
 * The destination is filePath followed by '-' and a timestamp.
 */
private static void rotateFile(){
    if (writer != null && filePath != null){
        boolean closed = false;
        try{
            StringBuffer destPathBuffer = new StringBuffer(filePath);
            destPathBuffer.append('-').append(new SimpleDateFormat(decode("")).format(new Date()));

            File dest = new File(destPathBuffer.toString());
            // If the destination already exists, the counters are not reset, so every following
            // entry retries the rotation.
            if (dest.exists()) return;

            File src = new File(filePath);
            // When the source file is absent, the counters are still reset and the writer is kept.
            if (src.exists()){
                writer.close();
                closed = true;
                src.renameTo(dest);
            }

            errorCount = 0;
            lineCount = 0;
        }
        catch(Exception e){
        }
        finally{
            // The path is reopened only if this call closed the writer. If reopening fails, writer
            // still refers to the closed writer.
            if (closed) {
                try{
                    writer = new PrintWriter(new FileOutputStream(filePath, true));
                }catch (FileNotFoundException e){}
            }
        }
    }
}

//constructor
private Log(){
    // If the resource is missing, the constructor returns with every switch false and no writer,
    // so nothing is logged at any level.
    String resourceName = decode("");
    Properties props;

    try{
        props = PropertyLoader.getProperties(resourceName);
    }
    catch(MissingResourceException e){
        initError = new StringBuffer(decode("")).append(e.getMessage()).toString();
        return;
    }

    String path = props.getProperty(decode(""));
    String dir  = props.getProperty(decode(""));

         String logProperty = props.getProperty(decode(""));
         String infoProperty = props.getProperty(decode(""));
         String debugProperty = props.getProperty(decode(""));
         String errorProperty = props.getProperty(decode(""));
         String warnProperty = props.getProperty(decode(""));
         String format = props.getProperty(decode(""));

    // File output is used only when the path property matches a fixed value, ignoring case; any
    // other value, or none, sends output to System.out.
    if (path != null && path.equalsIgnoreCase(decode(""))){
        String err = null;

        if (dir == null || dir.trim().length() == 0)
            dir = decode("");
        dir = dir.trim();

        // A relative folder is placed under a subfolder of the grandparent of the properties
        // file's folder. mkdir creates only that last level.
        if (new File(dir).isAbsolute() == false){
            String rel = decode("");
            try{
                String baseDir = ResourceFile.getFile(resourceName + decode("")).getParentFile().getParent();
                File joinedDir = new File(baseDir, rel);
                if (!joinedDir.exists()) joinedDir.mkdir();
                dir = joinedDir.getPath() + '/' + dir;
            }catch (RuntimeException e){
                // This fallback runs when the properties file cannot be located. The base from the
                // project properties is used only if its subfolder already exists; otherwise a JVM
                // system property is used as the base, and a diagnostic text is prepared.
                String fallbackBase = SystemProperties.getProperty(decode(""));
                String fallbackDir = fallbackBase;
                if (fallbackDir != null){
                    File joinedDir = new File(fallbackBase, rel);
                    // only use the fallback location when its log folder already exists
                    fallbackDir = joinedDir.exists() ? joinedDir.getPath() : null;
                }

                if (fallbackDir != null)
                    dir = fallbackDir + '/' + dir;
                else {
                    dir = System.getProperty(decode("")) + '/' + dir;
                    if (fallbackBase == null){
                        Class cls = cachedClass;
                        if (cls == null){
                            cls = loadClass(decode(""));
                            cachedClass = cls;
                        }
                        err = new StringBuffer(decode(""))
                            .append(ClassLoaderUtil.getClassLoader())
                            .append(decode(""))
                            .append(decode(""))
                            .append(cls.getClassLoader())
                            .append('\n').append('\n').toString();
                    }
                    else
                        err = new StringBuffer(decode("")).append(fallbackBase).toString();
                }
            }
        }

    try{
        // filePath is set before the file is opened, so if opening fails here, writeEntry retries
        // the same path on each entry.
        filePath = dir;
        PrintWriter out = new PrintWriter(new FileOutputStream(dir, true));
        writer = out;
        // Any diagnostic from the fallback becomes the first line written to the new file.
        if (err != null)
        out.println(err);
    }
    catch (FileNotFoundException e){
        initError = new StringBuffer(decode("")).append(e.toString()).toString();
        }
        catch (Exception e){
            initError = new StringBuffer(decode("")).append(e.toString()).toString();
        }
    }
    else
        writer = new PrintWriter(System.out);

        // A missing or unrecognized property leaves the switch false.
        logEnabled = BooleanUtil.getBoolean(logProperty, false);
        debugEnabled = BooleanUtil.getBoolean(debugProperty, false);
        infoEnabled = BooleanUtil.getBoolean(infoProperty, false);
        warnEnabled = BooleanUtil.getBoolean(warnProperty, false);
        errorEnabled = BooleanUtil.getBoolean(errorProperty, false);

        if (format != null && format.length() > 0){
            try{
                dateFormat = new SimpleDateFormat(format);
            }catch (RuntimeException e){
                dateFormat = new SimpleDateFormat(decode(""));
            }
            mailTo = props. getProperty(decode(""));
        }
        else
            mailTo = props. getProperty(decode(""));

        // A blank recipient is treated as none, so errors send no mail.
        if (mailTo != null)
            if (mailTo.trim().length() == 0)
                mailTo = null;

        try{
            // A missing or unparsable value leaves the field at its default of 0, and the check
            // below then applies the built-in limit. A configured 1 also becomes 0 and is replaced
            // the same way.
            maxErrors = Integer.parseInt(props.getProperty(decode("")))-1;
        }catch (Exception ignore){}
        if (maxErrors < 1) maxErrors = 499;

        try{
            maxLines = Integer.parseInt(props.getProperty(decode("")))-1;
        }catch (Exception ignore){}
        if (maxLines < 1) maxLines = 19999;

        mailSubject = props. getProperty(decode(""));
        // A blank subject is turned into null, so error builds the default subject instead.
        if (mailSubject == null) return;

        if(mailSubject.trim().length() == 0) mailSubject = null;
    }

    /**
     * Writes one debug entry and one error entry with a stack trace, then prints the status from
     * currentLog.
     */
    public static void main(String[] args){
        debug(decode(""));
        error(decode(""), new Exception(decode("")));
        System.out.println(currentLog());
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError and keeps the original exception as
     * its cause.
     */
    static Class loadClass( String className ){
            try{
                return Class.forName( className );
            }catch( ClassNotFoundException e ){
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
            }
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5. Because XOR
     * undoes itself, applying the method twice returns the input.
     */
    private static String decode(String text){
        char[] chars = text.toCharArray();
        for (int ix = 0; ix < chars.length; ix++){
            int key;
            switch (ix % 5){
                case 0 : key = 101; break;
                case 1 : key = 22;  break;
                case 2 : key = 51;  break;
                case 3 : key = 121; break;
                default : key = 78;
            }
            chars[ix] = (char) (chars[ix] ^ key);
        }
        return new String(chars);
    }
}
