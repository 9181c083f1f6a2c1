package com.velvedex.wave.command;

/**
 * Constants shared by the server's command queue and the AEL applet that receives the commands.
 */
public interface CommandConstants
{
    /**
     * The arguments of a command given none.
     */
    String[] NO_ARGUMENT_ARRAY = new String[0];
}
