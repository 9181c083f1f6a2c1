package com.velvedex.wave.command;

/**
 * A client session that commands can be addressed to.
 */
public interface WaveSessionInterface
{
    /**
     * Identifies the session that a command is addressed to.
     */
    String getSessionId();

    /**
     * A timed out session gets no more commands.
     */
    boolean isTimedOut();
}
