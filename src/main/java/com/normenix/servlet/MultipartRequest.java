package com.normenix.servlet;

import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Wrapper class which parses a multipart/form-data request and stores the
 * fields and files that it receives.</p>
 * 
 * <p>Form fields are available through {@link #getParameterNames()} and
 * {@link #getParameter(String)}; uploaded files are kept in memory and are
 * available through {@link #getFileNames()}, {@link #getFileContent(String)},
 * {@link #getFileContentType(String)}, {@link #getFilename(String)} and
 * {@link #writeFile(String, String)}.</p>
 */
public class MultipartRequest {
    
  private static final String partPrefix = "";
  
  private static final String partSuffix = "";
  
  private static final int DEFAULT_MAX_SIZE = 12*1024*1024;
  
  private static final String separator = "";
  
  private int maxSize;
  
  private String encoding;
  
  private HashMap parameters;
  
  private HashMap files;
  
  private ServletInputStream input;
  
  private String boundary;
  
  private int boundaryLength;
  
  private int totalBytesRead;
  
  private static final String lineSeparator = System.getProperty(decryptString(""));
  
  /**
   * Construct a new MultipartRequest to handle the specified request. This
   * constructor sets the maximum size to the default size of 12 MB. It also
   * uses the default character encoding.
   *
   * @param request The servlet request.
   * 
   * @throws IOException If the uploaded content is larger than 12 MB
   * or there's a problem reading or parsing the request.
   */
  public MultipartRequest(HttpServletRequest request) throws IOException {
      this(request, DEFAULT_MAX_SIZE);
  }
  
  
  /**
   * Constructs a new MultipartRequest to handle the specified request with
   * the default maximum size and the given character encoding.
   *
   * @param request The servlet request.
   * @param encoding The character encoding to use.
   *
   * @throws IOException If the uploaded content is larger than the default
   * maximum size or there's a problem reading or parsing the request.
   */
  public MultipartRequest(HttpServletRequest request, String encoding) throws IOException {
      this(request, DEFAULT_MAX_SIZE, encoding);
  }


  public MultipartRequest(HttpServletRequest request, int maxSize) throws IOException {
      this(request, maxSize, null);
  }
  
  
  /**
   * Constructs a new MultipartRequest to handle the specified request,
   * limiting the upload size to the specified length. If the content is too
   * large, an IOException is thrown. This constructor can also specify the
   * character encoding to use.
   *
   * @param request The servlet request.
   * @param maxSize The maximum size of the request content in bytes.
   * @param encoding The character encoding to use.
   *  
   * @throws IOException If the uploaded content is larger than maxSize
   * or there's a problem reading or parsing the request.
   * 
   * @exception UnsupportedEncodingException The encoding specified in the
   * argument is not supported.
   */
  public MultipartRequest(HttpServletRequest request, int maxSize, String encoding) throws IOException {
    if (request == null) {
      throw new IllegalArgumentException(
        decryptString("")
      );
    }
    
    this.maxSize = maxSize;
    this.encoding = encoding;
    
    // Parse the incoming multipart and populate the parameters and files
    parseBody(request);
  }
  
  
  /**
   * Checks to see if the given request is a multipart/form-data upload 
   * request as defined in the RFC1867.
   * 
   * @param request The request to be checked.
   */
  public static boolean isMultipartRequest(HttpServletRequest request) {
    String contentType = request.getContentType();
    if (contentType == null || contentType.indexOf('/') == -1) {
      return false;
    }
    contentType = contentType.toLowerCase();
    return contentType.startsWith(decryptString(""));
  }
  
  
  /**
   * Returns a Set of parameter names.
   */
  public Set getParameterNames() {
    return parameters.keySet();
  }
  
  
  /**
   * Returns a String value for the specified parameter name.
   *
   * @param name The parameter name.
   */
  public String getParameter(String name) {
    return (String)parameters.get(name);
  }
  
  
  /**
   * Returns a Set of file field names.
   *
   * @return the Set of file field names.
   */
  public Set getFileNames() {
    return files.keySet();
  }
  
  
  /**
   * Returns the content of the specified file.
   *
   * @param name The file field name.
   * 
   * @return The content of the specified file. If the file does not exist
   *   or no content is found, null is returned.
   */
  public byte[] getFileContent(String name) {
    Object value = files.get(name);
    if (value == null) {
      return null;
    } else {
      UploadedFile file = (UploadedFile) value;
      return file.content;
    }
  }
  
  
  /**
   * Writes the content of the given file field to the specified file.
   * Nothing is written if the field has no content.
   * 
   * @param name The file field name.
   * @param file The path of the file to write.
   * @throws IOException
   */
  public void writeFile(String name, String file) throws IOException {
      byte[] content = getFileContent(name);
      if (content == null) {
          return;
      }
      OutputStream stream = null;
      try {
          stream = new FileOutputStream(file);
          stream.write(content);
          stream.flush();
      } 
      finally {
          if (stream != null) {
              stream.close();
          }
      }
  }
  
  
  /**
   * Returns the specified file's content type.
   *
   * @param name The file field name.
   */
  public String getFileContentType(String name) {
    Object value = files.get(name);
    if (value == null) {
      return null;
    } else {
      UploadedFile file = (UploadedFile) value;
      return file.contentType;
    }
  }
  
  
  /**
   * Returns the filename sent by the client for the given file field, with
   * any path information removed.
   *
   * @param name The file field name.
   */
  public String getFilename(String name) {
    Object value = files.get(name);
    if (value == null) {
      return null;
    } else {
      UploadedFile file = (UploadedFile) value;
      return file.fileName;
    }
  }
  
  
  /*
   * Checks whether the given file field represents an actual file.
   * */
  public boolean fileExists(String name) {
    String filename = getFilename(name);
    return filename != null && (!decryptString("").equals(filename) || this.getFileContent(name) != null);
  }
  
  
  /**
   * Extracts and decodes the upload data. Uploaded files are kept in memory.
   */
  private void parseBody(HttpServletRequest request) throws IOException {
    /*
     *  Check Content-Type is as expected
     */
    
    String contentType = request.getContentType();
    
    if (contentType == null || !(contentType.toLowerCase().startsWith(decryptString("")))) {
      logRequestError(request, decryptString("") + contentType);
      throw new IOException(decryptString(""));
    }  

    
    // Reject too big requests
    int contentLength = request.getContentLength();
    if (maxSize > 0 && contentLength > maxSize) {
        throw new IOException(new StringBuffer(decryptString("")).insert(18, contentLength).toString());
    }
    
    /*
     *  Get the boundary string; it's included in the content type.
     */
    int boundaryLocation = contentType.indexOf(decryptString(""));
    if (boundaryLocation == -1 || contentType.length() < (boundaryLocation + 10)) {
      logRequestError(request, decryptString("") + contentType);
      throw new IOException(decryptString(""));
    }
    
    boundary = contentType.substring(boundaryLocation + 9);
    // Prefix the boundary the way it appears in the body
    boundary = decryptString("") + boundary.trim();
    
    boundaryLength = boundary.length();
    
    // Construct the maps used for storing the request parameters and uploaded files.
    this.parameters = new HashMap();
    this.files = new HashMap();
    this.input = request.getInputStream();
    
    // Read the first line, which should be the boundary.
    String line = null; // Used in various places
    byte[] bytes = new byte[1024];
    int bytesLine = readLine(bytes);
    if (bytesLine == -1) {
      line = null;
    } 
    else {
      line = decodeLine(bytes, bytesLine, this.encoding);
    }
    
    if (line == null || !line.startsWith(boundary)) {
      StringBuffer message = new StringBuffer();
      if (line != null) {
        message.append(line).append(decryptString("")).append(contentType);
      } 
      else {
        message.append(decryptString(""));
      }
      logRequestError(request, message.insert(0, decryptString("")).toString());
      throw new IOException(decryptString(""));
    }
    
    while (true) {

      // Read the disposition line of the next part; the end of the input ends the parsing.
      bytesLine = readLine(bytes);

      if (bytesLine <= -1) {
        return;
      }
      line = decodeLine(bytes, bytesLine, this.encoding);

      if (!line.toLowerCase().startsWith(decryptString(""))) {
        logRequestError(request, decryptString("") + line);
        throw new IOException(decryptString(""));
      }

      // Get the field name.
      int nameLocation = line.indexOf(decryptString(""));
      if (nameLocation == -1) {
        Log.error(decryptString("") + line);
        throw new IOException(decryptString(""));
      }
      int p1 = nameLocation + 6;
      int p2 = line.indexOf('"', p1);
      if (p2 == -1) {
        Log.error(decryptString("") + line);
        throw new IOException(decryptString(""));
      }

      String name = line.substring(p1, p2);
      if (name.length() == 0) {
        Log.error(decryptString("") + line);
        throw new IOException(decryptString(""));
      }

      int pos = line.indexOf(decryptString(""));
      if (pos < 0) {
        // This is a form field
        String defaultValue = readFieldValue();
        parameters.put(name, defaultValue);
      }
      else {
        // This is a file field
        pos = pos + 10;
        int offset = line.indexOf('"', pos);
        
        String originalFileName = 
          sanitizeFileName(line.substring(pos, offset));

        UploadedFile file = readFilePart(originalFileName);
        files.put(name, file);
      }
    }
  }
  
  
  /**
   * Extracts and decodes a file name.
   *
   * @param name The file name sent by the client.
   * @return The extracted file name.
   */
  private String sanitizeFileName(String name) throws IOException {
    // Strip any path information.
    int j = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (j > -1) {
      name = name.substring(j + 1);
    }
    String safeName = name.trim();
    
    // check for blank filename
    if (safeName.length() == 0) {
      safeName = decryptString("");
    } 
    // Warn when the filename does not begin with a Java identifier character.
    else if (!Character.isJavaIdentifierPart(safeName.charAt(0))) {
      Log.warn(new StringBuffer(decryptString("")).insert(12, safeName).toString());
    }
    return safeName;
  }
  
  
  /**
   * Decodes the data specified by the 'bytes' array and returns a string value.
   *
   * @param bytes
   * @param length
   * @param encoding
   * 
   * @return The decoded string.
   */
  private String decodeLine(byte[] bytes, int length, String encoding) 
    throws UnsupportedEncodingException {
    return (encoding == null) ? 
        new String(bytes, 0, length) : new String(bytes, 0, length, encoding);
  }
  
  
  /**
   * Reads a line of the request body into the given array and keeps the
   * total number of bytes read within the maximum size.
   */
  private int readLine(byte[] bytes) throws IOException {
    int bytesLine = this.input.readLine(bytes, 0, bytes.length);
    if (bytesLine > 0) {
      totalBytesRead += bytesLine;
      if (maxSize > 0 && totalBytesRead > maxSize) {
        throw new IOException("Posted content exceeds the maximum size of " + maxSize + " bytes");
      }
    }
    return bytesLine;
  }
  
  
  /**
   * Reads in the value of the parameter from the request and decodes it 
   * according to the current encoding.
   */
  private String readFieldValue() throws IOException {
    
    byte[] bytes = new byte[1024];
    String line = null;

    // The line after the disposition must be blank
    line = decodeLine(bytes, readLine(bytes), this.encoding);
    if (line.trim().length() > 0) {
        throw new IOException(decryptString(""));
    }

    // Read in all subsequent lines up to the next boundary
    int bytesLine;
    StringBuffer buffer = new StringBuffer();
    line = decodeLine(bytes, readLine(bytes), this.encoding);
    if (line.startsWith(boundary)) {
      return "";
    }
    buffer.append(line);

    while ((bytesLine = readLine(bytes)) != -1) {
      line = decodeLine(bytes, bytesLine, this.encoding);
      if (line.startsWith(boundary)) {
        break;
      }
      buffer.append(line);
    }
    return buffer.toString().trim();
  }
  
  
  /**
   * <p>Reads a file part from the request.</p>
   *
   * @param fileName The sanitized file name of the part.
   * @return The uploaded file, or null for an empty file field.
   */
  private UploadedFile readFilePart(String fileName) throws IOException {
    
    byte[] bytes = new byte[1024];
    String line = null;

    // Read the line following the disposition
    int bytesLine = readLine(bytes);
    
    if (bytesLine > -1) {
      line = decodeLine(bytes, bytesLine, this.encoding);
    }
    
    // Empty file fields carry no file name.
    if (fileName.length() != 0 && bytesLine != -1) {
      
      String contentType;
      if (line.toLowerCase().startsWith(decryptString("")) && line.length() > 14) {
        contentType = line.substring(14);
        // The content type header must be followed by a blank line.
        line = decodeLine(bytes, readLine(bytes), this.encoding);
        if (line.trim().length() > 0) {
          throw new IOException(decryptString(""));
        }
      } 
      else {
        // There's no content type; this line must be blank.
        if (line.trim().length() > 0) {
          throw new IOException(decryptString(""));
        }
        contentType = decryptString("");
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      /*
       * Copy the content up to the closing boundary. A trailing CRLF is held
       * back and only written once the next line shows it belongs to the content.
       */
      boolean rn = false;
      while ((bytesLine = readLine(bytes)) != -1
             && 
             !( bytesLine > boundaryLength && bytes[0] == '-' && bytes[1] == '-' && decodeLine(bytes, bytesLine , this.encoding).startsWith(boundary) ) ) {
        if(rn) {
          baos.write('\r');
          baos.write('\n');
          rn = false;
        }
        if (bytesLine >= 2 && bytes[bytesLine-2] == '\r' && bytes[bytesLine-1] == '\n') {
          baos.write(bytes, 0, bytesLine - 2); // Write the rest except the CRLF.
          rn = true;
          continue;
        }
        baos.write(bytes, 0, bytesLine);
      }
      
      UploadedFile file = null;
      
      byte[] content = baos.toByteArray();
      
      if (content.length > 0) {
        file = new UploadedFile(this, fileName, contentType, content);
      } 
      else {
        file = new UploadedFile(this, fileName, contentType, null);
      }
      return file;
    }
    else {
      // This is an empty file field.
      // Skip through any lines until we find the next boundary.
      while ((bytesLine = readLine(bytes)) != -1 && 
        !decodeLine(bytes, bytesLine, this.encoding).startsWith(boundary));
      
      return null;
    }

  }
  
  
  private void logRequestError(HttpServletRequest request, String message) {
    Log.error(decryptString("") + request.getHeader(decryptString("")) + message);
  }
    
  
  /**
   * <p>The representation of an uploaded file passed to MultipartRequest.</p>
   */
  public class UploadedFile {
    
    byte[] content;
    
    String contentType;
    
    String fileName;
    
    public UploadedFile(MultipartRequest multipart, String fileName, String contentType, byte[] content) {
      this.fileName = fileName;
      this.contentType = contentType;
      this.content = content;
    }
    
  }
  
  
  /**
   * Decodes an obfuscated string constant.
   */
  private static String decryptString(final String encryptedString) {
    char[] chars = encryptedString.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 72;
          break;
        case 1:
          key = 64;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 1;
          break;
        default:
          key = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
