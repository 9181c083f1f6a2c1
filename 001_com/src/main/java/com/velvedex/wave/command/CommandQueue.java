package com.velvedex.wave.command;

import com.velvedex.ncw.utility.LoopCmdListener;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class holds the queue of pending events, i.e. events to be sent to a client
 * for which it hasn't executed a query yet.
 * 
 * The queue structure is a Map type (Type, List<Command>), where "Type" is an enumerated type that
 * describes the type of the command to be added. Each command type has its own list.
 */
public class CommandQueue
{    
    /**
     * Each type has its own list, so a caller can fetch one type while the others stay queued.
     */
    public static enum CommandType
    {
        //Most commands are of this type //
        GENERIC,
        //Commands that affect the serials (resync/sync queries) //
        SERIALS_AFFECTING
    }
        
    /** 
     * Map with "Command type" and "List<Command>" as key and value, respectively.
     * This allows us to track command types to target, and be able to process only those
     * we care about.
     */
    private Map<CommandType, List<Command>> _queues;
    
    private static CommandQueue _instance = null;
    
    //**ListCleaner thread**//
    private SessionCleaner _listCleaner = null;

    private CommandQueue()
    {
        // Copy-on-write lists let the cleaner thread and callers iterate while commands are added
        // or deleted, without ConcurrentModificationException.
        _queues = new ConcurrentHashMap<CommandType, List<Command>>();
        //Fill the map with already registered types //
        _queues.put(CommandType.GENERIC, new CopyOnWriteArrayList<Command>());
        _queues.put(CommandType.SERIALS_AFFECTING, new CopyOnWriteArrayList<Command>());
    }//ctor //

    /**
     * Synchronized so only one instance and one cleaner thread are ever created.
     */
    public synchronized static CommandQueue getInstance()
    {
        if (_instance == null)
        {
            _instance = new CommandQueue();
            //Start the thread that cleans the list at a regular interval //
            _instance.startCleaner();
        }//if //

        return _instance;
    }

    /**
     * Returns an array of commands for the given session, if any.
     * 
     * @param username The user the session belongs to.
     * @param sessionID The session for which to return any pending commands.
     * @param types The command types to gather. If empty or null, all command types
     * are gathered and returned to the caller.
     * @return An array of commands to process for the given session, or null if there are none.
     */
    public Command[] getCommandsForUser(String username, String sessionID, CommandType... types)
    {
        Utility.debug(3, "CommandQueue.getCommandsForUser() [{0}] Getting commands of types {1}", new Object[] {username, Arrays.toString(types)});
        Set<CommandType> interestedTypes = fillInterestedTypes(types);
        
        List<Command> relevantCommands = new ArrayList<Command>();
        List<CommandType> skippedCmdTypes = new ArrayList<CommandType>();
        
        for (CommandType type : _queues.keySet())
        {
        	//If this is a type we care about, gather commands for it. If not, we'll check its list later //
        	if (interestedTypes.contains(type))
        	{
        		Utility.debug(3, "CommandQueue.getCommandsForUser() Searching command type: " + type);
        		relevantCommands.addAll(getCommands(username, sessionID, type));
        	}//if //
        	else
        	{
        		skippedCmdTypes.add(type);
        	}//else //
        }//for //
        
        // When nothing of the wanted types is pending, the other lists are left untouched, so this
        // session's commands of other types stay queued for it.
        if (relevantCommands.isEmpty())
        {
        	return null;
        }//if //
        
        //We need to check the lists of all non-targeted command types //
        for (CommandType skippedType : skippedCmdTypes)
        {
        	List<Command> skippedCommands = _queues.get(skippedType);
        	for (Command skippedCommand : skippedCommands)
        	{
        		if (!skippedCommand.hasPendingSessions())
        		{
        			deleteCommand(skippedCommand, skippedCommands);
        		}//if //
        	}//for //
        }//for //

        return relevantCommands.toArray(new Command[relevantCommands.size()]);
    }
    
    /**
     * @return A set with all the command types we want to look after.
     */
    private Set<CommandType> fillInterestedTypes(CommandType... types)
    {
    	Set<CommandType> interestedTypes = new HashSet<CommandType>(_queues.size());
    	
    	//By default we return all commands //
    	if (types == null || types.length < 1)
    	{
    		interestedTypes.addAll(_queues.keySet());
    	}//if //
    	else
    	{
    		for (CommandType type : types)
	    	{
	    		interestedTypes.add(type);
	    	}//for //
    	}
    	
    	return interestedTypes;
    }
    
    private List<Command> getCommands(String username, String sessionID, CommandType type)
    {
        List<Command> relevantCommands = new ArrayList<Command>();
        List<Command> commands = _queues.get(type);
        
        if (commands == null || commands.isEmpty())
        {
        	return relevantCommands;
        }
        
        // Iterating over a copy-on-write list works on a snapshot, so deleting dead commands
        // inside the loop is allowed.
        for (Command nextCommand : commands)
        {
       	    //Get rid of this command, it's dead//
            if(!nextCommand.hasPendingSessions())
            {
                deleteCommand(nextCommand, commands);
                continue;
            }//if //

            //If this command is for this session, add it to the list and remove the SID //
            if (nextCommand.hasThisSession(sessionID))
            {
                relevantCommands.add(nextCommand);
                // Once handed out, the session is taken off the command, so it receives the
                // command only once.
                nextCommand.removeSession(sessionID);
                Utility.debug(3, "CommandQueue.getCommands() [{0}] Found command: {1}", 
                	new Object[] {username, nextCommand.getCommandText()});
            }//if //
        }
        
        return relevantCommands;
    }
    
    /**
     * Delete the given command from queue.
     */
    private void deleteCommand(Command command, List<Command> queue)
    {
        queue.remove(command);
        Utility.debug(3, "CommandQueue.deleteCommand() Removed command: " + command.getCommandText());
    }

    /**
     * Adds a new command as a GENERIC command type. We only check if this command exists
     * within other generic commands, but NOT if it exists within non-generic command types.
     * 
     * @param newCommand The command to be added to the list.
     */
    public void addCommand(Command newCommand)
    {
    	addCommand(newCommand, CommandType.GENERIC);
    }//addCommand //
    
    /**
     * Adds a new command to the queue of the given type. If a matching command is already
     * queued, the sessions of the new command are merged into it.
     * 
     * @param newCommand The command to be added to the list.
     * @param type The type of this command.
     */
    public void addCommand(Command newCommand, CommandType type)
    {
    	Utility.debug(3, "CommandQueue.addCommand() Adding command {0}, type {1}", 
        	new Object[] {newCommand.getCommandText(), type});
    	
    	// Types must be one of those put in the constructor; any other key gives null and this
    	// call throws.
    	List<Command> commands = _queues.get(type);
    	
        // An empty list needs no merging search.
        if(commands.isEmpty())
        {
            commands.add(newCommand);
            return;
        }//if //
        
        // A queued command with the same text and arguments absorbs the new command's sessions
        // instead of adding a duplicate entry.
        Command existingCommand = findMatchingCommand(newCommand, commands);
        
        if (existingCommand != null)
        {
            existingCommand.addSessions(newCommand);
        }//if //
        else
        {
        	commands.add(newCommand);
        }//else //
    }//addCommand //
    
    /**
     * Finds a queued command that matches the incoming command by text and arguments
     * and still has pending sessions.
     */
    private Command findMatchingCommand(Command newCommand, List<Command> queue)
    {
        String newCommandText = newCommand.getCommandText();
        
        for (Command currentCommand : queue)
        {
            String currentCommandText = currentCommand.getCommandText();
            
            if(currentCommandText.equals(newCommandText) && 
               currentCommand.hasTheseArguments(newCommand.getArguments()))
            {
                //Remove this one, it has no pending sessions left //
                if(!currentCommand.hasPendingSessions())
                {
                    deleteCommand(currentCommand, queue);
                    continue;
                }
                Utility.debug(3, "CommandQueue.findMatchingCommand() Found matching command: " + newCommand.getCommandText());
                return currentCommand;
            }//if //
        }//for //
        
        return null;
    }
    
    private void startCleaner()
    {
        if(_listCleaner!=null)
        {
            return;
        }
        _listCleaner = new SessionCleaner();
        _listCleaner.start();
    }
    
    
    /**
     * Cleans sessions
     */
    private class SessionCleaner extends Thread implements LoopCmdListener
    {
        /**
         * Sleep between cleaning passes, in milliseconds (30 seconds).
         */
        private static final int CLEAN_PERIOD = 30000;
        
        private boolean _run = true;
        
        SessionCleaner()
        {
            this.setName("SessionCleaner");
            LoopRegister.getInstance().addLoopCmdListener(this);
        }
        
        public void run()
        {
            while(_run)
            {   
                try
                {
                    // The sleep comes first, so the first pass runs 30 seconds after start.
                    sleep(CLEAN_PERIOD);
                }
                catch(InterruptedException ie)
                {
                    LogFile.println("WARNING SessionCleaner.run(): Caught InterruptedException. Stopping thread...");
                    return;
                }//catch //
                
                //Iterate over the lists of each command type //
                for (CommandType type : _queues.keySet())
                {	
                	Utility.debug(4, "SessionCleaner.run() Cleaning commands for type: " + type);
                	List<Command> commands = _queues.get(type);
                	
            	    for (Command command : commands)
                    {
                        command.cleanUpSessions();
                    }//for //
                }//for //
            }//while //  
        }//run //
        
        public void halt()
        {
            _run=false;
            // halt clears the reference so startCleaner can later create a fresh thread; unlike
            // stopLoop it does not interrupt the sleep, so the thread ends only after its current
            // wait.
            _listCleaner=null;
        }//halt //
        
        public void stopLoop()
        {
            Utility.debug(2, "Stopping SessionCleaner...");
            
            _run=false;
            // The interrupt wakes the thread from sleep, and run returns in its catch block.
            this.interrupt();
        }//stopLoop //
        
    }//SessionCleaner //
    
    
}//class CommandQueue //
