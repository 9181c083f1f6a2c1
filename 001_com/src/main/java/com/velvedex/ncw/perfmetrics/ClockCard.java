package com.velvedex.ncw.perfmetrics;

import com.velvedex.wave.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The card on which the time of events is recorded.
 */
public class ClockCard {
	/** The name for the card; this appears in the log */
	private String _cardName;

	/** The recorded activities, keyed by their description. */
	private HashMap _timeStamps;

	
	/**
	 * Constant for the closing entry; closeCard does not use it and only writes the report.
	 */
	public final static String CARDCLOSED = "Card Closed";

	
	PerformanceLogManager _performanceLogManager;
	
	
	public ClockCard(String id) {
		_performanceLogManager = PerformanceLogManager.getInstance();
		_cardName = id;
		_timeStamps = new HashMap();
	}
	
	
	public void startJob(String id) {
		// When logging is off, nothing is recorded, so a later endJob finds no activity and
		// returns.
		if (_performanceLogManager.getLogLevel() == PerformanceLogManager.NO_LOGGING) {
			return;
		}
			
		// A job started again with the same id replaces the earlier activity, because activities
		// are keyed by description.
		addTimeStamp(new Activity(id));
	}
	
	
	public void endJob(String id) {
		if (_performanceLogManager.getLogLevel() == PerformanceLogManager.NO_LOGGING) {
			return;
		}
		
		Activity activity = null;
		try {
			activity = (Activity) _timeStamps.get(id);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			System.out.println("ERROR ClockCard npe");
			return;
			
		}
		// endJob for an id that was never started, or was started while logging was off, only
		// prints an error.
		if (activity == null) {
			System.out.println("ERROR activity is null");
			return;
		}
		
		activity.end();
		// Puts the same activity back under its key; the map already holds it, so this only ends
		// it in place.
		addTimeStamp(activity);
		
	}
	
	
	public void closeCard() {
		report();
	}
	
	
	/**
	 * Writes the card name and all recorded activities to the performance log.
	 */
	public void report() {
		if (_performanceLogManager.getLogLevel() == PerformanceLogManager.NO_LOGGING) {
			return;
		}
		
		try {
			// Each report starts with the card name followed by the entry delimiter.
			StringBuffer sb = new StringBuffer(_cardName +
					_performanceLogManager.LOG_ENTRY_DELIMITER);
	
			// HashMap order is unspecified, so activities may appear in any order, not the order
			// they were started.
			for (Iterator i = _timeStamps.values().iterator(); i.hasNext();) {
				Activity activity = (Activity) i.next();
				sb.append(activity.report());
				sb.append(System.getProperty("line.separator"));
			}
			// Activities still running report "?" as their time taken.
			_performanceLogManager.println(sb.toString());
		} catch (Exception e) {
			Utility.printStackTrace(e);
		}
	}
	
	
	/**
	 * Records the activity under its description.
	 */
	private void addTimeStamp(Activity a) {
		try {
			// A null description is allowed as a HashMap key.
			_timeStamps.put(a.getDescription(), a);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			System.out.println("ERROR addtimestamp npe");
		}

	}
	
}
