/*
 * Collects text messages in one buffer, each preceded by the platform line separator, so the
 * combined text begins with a newline.
 */
package com.velvedex.ncw.waapi;

public class WAAPIMessage {
  private final String NL = System.getProperty("line.separator");

  private StringBuffer _msgs;

  public WAAPIMessage() {
    _msgs = new StringBuffer();
  }

  public void addMessage(String message) {
    _msgs.append(NL).append(message);
  }

  public String getMessages() {
    return _msgs.toString();
  }

  protected StringBuffer getMessageBuffer() {
    return _msgs;
  }
}
