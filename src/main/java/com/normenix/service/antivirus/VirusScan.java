package com.normenix.service.antivirus;

/**
 * Interface to be implemented by a virus scanner provider
 */
public interface VirusScan {

  void scan(byte[] content, String filename)
      throws VirusScanException;

}
