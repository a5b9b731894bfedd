package com.zallador.um.tools.diagnostic.collector.resourcelocators;

public class LocatorException extends Exception {

  /**
   * @param message exception message
   * 
   */
  public LocatorException(String message) {
    super(message);
  }

  /**
   * @param message exception message
   * @param cause the cause of this exception
   * 
   */
  public LocatorException(String message, Throwable cause) {
    super(message, cause);
  }
}
