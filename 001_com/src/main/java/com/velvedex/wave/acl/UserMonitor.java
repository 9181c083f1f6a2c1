package com.velvedex.wave.acl;

import com.ibm.tivoli.nam.security.exceptions.DCIUserException;
import com.ibm.tivoli.ncw.utility.TimerControl;
import com.ibm.tivoli.ncw.utility.TimerControlTask;
import com.velvedex.licence.Feature;
import com.velvedex.ncw.acl.NCWUserManager;
import com.velvedex.wave.command.WaveSessionDepot;
import com.velvedex.wave.command.WaveSessionSource;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps a WaveSession for each HttpSession, by session id, and drives its state: a session idle
 * for longer than timeoutsecs is timed out, and one left timed out (or removed) for removesecs
 * more is dropped. The sessions are offered to WaveSessionDepot so that commands reach them.
 */
public class UserMonitor implements WaveSessionSource, TimerControlTask
{
    /**
     * Period of the check on idle sessions, in milliseconds; WaveSession's shortest time-out is
     * 10 seconds.
     */
    private static final long CHECK_PERIOD = 10000;

    /**
     * The feature asked for by a user of licence band "0" (no desktop or read-only role); unlike
     * SessionTypes.DESKTOP and READ_ONLY it needs a licence from the licence server.
     */
    static final Feature WEBTOP = new Feature("cro_webtop");

    /**
     * Created when the class loads, and the constructor registers it with WaveSessionDepot, so the
     * depot has this source from the first use of the class.
     */
    private static UserMonitor _instance = new UserMonitor();

    /**
     * Session id to WaveSession. Each call on the table is synchronized, but the several steps of
     * one method are not atomic together.
     */
    private Hashtable _sessions = new Hashtable();

    private boolean _started = false;

    private UserMonitor()
    {
        WaveSessionDepot.getInstance().addWaveSessionSource(this);
    }

    public static UserMonitor getInstance()
    {
        return _instance;
    }

    /**
     * Starts the periodic check that times out and drops idle sessions; later calls do nothing.
     */
    public synchronized void start()
    {
        if (!_started)
        {
            _started = true;
            TimerControl.getInstance().scheduleTask(this, CHECK_PERIOD, CHECK_PERIOD);
        }
    }

    public boolean isNewSession(String sessionId)
    {
        return !_sessions.containsKey(sessionId);
    }

    /**
     * Adds a session.
     *
     * A session not seen before takes the licence of its user (the session's login name), by the
     * band of the user's roles as Login decides it, and is not kept when refused.
     *
     * @return 0 for a session not seen before, 1 for a session that replaces a timed out one
     *         (the user must log in again), -1 when the session is no longer valid or its user is
     *         refused a licence
     */
    public int addSession(String sessionId, HttpSession session)
    {
        WaveSession waveSession;
        try
        {
            // An IllegalStateException, as an invalidated HttpSession gives, means -1 with nothing
            // stored.
            waveSession = new WaveSession(session);
        }
        catch (IllegalStateException e)
        {
            return -1;
        }
        // The new session is stored first. A previous one under the same id is the timed out
        // session being replaced.
        WaveSession old = (WaveSession) _sessions.put(sessionId, waveSession);
        if (old == null)
        {
            String userName = (String) session.getAttribute("login.name");
            try
            {
                // Band "1" is for a read-only or desktop role, else band "0" takes WEBTOP. "-1"
                // sets no licence limit.
                boolean band1 = NCWUserManager.hasRole(userName, NCWUserManager.NCW_RO) || NCWUserManager.hasRole(userName, NCWUserManager.NCW_DT);
                // The session is already stored, so grabUserLicence finds it and does not call
                // addSession again. On refusal it removes the session itself.
                if (!grabUserLicence(userName, session, band1 ? "1" : "0", "-1"))
                {
                    return -1;
                }
            }
            catch (Exception e)
            {
                // An unknown user or unreadable roles land here, and the session stored above is
                // taken out again.
                _sessions.remove(sessionId);
                LogFile.println("No licence for session " + sessionId + " - " + e.getMessage());
                return -1;
            }
            Utility.monitor(3, "New session " + sessionId);
            return 0;
        }
        // The timed out session's licence goes back before the user logs in again
        old.checkinLicence(false);
        Utility.monitor(3, "Session " + sessionId + " re-activated");
        return 1;
    }

    /**
     * Records a request on a known session.
     *
     * @return WaveSession.STATUS_OK (0), STATUS_TIMEDOUT (1), STATUS_REMOVE (2), or
     *         STATUS_DELETE (3) for a session that has been dropped or was never added
     */
    public int updateSession(String sessionId, HttpServletRequest req)
    {
        WaveSession waveSession = (WaveSession) _sessions.get(sessionId);
        if (waveSession == null)
        {
            return WaveSession.STATUS_DELETE;
        }
        // The session is checked against the clock first, so a request on an idle session reports
        // its time-out instead of reviving it. Only an OK session records the request.
        int status = checkSession(sessionId, waveSession, System.currentTimeMillis());
        if (status == WaveSession.STATUS_OK)
        {
            waveSession.update(req);
        }
        return status;
    }

    public boolean isAwareOfTimeOut(String sessionId)
    {
        WaveSession waveSession = (WaveSession) _sessions.get(sessionId);
        // An unknown id counts as not aware.
        return waveSession != null && waveSession.isAwareOfTimeOut();
    }

    public void setAwareOfTimeOut(String sessionId, boolean aware)
    {
        WaveSession waveSession = (WaveSession) _sessions.get(sessionId);
        if (waveSession != null)
        {
            waveSession.setAwareOfTimeOut(aware);
        }
    }

    /**
     * Drops a session (log-out) and returns its licence.
     */
    public void deleteSession(String sessionId)
    {
        WaveSession waveSession = (WaveSession) _sessions.remove(sessionId);
        if (waveSession != null)
        {
            // The licence goes back only while the session is still stored, so a second call for
            // the same id does nothing.
            waveSession.checkinLicence(false);
            Utility.monitor(3, "Session " + sessionId + " deleted");
        }
    }

    /**
     * Takes the licence for a user logging in on the session (added first if not yet known).
     * Band "1" is for users with a desktop or read-only role: the desktop feature if the user has
     * the desktop role, else the read-only feature. Any other band asks for the WEBTOP feature.
     *
     * @param licences the user's licence count from the old users file; the callers give
     *                 UserNode.LICENCE_ANY ("-1"), which sets no limit
     * @return false when the licence is refused
     * @throws UserException if the security service does not know the user
     */
    public boolean grabUserLicence(String userName, HttpSession session, String band, String licences)
        throws UserException
    {
        // A null name fails here, before the security service is asked.
        if (userName == null || !NCWUserManager.userExists(userName))
        {
            throw new UserException("Unknown user " + userName);
        }
        Feature feature = WEBTOP;
        if ("1".equals(band))
        {
            try
            {
                feature = NCWUserManager.hasRole(userName, NCWUserManager.NCW_DT) ? SessionTypes.DESKTOP : SessionTypes.READ_ONLY;
            }
            catch (DCIUserException e)
            {
                throw new UserException("Cannot read the roles of user " + userName + " - " + e.getMessage());
            }
        }
        String sessionId = session.getId();
        // For a session not yet known, addSession stores it and takes a licence by the user's
        // roles before the checkout below.
        if (isNewSession(sessionId))
        {
            addSession(sessionId, session);
        }
        WaveSession waveSession = (WaveSession) _sessions.get(sessionId);
        // Null when addSession did not keep the session, or when it has since been dropped.
        if (waveSession == null)
        {
            return false;
        }
        waveSession.setUserLicence(userName);
        boolean granted = waveSession.checkoutLicence(feature);
        if (!granted)
        {
            // Refused, the session is not kept: its next request asks again
            _sessions.remove(sessionId);
            LogFile.println("Licence " + feature.getFeatureCode() + " refused for user " + userName);
        }
        return granted;
    }

    /**
     * The number of sessions that are neither timed out nor removed.
     */
    public int numOfActiveUsers()
    {
        // Counts a copy, so sessions added or dropped meanwhile may be missed.
        int count = 0;
        for (Iterator it = sessionsSnapshot().iterator(); it.hasNext();)
        {
            if (((WaveSession) it.next()).getStatus() == WaveSession.STATUS_OK)
            {
                count++;
            }
        }
        return count;
    }

    public Collection getWaveSessionInterfaces()
    {
        // A copy, so callers can iterate while sessions are added or dropped.
        return sessionsSnapshot();
    }

    /**
     * The periodic check, run by TimerControl.
     */
    public void execute()
    {
        checkSessions(System.currentTimeMillis());
    }

    /**
     * Keeps the task scheduled for as long as the server runs.
     */
    public boolean test()
    {
        return true;
    }

    /**
     * Times out, and drops, every session as at the time given.
     */
    void checkSessions(long now)
    {
        // The ids are copied first so that sessions can be removed inside the loop. An id removed
        // meanwhile reads null and is skipped.
        Object[] ids = _sessions.keySet().toArray();
        for (int i = 0; i < ids.length; i++)
        {
            WaveSession waveSession = (WaveSession) _sessions.get(ids[i]);
            if (waveSession != null)
            {
                checkSession((String) ids[i], waveSession, now);
            }
        }
    }

    /**
     * Times out a session idle for longer than its time-out, then drops it when WaveSession says
     * its removal time has passed (the licence it still holds goes back).
     */
    private int checkSession(String sessionId, WaveSession waveSession, long now)
    {
        // The idle time must be strictly longer than TIME_OUT. With a time-out of 30000 and a last
        // update at 1000, a check at 31000 leaves the session OK, and one at 31001 times it out.
        if (waveSession.getStatus() == WaveSession.STATUS_OK && now - waveSession.getLastUpdated() > waveSession.TIME_OUT.longValue())
        {
            waveSession.setTimedOut(true);
            Utility.monitor(3, "Session " + sessionId + " timed out");
        }
        // The status is recomputed for every session, timed out or not, so each check decides
        // removal.
        int status = waveSession.updateStatus(new Long(now));
        if (status == WaveSession.STATUS_DELETE)
        {
            // Later requests on this id get STATUS_DELETE, and its licence is returned once here.
            _sessions.remove(sessionId);
            waveSession.checkinLicence(false);
            Utility.monitor(3, "Session " + sessionId + " removed");
        }
        return status;
    }

    private Collection sessionsSnapshot()
    {
        // A copy taken so that callers never iterate the live table.
        return new ArrayList(_sessions.values());
    }
}
