/*
 * Callback interface through which status messages arrive as MessageEvents.
 */
package com.velvedex.wave.uicomponents;

/**
 * Receives status messages.
 */
public interface MessageListener
{
    public void messageReceived(MessageEvent event);
}
