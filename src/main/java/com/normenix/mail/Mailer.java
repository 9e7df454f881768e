package com.normenix.mail;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.HtmlParser;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * <p>This class provides methods to send email messages using
 * the JavaMail API.</p>
 */

public class Mailer
{
    private static Address[] defaultFromAddresses;

    private static final String emptyText3 = "";
    private static final String emptyText2 = "";
    private static final String emptyText1 = "";

    /**
     * Returns the single, globally defined instance of the Mailer.
     *
     * @return An instance of the Mailer.
     */

    public static Mailer getMailer()
    {
	return instance;
    }

    /**
     * Returns the first address set as the default "From" address
     * for outgoing emails from {@link com.normenix.mail.Mailer}.
     * This method may return null under error conditions.
     *
     * @return The first "From" address on success, null on failure.
     */

    public static String getDefaultFromAddress()
    {
        String address = null;

        if ((defaultFromAddresses != null) &&
            (defaultFromAddresses.length > 0)) {

            Address fromAddr = defaultFromAddresses[0];

            if (fromAddr != null) {
                address = fromAddr.toString();
            }
        }

        return(address);
    }

    /**
     * Determines if the specified exception is one caused by a
     * refused connection.
     *
     * @param exc The exception to examine.
     *
     * @return True if the exception is connection related, false otherwise.
     */

    public static boolean isConnectionRefused(MailException exc)
    {
        boolean isError = false;

        String msg = exc.getAllMessages();

        if (msg != null) {
            int pos =
                msg.indexOf(unscramble(""));
            
            if (pos != -1) {
                isError = true;
            }
        }

        return(isError);
    }

    /**
     * Returns true if nothing will ever actually be sent 
     * by this class.
     *
     * @return True if Mailer is disabled, false otherwise.
     */

    public boolean isDisabled()
    {    
        return(disabled);
    }

    /**
     * Attemptes to send a message, with the specified subject and
     * content, to a single recipient. If logHeaders is true, then
     * some extra message headers will be set. 
     *
     * @param toAddress An email address.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(String toAddress, 
                     String subject, 
                     String content,
                     boolean logHeaders)
        throws MailException
    {
        sendWithDataSource(toAddress, 
                           subject, 
                           content, 
                           (DataSource [])null, 
                           logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified subject, content,
     * and file attachment, to a single recipient. If logHeaders is true, 
     * then some extra message headers will be set.
     *
     * @param toAddress An email address.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachFileName The name of the attachment file.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithFile(String toAddress, 
                             String subject, 
                             String content,
                             String attachFileName,
                             boolean logHeaders)
        throws MailException
    {
        FileDataSource fds = null;
        DataSource [] dss = null;

        if (attachFileName != null) {
            fds = new FileDataSource(attachFileName);
            dss = new DataSource[1];
            dss[0] = fds;
        }

        sendWithDataSource(toAddress, 
                           subject, 
                           content, 
                           dss,
                           logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified subject, content,
     * and data source attachments, to a single recipient. If logHeaders 
     * is true, then some extra message headers will be set.
     *
     * @param toAddress An email address.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithDataSource(String toAddress, 
                                   String subject, 
                                   String content,
                                   DataSource [] attachments,
                                   boolean logHeaders)
        throws MailException
    {
        try {
            InternetAddress addr = new InternetAddress(toAddress);

            Address [] addrs = new Address[1];
            addrs[0] = addr;
                
            send(addrs, 
                 subject, 
                 content, 
                 attachments,
                 logHeaders);

        } 
        catch (MailException exc){
            throw(exc);
        }
        catch (AddressException exc){
            throw new MailException(unscramble("") + toAddress, exc);
        }
    }

    /**
     * Attemptes to send a message, with the specified subject and
     * content, to a list of recipients. If logHeaders is true, then
     * some extra message headers will be set. 
     *
     * @param toAddresses A collection of Strings containing email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Collection toAddresses, 
                     String subject, 
                     String content,
                     boolean logHeaders)
        throws MailException
    {
        send((String)null, toAddresses, subject, content, logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified from address,
     * subject and content, to a list of recipients. If logHeaders is 
     * true, then some extra message headers will be set. If 
     * fromAddress is null, then the default from address will be used
     * instead. 
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toAddresses A collection of Strings containing email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(String fromAddress, 
                     Collection toAddresses, 
                     String subject, 
                     String content,
                     boolean logHeaders)
        throws MailException
    {
    	sendWithDataSource(fromAddress, 
                           toAddresses, 
                           subject, 
                           content,
                           (DataSource [])null,
                           (Collection)null,
                           (Collection)null,
                           logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified subject,
     * content and file attachment, to each address list in a collection. 
     * If logHeaders is true, then some extra message headers will be set. 
     *
     * @param toAddresses A Collection of arrays of Strings, where each array
     *                    is a list of addresses to send a message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachFileName A String containing the attached file name.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithFile(Collection toAddresses, 
                             String subject, 
                             String content,
                             String attachFileName,
                             boolean logHeaders)
        throws MailException
    {
        sendWithFile((String)null,
                     toAddresses, 
                     subject, 
                     content,
                     attachFileName,
                     logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified subject,
     * content and file attachments, to a list of recipients. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param toAddresses A collection of Strings containing email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param ccList A collection of Strings for the CC list, or null.
     * @param bccList A collection of Strings for the BCC list, or null.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithDataSource(Collection toAddresses, 
                                   String subject, 
                                   String content,
                                   DataSource [] attachments,
                                   Collection ccList, 
                                   Collection bccList, 
                                   boolean logHeaders)
        throws MailException
    {
    	sendWithDataSource((String)null, 
                           toAddresses, 
                           subject, 
                           content,
                           attachments,
                           ccList, 
                           bccList, 
                           logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified subject,
     * content and file attachment, to each address list in a collection. 
     * If logHeaders is true, then some extra message headers will be set. 
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toAddresses A Collection of arrays of Strings, where each array
     *                    is a list of addresses to send a message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachFileName A String containing the attached file name.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithFile(String fromAddress,
                             Collection toAddresses, 
                             String subject, 
                             String content,
                             String attachFileName,
                             boolean logHeaders)
        throws MailException
    {
        FileDataSource fds = null;
        DataSource [] dss = null;

        if (attachFileName != null) {
            fds = new FileDataSource(attachFileName);
            dss = new DataSource[1];
            dss[0] = fds;
        }

        sendListWithDataSource(fromAddress,
                               toAddresses, 
                               subject, 
                               content,
                               dss,
                               logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified subject,
     * content and data source attachments, to a list of recipients. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toAddresses A collection of Strings containing email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param ccList A collection of Strings for the CC list, or null.
     * @param bccList A collection of Strings for the BCC list, or null.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendWithDataSource(String fromAddress,
                                   Collection toAddresses, 
                                   String subject, 
                                   String content,
                                   DataSource [] attachments,
                                   Collection ccList, 
                                   Collection bccList, 
                                   boolean logHeaders)
        throws MailException
    {
        Address [] addrs = null;
        Address [] ccAddrs = null;
        Address [] bccAddrs = null;

        addrs = toAddresses(toAddresses);
        ccAddrs = toAddresses(ccList);
        bccAddrs = toAddresses(bccList);

        boolean toEmpty = (addrs == null) || 
            (addrs.length == 0);
        boolean ccEmpty = (ccAddrs == null) || 
            (ccAddrs.length == 0);
        boolean bccEmpty = (bccAddrs == null) || 
            (bccAddrs.length == 0);

        if (toEmpty && ccEmpty && bccEmpty) {
            return;
        }

        if (fromAddress == null) {
            send(addrs, 
                 subject, 
                 content,
                 attachments,
                 ccAddrs, 
                 bccAddrs, 
                 logHeaders);
        }
        else {
            try {
                Address [] sendFromAddrs = null;
                sendFromAddrs = new Address[1];
                sendFromAddrs[0] = new InternetAddress(fromAddress);

                send(sendFromAddrs,
                     addrs, 
                     subject, 
                     content,
                     attachments,
                     ccAddrs, 
                     bccAddrs, 
                     logHeaders);
            }
            catch (AddressException exc){
                // fall back to the default from address
                Log.error(unscramble("") +
                          fromAddress + 
                          unscramble("") +
                          exc.getMessage() + 
                          unscramble(""));

                send(addrs, 
                     subject, 
                     content,
                     attachments,
                     ccAddrs, 
                     bccAddrs, 
                     logHeaders);
            }
        }
    } 

    /**
     * Attemptes to send individual messages, with the specified subject 
     * and content, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendList(Collection toList, 
                         String subject, 
                         String content,
                         boolean logHeaders)
        throws MailException
    {
        sendList((String)null, toList, subject, content, logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified from address,
     * subject and content, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. The from
     * address parameter can be null, in which case the default from address
     * will be used.
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendList(String fromAddress, 
                         Collection toList, 
                         String subject, 
                         String content,
                         boolean logHeaders)
        throws MailException
    {
    	sendListWithDataSource(fromAddress, 
                               toList, 
                               subject, 
                               content, 
                               (DataSource [])null, 
                               logHeaders);
    }


    /**
     * Attemptes to send individual messages, with the specified subject,
     * content, and file attachment, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachFileName The name of the attachment file.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendListWithFile(Collection toList, 
                                 String subject, 
                                 String content,
                                 String attachFileName,
                                 boolean logHeaders)
        throws MailException
    {
        sendListWithFile((String)null, 
                         toList, 
                         subject, 
                         content, 
                         attachFileName,
                         logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified subject,
     * content, and data source attachments, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendListWithDataSource(Collection toList, 
                                       String subject, 
                                       String content,
                                       DataSource [] attachments,
                                       boolean logHeaders)
        throws MailException
    {
        sendListWithDataSource((String)null, 
                               toList, 
                               subject, 
                               content, 
                               attachments,
                               logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified subject,
     * content, and file attachment, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachFileName The name of the attachment file.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendListWithFile(String fromAddress, 
                                 Collection toList, 
                                 String subject, 
                                 String content,
                                 String attachFileName,
                                 boolean logHeaders)
        throws MailException
    {
        FileDataSource fds = null;
        DataSource [] dss = null;

        if (attachFileName != null) {
            fds = new FileDataSource(attachFileName);
            dss = new DataSource[1];
            dss[0] = fds;
        }

        sendListWithDataSource(fromAddress, 
                               toList, 
                               subject, 
                               content, 
                               dss,
                               logHeaders);
    }

    /**
     * Attemptes to send individual messages, with the specified subject,
     * content, and data source attachments, to each address in a list of address lists. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param fromAddress The from address, or null to use the
     *                    default from address.
     * @param toList A Collection of arrays of Strings, where each array in 
     *               the Collection is a list of addresses to send an
     *               independent message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void sendListWithDataSource(String fromAddress,
                                       Collection toList, 
                                       String subject, 
                                       String content,
                                       DataSource [] attachments,
                                       boolean logHeaders)
        throws MailException
    {
        Address [][] addrs = new Address [toList.size()][];
        
        Iterator iter = toList.iterator();
        int i = 0;
        while (iter.hasNext()) {
            String [] toAddresses = (String []) iter.next();
            addrs[i++] = parseAddresses(toAddresses);
        }

        if (fromAddress == null) {
            send(addrs, 
                 subject, 
                 content,
                 attachments,
                 logHeaders);
        }
        else {
            try {
                Address [] sendFromAddrs = null;
                sendFromAddrs = new Address[1];
                sendFromAddrs[0] = new InternetAddress(fromAddress);

                send(sendFromAddrs,
                     addrs, 
                     subject, 
                     content,
                     attachments,
                     logHeaders);
            }
            catch (AddressException exc){
                // fall back to the default from address
                Log.error(unscramble("") +
                          fromAddress + 
                          unscramble("") +
                          exc.getMessage() + unscramble(""));

                send(addrs, 
                     subject, 
                     content,
                     attachments,
                     logHeaders);
            }
        }
    }

    /**
     * Attemptes to send a message, with the specified subject and
     * content, to a list of recipients. If logHeaders is true, then
     * some extra message headers will be set. 
     *
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] toAddresses, 
                     String subject, 
                     String content,
                     boolean logHeaders)
        throws MailException
    {
        send((Address [])null, toAddresses, subject, content, (DataSource [])null, logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified from address,
     * subject and content, to a list of recipients. If logHeaders is 
     * true, then some extra message headers will be set. If 
     * fromAddresses is null, then the default from address will be used
     * instead. 
     *
     * @param fromAddresses An array of from email addresses.
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] fromAddresses, 
                     Address [] toAddresses, 
                     String subject, 
                     String content, 
                     boolean logHeaders)
        throws MailException
    {
        send(fromAddresses, 
             toAddresses, 
             subject, 
             content, 
             (DataSource [])null,
             logHeaders);
    }

    /**
     * Attemptes to send a message, with the specified subject,
     * content, and file attachments, to a list of recipients. If 
     * logHeaders is true, then some extra message headers will be set. 
     *
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] toAddresses, 
                     String subject, 
                     String content,
                     DataSource [] attachments,
                     boolean logHeaders)
        throws MailException
    {
        send(toAddresses, 
             subject, 
             content, 
             attachments, 
             (Address [])null, 
             (Address [])null, 
             logHeaders);
    }

    /**
     * Attemptes to send a message to a list of recipients, using the
     * default from address. If logHeaders is true, then some extra
     * message headers will be set.
     *
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param ccAddresses Addresses for CC list, or null for none.
     * @param bccAddresses Addresses for BCC list, or null for none.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] toAddresses, 
                     String subject, 
                     String content,
                     DataSource [] attachments,
                     Address [] ccAddresses, 
                     Address [] bccAddresses, 
                     boolean logHeaders)
        throws MailException
    {
        send((Address [])null, 
             toAddresses, 
             subject, 
             content, 
             attachments,
             ccAddresses, 
             bccAddresses, 
             logHeaders);
    }

    /**
     * Attemptes to send a message to a list of recipients. If logHeaders is 
     * true, then some extra message headers will be set. If 
     * fromAddresses is null, then the default from address will be used
     * instead. 
     *
     * @param fromAddresses An array of from email addresses.
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] fromAddresses, 
                     Address [] toAddresses, 
                     String subject, 
                     String content,
                     DataSource [] attachments,
                     boolean logHeaders)
        throws MailException
    {
        send(fromAddresses, 
             toAddresses, 
             subject, 
             content, 
             attachments,
             (Address [])null, 
             (Address [])null, 
             logHeaders);
    }

    /**
     * Attemptes to send a message to a list of recipients. If logHeaders is 
     * true, then some extra message headers will be set. If 
     * fromAddresses is null, then the default from address will be used
     * instead. 
     *
     * @param fromAddresses An array of from email addresses.
     * @param toAddresses An array of email addresses.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param ccAddresses Addresses for CC list, or null for none.
     * @param bccAddresses Addresses for BCC list, or null for none.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] fromAddresses, 
                     Address [] toAddresses, 
                     String subject, 
                     String content, 
                     DataSource [] attachments,
                     Address [] ccAddresses, 
                     Address [] bccAddresses, 
                     boolean logHeaders)
        throws MailException
    {
        Transport transp = null;

        if (disabled) {
            return;
        }

        transp = openTransport();

        if (fromAddresses == null) {
            fromAddresses = defaultFromAddresses;
        }

        try {
            deliver(transp,
                    toAddresses, 
                    fromAddresses, 
                    subject,
                    content,
                    attachments,
                    ccAddresses, 
                    bccAddresses, 
                    logHeaders);
        }
        finally {
            closeTransport(transp);
        }
    }

    /**
     * Attempts to send a message, with the specified subject and
     * content, to each address in a list of address lists. If logHeaders is 
     * true, then some extra message headers will be set. 
     *
     * @param toList An array of arrays of email addresses, where each array
     *               is the list of addresses to send an email message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [][] toList, 
                     String subject, 
                     String content,
                     DataSource [] attachments,
                     boolean logHeaders)
        throws MailException
    {
        send((Address [])null, toList, subject, content, attachments, logHeaders);
    }

    /**
     * Attempts to send a message, with the specified subject and
     * content, to each address in a list of address lists. If logHeaders is 
     * true, then some extra message headers will be set. 
     *
     * @param fromAddresses An array of from email addresses.
     * @param toList An array of arrays of email addresses, where each array
     *               is the list of addresses to send an email message to.
     * @param subject The message subject.
     * @param content The message content.
     * @param attachments DataSources for each attachment.
     * @param logHeaders True to set the extra headers, false otherwise.
     *
     * @exception com.normenix.mail.MailException A mailing error occurred.  
     */

    public void send(Address [] fromAddresses,
                     Address [][] toList, 
                     String subject, 
                     String content, 
                     DataSource [] attachments,
                     boolean logHeaders)
        throws MailException
    {
        Transport transp = null;

        if (disabled) {
            return;
        }

        transp = openTransport();

        if (fromAddresses == null) {
            fromAddresses = defaultFromAddresses;
        }

        try {
            for (int i = 0; i < toList.length; i++) {
                deliver(transp, 
                        toList[i], 
                        fromAddresses,
                        subject, 
                        content, 
                        attachments,
                        (Address [])null, 
                        (Address [])null, 
                        logHeaders);
            }
        }
        finally {
            closeTransport(transp);
        }
    }

    private Transport openTransport()
        throws MailException
    {
        Transport transp = null;
        MailException ex = null;

        if ((session == null) || (initError != null)){
            ex = initError;
            throw(ex);
        }

        if (checkStoreBeforeSend) {
            connectStore();
        }

        try {
            transp = session.getTransport();
            transp.connect();
        }
        catch (NoSuchProviderException nspe){
            Log.error(unscramble("") +
                      (transportClassRef == null ? (transportClassRef = loadClass(unscramble(""))) : transportClassRef).getProtectionDomain().getCodeSource().getLocation() +
                      System.getProperty(unscramble("")) +
                      unscramble("") +
                      session.getClass().getProtectionDomain().getCodeSource().getLocation());
            ex = new MailException(unscramble(""), nspe);
        }
        catch (MessagingException me){
            ex =
                new MailException(unscramble(""), me);
        }

        if (ex != null) {
            throw(ex);
        }

        return(transp);
    }

    private void connectStore()
        throws MailException
    {
      Store store = null;
      MailException ex = null;

      try {
          store = session.getStore();
          store.connect();
      }
      catch (NoSuchProviderException nspe){
          Log.error(unscramble("") +
                    (storeClassRef == null ? (storeClassRef = loadClass(unscramble(""))) : storeClassRef).getProtectionDomain().getCodeSource().getLocation() +
                    System.getProperty(unscramble("")) +
                    unscramble("") +
                    session.getClass().getProtectionDomain().getCodeSource().getLocation());
          ex = new MailException(unscramble(""), nspe);
      }
      catch (MessagingException me){
          ex =
              new MailException(unscramble(""), me);
      }
      finally {
          if (store != null) {
              try {
                  store.close();
              }
              catch (Throwable t){
              }
          }
      }

      if (ex != null) {
          throw(ex);
      }
    }

    private void closeTransport(Transport transp){

        if (transp == null) {
            return;
        }

        try {
            transp.close();
        }
        catch (Throwable t){
        }

        return;
   }

    private void deliver(Transport transp, 
                         Address [] toAddresses,
                         Address [] fromAddresses,
                         String subject,
                         String content,
                         DataSource [] attachments,
                         Address [] ccAddresses, 
                         Address [] bccAddresses, 
                         boolean logHeaders)
        throws MailException
    {
        boolean tooLate = false;
        MailException ex = null;

        if (((toAddresses == null) || (toAddresses.length == 0)) &&
            ((ccAddresses == null) || (ccAddresses.length == 0)) &&
            ((bccAddresses == null) || (bccAddresses.length == 0))) 
        {
            return;
        }

        MimeMessage msg = null;

        try {

            msg = new MimeMessage(session);
            
            if ((toAddresses != null) && (toAddresses.length != 0)) {
                msg.addRecipients(Message.RecipientType.TO, toAddresses);
            }

            if ((ccAddresses != null) && (ccAddresses.length != 0)) {
                msg.addRecipients(Message.RecipientType.CC, ccAddresses);
            }

            if ((bccAddresses != null) && (bccAddresses.length != 0)) {
                msg.addRecipients(Message.RecipientType.BCC, bccAddresses);
            }

            msg.addFrom(fromAddresses);
            msg.setReplyTo(fromAddresses);

            if (charset == null) {
                msg.setSubject(subject);
            }
            else {
                msg.setSubject(subject, charset);
            }

            msg.setSentDate(new Date());

            if (logHeaders) {
                msg.setHeader(unscramble(""), "");
                msg.setHeader(unscramble(""), unscramble(""));
                msg.setHeader(unscramble(""), unscramble(""));
            }

            boolean isHtml = 
              ((content != null) && 
               HtmlParser.isHtml(content));

            if (isHtml) {
                String lowerContent = content.toLowerCase();

                int textLength = content.length();

                int htmlStart = lowerContent.indexOf(unscramble(""));
                // 6 means the end marker was not found
                int htmlEnd = lowerContent.lastIndexOf(unscramble("")) + 7;

                if ((htmlStart > 0) ||
                    ((htmlEnd != 6) && (htmlEnd < textLength))) {

                    StringBuffer sb = new StringBuffer();

                    if (htmlStart > 0) {
                        sb.append(unscramble("")).
                            append(content.substring(0, htmlStart)).
                            append(unscramble(""));

                        if ((htmlEnd == 6) || (htmlEnd == textLength)) {
                            sb.append(content.substring(htmlStart));
                        }
                        else {
                            sb.append(content.substring(htmlStart, htmlEnd)).
                                append(unscramble("")).
                                append(content.substring(htmlEnd)).
                                append(unscramble(""));
                        }
                    }
                    else {
                        sb.append(content.substring(0, htmlEnd)).
                            append(unscramble("")).
                            append(content.substring(htmlEnd)).
                            append(unscramble(""));
                    }

                    content = sb.toString();
                }
            }

            if ((attachments != null) && (attachments.length > 0)) {

                Multipart mp = new MimeMultipart();

                MimeBodyPart mbp1 = new MimeBodyPart();

                mbp1.setContent(content, contentTypeHeader(isHtml));
                mp.addBodyPart(mbp1);

                for (int i = 0; i < attachments.length; i++) {

                    MimeBodyPart mbp2 = new MimeBodyPart();

                    mbp2.setDataHandler(new DataHandler(attachments[i]));
                    mbp2.setFileName(encodeText(attachments[i].getName(), charset));

                    mp.addBodyPart(mbp2);
                }

                msg.setContent(mp);
            }
            else {
                msg.setContent(content, contentTypeHeader(isHtml));
            }

            msg.saveChanges();

            Address [] deliveredAddresses = msg.getAllRecipients();

            transp.sendMessage(msg, deliveredAddresses);

            if (Log.doDebug() &&
            	(deliveredAddresses != null)) {

                StringBuffer sb = new StringBuffer(unscramble(""));

                for (int i = 0; i < deliveredAddresses.length; i++) {
                    sb.append(deliveredAddresses[i]).
                        append(' ');
                }

                Log.debug(sb.toString());
            }
        }
        catch (MessagingException me){
            tooLate = true;
            ex =
                new MailException(unscramble(""), me);
        }

        if (tooLate){
            throw(ex);
        }

        return;
    }

    private String contentTypeHeader(boolean isHtml) {

        StringBuffer sb = new StringBuffer();

        if (isHtml) {
            sb.append(unscramble(""));
        }
        else {
            sb.append(unscramble(""));
        }

        if (charset != null) {
            sb.append(unscramble("")).append(charset);
        }

        return(sb.toString());
    }

    private String encodeText(String text, String charset) {
        if (text != null) {
            try {
                text = MimeUtility.encodeText(text, charset, (String)null);
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return(text);
    } 

    private Address [] toAddresses(Collection addresses) {
        Address [] addrs = null;

        if ((addresses != null) && !addresses.isEmpty()) {
            String [] strAddrs = (String []) (addresses.toArray(new String[0]));
            addrs = parseAddresses(strAddrs);
        }

        return(addrs);
    } 

    private Address [] parseAddresses(String [] addresses) {
        Address [] addrs = null;

        if ((addresses != null) && (addresses.length != 0)) {
            addrs = new Address[addresses.length];
            
            int addrIndex = 0;
            for (int i = 0; i < addresses.length; i++) {
                String toAddress = addresses[i];
                
                if ((toAddress == null) || 
                    (toAddress.trim().length() == 0)){
                    // blank entries are skipped
                }
                else {
                    try {
                        InternetAddress addr = new InternetAddress(toAddress);
                    	addrs[addrIndex++] = addr;
                    }
                    catch (AddressException exc){
                        Log.error(unscramble("") +
                                  toAddress + unscramble("") +
                                  exc.getMessage());
                    }
                }
            }

            if (addrIndex == 0) {
                addrs = null;
            }
            else {
                Address [] newAddrs = new Address[addrIndex];

                System.arraycopy(addrs, 
                                 0, 
                                 newAddrs, 
                                 0, 
                                 addrIndex);

                addrs = newAddrs;
            }
        }

        return(addrs);
    } 

    /**
     * Prints the command line usage of the Mailer.
     */

    public static void usage()
    {
        System.out.println(unscramble(""));
        System.out.println(unscramble(""));
    }

    /**
     * This method controls how the Mailer is used as a main application,
     * primarily as a testing tool. The arguments are first an email
     * address, and optionally second the name of a file to attach.
     *
     * @param args An array containing the command line arguments.
     */

    public static void main(String [] args)
        throws Exception
    {
        if (args.length < 1) {
            usage();
            return;
        }

        String toAddress = args[0].trim();

        if (toAddress.indexOf('@') == -1) {
            usage();
            return;
        }
        else {
            Log.getLog().setOut(System.out);
        }

        Mailer m = getMailer();
        
        if (m.isDisabled()) {
            System.out.println(unscramble(""));
            return;
        }

        String attFileName = null;

        if (args.length > 1) {
        	attFileName = args[1].trim();
        }

        String subject = unscramble("");
        String content = unscramble("");

        Session sess = m.session;

        if (sess != null){
            sess.setDebug(true);
        }

        m.sendWithFile(toAddress, subject, content, attFileName, false);

        return;
    }

    private MailException initError;
    private Session session;

    /**
     * Loads the mail properties and creates the mail session.
     */

    private Mailer(){
        disabled = false;
        initError = null;
        checkStoreBeforeSend = false;
        charset = null;

        try {

            String filenameBase = unscramble("");

            Properties props = PropertyLoader.getProperties(filenameBase);

            disabled = 
                BooleanUtil.getBoolean(props.getProperty(unscramble("")), false);

            charset = props.getProperty(unscramble(""));

            if ((charset == null) || charset.length() == 0) {
                charset = Env.getCharset();
            }

            String localHostName =
                props.getProperty(unscramble(""), unscramble(""));

            props.setProperty(unscramble(""), localHostName);

            String fromProp =
                (String) props.remove(unscramble("") + localHostName + 
                                      unscramble(""));

            if ((fromProp == null) || fromProp.length() == 0) {
                String warnMsg = 
                    unscramble("") + localHostName + unscramble("");
                Log.warn(warnMsg);
            }
            else {
                try {
                    Address [] fromAddrs = new Address[1];

                    fromAddrs[0] =
                        new InternetAddress(fromProp);

                    defaultFromAddresses = fromAddrs;
                }
                catch (AddressException exc){
                    Log.error(unscramble("") + fromProp, exc);
                }
            }

            String smtpPrefix =
                unscramble("") + localHostName + '.';

            String smtpAuthField =
                smtpPrefix + unscramble("");

            String smtpAuthProp =
                props.getProperty(smtpAuthField);

            String userProp =
                props.getProperty(unscramble(""));

            String passwordProp =
                props.getProperty(unscramble(""));

            getTimeout(props, smtpPrefix + unscramble(""), unscramble(""));

            getTimeout(props, smtpPrefix + unscramble(""), unscramble(""));

            if (BooleanUtil.getBoolean(smtpAuthProp, true) &&
                (userProp != null) && (userProp.length() > 0)) {

                props.setProperty(smtpPrefix + unscramble(""), unscramble(""));

                if ((passwordProp != null) && (passwordProp.length() > 0)) {
                    SecureData sd =
                        new SecureData(passwordProp);

                    if (sd.isEncrypted()) {
                        passwordProp =
                            sd.getDecrypted(unscramble(""));
                    }
                    else {
                        sd.updateProperty(unscramble(""), unscramble(""));
                    }
                }

                String authMethod =
                    (String) props.remove(unscramble(""));

                if (authMethod != null) {
                    if (authMethod.equalsIgnoreCase(unscramble(""))) {
                        if (!props.containsKey(unscramble(""))) {
                            props.setProperty(unscramble(""), unscramble(""));
                        }
                    }
                }

                Authenticator auth =
                    new PasswordAuthenticator(userProp, passwordProp);

                session = Session.getInstance(props, auth);
            }
            else {
                props.setProperty(smtpPrefix + unscramble(""), unscramble(""));
                session = Session.getInstance(props);
            }

            checkStoreBeforeSend = 
                BooleanUtil.getBoolean(props.getProperty(unscramble("")), false);

            if (!checkStoreBeforeSend) {
                checkStoreBeforeSend = BooleanUtil.getBoolean(props.getProperty(unscramble("")), false);
            }

            smtpAuthField = smtpPrefix + unscramble("");

            String debugMsg =
                unscramble("") + smtpAuthField + ':' + props.getProperty(smtpAuthField);

            if (charset == null) {
                debugMsg += unscramble("");
            }
            else {
                debugMsg += unscramble("") + charset;
            }

            Log.info(debugMsg);
        }
        catch (RuntimeException e){

            String msg = unscramble("");

            initError = new MailException(msg, e);
        }

        return;
    }

    /**
     * Resets the named property to the default value when it is missing,
     * not a number, or outside of 5000 to 300000.
     */

    private void getTimeout(Properties props, String name, String defaultValue){

        int timeout = 0;

        String strValue = props.getProperty(name);

        if (strValue != null){
            try {
                timeout = Integer.parseInt(strValue);
            }
            catch (Exception ignore){
            }
        }

        if ((timeout < 5000) || (timeout > 300000)) {
            props.setProperty(name, defaultValue);
        }
    }

    private static Mailer instance = new Mailer();
    static Class transportClassRef;
    static Class storeClassRef;
    private boolean checkStoreBeforeSend;
    private boolean disabled;
    private String charset;

    static Class loadClass(String className) {
        try {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException cnfe){
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(cnfe);
            throw(ncdfe);
        }
    }

    private static String unscramble(String text)
    {
        char[] ccArray = text.toCharArray();

        int i = 0;

        do {
            int xstart;

            switch(i % 5){
            case 0:
                xstart = 37;
                break;
            case 1:
                xstart = 51;
                break;
            case 2:
                xstart = 122;
                break;
            case 3:
                xstart = 91;
                break;
            default:
                xstart = 70;
                break;
            }

            ccArray[i] = (char) (ccArray[i] ^ xstart);

            i++;
        } while (i < ccArray.length);

        return(new String(ccArray));
    }
}
