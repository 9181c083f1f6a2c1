/*
 * Holds one loaded chart definition: its parsed contents, chart name, the file timestamp taken at
 * load, and the store location it came from. getState compares the location's current timestamp
 * with the stored one so callers can keep, reload or drop the definition, while reload and delete
 * pass their work on to the store location.
 */
package com.velvedex.dash.charts.config;

import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.ncoweb.nova.Nova;

/**
 * An implementation of the ChartDefinition interface - for files
 */
public class ChartDefinitionFileImpl implements ChartDefinition
{

protected Nova _definitionContents = null;
protected String _chartName = null;
protected long _timeStamp;
protected ChartStoreLocation _chartStoreLocation = null;


public ChartDefinitionFileImpl()
{
}


public void reload()
{
	try
	{
		// Fetches fresh contents into this object, then has the location re-parse the file so that
		// its isValid check reflects the file as it now is.
		setDefinitionContents(getChartStoreLocation().getDefinitionContents());
		getChartStoreLocation().loadDefinition();
	}
	catch(Throwable Th)
	{
		// If reading the contents throws, the previous contents are kept and the error is only
		// logged.
		BVErrorLog.printErrorMessage("Error reloading file definition : " +
				                     getChartName(), Th);
	}
}


/**
 * Call when about to throw away a DefinitionFileImpl object So clean up all
 * the resources
 */
public void delete()
{
	System.out.println("INFO: deleting chart here");
	getChartStoreLocation().delete();
}


/**
 * 2 = deleted (timestamp -1), 1 = modified, 0 = unchanged
 */
public int getState()
{
	long newTimeStamp = -1;
	int state = 0;

	newTimeStamp = getChartStoreLocation().getCurrentTimeStamp();

	// Example with a stored stamp of 1000: a current stamp of 1500 gives 1, 900 gives 0 because
	// only a newer time counts as modified, and -1 (missing or zero-length file) gives 2.
	if (newTimeStamp == -1)
		state = 2;
	else if (newTimeStamp > getTimeStamp() )
		state = 1;
	else
		state = 0;

	return state;
}


public ChartStoreLocation getChartStoreLocation()
{
	return _chartStoreLocation;
}


public void setChartStoreLocation(ChartStoreLocation chartStoreLocation)
{
	this._chartStoreLocation = chartStoreLocation;
}


public long getTimeStamp()
{
	return _timeStamp;
}


public void setTimeStamp(long timeStamp)
{
	this._timeStamp = timeStamp;
}


public String getChartName()
{
	return _chartName;
}


public void setChartName(String chartName)
{
	this._chartName = chartName;
}


public Nova getDefinitionContents()
{
	return _definitionContents;
}


public void setDefinitionContents(Nova definitionContents)
{
	this._definitionContents = definitionContents;
}


} // end class
