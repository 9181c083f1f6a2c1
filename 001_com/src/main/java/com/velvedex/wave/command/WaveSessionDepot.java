package com.velvedex.wave.command;

import java.util.Vector;

/**
 * The register of session sources (UserMonitor registers itself) that Command reads to find
 * its recipients.
 */
public class WaveSessionDepot
{
    private static WaveSessionDepot _instance = new WaveSessionDepot();

    private Vector _sources = new Vector();

    private WaveSessionDepot()
    {
    }

    public static WaveSessionDepot getInstance()
    {
        return _instance;
    }

    public void addWaveSessionSource(WaveSessionSource source)
    {
        // A source already registered, by equals, is not added twice.
        if (!_sources.contains(source))
        {
            _sources.add(source);
        }
    }

    /**
     * The live list of sources; callers copy it before walking it.
     */
    public Vector getAllWaveSessionSources()
    {
        // Vector locks only each single call, so walking it while another source is added needs a
        // copy.
        return _sources;
    }
}
