/*
 * Pairs the message with an int code that is fixed at construction and that getCode returns
 * unchanged.
 */
package com.belrivia.api;

/**
 * Why the SDK could not initialize, as VerveInitializationListener.failedToInitialize receives it.
 */
public class VerveException extends Exception {
  private final int code;

  public VerveException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
