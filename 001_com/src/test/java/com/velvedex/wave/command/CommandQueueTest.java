package com.velvedex.wave.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvedex.ncw.datasource.NCWConnectionEvent;
import com.velvedex.wave.acl.TestProfile;
import com.velvedex.wave.acl.UserMonitor;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * A lost connection queues "resync all" for every session the UserMonitor holds, and each
 * session fetches it once.
 */
public class CommandQueueTest
{
    @Test
    public void resyncAllReachesEverySession() throws Exception
    {
        TestProfile.init();
        UserMonitor monitor = UserMonitor.getInstance();
        monitor.addSession("cq-1", session("cq-1"));
        monitor.addSession("cq-2", session("cq-2"));

        // The event's source is null. A lost connection alone is what queues "resync all".
        WebtopCommandDispatcher.getInstance().connectionEvent(new NCWConnectionEvent(null, NCWConnectionEvent.CONNECTION_DOWN));

        CommandQueue queue = CommandQueue.getInstance();
        for (String session : new String[] { "cq-1", "cq-2" })
        {
            // "resync all" is queued as SERIALS_AFFECTING and only shows up when that type is
            // asked for.
            Command[] commands = queue.getCommandsForUser("desktop", session, CommandQueue.CommandType.SERIALS_AFFECTING);
            assertEquals(1, commands.length);
            assertEquals("resync all", commands[0].getCommandText());
            // Once fetched, a command is gone for that session. An empty queue gives null, not an
            // empty array.
            assertNull(queue.getCommandsForUser("desktop", session));
        }
        // a session that came after the command does not get it
        monitor.addSession("cq-3", session("cq-3"));
        // A session added after the command was queued must get nothing.
        assertNull(queue.getCommandsForUser("desktop", "cq-3"));
        // UserMonitor is a singleton, so the sessions are removed to keep them out of other tests.
        monitor.deleteSession("cq-1");
        monitor.deleteSession("cq-2");
        monitor.deleteSession("cq-3");
    }

    /**
     * A session that polls for one command type still gets its commands of the other type later.
     */
    @Test
    public void otherTypesStayQueued() throws Exception
    {
        TestProfile.init();
        UserMonitor monitor = UserMonitor.getInstance();
        monitor.addSession("cq-4", session("cq-4"));
        CommandQueue queue = CommandQueue.getInstance();
        // A command added without a type is GENERIC, as the fetch below shows.
        queue.addCommand(new Command("refresh"));
        queue.addCommand(new Command("resync serials"), CommandQueue.CommandType.SERIALS_AFFECTING);

        // Fetching one type must leave the other type queued.
        assertEquals(1, queue.getCommandsForUser("desktop", "cq-4", CommandQueue.CommandType.SERIALS_AFFECTING).length);
        Command[] generic = queue.getCommandsForUser("desktop", "cq-4", CommandQueue.CommandType.GENERIC);
        assertEquals(1, generic.length);
        assertEquals("refresh", generic[0].getCommandText());
        monitor.deleteSession("cq-4");
    }

    /** A session of user desktop */
    private static HttpSession session(String id)
    {
        HttpSession session = TestProfile.session(id);
        // This attribute ties the session to user "desktop", the name passed to
        // getCommandsForUser.
        session.setAttribute("login.name", "desktop");
        return session;
    }
}
