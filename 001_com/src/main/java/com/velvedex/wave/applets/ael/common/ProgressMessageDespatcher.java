/*
 * Animates a progress message by sending listeners a seed text followed by a growing run of dots,
 * one step every 100 ms on a background thread, repeating until stopped. A single shared instance
 * keeps at most one live thread. A new seed either starts a thread or is swapped into the running
 * one, and listeners are called on that background thread.
 */
package com.velvedex.wave.applets.ael.common;

import com.velvedex.wave.uicomponents.MessageEvent;
import com.velvedex.wave.uicomponents.MessageListener;

import java.util.Vector;

public class ProgressMessageDespatcher {
	protected MessageThread _messageThread = null;

	protected static ProgressMessageDespatcher _instance = null;

	protected Vector _messageListeners;

	protected static int _NUM_ITERATIONS = 10;

	protected static int _SLEEPTIME = 100;

	// no construction
	protected ProgressMessageDespatcher() {
	}

	public static synchronized ProgressMessageDespatcher getInstance() {
		if( _instance == null )
			_instance = new ProgressMessageDespatcher();

		return _instance;
	}

	public static void despatchProgessMessage(String seed) {
		getInstance().maybeStartMessageThread(seed);
	}

	protected void fireMessageEvent(String msg) {
		if( _messageListeners == null )
			return;

		for( int i = 0; i < _messageListeners.size(); i++ ) {
			MessageListener l = (MessageListener) _messageListeners.get(i);
			l.messageReceived(new MessageEvent(msg, this));
		} // for
	}

	public void addMessageListener(MessageListener l) {
		if( _messageListeners == null )
			_messageListeners = new Vector();

		_messageListeners.add(l);
	}

	public void removeMessageListener(MessageListener l) {
		if( _messageListeners != null )
			_messageListeners.remove(l);
	}

	protected synchronized void maybeStartMessageThread(String seed) {
		// A thread is started only when none exists or the last one has ended; otherwise the
		// running thread just takes the new seed.
		if( _messageThread == null || _messageThread.isAlive() == false ) {
			_messageThread = new MessageThread(seed);
			_messageThread.start();
		} else
			_messageThread.setSeed(seed);
	}

	public void stopMessageThread() {
		if( _messageThread != null )
			_messageThread.die();
	}

	class MessageThread extends Thread {
		String[] _messages;

		protected boolean _stop = false;

		protected boolean _resettingSeed = false;

		public MessageThread(String seed) {
			setSeed(seed);
		}

		public synchronized void setSeed(String seed) {
			_resettingSeed = true;

			// Builds ten messages, each one dot longer than the last: the seed Loading gives
			// Loading, then Loading., up to Loading followed by nine dots.
			String[] messages = new String[_NUM_ITERATIONS];
			messages[0] = seed;

			for( int i = 1; i < _NUM_ITERATIONS; i++ )
				messages[i] = messages[i - 1] + ".";

			// The new array is built first and assigned in one step; while the flag is set, run
			// skips firing but still sleeps.
			_messages = messages;
			_resettingSeed = false;
		}

		public void die() {
			// Clearing the outer reference lets the next despatch start a fresh thread; this one
			// ends after its current sleep.
			_messageThread = null;
			_stop = true;
		}

		public void run() {
			// Cycles through the messages again and again; an exception while firing or sleeping,
			// including interruption, stops the thread.
			while( _stop == false && _messages != null ) {
				for( int i = 0; i < _messages.length && _stop == false; i++ ) {
					try {
						if( _resettingSeed == false ) {
							fireMessageEvent(_messages[i]);
						}

						Thread.sleep(_SLEEPTIME);
					} catch( Exception e ) {
						_stop = true;
						break;
					}
				}
			}
		}
	}
}
