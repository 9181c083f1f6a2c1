/*
 * Holds one change event waiting to go out to client sessions: its trimmed text, a sorted argument
 * list, the time it was registered, and a Vector of the sessions that still have to receive it.
 * The constructor fills that Vector with every session interface from every source in the shared
 * WaveSessionDepot. Sessions then leave the Vector either by ID, as each one collects the command,
 * or through cleanUpSessions when they time out. The _hasPendingSessions flag is set only by the
 * constructor and cleared only by cleanUpSessions, so removing sessions by hand does not update
 * it.
 */
package com.velvedex.wave.command;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class encapsulates properties related with a webtop command, i.e. a 'change' event 
 * on one of the data sources.
 * 
 * This is used to keep track of commands waiting to be transmitted to sessions.
 */
public class Command implements CommandConstants
{    
    private static final String EMPTY_STRING="";
    
    private static final String COMMA=",";
    
    //Only used to add the sessions to the list //
    
    private static WaveSessionDepot _sessionDepot = WaveSessionDepot.getInstance();
    
    /**
     * Stamped from System.currentTimeMillis() at construction and appended to the text to form the
     * ID.
     */
    private long _timeRegistered;
    
    private String _commandText = null;
    
    private String[] _arguments = null;
    
    //Sessions waiting to receive the command //
    
    private Vector _pendingSessions = null;
    
    /**
     * Text followed by the registration time, for example "refresh" registered at 1000 gives
     * "refresh1000". Two commands with the same text made in the same millisecond therefore get
     * the same ID.
     */
    private String _commandID = null;
    
    private boolean _hasPendingSessions=false;
    
    public Command(String command)
    {
        this(command, null);
    }
    
    public Command(String command, String arguments)
    {
        _pendingSessions = new Vector();
        addWebtopSessions();
        
        _timeRegistered = System.currentTimeMillis();
        // A null command text throws NullPointerException here.
        _commandText = command.trim();
        
        
        setID();
        _arguments=parseArguments(arguments);
    }
    
    private void addWebtopSessions()
    {
        Vector waveSessionSources = _sessionDepot.getAllWaveSessionSources();
        // Iterates over an array copy, so the loop never walks the depot's Vector directly.
        Object[] sources = waveSessionSources.toArray(new Object[waveSessionSources.size()]);
        for (int i = 0; i < sources.length; i++)
        {
            WaveSessionSource wss = (WaveSessionSource)sources[i];
            Collection collection = wss.getWaveSessionInterfaces();
            _pendingSessions.addAll(collection);
            // Becomes true once any source has added sessions. With no sources, or only empty
            // ones, the flag stays false.
            if(_pendingSessions.size()>0)//If this is uninitialized _pendingSessions will have size 0 //
            {
                setHasPendingSessions(true);
            }
        }
    }
    
    private void setID()
    {
        _commandID = _commandText+_timeRegistered; 
    }
    
    public String getID()
    {
        return _commandID;
    }
    
    /**
     * Linear scan that compares getSessionId() strings. It is not synchronized against concurrent
     * add or remove calls.
     */
    public boolean hasThisSession(String sessionID)
    {  
        int numberOfSessions = _pendingSessions.size();
        
        for (int i = 0; i < numberOfSessions; i++)
        {
            WaveSessionInterface session = (WaveSessionInterface)_pendingSessions.get(i);
            if(session.getSessionId().equals(sessionID))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Both arrays null counts as a match, and a single null does not. Arrays.equals is
     * order-sensitive: "b,a" is stored as {"a","b"}, so a caller passing {"b","a"} gets false.
     */
    public boolean hasTheseArguments(String[] args)
    {
        if ((_arguments != null) && (args != null))
        {
            return Arrays.equals(_arguments, args);
        }//if //
        
        if ((_arguments == null) && (args == null))
        {
            return true;
        }//if //
        
        return false;
    }
    
    /**
     * This overloads Object.equals instead of overriding it, so Vector and List lookups such as
     * remove(Object) still match commands by identity.
     */
    public boolean equals(Command otherCommand)
    {
        String thisID = this.getID();
        String otherCommandID = otherCommand.getID();
        
        if(thisID.equals(otherCommandID))
        {
            return true;
        }
        
        return false;
    }
    
    public String getCommandText()
    {
        return _commandText;
    }
    
    public long getTimeRegistered()
    {
        return _timeRegistered;
    }
    
    public String[] getArguments()
    {
        return _arguments;
    }
    
    public synchronized void addSession(WaveSessionInterface session)
    {
        if(!_pendingSessions.contains(session))
        {
            _pendingSessions.add(session);
        }//if //
    }
    
    public void removeSession(WaveSessionInterface session)
    {
        _pendingSessions.remove(session);
    }
    
    /**
     * Removes only the first session with a matching ID, working from a snapshot array.
     */
    public void removeSession(String sessionID)
    {
        WaveSessionInterface[] sessions = (WaveSessionInterface[])_pendingSessions.toArray(new WaveSessionInterface[_pendingSessions.size()]);
        
        int size = sessions.length;
        
        for (int i = 0; i < size; i++)
        {
            WaveSessionInterface nextSession = sessions[i];
            if(nextSession.getSessionId().equals(sessionID))
            {
                _pendingSessions.remove(nextSession);
                return;
            }
        }
    }
    
    /**
     * Merges another command's sessions into this one, skipping any already present. The pending
     * flag is not changed here.
     */
    public synchronized void addSessions(Command command)
    {
        Vector sessions = command.getPendingSessions();
        
        if(sessions==null)
        {
            return;
        }
        
        int size = sessions.size();
        
        for (int i = 0; i < size; i++)
        {
            WaveSessionInterface session = (WaveSessionInterface)sessions.get(i);
            this.addSession(session);
        }
    }
    
    /**
     * Returns the live Vector, not a copy.
     */
    public Vector getPendingSessions()
    {
        return _pendingSessions;
    }
    
    private void setHasPendingSessions(boolean hasSessions)
    {
        _hasPendingSessions=hasSessions;
    }
    
    public boolean hasPendingSessions()
    {
        return _hasPendingSessions;
    }
    
    /**
     * Returns false if the list changed during iteration and the remove attempt threw
     * ConcurrentModificationException. In that case the pending flag is left unchanged.
     */
    protected boolean cleanUpSessions() 
    {
       try
       {
            ListIterator iter = _pendingSessions.listIterator();
            while(iter.hasNext())
            {
                WaveSessionInterface session = (WaveSessionInterface)iter.next();
                session.getSessionId();
                if(session.isTimedOut())
                {
                    iter.remove();
                }
            }
            
       }
       catch(ConcurrentModificationException cme)
       {
           return false;
       }
       
       if(_pendingSessions.isEmpty())
       {
           setHasPendingSessions(false);
       }
        
        return true;
    }
    
    //Splits a comma separated argument list into a sorted array //
    private String[] parseArguments(String commands)
    {
        // Empty input gives NO_ARGUMENT_ARRAY. Input without a comma gives a single trimmed
        // element, so "  " becomes {""}. Otherwise StringTokenizer skips empty tokens, so " b ,,
        // a" becomes {"a","b"}.
        if (commands == null || commands.equals(EMPTY_STRING))
        {
            return NO_ARGUMENT_ARRAY;
        }//if //
        
        if (commands.indexOf(COMMA) < 0)
        {
            String[] list = new String[1];
            list[0] = commands.trim();
            return list;
        }//if //
        
        StringTokenizer tok = new StringTokenizer(commands, COMMA);
        int listLength = tok.countTokens();
        String[] list = new String[listLength];
        int counter = 0;
        while (tok.hasMoreTokens())
        {
            list[counter++] = tok.nextToken().trim();
        }//while //
        
        Arrays.sort(list);
        return list;
    }//parseArguments //
    
}//class Command //
