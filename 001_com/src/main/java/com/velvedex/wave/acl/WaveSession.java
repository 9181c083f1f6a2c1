/*
 * Wraps one servlet HttpSession and tracks what the server needs beyond the container: last
 * activity time, the last request URI, the client's host and address, a logged-in user name and a
 * held licence. The container's own inactivity expiry is switched off, so this object's state
 * drives the session's lifetime. The state moves from OK to TIMEDOUT or REMOVE when setTimedOut or
 * setRemoved is called. A periodic updateStatus then moves it to DELETE once the grace period
 * REMOVE_TIME has passed. Licences are checked out and in through LicenceManager, and each
 * check-in also pushes an item onto the shared LicenceReturnQueue.
 */
package com.velvedex.wave.acl;

import com.velvedex.licence.Feature;
import com.velvedex.licence.LicenceManager;
import com.velvedex.wave.command.WaveSessionInterface;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WaveSession
	implements SessionTypes, WaveSessionInterface {

	public final static int STATUS_OK = 0;
	public final static int STATUS_TIMEDOUT = 1;
	public final static int STATUS_REMOVE = 2;
	public final static int STATUS_DELETE = 3;

	public final static int FORMAT_TEXT = 0;
	public final static int FORMAT_HTML = 1;

	/**
	 * Status flags read by getState; once _delete is set, every later getState call that reaches
	 * the flags returns DELETE.
	 */
	private boolean _timedOut = false;
	private boolean _removed = false;
	private boolean _delete = false;
	private boolean _isAwareOfTimeOut = false;

	private HttpSession _session;

	private Long _lastUpdated; // in millisecs

	private String _lastURL; // the last URL visited

	private String _remoteHost;

	private String _remoteAddr;

	private Feature _userLicence;

	private Object _licence;

	private String _userNameLicence;

	private Long _timedOutAt;

	private Long _removedAt;

	/**
	 * Both are in milliseconds and are read once at construction from the timeoutsecs and
	 * removesecs system properties; REMOVE_TIME is the grace period after a removal or time-out
	 * before the session reports DELETE.
	 */
	final Long TIME_OUT;
	final Long REMOVE_TIME;

	/**
	 * Passed to HttpSession.setMaxInactiveInterval, where a negative value tells the servlet
	 * container never to expire the session for inactivity.
	 */
	final int TIME_OUT_HTTPSESSION_IN_SEC = -1; // => no inactivity timeout.

	LicenceReturnQueue _licenceReturnQueue;

	public WaveSession(HttpSession session) {
		// Create new items;
		TIME_OUT = new java.lang.Long(getTimeOut());

		REMOVE_TIME = new java.lang.Long(getRemoveTime());

		_session = null;
		_lastUpdated = null;
		_lastURL = null;
		_remoteHost = null;
		_remoteAddr = null;
		_userLicence = null;
		_licence = null;
		_userNameLicence = "";
		_timedOutAt = null;
		_removedAt = null;

		_licenceReturnQueue = LicenceReturnQueue.getInstance();

		// The session is stored and its container timeout disabled here, and again each time
		// update(HttpSession) swaps in a new session.
		_session = session;
		// Note! The session will no longer time out.
		_session.setMaxInactiveInterval(TIME_OUT_HTTPSESSION_IN_SEC);

		_lastUpdated = new java.lang.Long(System.currentTimeMillis());
	}

	public void update() {
		_lastUpdated = new java.lang.Long(System.currentTimeMillis());
	}

	public HttpSession getHttpSession() {
		return _session;
	}

	/**
	 * Really need to be comparing timeStamps.
	 */
	public boolean equals(WaveSessionInterface comparison) {
		// Two wrappers count as equal when their HttpSession ids match.
		if( getSessionId().equals(comparison.getSessionId()) )
			return true;
		else
			return false;
	}

	public void update(HttpSession session) {
		update(session, true);
	}

	// Keeps a record of the request details (last URL, remote host and address).
	public void update(HttpServletRequest req) {
		update(req, true);
	}

	public void update(HttpSession session,
		HttpServletRequest req) {
		_lastUpdated = new java.lang.Long(System.currentTimeMillis());
		// The timestamp is set once above, so both private overloads are called with false.
		update(session, false);
		update(req, false);
	}

	/**
	 * Returns the previous flag. The time-out moment is recorded only on the first true call, so
	 * repeated true calls keep the original time that updateTimedOut measures from; a false call
	 * clears it.
	 */
	public boolean setTimedOut(boolean timedOut) {
		boolean oldTimedOut = _timedOut;
		_timedOut = timedOut;

		if( timedOut == false )
			_timedOutAt = null;
		else if( _timedOutAt == null )
			_timedOutAt = new java.lang.Long(System.currentTimeMillis());

		return oldTimedOut;
	}

	public boolean setTimedOut(boolean timedout, Long updateTime) {
		// A null updateTime means now.
		_lastUpdated = (updateTime == null ? new java.lang.Long(System
						.currentTimeMillis()) : updateTime);

		return setTimedOut(timedout);
	}

	public boolean isTimedOut() {
		return _timedOut;
	}

	public long getLastUpdated() {
		if( _lastUpdated == null )
			return -1;

		return _lastUpdated.longValue();
	}

	public String getLastURL(String defaultValue) {
		if( _lastURL == null )
			return defaultValue;

		return _lastURL;
	}

	/**
	 * Dispatches on the current state; only OK, REMOVE and TIMEDOUT can move on, and DELETE or any
	 * unknown value is returned unchanged.
	 */
	public int updateStatus(Long currentTime) {
		int oldState = getState();

		switch( oldState ) {
			case STATUS_DELETE: return oldState;

			case STATUS_OK: return updateOK(currentTime);

			case STATUS_REMOVE: return updateRemove(currentTime);

			case STATUS_TIMEDOUT: return updateTimedOut(currentTime);

			default: return oldState;
		}
	}

	public int updateStatus() {
		return updateStatus(new java.lang.Long(System.currentTimeMillis()));
	}

	public int getStatus() {
		return getState();
	}

	public void setRemoved() {
		_removedAt = new java.lang.Long(System.currentTimeMillis());
		_removed = true;
		// The removal time is also stored as a session attribute before the login values are
		// cleared and the licence returned.
		_session.putValue("removed.time", _removedAt);
		cleanOutValues();
	}

	public Object getSessionValue(String valueName) {
		return _session.getValue(valueName);
	}

	public void setSessionValue(String valueName, Object value) {
		_session.putValue(valueName, value);
	}

	public String getSessionId() {
		return _session.getId();
	}

	public void cleanOutValues() {
		// Removing attributes from an invalidated session throws IllegalStateException; it is
		// swallowed here so the licence is still checked in below.
		try {
			// the name of this user.
			_session.removeValue("login.name");

			_session.removeValue("login.count");

			_session.removeValue("login.time");

			_session.removeValue("login.admin");

			_session.removeValue("login.progress");

			_session.removeValue("login.target");

			_session.removeValue("pagelogin.target"); // the target page.

		} catch( IllegalStateException e ) {}

		checkinLicence(true);
	}

	public String getSessionUserName(int format) {
		String sessionUser = null;

		if( format == FORMAT_HTML ) {
			// Only in HTML format is the fallback name wrapped in escaped angle brackets, so a
			// page shows it as <default user>; a real login name is returned as is.
			if( (sessionUser = getUserName()).equals("default user") )
				return "&lt;" + sessionUser + "&gt;";
			else
				return sessionUser;
		} else
			return getUserName();
	}

	public String getRemoteHost(String noNullString) {
		if( _remoteHost == null )
			return noNullString;

		return _remoteHost;
	}

	public String getRemoteAddr(String noNullString) {
		if( _remoteAddr == null )
			return noNullString;

		return _remoteAddr;
	}

	public boolean isAwareOfTimeOut() {
		return _isAwareOfTimeOut;
	}

	public boolean setAwareOfTimeOut(boolean value) {
		boolean oldValue = _isAwareOfTimeOut;
		_isAwareOfTimeOut = value;

		return oldValue;
	}

	public boolean checkoutLicence(Feature feature) {
		// Any licence already held is returned before a new one is taken.
		if( _userLicence != null )
			checkinLicence(false);

		// These two feature codes succeed without a LicenceManager checkout and without recording
		// the feature.
		if( feature.getFeatureCode().equals("cro_webtop_dt") || feature.getFeatureCode().equals("cro_webtop_ro") )
			return true;

		_userLicence = feature;
		_licence = LicenceManager.checkOut(feature);

		// True only when LicenceManager handed back a licence object.
		return (_licence != null);
	}

	public void checkinLicence(boolean queued) {
		LicenceQueueItem item = null;

		// The type must be read before _userLicence is cleared below, because getSessionType
		// derives it from the held feature.
		int type = getSessionType(); // always return licence.

		if( (type != 3) || (type != 2) ) {
			item = new LicenceQueueItem(_licence, _userLicence, type);

			if( _licence != null )
				LicenceManager.checkIn(_licence);
		}

		_userLicence = null;

		// The item, built from the licence and feature as they stood before clearing, goes onto
		// the queue shared by all sessions.
		_licenceReturnQueue.push(item);

		_licence = null;
	}

	public String toString() {
		return _session.toString();
	}

	//
	// PRIVATE METHODS
	//
	private String getUserName() {
		String userName = null;

		if( _session == null )
			return "default user";

		// Falls back to "default user" when there is no session or no login.name attribute.
		if( (userName = (String) _session.getValue("login.name")) == null )
			return "default user";

		return userName;
	}

	private void update(HttpSession session, boolean setTimeStamp) {
		if( setTimeStamp )
			_lastUpdated = new java.lang.Long(System.currentTimeMillis());

		_session = session;

		// set timeout infinity.
		_session.setMaxInactiveInterval(TIME_OUT_HTTPSESSION_IN_SEC);
	}

	private void update(HttpServletRequest req, boolean setTimeStamp) {
		if( setTimeStamp )
			_lastUpdated = new java.lang.Long(System.currentTimeMillis());

		// The request URI is replaced on every call, but host and address are kept from the first
		// request that supplied them.
		_lastURL = req.getRequestURI();

		if( _remoteHost == null )
			_remoteHost = req.getRemoteHost();

		if( _remoteAddr == null )
			_remoteAddr = req.getRemoteAddr();
	}

	private long getTimeOut() {
		long minValue = 10000;
		long returnValue = 0;

		try {
			// Reads seconds from the timeoutsecs property (default 600), converts them to
			// milliseconds and floors the result at 10000. So "600" gives 600000, "5" gives 5000
			// and then 10000, and a non-numeric value gives 600000.
			returnValue = (1000 * Integer.parseInt(System.getProperty("timeoutsecs", "600")));

			return returnValue < minValue ? minValue : returnValue;
		} catch( NumberFormatException myEx ) {
			return 600000;
		}
	}

	private long getRemoveTime() {
		long minValue = 10000;
		long returnValue = 0;

		try {
			// Same rule with removesecs (default 1800): "1800" gives 1800000, and a non-numeric
			// value also gives 1800000.
			returnValue = (1000 * Integer.parseInt(System.getProperty("removesecs", "1800")));

			return returnValue < minValue ? minValue : returnValue;
		} catch( NumberFormatException myEx ) {
			return 1800000;
		}
	}

	private int updateRemove(Long currentTime) {
		// Returns DELETE once the removal time plus REMOVE_TIME is strictly before now. For
		// example, with a removal at t and the default 1800000, the first updateStatus after t +
		// 1800000 sets _delete and reports DELETE.
		if( (_removedAt.longValue() + REMOVE_TIME.longValue()) < currentTime.longValue() ) {
			_delete = true;

			return STATUS_DELETE;
		} else
			return STATUS_REMOVE;
	}

	private int updateTimedOut(Long currentTime) {
		// The same grace period, measured from the first time-out recorded by setTimedOut.
		if( (_timedOutAt.longValue() + REMOVE_TIME.longValue()) < currentTime.longValue() ) {
			_delete = true;

			return STATUS_DELETE;
		} else
			return STATUS_TIMEDOUT;
	}

	private int updateOK(Long currentTime) {
		// we never time out the session.
		return STATUS_OK;
	}

	private int getState() {
		try {
			// The value itself is not used; the read only detects a session the container has
			// invalidated, whose getValue throws IllegalStateException, and such a session reports
			// DELETE.
			String cmdMapEditor = (String) _session.getValue("cmdmapeditor");
		} catch( IllegalStateException e ) {
			return STATUS_DELETE;
		}

		// Otherwise the flags decide in priority order: delete, then removed, then timed out.
		if( _delete )
			return STATUS_DELETE;
		else if( _removed )
			return STATUS_REMOVE;
		else if( _timedOut == false )
			return STATUS_OK;
		else
			return STATUS_TIMEDOUT;
	}

	public void setUserLicence(String name) {
		_userNameLicence = name;
	}

	public String getUserLicence() {
		return _userNameLicence;
	}

	public int getSessionType() {
		// Compares by reference against the SessionTypes constants and returns 2 for READ_ONLY, 3
		// for DESKTOP and 0 for any other feature or none.
		if( _userLicence == SessionTypes.READ_ONLY )
			return 2;
		else if( _userLicence == SessionTypes.DESKTOP )
			return 3;
		else
			return 0;
	}
}
