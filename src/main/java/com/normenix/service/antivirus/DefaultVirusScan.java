package com.normenix.service.antivirus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Default virus scanner. Its scan(String) method does not perform any operation;
 * it also offers helpers that run external antivirus programs.
 */
public class DefaultVirusScan extends AbstractVirusScan {

  public void scan(String filename) throws VirusScanException {
  }

  protected void scan_Symantec(String filename, String clam) throws VirusScanException {
    if (filename == null) {
      return;
    }

    StringBuffer cmd = new StringBuffer(filename);
    if (filename.indexOf(' ') != -1) {
      cmd.insert(0, '"').append('"');
    }
    cmd.insert(0, ' ').insert(0, clam);

    BufferedReader in = null;
    StringBuffer buffer = null;

    try {
      Runtime r = Runtime.getRuntime();

      Process proc = r.exec(cmd.toString());

      // get output from antivirus software
      in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      String line;
      while ((line = in.readLine()) != null) {
        if (buffer == null) {
          buffer = new StringBuffer();
        } else {
          buffer.append('\n');
        }
        buffer.append(line);
      }
    } catch (java.io.IOException ex) {
      throw new RuntimeException(ex.getMessage());
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (java.io.IOException ioe) {
      }
    }
    if (buffer == null) {
      return;
    }
    String msg = buffer.toString();
    int pos = msg.lastIndexOf(' ');
    if (pos != -1) {
      String code = msg.substring(pos + 1). trim();
      if (code.length() == 0) {
        return;
      }
      switch (code.charAt(0)) {
        case '1' :
        case '2' :
          throw new VirusScanException(msg);
      }
    }
  }

  protected void scan_McAfee(String filename, String mcAfee) throws VirusScanException {

    // the program and the file as separate arguments, with no shell between
    String[] cmd = new String[] {mcAfee, filename};
    try {
      // the scanner's output is not read, so it is discarded rather than left to fill the pipe
      Process proc = new ProcessBuilder(cmd).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      int exitVal = proc.waitFor();
      if (exitVal != 0) {
        throw new VirusScanException(decode("") + exitVal);
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex.getMessage());
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Reverses the XOR encoding of a string literal.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 24;
          break;
        default:
          key = 33;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
