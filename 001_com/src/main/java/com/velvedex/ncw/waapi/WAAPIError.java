package com.velvedex.ncw.waapi;

/**
 * Message collector that also records whether any message was added.
 */
public class WAAPIError extends WAAPIMessage {
  /**
   * The error flag.
   */
  private boolean _hasError = false;

  /**
   * This is the prefix all error messages will have.
   */
  private static final String ERROR_PREFIX = "Error";

  public WAAPIError() {
  }

  /**
   * This ensures the error flag is set when an error message is added.
   *
   * @param message String the message to add.
   */
  @Override
  public void addMessage(String message) {
    super.addMessage(message);
    // Any added message marks this as an error, whatever its content.
    _hasError = true;
  }

  /**
   *
   * @return boolean the error flag
   */
  public boolean hasError() {
    return _hasError;
  }

  /**
   * Convenience method to insert the prefix "Error" at the start of the error message.
   *
   * @return WAAPIError this error
   */
  public WAAPIError addErrorPrefix() {
    // Messages start with a line separator, so after addMessage("x") the text reads "Error", a
    // newline, then "x". Each call inserts the prefix again.
    StringBuffer msg = getMessageBuffer();
    msg.insert(0, ERROR_PREFIX);
    return this;
  }

}
