package com.velvedex.wave.command;

import java.util.Collection;

/**
 * Something that holds client sessions; a new Command is addressed to the sessions of every
 * source registered in the WaveSessionDepot.
 */
public interface WaveSessionSource
{
    /**
     * A snapshot of the WaveSessionInterface objects held now.
     */
    Collection getWaveSessionInterfaces();
}
