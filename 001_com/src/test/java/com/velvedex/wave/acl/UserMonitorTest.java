/*
 * Drives the UserMonitor singleton through a session's life using TestProfile's map-backed
 * sessions and requests. The steps are: add, update on a request, check for time-out and removal
 * at chosen clock times, and delete. The tests share the singleton, so active-user counts are
 * compared with values read during the test, not fixed totals. The profile must be initialised
 * first, since timeoutsecs and removesecs come from the system properties it loads.
 */
package com.velvedex.wave.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions as NCOServlet, Login and Logout drive them.
 */
public class UserMonitorTest
{
    private final UserMonitor _monitor = UserMonitor.getInstance();

    @BeforeClass
    public static void profile() throws Exception
    {
        TestProfile.init();
    }

    @Test
    public void sessionIsAddedUpdatedAndDeleted()
    {
        HttpSession session = TestProfile.session("um-life");
        session.setAttribute("login.name", "desktop");
        assertTrue(_monitor.isNewSession("um-life"));
        // A first add answers 0; re-adding the same session after it has timed out answers 1.
        assertEquals(0, _monitor.addSession("um-life", session));
        assertFalse(_monitor.isNewSession("um-life"));
        // The count is read after the add, so the delete below is expected to lower it by one.
        int active = _monitor.numOfActiveUsers();

        assertEquals(WaveSession.STATUS_OK, _monitor.updateSession("um-life", TestProfile.request("/Map/world")));
        assertEquals(active, _monitor.numOfActiveUsers());

        // log-out
        _monitor.deleteSession("um-life");
        assertTrue(_monitor.isNewSession("um-life"));
        assertEquals(active - 1, _monitor.numOfActiveUsers());
    }

    @Test
    public void sessionRules() throws Exception
    {
        // time-out: idle for longer than timeoutsecs
        HttpSession session = TestProfile.session("um-rules");
        session.setAttribute("login.name", "readonly");
        _monitor.addSession("um-rules", session);
        long now = System.currentTimeMillis();
        // checkSessions takes the time as an argument, so the clock is moved past timeoutsecs plus
        // one second instead of waiting.
        _monitor.checkSessions(now + 1000L * Integer.parseInt(System.getProperty("timeoutsecs")) + 1000);
        assertEquals(WaveSession.STATUS_TIMEDOUT, _monitor.updateSession("um-rules", TestProfile.request("/")));
        // The time-out is not yet acknowledged; setAwareOfTimeOut marks that the user has been
        // told.
        assertFalse(_monitor.isAwareOfTimeOut("um-rules"));
        _monitor.setAwareOfTimeOut("um-rules", true);
        // the next request re-adds the session, and the user must log in again
        assertEquals(1, _monitor.addSession("um-rules", session));
        assertEquals(WaveSession.STATUS_OK, _monitor.updateSession("um-rules", TestProfile.request("/")));

        // removal: a timed out session is dropped removesecs later
        long timeout = 1000L * Integer.parseInt(System.getProperty("timeoutsecs"));
        long remove = 1000L * Integer.parseInt(System.getProperty("removesecs"));
        // The first check is again just past the time-out; the second is past time-out plus
        // removesecs plus two seconds. After that the session is expected gone, so it counts as
        // new and an update answers STATUS_DELETE.
        _monitor.checkSessions(now + timeout + 1000);
        _monitor.checkSessions(now + timeout + remove + 2000);
        assertTrue(_monitor.isNewSession("um-rules"));
        assertEquals(WaveSession.STATUS_DELETE, _monitor.updateSession("um-rules", TestProfile.request("/")));
    }
}
