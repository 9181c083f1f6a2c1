/*
 * Reads the chart map properties file from the charts directory into a Properties object. If the
 * file is missing or cannot be parsed, the error is logged and an empty or partly filled
 * Properties object is returned rather than an exception being thrown.
 */
package com.velvedex.dash.charts.config;

import com.velvedex.dash.charts.utility.BVErrorLog;
import com.velvedex.wave.utility.ResourceBundleManager;
import com.velvedex.wave.utility.ResourceBundleSource;
import com.velvedex.wave.utility.WebtopProps;

import java.io.FileInputStream;
import java.util.Properties;

/**
 *
 * Class with responsibility to load the charts map.
 */
public class ChartMapLoader
{

/**
 * This key differs from the charts.definitions.directory key used by the definition loaders.
 */
protected static final String _chartDefsDir = WebtopProps.getInstance().
		getFileProperty(
		"charts.directory");
		
/**
 * Filename for the chart map properties file
 */
protected static final String CHARTMAP_FILENAME = "chartmap.props";
protected ResourceBundleSource _resourceBundleSource = null;
protected ResourceBundleManager _resourceBundleManager =
		ResourceBundleManager.getInstance();


public ChartMapLoader() {}


public Properties loadChartMaps()
{
	Properties props = new Properties();
	FileInputStream fileInputStream = null;
	// Directory and file name are joined without a separator, so the property value must end with
	// one.
	String fullFileName = _chartDefsDir + CHARTMAP_FILENAME;

	try
	{
		fileInputStream = new FileInputStream(fullFileName);
		props.load(fileInputStream);
	}
	catch (Throwable Th)
	{
		BVErrorLog.printErrorMessage("Error loading file : " + fullFileName, Th);
	}

	return props;
}


} // end class
