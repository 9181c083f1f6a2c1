/*
 * Serves a map definition as plain UTF-8 text, preceded by header sections. Each header line
 * starts with "#", and each section ends with its own #END marker. The sections come in this
 * order: colours, severity conversions, per-entity metric labels, default entity labels and user
 * preferences. The map text follows. User maps are read from the session attribute named after the
 * map. Other maps come from MapBox, after an access check unless the map is public. Colour and
 * conversion lines are written only for data sources that entities on the map refer to; these
 * lines end with the source name. A further set of lines for the default data source follows, with
 * no name suffix.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWColor;
import com.velvedex.ncw.datasource.config.NCWColors;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWConvertOn;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.ResourceBundleManager;
import com.velvedex.wave.utility.ResourceBundleSource;
import com.velvedex.wave.utility.UserDefaultsProperties;
import com.velvedex.wave.utility.Utility;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Retrieve and return a requested map definition back to the client
 * as requested by the arguments passed in the <code>doGet</code> method.
 *
 * @see NCOServlet
 */
public class MapPage extends NCOServlet
{
	/**
	 * Bundle base name used to translate severity conversion texts.
	 */
	static final String RESOURCE_FILE_COMMONS_BASENAME = "common";
	/**
	 * Bundle base name for the entity label texts.
	 */
	private static final String RESOURCE_FILE_MAP = "map";

	MapBox mapbox = MapBox.getInstance();
	/**
	 * Its property names form the list of user preference keys written by outputUserPreferences.
	 */
	protected UserDefaultsProperties _properties = UserDefaultsProperties.getInstance();



	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// initialise the servlet properly
		super.init(config);
	}

	/**
	 * Writes one colour block for each configured data source whose name is in mapDataSourceNames,
	 * then the default source's block. A failure on one source, including a config that is not an
	 * NCWOSConfig, is logged and that source is skipped.
	 */
	private void outputColours(PrintWriter out, Collection dataSources, Vector mapDataSourceNames) throws IOException
	{

		// Output all Netcool/OMNIbus and other data source color information

		Iterator it = dataSources.iterator();
		while(it.hasNext())
		{
			NCWDataSource dataSource = (NCWDataSource) it.next();
			// Starts as an empty string so the log message still works if getName throws.
			String name = "";
			try
			{
				name = dataSource.getName();
				if(mapDataSourceNames.contains(name))
				{
					NCWColors colors = ((NCWOSConfig) dataSource.getDataSourceConfig()).getColors();
					writeColorString(colors, name, out);
				}
			}
			catch(Exception e)
			{
				Utility.printStackTrace(e);
				LogFile.println("MapPage.outputColors() Unable to get Colors for data source'"+ name + "'");
			}
		}

		// Output the defaults

		try
		{
			// Passed an empty name, so writeColorString writes these lines without the data source
			// suffix.
			NCWColors colors = ((NCWOSConfig) NCWDataSourceFactory.getInstance().getDefaultDataSource().getDataSourceConfig()).getColors();
			writeColorString(colors, "", out);
		}
		catch(Exception e)
		{
			Utility.printStackTrace(e);
		}
		// The end marker is written even if every source failed.
		out.println("#ENDCOLOURS");
	}


	// output a string containing all defined colours (unacknowledged)
	// these are displayed in the following format:
	// #0,0,0,0
	protected void writeColorString(NCWColors colors, String dataSourceName, PrintWriter out) throws Exception
	{

		// this assumes all colors are sequential starting at 0 and ending at the color
		// with the maximum severity value
		NCWColor ncwColor = colors.getMaxSeverityColor();
		// The loop runs from 0 to the maximum inclusive. For example, a maximum of 5 gives six
		// lines, such as "#3,255,255,0,east" with a source name or "#3,255,255,0" without one.
		int maxColorSeverity = ncwColor.getNumericValue();
		for(int i=0; i<(maxColorSeverity+1); i++)
		{
			ncwColor = colors.getColor(i);
			Color color = ncwColor.getUnacknowledgedColor();
			out.print("#");
			out.print(i);
			out.print(",");
			out.print(color.getRed());
			out.print(",");
			out.print(color.getGreen());
			out.print(",");
			if(dataSourceName != null && (! "".equals(dataSourceName)))
			{
				out.print(color.getBlue());
				out.print(",");
				out.println(dataSourceName);
			}
			else
			{
				out.println(color.getBlue());
			}
		}
	}

	/**
	 * Gathers the distinct "datasource" values from the descriptions of the map's entities, in the
	 * order they are first seen. An entity whose description fails is logged and skipped. A null
	 * entity map yields an empty vector.
	 */
	protected Vector getUniqueDataSources(ParsedMapPage parsedMapPage)
	{
		NCWDataSourceFactory dataSourceFactory = NCWDataSourceFactory.getInstance();
		NCWDataSource defaultDataSource = dataSourceFactory.getDefaultDataSource();
		String defaultDataSourceName = defaultDataSource.getName();

		java.util.Map entityDataSources = parsedMapPage.getEntityDataSourceMap();
		Vector uniqueDataSources = new Vector();
		if(entityDataSources != null)
		{
			Set keys = entityDataSources.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				try
				{
					// get the data source for the entity
					java.util.Map entityDescription = parsedMapPage.getEntityDescription((String) i.next());
					String dataSource = (String) entityDescription.get("datasource");
					if(! uniqueDataSources.contains(dataSource))
						uniqueDataSources.add(dataSource);
				}
				catch(Exception e)
				{
					if(Utility.debug())
						Utility.printStackTrace(e);

					LogFile.println("MapPage.getUniqueDataSources() caught exception " + e.getMessage());
				}
			}
		}
		return uniqueDataSources;
	}

	/**
	 * Follows the same pattern as outputColours: named sources used on the map first, then the
	 * default source without a suffix, then the end marker.
	 */
	private void outputSeverityConversions(PrintWriter out, Locale locale, Collection dataSources, Vector mapDataSourceNames) throws IOException
	{
		// create a NCWConvertOn that will be used to identify a conversion on the severity field
		NCWConvertOn convertOn = new NCWConvertOn();
		// Selects the conversions defined on the Severity field.
		convertOn.setField("Severity");

		// Output all Netcool/OMNIbus and other data source conversion information

		Iterator it = dataSources.iterator();
		while(it.hasNext())
		{
			NCWDataSource dataSource = (NCWDataSource) it.next();
			String dataSourceName = dataSource.getName();

			if(mapDataSourceNames.contains(dataSourceName))
			{
				NCWConversions dataSourceConversions = ((NCWOSConfig) dataSource.getDataSourceConfig()).getConversions();
				// A source without conversions is only logged, so it contributes no lines.
				if(dataSourceConversions == null)
				{
					LogFile.println("MapPage.outputSeverityConversions() Unable to get Conversions for data source'"+ dataSourceName + "'");
				}
				else
				{
					try
					{
						writeSeverityConversionString(dataSourceConversions, dataSourceName, locale, out, convertOn);
					}
					catch(Exception e)
					{
						Utility.printStackTrace(e);
					}
				}
			}
		}

		// Output the defaults

		try
		{
			NCWConversions dataSourceConversions = ((NCWOSConfig) NCWDataSourceFactory.getInstance().getDefaultDataSource().getDataSourceConfig()).getConversions();
			writeSeverityConversionString(dataSourceConversions, "", locale, out, convertOn);
		}
		catch(Exception e)
		{
			Utility.printStackTrace(e);
		}
		out.println("#ENDSEVERITYCONVERSIONS");
	}


	// output a string containing all defined severity conversions
	// these are displayed in the following format:
	// #0,Clear
	// #1,Indeterminate
	protected void writeSeverityConversionString(NCWConversions conversions, String dataSourceName, Locale locale, PrintWriter out, NCWConvertOn convertOn) throws NCWDataSourceException, IOException
	{
		// this assumes all conversions are sequential starting at 0 and ending at the maximum defined conversion value

		int maxConversionValue = conversions.getMaxConvertedValue(convertOn);

		String field = convertOn.getField();
		// Each line is "#i," followed by the conversion text. The text is translated through the
		// common bundle when the bundle has that key, otherwise used as is. It is URL-encoded and
		// followed by ",name" when both the name and the text are non-empty.
		for(int i=0; i < (maxConversionValue+1); i++)
		{
			NCWConversion conversion = null;
			out.print("#");

			out.print(i);
			out.print(",");
			try
			{
				NCWConversionKey key = new NCWConversionKey(field, i);
				conversion = conversions.getConversion(key);
				String value = conversion.getConversion();

				ResourceBundleSource rbs = getResourceBundleSrc(RESOURCE_FILE_COMMONS_BASENAME, locale);

				if (rbs != null && value != null && (! "".equals(value)))
				{
					try
					{
						value = rbs.getString(value);
					}
					catch(MissingResourceException mRE)
					{
						Utility.debug(9, "Error: MapPage: outputSeverityConversions:" + mRE.getMessage() +
								" conversion="+ i);
					}
				}
				// An empty text gets no suffix, so such lines end right after the comma.
				if(dataSourceName != null && (! "".equals(dataSourceName)) && (! "".equals(value)))
				{
					out.print(encodeStr(value));
					out.print(",");
					out.println(dataSourceName);
				}
				else
				{
					out.println(encodeStr(value));
				}
			}
			catch(Exception e)
			{
				// If the conversion for i is missing or fails, the line already holds "#i,", so it
				// ends with the number itself; for example, "#4,4".
				out.println(i);;
			}
		}
	}

	// output metric information for each entity
	private void outputEntityMetricInfo(PrintWriter out, ParsedMapPage parsedMapPage, HttpSession session) throws IOException
	{
		// Writes one "#entity,label" line for each entity key. The label is the entity engine's
		// metric label. If it is still "Metric:", whether because the lookup failed or because the
		// engine returned that text, it is replaced by the localized default.
		EntityEngine ee = EntityEngine.getInstance();

		java.util.Map entityDataSources = parsedMapPage.getEntityDataSourceMap();
		if(entityDataSources != null)
		{
			Set keys = entityDataSources.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				// This text also serves as the marker that no entity-specific label was found.
				String label = "Metric:";
				out.print("#");
				try
				{
					// get the entity name
					java.util.Map entityDescription = parsedMapPage.getEntityDescription((String)i.next());
					String entity = (String) entityDescription.get("entity");
					out.print(entity);
					label = ee.getEntityMetricLabel(entity, session);
				}
				catch(NoSuchEntityException e)
				{
					if(Utility.debug())
						Utility.printStackTrace(e);
				}
				catch(Exception e)
				{
					if(Utility.debug())
						Utility.printStackTrace(e);
				}
				// The comma is written even after a failure, so a failed entity gives a line such
				// as "#,Metric:".
				out.print(",");

				// get the default metric label text
				if(("Metric:").equals(label))
				{
					Locale locale = I18NLocale.getLocale(session);
					ResourceBundleSource bundleSrc = getResourceBundleSrc(RESOURCE_FILE_MAP, locale);
					if (bundleSrc != null)
						label = bundleSrc.str("entity.metric.label", "Metric:");
				}
				// Only the label is URL-encoded; the entity name is printed as is.
				out.println(encodeStr(label));
			}
		}
		out.println("#ENDENTITYMETRICINFO");
	}

	// output user preferences to the specified output stream
	private void outputUserPreferences(PrintWriter out, String username) throws IOException
	{
		// Writes one "#name,value" line for each default property name, using the user's stored
		// value. A lookup that throws skips that line.
		UserBox userBox = UserBox.getInstance();
		Enumeration e = _properties.propertyNames();
		while(e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			try
			{
				String value = userBox.getUserProperty(username, name);
				out.print("#"+ name);
				out.print(",");
				out.println(value);
			}
			catch(Exception ex)
			{
				Utility.printStackTrace(ex);
			}
		}
		out.println("#ENDUSERINFO");
	}

	// Handle a HTTP 'GET' request
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{

		// No-cache headers are set before validation, so they apply even when validation ends the
		// request.
		setNoCache(res);

		if( validateSession(req, res) == false )
			return;

		// use UTF-8 character encoding
		req.setCharacterEncoding("UTF-8");

		String uri = req.getRequestURI();
		// The whole URI is decoded before the map name is cut out. For example, with context
		// "/ncobase" and servlet "/MapPage", the URI "/ncobase/MapPage/net%20a" gives "net a". The
		// +1 skips the slash.
		uri = URLDecoder.decode(uri, "UTF-8");

		String servname = req.getServletPath();
		String map = uri.substring( (req.getContextPath() + servname).length() + 1);

		// User maps, like public maps, bypass the user access check.
		boolean isUserMap = mapbox.isUserMap(map);

		HttpSession session = req.getSession();
		String username = getUserName(req, res);	// Use the http session to get this information
        if(!mapbox.publicmap(map) && !isUserMap)
        {
            if( username == null )
            {
                res.sendError(401, "Access only through published URL");
                return;
            }
            if( mapbox.accessible(username, map) != true )
            {
		res.sendError( 401, "Access Denied");
                return;
            }
        }

	ParsedMapPage parsedMapPage = null;
	// check whether we need to use the text from the web server (using
	// filesystem) or the session (user edited map)
	res.setContentType("text/plain");
	String maptext;
	if(isUserMap)
	{
		// The user map is stored in the session under its own name. If that attribute is absent,
		// the request is logged and nothing is written.
		parsedMapPage = (ParsedMapPage) session.getValue(map);
		if(parsedMapPage == null)
		{
			LogFile.println("MapPage.doGet() no parsed map page in session for map " + map);
			return;
		}
		maptext = parsedMapPage.getMapPage();
	}
	else
	{
		try
		{
			// A missing map is logged and the request returns with an empty body.
			maptext = mapbox.getMapText(map);
			parsedMapPage = mapbox.getParsedMapPage(map);
		}
		catch(NoSuchMapException nsme)
		{
			if(Utility.debug())
				Utility.printStackTrace(nsme);

                	LogFile.println("MapPage.doGet() caught NoSuchMapException." + nsme.getMessage());
			return;
		}
	}

	// The bytes are written as UTF-8 by this writer, whatever the content type says, since it
	// names no charset.
	PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8")));

	// get the list of data sources defined in this configuration
	NCWDataSourceFactory dataSourceFactory = NCWDataSourceFactory.getInstance();
	Collection dataSources = dataSourceFactory.getDataSourcesList();
	// These names filter which configured data sources get their own colour and conversion lines.
	Vector mapDataSourceNames = getUniqueDataSources(parsedMapPage);

	// Sections are written in a fixed order, each ending in its marker; reordering these calls
	// changes the response layout.
	outputColours(out, dataSources, mapDataSourceNames);
	Locale locale = I18NLocale.getLocale(session);
	outputSeverityConversions(out, locale, dataSources, mapDataSourceNames);
	outputEntityMetricInfo(out, parsedMapPage, session);
	outputEntityLabels(out, locale);
	outputUserPreferences(out, username);

	// the actual map text
	out.println(maptext);
	// Closing flushes the buffered writer; without it, buffered output might never be sent.
	out.close();
    }

    /**
     * Writes four fixed keys with their localized labels. If the map bundle is unavailable, each
     * label is empty, so the line ends after the comma.
     */
    private void outputEntityLabels(PrintWriter out, Locale locale)
    {
	// retrieve the default entity labels
	String totalLabel = "";
	String highestLabel = "";
	String lowestLabel = "";
	String metricLabel = "";
	ResourceBundleSource bundleSrc = getResourceBundleSrc(RESOURCE_FILE_MAP, locale);
	if (bundleSrc != null)
	{
		totalLabel = bundleSrc.str("entity.total.label", "Total:");
		highestLabel = bundleSrc.str("entity.highest.label", "Highest:");
		lowestLabel = bundleSrc.str("entity.lowest.label", "Lowest:");
		metricLabel = bundleSrc.str("entity.metric.label", "Metric:");
	}
	// print the output
	out.println("#entity.total.label,"+ encodeStr(totalLabel));
	out.println("#entity.highest.label,"+ encodeStr(highestLabel));
	out.println("#entity.lowest.label,"+ encodeStr(lowestLabel));
	out.println("#entity.metric.label,"+ encodeStr(metricLabel));
	out.println("#ENDENTITYLABELS");
    }

    /**
     * Uses form URL encoding, so spaces become "+" and commas become "%2C"; values therefore
     * cannot break the comma-separated fields. For example, "Total count" becomes "Total+count".
     */
    private String encodeStr(String str)
    {
	String encodedStr;
	try
	{
		encodedStr = URLEncoder.encode(str, "UTF-8");
	}
	catch(UnsupportedEncodingException uee)
	{
		Utility.printStackTrace(uee);
		// if we can't encode the string, then return it as-is
		encodedStr = str;
	}
	return encodedStr;
    }

    /**
     * Returns null when the bundle is missing; each caller checks for null before use.
     */
    private ResourceBundleSource getResourceBundleSrc(String resourceFile, Locale locale)
    {
	ResourceBundleSource bundleSrc;
	try
	{
		bundleSrc = ResourceBundleManager.getInstance().getResourceBundleSource(resourceFile, locale);
	}
	catch(java.util.MissingResourceException mre)
	{
		Utility.debug(5, "Error: MapPage: Problem with resource file: "+ mre.getMessage());
		bundleSrc = null;
	}
	return bundleSrc;
    }

    public String getServletInfo()
    {
	return "MapPage Servlet";
    }
}
