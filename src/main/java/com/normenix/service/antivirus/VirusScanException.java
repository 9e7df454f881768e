package com.normenix.service.antivirus;

public class VirusScanException extends Exception {

  /** Exit code of the virus scanner application. */
  private int exitCode;

  public static boolean branchFlag;

  public VirusScanException() {
  }

  public VirusScanException(String msg) {
    super(msg);
  }

  /**
   * Returns the exit code of the virus scanner application.
   * @return the exit code
   */
  public int getExitCode() {
    return exitCode;
  }

  /**
   * Stores the exit code of the virus scanner application.
   * @param exitCode the exit of the virus scanner
   */
  public void setExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

}
