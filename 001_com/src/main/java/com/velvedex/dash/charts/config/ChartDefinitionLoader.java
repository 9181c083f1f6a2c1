/*
 * Caches chart definitions by chart name and keeps them in step with the definitions directory on
 * each lookup. init loads every file recorded by a ChartDefinitionDirInfo. getChartDefinition then
 * returns cached contents, reloading modified files and evicting deleted ones; for an unknown name
 * it loads files added since the last scan or retries a bad file. Files that fail go into the dir
 * info's bad list. The public entry points are synchronized, so the cache and dir info are
 * accessed under the loader's lock.
 */
package com.velvedex.dash.charts.config;

import com.ibm.tivoli.ncw.portlet.PortletData;
import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.WebtopProps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChartDefinitionLoader
{

protected Map _chartDefinitions = null;
protected static final String _chartDefsDir = WebtopProps.getInstance().
		getFileProperty(
		"charts.definitions.directory");
protected ChartDefinitionDirInfo _chartDefDirInfo = null;


public ChartDefinitionLoader()
{
	setChartDefDirInfo(new ChartDefinitionDirInfo(getChartDefinitionsDir() ) );
	setChartDefinitions(new HashMap(89) );
}


protected void setChartDefinitions(Map chartDefinitions)
{
	this._chartDefinitions = chartDefinitions;
}


protected Map getChartDefinitions()
{
	return this._chartDefinitions;
}


protected void setChartDefDirInfo(ChartDefinitionDirInfo chartDefDirInfo)
{
	this._chartDefDirInfo = chartDefDirInfo;
}


protected ChartDefinitionDirInfo getChartDefDirInfo()
{
	return this._chartDefDirInfo;
}


public synchronized void init()
{
	List storeLocations = null;

	storeLocations = getChartStoreLocations();
	loadChartDefinitions(storeLocations);
}


protected void loadChartDefinition(ChartStoreLocation chartStoreLocation)
{
	ChartDefinition chartDefinition = null;
	// Any Throwable raised in this block, including from the casts, is dropped without logging.
	try
	{
		// loadDefinition logs and absorbs its own errors; isValid then demands that the declared
		// chart name equal the file name without .xml, so cpu.xml must declare name cpu.
		chartStoreLocation.loadDefinition();
		if (chartStoreLocation.isValid() )
		{
			chartDefinition = chartStoreLocation.getChartDefinition();

			if (chartDefinition == null)
			{
				getChartDefDirInfo().addFileToBadFileList(((
						ChartFileStoreLocation)chartStoreLocation).
				                                          getFileName());
				BVErrorLog.printErrorMessage("Error - null chart definition");
			}
			else
			{
				// Caches the definition under its chart name, so a later file declaring the same
				// name replaces it, and registers the name under Charts in the portlet data.
				getChartDefinitions().put(chartDefinition.getChartName(),
				                          chartDefinition);
				PortletData pt = PortletData.getPortletObject();
				pt.show("Charts");
				pt.add("Charts",chartDefinition.getChartName());
			}
		}
		else
		{
			// Bad-listing the file lets badFileChanged notice when it is later edited; the cast
			// expects a file-based store location.
			getChartDefDirInfo().addFileToBadFileList(((
					ChartFileStoreLocation)chartStoreLocation).getFileName());
			BVErrorLog.printErrorMessage("Error - chart in file : " +
                 ((ChartFileStoreLocation)chartStoreLocation).
                               getChartFileLocation() +
                               " content is non-existant or is invalid");
		} // end else
	}
	catch (Throwable Th)
	{
	}
}


protected void loadChartDefinitions(List storeLocations)
{
	Iterator iterator = null;
	ChartStoreLocation chartStoreLocation = null;

	iterator = storeLocations.iterator();

	while (iterator.hasNext() )
	{
		chartStoreLocation = (ChartStoreLocation)iterator.next();
		loadChartDefinition(chartStoreLocation);
	} // end while
}


protected Nova getUpdatedDefinitionContents(ChartDefinition chartDefinition)
{
	Nova chartDefinitionContents = null;

	// After reload the location holds the freshly parsed definition, so isValid judges the file as
	// it now is; if invalid, the chart is bad-listed, evicted, its location cleared, and null is
	// returned.
	chartDefinition.reload();

	if (chartDefinition.getChartStoreLocation().isValid() )
	{
		chartDefinitionContents = chartDefinition.getDefinitionContents();
		getChartDefDirInfo().removeFileFromBadFileList(((
				ChartFileStoreLocation)chartDefinition.getChartStoreLocation()).
		                                               getFileName());
	}
	else
	{
		BVErrorLog.printErrorMessage(
		"Error in updated chart definition - this chart definition is no longer valid " +
		"for chart " + chartDefinition.getChartName());
		getChartDefDirInfo().addFileToBadFileList(((
				ChartFileStoreLocation)chartDefinition.getChartStoreLocation()).
		                                          getFileName());
		getChartDefinitions().remove(chartDefinition.getChartName());
		chartDefinition.delete();
	}

	return chartDefinitionContents;
}


protected Nova getCurrentChartDefinitionContents(ChartDefinition
		chartDefinition)
{
	Nova chartDefinitionContents = null;

	// State 0 returns the cached contents, 1 reloads, and 2 (file missing or empty) evicts the
	// chart and returns null; the bad-list key is rebuilt as name plus .xml, which matches the
	// file name because validity requires it.
	switch (chartDefinition.getState() )
	{
		case 0:

			chartDefinitionContents = chartDefinition.getDefinitionContents();
			break;
		case 1:

			chartDefinitionContents = getUpdatedDefinitionContents(
					chartDefinition);
			break;
		case 2:
			getChartDefDirInfo().
			removeFileFromBadFileList(
			chartDefinition.getChartName() + ".xml");
			getChartDefinitions().remove(chartDefinition.getChartName());
			chartDefinition.delete();
			break;
	} // end switch

	return chartDefinitionContents;
}


protected Nova getPossibleNewChartDefinition(String chartName)
{
	ChartDefinition chartDefinition = null;
	Nova chartDefinitionContents = null;
	ChartStoreLocation chartStoreLocation = null;

	if (getChartDefDirInfo().filesHaveChanged() )
	{
		// Added files are loaded first and the cache is checked afterwards; update then records
		// the new listing so these files are not reported as added again.
		loadChartDefinitions(getChartStoreLocations(getChartDefDirInfo().
				getAddedFilesList() ) );
		// check if the new charts contain the specified chart
		chartDefinition = (ChartDefinition)getChartDefinitions().get(chartName);
		getChartDefDirInfo().update();

		if (chartDefinition != null)
		{
			getChartDefDirInfo().removeFileFromBadFileList(chartName + ".xml");
			// A freshly loaded definition normally has state 0, since its stored stamp equals the
			// file's current stamp, so its contents are returned at once.
			chartDefinitionContents = getCurrentChartDefinitionContents(
					chartDefinition);
		}
	}
	else if (getChartDefDirInfo().badFileChanged(chartName + ".xml") )
	{
		// Reached also for names never bad-listed, since badFileChanged defaults to true, so an
		// unknown name triggers a load attempt of name.xml on each call; a successful load is
		// cached but this call still returns null.
		getChartDefDirInfo().removeFileFromBadFileList(chartName + ".xml");
		chartStoreLocation = getChartFileStoreLocation(chartName + ".xml");
		loadChartDefinition(chartStoreLocation);
	}

	return chartDefinitionContents;
}


protected ChartFileStoreLocation getChartFileStoreLocation(String fileName)
{
	ChartFileStoreLocation chartStoreLocation = new ChartFileStoreLocation();
	// The directory string and file name are joined without a separator, so the property value
	// must end with one.
	chartStoreLocation.setChartFileLocation(getChartDefinitionsDir() +
	                                        fileName);
	chartStoreLocation.setFileName(fileName);

	return chartStoreLocation;
}


/**
 * A cache hit is checked against the file's state; a miss falls back to scanning for new or
 * repaired files and may return null.
 */
public synchronized Nova getChartDefinition(String chartName)
{
	ChartDefinition chartDefinition = null;
	Nova chartDefinitionContents = null;

	chartDefinition = (ChartDefinition)getChartDefinitions().get(chartName);

	if (chartDefinition != null)
	{
		chartDefinitionContents = getCurrentChartDefinitionContents(
				chartDefinition);
	}
	else
	{
		chartDefinitionContents = getPossibleNewChartDefinition(chartName);
	}

	return chartDefinitionContents;
}


public String getChartDefinitionsDir()
{
	return _chartDefsDir;
}


protected List getChartStoreLocations(List fileNameList)
{
	List storeLocations = null;
	Iterator files = null;
	String fileName = null;
	ChartFileStoreLocation chartStoreLocation = null;

	storeLocations = new ArrayList();
	files = fileNameList.iterator();

	while (files.hasNext() )
	{
		fileName = (String)files.next();
		chartStoreLocation = getChartFileStoreLocation(fileName);
		storeLocations.add(chartStoreLocation);
	}

	return storeLocations;
}


protected List getChartStoreLocations()
{
	// Uses the snapshot taken at construction or at the last update, not a fresh directory
	// listing.
	return getChartStoreLocations(getChartDefDirInfo().getDefinitionFiles() );
}


} // end class
