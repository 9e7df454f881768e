/*
 * Parses a raw MIME message into its sender, subject, received trail, date, recipient lists,
 * urgency flag, body text and named attachments. All three constructors feed bytes into
 * parseMessage. parseMessage builds a MimeBodyPart, copies all headers into one text block, reads
 * single headers into fields, then hands the root part to processPart. processPart recurses
 * through multiparts, sending inline text to two buffers and every other part to saveAttachment.
 * Any failure other than MailException turns the whole input into one attachment plus a notice in
 * the text. main prints the parsed fields of a file.
 */
package com.normenix.mail;

import com.normenix.util.DateFormater;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class MailBody {
		
	/**
	 * Stands in as the file name of an unnamed part that saveAttachment still keeps;
	 * uniqueFileName then turns it into a distinct map key.
	 */
	protected static final String NO_VALUE = "";
	protected static final String EMPTY_VALUE = "";

	private static final String USER_LABEL = "";
	private static final String RECEIVED_LABEL = "";
	private static final String NAME_LABEL = "";
	private static final String ADDRESS_LABEL = "";
	private static final String ATTACHMENTS_LABEL = "";
	private static final String HEADER_LABEL = "";
	private static final String HEADER_SEPARATOR = "";
	private static final String DATE_LABEL = "";
	private static final String TO_LABEL = "";
	private static final String CC_LABEL = "";
	private static final String TEXT_LABEL = "";
	private static final String SUBJECT_LABEL = "";
	private static final String TEXT_SEPARATOR = "";
	
	/**
	 * Collects inline parts of the first text mime type tested in processPart; getText returns it
	 * whenever it holds anything.
	 */
	private StringBuffer plainText;
	/**
	 * Filled only while plainText is still empty, so it is read only when no part of the first
	 * text type arrived at all.
	 */
	private StringBuffer altText;
	private String charset;

	/**
	 * Maps each unique attachment name to its Attachment; uniqueFileName checks candidate names
	 * against the current keys.
	 */
	private HashMap attachments;
	private EmailAddress sender;
	private String subject;
	/**
	 * One decoded entry per value of the header, in header order; null when the header is absent.
	 */
	private String[] received;
	private String header;
	private String cc;
	private String to;
	private Date date;
	private boolean urgent;
	
	/**
	 * Put between consecutive text parts in both buffers; read once from a system property when
	 * the class loads.
	 */
	private static final String lineSeparator;
	static {
		lineSeparator = System.getProperty(decrypt(""));
	}
	
	public MailBody(String input) throws MailException {
		// getBytes uses the platform default charset, so non-ASCII input depends on the JVM's
		// encoding.
		parseMessage(input.getBytes());
	}

	public MailBody(InputStream input) throws MailException {
		try {
			// readStream reads the stream to its end and closes it; an IOException surfaces as
			// MailException.
			parseMessage(readStream(input));
		} catch (IOException e) {
			throw new MailException(e);
		}
	}

	public MailBody(byte[] input) throws MailException {
		parseMessage(input);
	}

	private void parseMessage(byte[] data) throws MailException {
		
		// Fresh buffers and map on every parse, so the fallback path below always finds these
		// non-null.
		plainText  = new StringBuffer();
		altText = new StringBuffer();
		attachments = new HashMap();
		
		try {
			
			MimeBodyPart bodyPart = new MimeBodyPart(new ByteArrayInputStream(data));
			
			Enumeration allHeaders = bodyPart.getAllHeaders();
			StringBuffer headerBuffer = new StringBuffer();
			while ( allHeaders.hasMoreElements() ) {
				
				Header hval = (Header)allHeaders.nextElement();
				// Rebuilds each header as "Name: value" plus a newline, keeping the parser's
				// header order, for getHeader.
				headerBuffer.append(hval.getName()).append(':').append(' ')
				 			.append(hval.getValue()).append('\n');
			}
			header = headerBuffer.toString();
			
			String[] headers = bodyPart.getHeader(decrypt(""));
			// The sender header is mandatory, and only its first value is used; when it is missing
			// the MailException escapes unchanged through the first catch below.
			if ( headers != null ) {
				sender = new EmailAddress(decodeHeader(headers[0]));
			} else
				throw new MailException(decrypt(""));
				
			// Subject comes from the first value when present; either branch then loads the values
			// that fill received.
			if ( (headers = bodyPart.getHeader(decrypt(""))) != null ) {
				if ( headers != null && headers.length > 0 ) {
					subject = decodeHeader(headers[0]);
				}
				headers = bodyPart.getHeader(decrypt(""));
			} else
				headers = bodyPart.getHeader(decrypt(""));

			if ( headers != null ) {
				received = new String[headers.length];
				for ( int q = 0; q < received.length; q++ ) {
					received[q] = decodeHeader(headers[q]);
				}
			}
			headers = bodyPart.getHeader(decrypt(""));

			if ( headers != null ) {
				try {
					// Any parse failure is swallowed, leaving date null rather than aborting the
					// message.
					date = DateFormater.getRFC822().parse(decodeHeader(headers[0]));
				} catch (Exception any) {}
			}
			headers = bodyPart.getHeader(decrypt(""));

			if ( headers != null ) {
				// Like cc below, reduced to a semicolon-joined list of the addresses it contains.
				to = parseAddresses(decodeHeader(headers[0]));
			}
			headers = bodyPart.getHeader(decrypt(""));

			if ( headers != null ) {
				cc = parseAddresses(decodeHeader(headers[0]));
			}
			headers = bodyPart.getHeader(decrypt(""));

			if ( headers != null ) {
				if ( headers.length > 0 ) {
					// The empty check guards charAt; a decoded first value starting with '1' (for
					// example "1 (High)") sets urgent, while "3" does not.
					if ( headers[0] != null && headers[0].length() > 0 ) {
						urgent = decodeHeader(headers[0]).charAt(0) == '1';
					}
				}
			}

			String str = null;

			// The two fallback headers are consulted only while no earlier header has already
			// marked the message urgent.
			if ( !urgent ) {
				if ( (headers = bodyPart.getHeader(decrypt(""))) != null ) {
					if ( headers[0] != null ) {
						str = headers[0].toLowerCase();
						urgent = str.equals(decrypt(""));
					}
				}
			}

			if ( !urgent ) {
				if ( (headers = bodyPart.getHeader(decrypt(""))) != null ) {
					if ( headers[0] != null ) {
						// str still holds the previous header's value when that header was present
						urgent = ((str == null ? headers[0].toLowerCase() : str).equals(decrypt("")));
					}
				}
			}

			// Body parsing starts at the root part only after every header field is set.
			processPart(bodyPart);

		} catch (MailException mex) {
			throw mex;
		} catch (Exception e) {
			// Partial attachments are cleared first, so the fallback name is made unique against
			// an empty map. appendText with false wipes any text gathered so far, and the whole
			// raw input becomes the only attachment.
			Log.error(decrypt("") + e.toString());
			attachments.clear();
			String baseName = uniqueFileName(decrypt(""));
			appendText(decrypt("") + baseName, false);
			attachments.put(baseName, new Attachment(this, baseName, decrypt(""), data));
		}
	}

	/**
	 * Decodes RFC 2047 encoded words through MimeUtility; null passes through unchanged.
	 */
	private String decodeHeader(String s) throws IOException {
		if ( s != null )
			s = MimeUtility.decodeText(s);
		return s;
	}

	/**
	 * Splits on the tokenizer's delimiters and keeps only tokens holding '@', each normalized by
	 * EmailAddress.getAddress. Kept tokens are joined with ';', so two address tokens and one
	 * plain word yield two entries. Returns null when no token contains '@'.
	 */
	private String parseAddresses(String s) {
		
		if ( s == null )
			return null;
		
		StringBuffer result = null;
		StringTokenizer st = new StringTokenizer(s, decrypt(""));
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			if ( token != null && token.indexOf('@') != -1 ) {
				EmailAddress address = new EmailAddress(token);
				if ( result == null )
					result = new StringBuffer();
				else
					result.append(';');
				result.append(address.getAddress());
			}
		}
		return result != null ? result.toString() : null;
	}

	public EmailAddress getEmailAddress() {
		return sender;
	}
	
	/**
	 * sender stays null when parsing ended in the fallback attachment, and this method and the
	 * delegates below then throw NullPointerException.
	 */
	public String getUser() {
		return sender.getUser();
	}
	
	public void setName(String name) {
		sender.setName(name);
	}
	
	public String getName() {
		return sender.getName();
	}
	
	public String getAddress() {
		return sender.getAddress();
	}

	public String getFrom() {
		return sender.getFrom();
	}

	public String getSubject() {
		return subject;
	}

	public String[] getReceived() {
		return received;
	}
	
	public String getTo() {
		return to;
	}

	public String getCC() {
		return cc;
	}

	public Date getDate() {
		return date;
	}

	public boolean isUrgent() {
		return urgent;
	}
	
	public String getText() {
		// Plain text wins whenever any was collected; otherwise the alternative buffer, possibly
		// empty, is returned.
		return plainText.length() > 0 ? plainText.toString() : altText.toString();
	}

	public String getCharset() {
		return charset;
	}

	public Collection getAttachments() {
		// Returns the map's live values view, not a snapshot.
		return attachments.values();
	}
	
	public String getHeader() {
		return header;
	}
	
	private void processPart(BodyPart part)
		throws IOException, MessagingException {

		Object content = part.getContent();

		// A part counts as inline only when it has no file name; named parts always become
		// attachments.
		boolean inline = part.getFileName() == null;

		if ( content != null ) {
			if ( part.isMimeType(decrypt("")) ) {
				try {
					// Children are processed in order, so the text buffers keep the parts in
					// message order.
					Multipart part2 = (Multipart) content;
					for ( int j = 0, count = part2.getCount(); j < count; j++ ) {
						processPart(part2.getBodyPart(j));
					}
				} catch ( ClassCastException cce ) {
					
					// Reached when the content object for a multipart type is not a Multipart. The
					// log records where the content's class and a lazily loaded class came from,
					// then the raw bytes are kept as plain text.
					Log.error(new StringBuffer(cce.toString()).
							append(System.getProperty(decrypt(""))).
							append(decrypt("")).
							append(content.getClass()).
							append(decrypt("")).
							append(content.getClass().getProtectionDomain().getCodeSource().getLocation()).
							append(System.getProperty(decrypt(""))).
							append(decrypt("")).
							append((cachedClass != null ? cachedClass : (cachedClass = MailBody.loadClass(decrypt("")))).
									getProtectionDomain().getCodeSource().getLocation()).toString());
					
					appendPlainText(new String(readStream(part.getInputStream())));
				}
			} else if ( inline && part.isMimeType(decrypt("")) ) {
				appendPlainText((String)content);
			} else if ( inline && part.isMimeType(decrypt("")) ) {
				// Once any first-type text exists, later parts of this type are dropped; earlier
				// ones stay in altText but getText no longer returns them.
				if ( plainText.length()==0 )
					appendAltText((String)content);
			} else
				saveAttachment(part);
		}
	}

	private void appendPlainText(String s) {
		appendText(s, true);
	}

	/**
	 * With append true a separator goes in before non-empty content. With false the buffer is
	 * emptied, which the fallback path uses to replace the text.
	 */
	private void appendText(String s, boolean append) {
		int length = plainText.length();
		if ( length > 0 ) {
			if ( append )
				plainText.append(lineSeparator);
			else
				plainText.delete(0, length);
		}
		plainText.append( WinMail.remove(s));
	}

	private void appendAltText(String s) {
		if ( altText.length() > 0 ) {
			altText.append(lineSeparator);
		}
		altText.append(s);
	}

	/**
	 * Returns the value of the first token containing the searched marker, and stops at that token
	 * even when it has no usable '='. For k="a.txt" the quotes are stripped to a.txt. For k="" the
	 * result is null. An unquoted value loses surrounding spaces only when it starts with one.
	 */
	private String extractParameter(String s) {
		
		String result = null;

		if ( s != null ) {
			StringTokenizer st = new StringTokenizer(s, decrypt(""));
			while ( st.hasMoreTokens() ) {
				String token = st.nextToken();
				if ( token.indexOf(decrypt("")) != -1 ) {
					int eqIndex = token.indexOf('=');
					if ( eqIndex > 0 && token.length() > eqIndex ) {
						result = token.substring(eqIndex+1);
						int qIndex = result.indexOf('"');
						if ( qIndex != -1 ) {
							int qIndex2 = result.indexOf('"', qIndex+1);
							if ( qIndex2 > qIndex+1 ) {
								result = result.substring(qIndex+1, qIndex2);
							} else
								result = null;
						} else {
							if ( result.indexOf(' ') == 0 )
								result = result.trim();
						}
					}
					break;
				}
			}
		}
		return result;
	}

	private void saveAttachment(BodyPart part) 
		throws MessagingException, IOException {
		
		String fileName = decodeHeader(part.getFileName());
		// Unnamed parts of the two checked mime types are skipped entirely; any other unnamed part
		// is kept under NO_VALUE.
		if ( fileName == null ) {
			if ( part.isMimeType(decrypt("")) || part.isMimeType(decrypt("")) )
				return;
			fileName = NO_VALUE;
		}

		String contentType = part.getContentType();
		// Parameters are cut off, so "text/plain; charset=x" is stored as "text/plain".
		int smicolIndex = contentType.indexOf(';');
		if ( smicolIndex > 0 )
			contentType = contentType.substring(0,smicolIndex);

		byte[] data = readStream(part.getInputStream());
		String uniqueFileName = uniqueFileName(fileName);
		attachments.put(uniqueFileName, new Attachment(this, uniqueFileName, contentType, data));
	}

	private byte[] readStream(InputStream is) throws IOException {
		// Copies one byte at a time into memory until end of stream; the finally block closes the
		// stream even when a read fails.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ( (b = is.read()) !=-1 ) {
				out.write(b);
			}
			return out.toByteArray();
		} finally {
			if ( is != null )
				is.close();
		}
	}

	private String uniqueFileName(String name) {
		return FileNameEncoder.getUniqueFileName(name, attachments);
	}

	public static void main(String[] args) throws Exception {
		
		// The first argument is the message file path; a missing or blank one falls back to a
		// fixed default.
		String filePath = ((args == null || args.length <= 0) || (args[0].trim().length() <= 0)) ? decrypt("") : args[0];
		    
		String text = FileUtil.read(filePath, null);

		MailBody msgContent = new MailBody(text);

		System.out.println(new StringBuffer(HEADER_LABEL).append(msgContent.getHeader()).toString());
		System.out.println(HEADER_SEPARATOR);
		String[] received = msgContent.getReceived();
		if ( received != null ) {
			for ( int q = 0; q < received.length; q++ ) {
				System.out.println(RECEIVED_LABEL + received[q]);
			}
		}
		System.out.println(new StringBuffer(DATE_LABEL).append(msgContent.getDate()).toString());
		System.out.println(new StringBuffer(TO_LABEL).append(msgContent.getTo()).toString());
		System.out.println(new StringBuffer(CC_LABEL).append(msgContent.getCC()).toString());
		System.out.println(new StringBuffer(USER_LABEL).append(msgContent.getUser()).toString());
		System.out.println(new StringBuffer(NAME_LABEL).append(msgContent.getName()).toString());
		System.out.println(new StringBuffer(ADDRESS_LABEL).append(msgContent.getAddress()).toString());
		System.out.println(new StringBuffer(SUBJECT_LABEL).append(msgContent.getSubject()).toString());
		System.out.println(TEXT_SEPARATOR);
		System.out.println(new StringBuffer(decrypt("")).append(msgContent.getText()).toString());
		Iterator it = msgContent.getAttachments().iterator();
		System.out.println(ATTACHMENTS_LABEL);
		while ( it.hasNext() ) {
			Attachment attach = (Attachment)it.next();
			System.out.println(attach.getName() + decrypt("") + attach.getType());
		}
	}
	
	// XOR-decodes an obfuscated string literal with a five-character key
	private static String decrypt(String str) {
		char[] chars = str.toCharArray();
		// The marker flag alternates between a bounds check and transforming one character, so
		// characters are processed in order with the key position given by i % 5 until i reaches
		// the length.
		char c0,c1,c2,c3,c4;
		boolean marker = chars.length > 1;
		int i = 0;
		do {
			if ( marker ) {
				if ( i >= chars.length )
					break;
				marker = false;
			} else {
				switch ( i % 5 ) {
					case 0: c0 = chars[i]; c0 ^= 72; chars[i] = c0; break;
					case 1: c1 = chars[i]; c1 ^= 118; chars[i] = c1; break;
					case 2: c2 = chars[i]; c2 ^= 116; chars[i] = c2; break;
					case 3: c3 = chars[i]; c3 ^= 122; chars[i] = c3; break;
					default: c4 = chars[i]; c4 ^= 5; chars[i] = c4; break;
				}
				i++;
				marker = true;
			}
		} while ( true );
		return new String(chars);
	}

	/**
	 * Set on first use in processPart's ClassCastException logging and reused afterwards.
	 */
	static Class cachedClass;
	
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch ( ClassNotFoundException cnfe ) {
			// Rethrows a missing class as NoClassDefFoundError, keeping the ClassNotFoundException
			// as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
		}
	}
	
	/**
	 * Holds an attachment's unique name, its mime type without parameters and its raw bytes.
	 */
	public static class Attachment {
		
		private final MailBody owner;
		private String name;
		private String type;
		private byte[] content;
		
		public Attachment(MailBody owner, String name, String type, byte[] data) {
			boolean bypass = EmailTemplate.bypass;
			this.owner = owner;
			this.name = name;
			this.type = type;
			this.content = data;
			if ( Reloadable.reloadEnabled ) {
				EmailTemplate.bypass = !bypass;
			}
		}		
		
		public String getName() {
			return name;
		}
	
		public String getType() {
			return type;
		}
	
		/**
		 * Returns the stored array itself, so changes made by a caller show up in this attachment.
		 */
		public byte[] getContent() {
			return content;
		}
	}
}
