package com.velvedex.ncw.perfmetrics;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Represents a single entry on a clock card. The entry is of an event - i.e. a
 * thing that occurred at a specific date/time.
 */
public class Activity {
	private Date _startDate;
	private Date _endDate;
	private String _description;

	private String _reportMsg = "Activity{0}{1}{2}Timestamp{3}{4}{5}Time Taken (milliseconds){6}{7}";
	/**
	 * Taken from the shared log manager when the activity is created, so all fields in one line
	 * use the same delimiter.
	 */
	private Character _delim = 
		PerformanceLogManager.getInstance().getDelimiterChar();
	
	public Activity(String id) {
		// The start time is captured on construction; an activity is timed from creation, not from
		// a separate start call.
		_startDate = new Date();
		_description = id;
	}
	
	
	public void end() {
		_endDate = new Date();
	}
	
	public String getDescription() {
		return _description;
	}
	
	
	/**
	 * Formats the activity; the time taken is "?" while the activity has not ended.
	 */
	public String report() {
		String completionTime = "?";
		if (_endDate != null) {
			// Elapsed wall-clock time, for example a start of 1000 ms and an end of 1250 ms
			// reports 250.
			long milliseconds = _endDate.getTime() - _startDate.getTime();
			completionTime = milliseconds + "";
		}
		// The order matches the pattern placeholders {0} to {7}; the delimiter fills every slot
		// except the description, start date and completion time.
		Object[] args = { _delim, getDescription(), _delim, _delim, _startDate,
				_delim, _delim, completionTime };
		return MessageFormat.format(_reportMsg, args);
	}
	
	public String toString() {
		return report();
	}

}
