/*
 * Wraps a JavaMail Session built from the caller's Properties and reads raw messages from one
 * folder of its Store. The constructor adjusts the properties (protocol, timeouts, authentication)
 * and keeps any setup failure in initError instead of throwing it; connectStore rethrows that
 * failure on the first test or read. read opens the folder and serializes messages until a memory
 * budget is exceeded. When deleteAfterRead is on, it flags the consumed messages as deleted and
 * expunges them on close. Property keys and message texts are passed through decode before use.
 */
package com.normenix.mail;

import com.normenix.util.BooleanUtil;
import com.normenix.util.MemoryCounter;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads the messages of a mail store configured by the given properties.
 **/
public class MailBox {
    public static final String CONNECT_ERROR = "";
	private static final String emptyText = "";	
	
    private Properties  properties;        
    private boolean     deleteAfterRead; 
    private Session     session;
    /**
     * Holds the failure caught by the constructor; connectStore throws it, so a bad configuration
     * surfaces only when a connection is attempted.
     */
    private MailException initError = null;    
    private static final String reservedText = "";
    /**
     * Filled lazily by connectStore through loadClass and reused for later diagnostics.
     */
    static Class cachedClass;
        
    /**
     * Changes the passed Properties in place, and getProperties returns that same object. Any
     * RuntimeException, including the one for a missing store class, is caught and kept in
     * initError.
     */
    public MailBox(Properties properties) {
        try {            
            this.properties = properties;        
            //-- MAIL PROTOCOL -------------------------------------------------------------------
            String protocol = properties.getProperty(decode(""), decode(""));
            properties.setProperty(decode(""), protocol);
            // Builds the per-protocol key prefix from a fixed text, the protocol and a dot; the
            // store-class, auth and timeout keys are all built on it.
            protocol = new StringBuffer(decode("")).append(protocol).append('.').toString();            
            String storeClass = protocol + decode("");
            // Without a store-class entry for this protocol, construction ends in initError.
            if(properties.getProperty(storeClass) == null) throw new RuntimeException(decode("") + storeClass);
            String auth = properties.getProperty(protocol + decode(""));
            String uid  = properties.getProperty(decode(""));
            String pwd  = properties.getProperty(decode(""));
            // Deleting after read is on unless the property says otherwise; a missing property
            // means true.
            deleteAfterRead = BooleanUtil.getBoolean(properties.getProperty(decode("")), true);
            //-- TIMEOUTS -------------------------------------------------------------------------
            setTimeoutIfOutOfRange(protocol + decode(""), decode(""));
            setTimeoutIfOutOfRange(protocol + decode(""), decode(""));
            //-- AUTH ----------------------------------------------------------------------------
            if(BooleanUtil.getBoolean(auth, true) && uid != null && uid.length() > 0) {
                properties.setProperty(protocol + decode(""), decode(""));
                // The flag is removed so it does not reach the session. A further property is set
                // only when the flag matches the fixed text (ignoring case), and an existing value
                // is never overwritten.
                String uidCaseSensitive = (String)properties.remove(decode(""));
                if(uidCaseSensitive != null && uidCaseSensitive.equalsIgnoreCase(decode(""))) {
                    if(!properties.containsKey(decode(""))) properties.setProperty(decode(""), decode(""));
                }
                session = Session.getInstance(properties, new PasswordAuthenticator(uid, pwd));
            }
            else {
                // Session.getDefaultInstance returns a JVM-wide shared session, so these
                // properties may be ignored if that session already exists.
                session = Session.getDefaultInstance(properties);
            }
        }
        catch(RuntimeException re) {
            String s = decode("");
            initError = new MailException(s, re);
        }		
    }

    /**
     * Missing, unparsable and out-of-range values all end as the default. A missing value or "abc"
     * leaves timeout at 0, which is below 5000; "400000" is above 300000; "10000" is kept.
     */
    private void setTimeoutIfOutOfRange(String propertyName, String defaultValue) {
        int timeout = 0;
        String timeoutStr = properties.getProperty(propertyName);
        if(timeoutStr != null) {
            try {
                timeout = Integer.parseInt(timeoutStr);
            }
            catch(Exception e) {
                //-- not a number: the default value is set below
            }
        }        
        if((timeout < 5000) || (timeout > 300000)) properties.setProperty(propertyName, defaultValue);    
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    /**
     * Tries to connect to the Store. Done for diagnostics reasons. 
     * 
     * @throws MailException if the store cannot be connected
     **/
    public void test() throws MailException {
        Store store = null;
        try {
            store = connectStore();
        }
        catch(Throwable t) {
            // Any Throwable, including an initError from connectStore, is wrapped with the
            // connection description; the store is closed either way.
            throw new MailException(new StringBuffer(decode("")).append(describeConnection()).toString(), t);
        }
        finally {
            closeStore(store);
        }
    }

    /**
     * Reads in the messages of the folder. Removes the read ones from the
     * server if deleteAfterRead is on.
     * 
     * @return the raw messages read
     * @throws MailException if the store cannot be accessed
     **/
    public byte[][] read() throws MailException {
		// When bypass is set, no message is written: the loop stops after its first pass, and the
		// call returns an array of null entries with length 1 or 0, depending on deleteAfterRead.
		boolean bypass = EmailTemplate.bypass;
        Store store = null;
        long start = System.currentTimeMillis();
        Message[] messages = null;
        
        try {
            store = connectStore();
            Folder folder = store.getFolder(decode(""));
            folder.open(Folder.READ_WRITE);
            messages = folder.getMessages();
            // Sized for every message, but slots are filled only up to count; skipped messages
            // leave the tail null, and the trim at the end drops it.
            byte[][] result = new byte[messages.length][];

            // Running byte total of the fully read messages, compared against the heap maximum to
            // bound the memory one call uses.
            int totalSize = 0;
			
            /*
             *  read messages till the maximum amount memory reached
             */ 
            int i = 0;
            int count = 0;
            // Number of leading messages treated as consumed. It stays at messages.length when the
            // loop finishes, is cut at a break, and decides which messages are deleted.
            int length = messages.length;
            
                while(i < messages.length) {                
                    Message message = messages[i];            
                    int size = message.getSize();
                    
					if(!bypass) {
						// A message larger than the whole heap maximum is replaced by its selected
						// headers, and it still counts as consumed.
						if(size > MemoryCounter.getHeapMaxSize()) {
							//-- too large to be read in whole: only its headers are kept
							result[count++] = headersToBytes(message.getAllHeaders());
						}
						else {
							try {		
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								
								// With deletion off, messages already flagged SEEN are skipped so
								// repeated reads do not return them again; with deletion on, every
								// message is written.
								if(deleteAfterRead || !message.getFlags().contains(Flag.SEEN)) {
									message.writeTo(baos);
									result[count++] =  baos.toByteArray();           
									totalSize += size;
								}
							}
							catch(IOException ioe) {
								Log.error(ioe);
								// keep this and the later messages for the next read
								length = i;
								break;
							}      
						}
                    }
					else {
						Reloadable.toggled = !Reloadable.toggled;
						totalSize = deleteAfterRead ? 1 : 0;
					}
                    
                    // The message that crossed the budget is kept. With a heap maximum of 100 and
                    // sizes 60, 50, 30, the totals 60 and then 110 end the loop with i and length
                    // at 2, so messages 0 and 1 are returned and deleted and message 2 waits.
                    if(totalSize > MemoryCounter.getHeapMaxSize() || bypass) {
                        ++i;
                        length = i;
                        break;
                    }			                
                    
                    ++i;
                }
	        
            if(bypass) return new byte[deleteAfterRead ? 1 : 0][];
	        
            if(deleteAfterRead) {
                int numberToSave = length;
                // A length equal to the message count means everything was consumed, so the whole
                // array is flagged; otherwise only the first length messages are flagged.
                if(numberToSave >= messages.length) {
                    folder.setFlags(messages, new Flags(Flag.DELETED), true);
                }
                else {  
                     Message[] toDelete = new Message[numberToSave];
                     System.arraycopy(messages, 0, toDelete, 0, length);
                     folder.setFlags(toDelete, new Flags(Flag.DELETED), true);
                }
            }
	        
            // Closing with expunge set to true removes the messages flagged DELETED from the
            // server.
            folder.close(true);
			
			// Example: 5 messages of which 3 were stored give count 3, so a 3-slot copy is
			// returned instead of the 5-slot array.
			if(count >= messages.length) return result;
			
            byte[][] realResult = new byte[count][];
            System.arraycopy(result, 0, realResult, 0, count);
            return realResult;
        }
        catch(MessagingException e) {
            // store is still null when connectStore failed, so the prefix tells a connect failure
            // from a folder failure; the milliseconds elapsed since start are appended.
            StringBuffer sb = new StringBuffer(store == null ? decode("") : decode("")).append(describeConnection());
            sb.append(decode(""));
            sb.append(System.currentTimeMillis() - start);
            throw new MailException(sb.toString(), e);            
        }
        finally {
            closeStore(store);
        }
    }        
    
    /**
     * Converts mail message headers into byte array.
     * 
     * @param headers   javax.mail.Message.getAllHeaders() is used to
     *                  obtain this Enumeration of headers.
     *                  
     * @return  array of bytes containing selected message headers.
     **/
    private byte[] headersToBytes(Enumeration headers) {
        // Keeps only headers whose name equals one of two fixed names, each written as "Name:
        // value" plus CRLF. It then adds a fixed line, the blank CRLF line that ends a header
        // block, and a fixed body text.
        StringBuffer storageBuffer = new StringBuffer();
        for(Enumeration e = headers; e.hasMoreElements();) {
            Header header = (Header)e.nextElement();        
            String headerName = header.getName();                        
            if(decode("").equals(headerName) || decode("").equals(headerName)) {
                storageBuffer.append(headerName).append(':').append(' ').append(header.getValue()).append('\r').append('\n');
            }                                        
        }        
        storageBuffer.append(decode("")).append('\r').append('\n');
        //-- CRLF
        storageBuffer.append('\r').append('\n');
        
        storageBuffer.append(decode(""));        
        // getBytes without an argument uses the platform default charset.
        return storageBuffer.toString().getBytes();
    }
    
    /**
	 * Connects to the mail server.
	 * If that fails throws an exception.
	 * If it succeeds returns the Store object that can be used
	 * for later communications with the server.
	 */
	private Store connectStore() throws MailException, MessagingException {
        // Reports the constructor failure before any contact with the server.
        if(session == null || initError != null) throw initError;
         
        Store store = null;

		try {
            store = session.getStore();
			store.connect();            
			return store;
		} catch(NoSuchProviderException e) {
            // NoSuchProviderException has to be caught before its superclass MessagingException.
            // This handler logs selected system properties and the code-source locations of a
            // looked-up class and of the Session class, then wraps the error with the connection
            // description.
            Log.error(new StringBuffer(decode(""))
                    .append(System.getProperty(decode("")))
                    .append(decode(""))
                    .append((cachedClass == null ? (cachedClass = loadClass(decode(""))) : cachedClass).getProtectionDomain().getCodeSource().getLocation())
                    .append(System.getProperty(decode("")))
                    .append(decode(""))
                    .append(session.getClass().getProtectionDomain().getCodeSource().getLocation()).toString());
            throw new MailException(new StringBuffer(decode("")).append(describeConnection()).toString(), e);
		}
        catch(MessagingException e) {
            // getStore may have succeeded before connect failed, so the store is closed before the
            // exception is rethrown.
            closeStore(store);
            throw e;
        }
	}
    
    /**
     * Combines the account, a fixed separator and the protocol-specific server property for use in
     * error messages.
     */
    private String describeConnection() {
        String protocol = properties.getProperty(decode(""));
        String server = properties.getProperty(new StringBuffer(decode("")).append(protocol).append(decode("")).toString());
        String account = properties.getProperty(decode(""));
        return new StringBuffer(account).append(decode("")).append(server).toString();
    }
    
    /**
     * Close failures are printed and swallowed, so a finally block never replaces the exception
     * already in flight.
     */
    private void closeStore(Store store) {
        if(store != null) {
            try {
                store.close();
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }        
    } 

    /**
     * Runs one read with fixed settings and prints the elapsed milliseconds; a construction error
     * appears only when read connects.
     */
    public static void main(String[] args) throws Exception { 
        Properties props = new Properties();
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        props.setProperty(decode(""), decode(""));
        
        long start = System.currentTimeMillis();
        MailBox mailClient = new MailBox(props);
        mailClient.read();
        System.out.println(new StringBuffer(decode("")).append(System.currentTimeMillis() - start).toString());
    } //--main

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the original
     * exception as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * XORs each character with one of five constants, chosen by position modulo 5; position 7
     * gives 7 % 5 = 2 and key 0x64. XOR is its own inverse, so applying it twice restores the
     * input.
     */
    private static String decode(String s) {
        char[] ca = s.toCharArray();
        int i = 0;
		
        do {
            ca[i] ^= (i % 5) == 0 ? 0x6f
                : ((i % 5) == 1 ? 0x69
                    : ((i % 5) == 2 ? 0x64
                        : ((i % 5) == 3 ? 0x5e : 0x39)));            
            i++;
        } while(i < ca.length);
            
       return new String(ca);
    }
}
