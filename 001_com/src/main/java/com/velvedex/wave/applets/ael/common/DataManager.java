/*
 * Base for applet data models that tell registered listeners about changes. Data events are handed
 * to the Swing event thread and delivered there, while message events are logged and delivered at
 * once on the caller's thread. Both listener lists are created on first registration.
 */
package com.velvedex.wave.applets.ael.common;

import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.utils.CommandDispatcher;
import com.velvedex.wave.command.CommandConstants;
import com.velvedex.wave.uicomponents.MessageEvent;
import com.velvedex.wave.uicomponents.MessageListener;
import com.velvedex.wave.utility.Utility;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * abstract data manager class.
 */
public abstract class DataManager implements CommandConstants {
	protected Vector _dataListeners;

	protected Vector _messageListeners;

	DataEvent _currentEvent;

	protected CommandDispatcher _dispatcher = CommandDispatcher.getInstance();

	protected void fireDataEvent(final DataEvent d) {
		if( _dataListeners == null )
			return;

		// Remembers the last event fired, whether or not it has been delivered yet.
		_currentEvent = d;
		// Delivery is deferred to the Swing event thread, and the list is read only when the task
		// runs, so listeners added or removed in between are taken into account.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					for( int i = 0; i < _dataListeners.size(); i++ ) {
						DataListener l = (DataListener) _dataListeners.get(i);
						l.dataEventPerformed(d);
					} // for
				} // run

			} // Runnable
			);
	}

	public void fireUpdate() {
		// Sends a DataEvent with this manager as source and 0 as its second argument.
		fireDataEvent(new DataEvent(this, 0));
	} // fireUpdate

	public void addDataListener(DataListener l) {
		if( _dataListeners == null )
			_dataListeners = new Vector();

		Utility.appletDebug(0, "", getClass().getName() + ".addDataListener() " + l.getClass().getName());

		// The same listener can be added more than once and is then notified once per entry.
		_dataListeners.add(l);
		Utility.appletDebug(0, "", getClass().getName() + "._dataListeners.size() = " + _dataListeners.size());
	}

	public void removeDataListener(DataListener l) {
		if( _dataListeners == null ) {
			return;
		} else {
			// Vector.remove drops one entry per call, so the loop removes every duplicate.
			while( _dataListeners.contains(l) ) {
				_dataListeners.remove(l);
				Utility.appletDebug(0, "", getClass().getName() + ".removeDataListener() " + l.getClass().getName());
			} // while
			Utility.appletDebug(0, "", getClass().getName() + "._dataListeners.size() = " + _dataListeners.size());
		} // if
	}

	protected void fireMessageEvent(String msg) {
		// The message is logged even when nobody is listening.
		ClientLogger.log(2, msg);
		if( _messageListeners == null )
			return;

		for( int i = 0; i < _messageListeners.size(); i++ ) {
			MessageListener l = (MessageListener) _messageListeners.get(i);
			// Each listener gets its own MessageEvent object.
			l.messageReceived(new MessageEvent(msg, this));
		} // for

	} // fireMessageEvent

	public void addMessageListener(MessageListener l) {
		if( _messageListeners == null )
			_messageListeners = new Vector();

		Utility.appletDebug(0, "", getClass().getName() + ".addMessageListener() " + l.getClass().getName());
		_messageListeners.add(l);
		Utility.appletDebug(0, "", getClass().getName() + "._messageListeners.size() = " + _messageListeners.size());
	}

	public void removeMessageListener(MessageListener l) {
		if( _messageListeners == null ) {
			return;
		} else {
			while( _messageListeners.contains(l) ) {
				Utility.appletDebug(0, "", getClass().getName() + ".removeMessageListener() " + l.getClass().getName());
				_messageListeners.remove(l);
			} // while

			Utility.appletDebug(0, "", getClass().getName() + "._messageListeners.size() = " + _messageListeners.size());

		} // if
	}
}
