package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.map.ParsedMapPage;
import com.velvedex.wave.utility.DataHolder;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to realize a web-accessible map.
 */
public class MapState extends NCOServlet {
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
			.getInstance();

	/** Entity engine instance to be used */
	protected EntityEngine _entityEngine = EntityEngine.getInstance();

	/** MapBox object to be used */
	protected MapBox _mapBox = MapBox.getInstance();

	/** Modification time for this map */
	protected long modificationTime = NCWTimeProvider.getInstance()
			.getCurrentTime();
	
	protected static final String _COMMA = ",";

	protected static final String _COLON = ":";

	protected static final String _PIPE = "|";

	protected static final String _FORWARDSLASH = "\\";

	/**
	 * Initialize the servlet.
	 * 
	 * @param config
	 *            the servlet configuration
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Returns general servlet information.
	 * 
	 * @return information in a String
	 */
	@Override
	public String getServletInfo() {
		return "NCW MapState Servlet";
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Disable caching and set UTF-8 before reading parameters; the request encoding has no
		// effect once the body or parameters have been read.
		setNoCache(res);
		req.setCharacterEncoding("UTF-8");

		String username = null;

		// validateSession is trusted to have written its own response when it returns false, so
		// nothing more is written here.
		if (!validateSession(req, res))
			return;

		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale
				.getLocale(req), "mapstate");

		String demo_dir = WebtopProps.getInstance().getFileProperty(
				"file.base") + "demo2/";

		NCWFileTranslator fileTranslator = _tranFactory.getFileTranslator(
				I18NLocale.getLocale(req), demo_dir);

		String uri = req.getRequestURI();

		@SuppressWarnings("unused")
		String servletPath = req.getServletPath();

		// The map name is the last path segment of the request URI, e.g. "/ctx/Map/Core%20Net"
		// gives "Core%20Net", decoded to "Core Net".
		String map = uri.substring(uri.lastIndexOf("/") + 1);
		map = URLDecoder.decode(map, "UTF-8");

		// check if the map is a usermap
		boolean isUserMap = _mapBox.isUserMap(map);

		// Only maps that are neither public nor user maps need a logged-in user who can access
		// them.
		if (!_mapBox.publicmap(map) && !isUserMap) {
			username = getUserName(req, res, true);
			if (username == null) {

				res.setContentType("text/plain");

				PrintWriter out = res.getWriter();
				out.println(translator.str("doget.notauth", "not auth"));
				out.close();
				return;
			}

			// check that access is allowed
			if (!_mapBox.accessible(username, map)) {
				doRedirect(req, res, fileTranslator.getPathName("InaccessibleMap.html"));
				return;
			}
		}

		// For a user map, the parsed page comes from the session attribute named after the map,
		// and the time reported is modificationTime, the servlet's start time.
		HttpSession session = req.getSession(false);
		ParsedMapPage mp = null;
		long mapModTime = modificationTime;
		if (isUserMap) {
			mp = (ParsedMapPage) session.getValue(map);
			if (mp == null)
				throw new ServletException("No Map");
		} else {
			try {
				mp = _mapBox.getParsedMapPage(map);
				// Kept in a local so that concurrent requests for other maps do not see it.
				mapModTime = mp.getMapModTime();
			} catch (NoSuchMapException nsmpe) {
				throw new ServletException("No Map");
			}
		}

		res.setContentType("text/plain");
		Writer out = new BufferedWriter(new OutputStreamWriter(res
				.getOutputStream(), "UTF-8"));

		// Response body layout: the modification time first, then one "|entity\datasource:state"
		// record per entity, with no separator between them.
		out.write("" + mapModTime);

		// The user name is read again here because on public and user maps it was never set above.
		username = getUserName(req, res, true);
		printMapUpdate(out, mp, username, session);

		out.close();
	}

	/**
	 * Writes the state of each entity on the map.
	 * 
	 * @param out
	 *            Writer
	 * @param mp
	 *            ParsedMapPage
	 * @param session
	 */
	protected void printMapUpdate(Writer out, ParsedMapPage mp,
			String username, HttpSession session) throws IOException {

		DataHolder data = null;

		StringBuffer buffer = new StringBuffer();
		// get the entity data sources
		java.util.Map entityDataSources = mp.getEntityDataSourceMap();

		if (entityDataSources != null) {
			// get a set of keys
			Set keys = entityDataSources.keySet();
			// get an iterator for the keys
			Iterator i = keys.iterator();
			// entity and datasource are declared outside the loop, so a failed lookup leaves the
			// previous entity's values in place for dumpEntity.
			String entity = "";
			String datasource = "";
			while (i.hasNext()) {
				try {
					java.util.Map entityDescription = mp
							.getEntityDescription((String) i.next());
					entity = (String) entityDescription.get("entity");
					datasource = (String) entityDescription.get("datasource");

					// An empty or missing entity name skips the data fetch, but data may still
					// hold the value from the previous entity.
					if (entity != null && !"".equals(entity)) {
						try {
							// check if the datasource is unavailable
							NCWDataSource ds = NCWDataSourceFactory
									.getInstance().getDataSource(datasource);
							// don't get data if it is unavailable
							if (ds == null || !ds.isInAvailable()) {
								data = null;
							} else {
								data = _entityEngine.getEntityDataValues(
										username, entity, datasource, session);
							}
						} catch (Exception e) {
							data = null;
						}
					}
				} catch (Exception e) {
					if (Utility.debug())
						Utility.printStackTrace(e);
					data = null;
				}
				// A record is written for every key, even when the lookup failed, so the client
				// gets one record per key.
				dumpEntity(entity, datasource, data, buffer);
			}
			out.write(buffer.toString());
		}
	}

	/**
	 * Appends one record, e.g. "|router1\ds1:5,1,3,0,2,0,4" when data is present, or
	 * "|router1\ds1:-1" when it is not; a null datasource is written as empty.
	 */
	protected void dumpEntity(String entityName, String datasource,
			DataHolder data, StringBuffer buffer) throws IOException {
		buffer.append(_PIPE);
		buffer.append(entityName);
		buffer.append(_FORWARDSLASH);
		if (datasource == null)
			datasource = "";
		buffer.append(datasource);
		buffer.append(_COLON);
		if (data == null) {
			buffer.append("-1");
		} else {
			dumpEntityData(buffer, data);
		}
	}

	protected void dumpEntityData(StringBuffer buffer, DataHolder data)
			throws IOException {
		int distribution[] = null;

		// Field order is max severity, min severity, metric, flash, then the distribution; the
		// client parses by position.
		buffer.append(data.getMaxSeverity());
		buffer.append(_COMMA);
		buffer.append(data.getMinSeverity());
		buffer.append(_COMMA);
		buffer.append(data.getMetric());
		buffer.append(_COMMA);
		buffer.append(data.getFlash());
		buffer.append(_COMMA);
		distribution = data.getDistribution();
		// With no distribution the record ends on the trailing comma after flash.
		if (distribution != null && distribution.length > 0) {
			dumpDistribution(buffer, distribution, distribution.length - 1);
		}
	}

	/**
	 * Writes entries 0..loopEnd joined by commas, e.g. {2,0,4} with loopEnd 2 gives "2,0,4"; an
	 * empty array (loopEnd -1) throws ArrayIndexOutOfBoundsException at the last append.
	 */
	protected void dumpDistribution(StringBuffer buffer, int[] distribution,
			int loopEnd) throws IOException {
		int i;
		// do the dump
		for (i = 0; i < loopEnd; i++) {
			buffer.append(distribution[i]);
			buffer.append(_COMMA);
		}
		buffer.append(distribution[i]);
	}
}
