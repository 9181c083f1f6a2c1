/*
 * Binds a chart definition to one XML file: loadDefinition parses it, reads the chart name from
 * the ncchart root's name attribute, and builds a ChartDefinitionFileImpl that points back to this
 * location. isValid accepts the loaded definition only when its name equals the file name minus
 * .xml. Timestamps drawn from file length and modification time let callers detect changes and
 * deletion. Both the file name and the full file location must be set before use; the loader sets
 * both.
 */
package com.velvedex.dash.charts.config;

import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.ncoweb.nova.NPathAttribute;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.NovaNavigator;
import com.velvedex.ncoweb.nova.utils.XMLLoader;

import java.io.File;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Represents a chart definition that is held in a location in the file system.
 */
public class ChartFileStoreLocation implements ChartStoreLocation
{
protected NovaNavigator _novaNavigator = null;
protected ChartDefinition _chartDefinition = null;
protected String _chartFileLocation = null;
protected String _fileName = null;


public ChartFileStoreLocation()
{
	setNovaNavigator(NovaNavigator.getInstance() );
}


public boolean isValid()
{
	boolean isValid = false;
	ChartDefinition chartDefinition = null;
	String chartName = null;

	chartDefinition = getChartDefinition();

	if (chartDefinition != null)
	{
		chartName = chartDefinition.getChartName();
		if (chartName != null)
			isValid = chartName.equals(getBaseFileName() );
	}

	return isValid;
}


public void setFileName(String fileName)
{
	this._fileName = fileName;
}


String getFileName()
{
	return _fileName;
}


protected String getBaseFileName()
{
	int index = 0;
	String baseFileName = null;

	// The file name must end in .xml; the search starts at the last character, so a.xml.xml gives
	// index 5 and base name a.xml.
	index = getFileName().lastIndexOf(ChartDefinitionDirInfo.FILE_EXTENSION,
	                                  getFileName().length() - 1);
	baseFileName = getFileName().substring(0, index);

	return baseFileName;
}


public long getCurrentTimeStamp()
{
	long currentTimeStamp = -1;
	File file = null;
	long size = 0;

	try
	{
		file = new File(getChartFileLocation() );
		size = file.length();
		// File.length returns 0 for a missing file too, so missing and empty files both yield -1,
		// which getState reads as deleted.
		if (size == 0)
			currentTimeStamp = -1;
		else
			currentTimeStamp = file.lastModified();
	}
	catch (Throwable Th)
	{
		BVErrorLog.printErrorMessage(
				"Error obtaining time-stamp on file " +
				getChartFileLocation(), Th);
	}

	return currentTimeStamp;
}


/**
 * Unlike loadDefinition, parse errors propagate to the caller here; ChartDefinitionFileImpl.reload
 * catches them.
 */
public Nova getDefinitionContents() throws Exception
{
	Nova definitionContents = null;
	definitionContents = XMLLoader.getNovaFromXMLFile(
            getChartFileLocation() );
	return definitionContents;
}


protected NovaNavigator getNovaNavigator()
{
	return _novaNavigator;
}


protected void setNovaNavigator(NovaNavigator novaNavigator)
{
	this._novaNavigator = novaNavigator;
}


public void delete()
{
	// After this, getChartDefinition returns null and isValid returns false.
	setNovaNavigator(null);
	setChartDefinition(null);
}


public String getChartFileLocation()
{
	return _chartFileLocation;
}


public void setChartFileLocation(String chartFileLocation)
{
	this._chartFileLocation = chartFileLocation;
}


protected void setChartDefinition(ChartDefinition chartDefinition)
{
	this._chartDefinition = chartDefinition;
}


public void loadDefinition()
{
	Nova definitionContents = null;
	ChartDefinition chartDefinition = null;

	try
	{
		// On any failure setChartDefinition is not reached, so the previous definition stays in
		// place, or null on a first load, which isValid rejects.
		definitionContents = XMLLoader.getNovaFromXMLFile(getChartFileLocation());
		chartDefinition = new ChartDefinitionFileImpl();
		((ChartDefinitionFileImpl)chartDefinition).setChartName(getChartName(
				definitionContents) );
		((ChartDefinitionFileImpl)chartDefinition).setDefinitionContents(definitionContents);
		((ChartDefinitionFileImpl)chartDefinition).setTimeStamp(getCurrentTimeStamp());
		chartDefinition.setChartStoreLocation(this);
		setChartDefinition(chartDefinition);
	}
	catch (Throwable Th)
	{
		BVErrorLog.printErrorMessage(
				"Error loading file " + getChartFileLocation(), Th);
	}
}


public ChartDefinition getChartDefinition()
{
	return _chartDefinition;
}


String getChartName(Nova chartNova)
{
	XPath xpath = null;
	Object value = null;
	String stringValue = null;

	try
	{
		// Selects the name attribute of the first ncchart root element; if it is absent, taking
		// element 0 throws, the error is logged, and null is returned, which makes isValid false.
		xpath = _novaNavigator.parseXPath("/ncchart[1]/@name");
		value = xpath.evaluate(chartNova);
		stringValue = (String)((NPathAttribute)((List)value).get(0)).getValue();
	} // end try
	catch (JaxenException JE)
	{
		BVErrorLog.printErrorMessage(
				"Error obtaining chart name from path " +
				"/ncchart[1]/@name for definition : " + chartNova, JE);
	}
	catch (Throwable Th)
	{
		BVErrorLog.printErrorMessage(
				"Error obtaining chart name path " +
				"/ncchart[1]/@namefor definition : " + chartNova, Th);
	}

	return stringValue;
}


} // end class
