/*
 * Builds absolute URLs for applet resources from the page and code base the applet was loaded
 * from. parseURLString and convertToUrl replace a $(SERVER) marker with the server's protocol,
 * host and port plus a context prefix from getURIPrefix. convertToUrl also handles $(NGFSERVER),
 * which skips the prefix, and passes absolute http or https URLs through. Diagnostics go to
 * ClientLogger at level 3.
 */
package com.velvedex.wave.applets.ael.common;

import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.wave.applets.utils.AppletConstants;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Utility methods for applets.
 */

public class AppletUtils {
	//--------------------------------------------------------------------------
	private static final String EMPTY_STRING = "";

	//--------------------------------------------------------------------------
	/**
	 * url parameters can begin with $(SERVER)/ This method replaces it accordingly
	 */
	public static String parseURLString(String urlText, Applet applet) {
		// firstly check if the string begins with $(SERVER)/
		// if it does not we can just return the string
		if( (null == urlText) || (null == applet) )
			return urlText;

		// The marker is searched in an upper-cased copy, so $(server) matches too, but the text is
		// cut from the original string.
		String str = urlText.toUpperCase();
		int index = str.indexOf("$(SERVER)");

		// Nine is the marker's length. Any text before the marker is dropped, and the text after
		// it is appended after the server part and a "/" separator.
		if( index > -1 ) {
			// the text after the marker
			str = urlText.substring(index + 9, urlText.length());

			if( null != applet ) {
				URL home = applet.getDocumentBase();
				String prependURI = getURIPrefix(applet);

				if( null != home ) {
					urlText = home.getProtocol() + "://" + home.getHost() + getPortString(home, true) + prependURI + "/" + str;
				} // if
			} // if
		} // if

		return urlText;
	} // parseURLString

	private static String getPortString(URL url) {
		int portNumber = url.getPort();

		// URL.getPort returns -1 when the URL names no port, which yields an empty string here and
		// no colon in the overload below.
		if( portNumber < 0 )
			return EMPTY_STRING;

		return Integer.toString(portNumber);
	} // getPortString

	public static String getPortString(URL url, boolean colonRequired) {
		if( colonRequired ) {
			String portNumber = getPortString(url);

			if( portNumber.equals(EMPTY_STRING) )
				return EMPTY_STRING;
			else
				return ":" + getPortString(url);
		} else
			return getPortString(url);
	}

	public static String getURIPrefix(Applet applet) {
		String prependURI = EMPTY_STRING;

		ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "AppletConstants.PORTAL_PREFIX_PARAMETER = " + AppletConstants.PORTAL_PREFIX_PARAMETER);

		// With no prefix parameter name configured, the prefix stays empty.
		String prependParameterName = AppletConstants.get(AppletConstants.PORTAL_PREFIX_PARAMETER, null);

		ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependParameterName = " + prependParameterName);

		if( null != prependParameterName ) {
			prependURI = applet.getParameter(prependParameterName);

			ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependParameterName is not null: prependURI = " + prependURI);

			try {
				// An absent or empty parameter makes the prefix come from the code base path up to
				// "/classes", so /wave/classes/ gives /wave. A path without "/classes" makes
				// substring throw, and the catch below then leaves the prefix empty.
				if( (null == prependURI) || (0 == prependURI.length()) ) {
					if( null != applet ) {
						URL codebaseURL = applet.getCodeBase();
						String path = codebaseURL.getPath();
						ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependURI is null: path = applet.getCodeBase().getPath() = " + path);

						if( (null == path) || "".equals(path) )
							prependURI = EMPTY_STRING;
						else {
							prependURI = path.substring(0, path.indexOf("/classes"));
						}

						ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependURI is null: path =" + "prependURI = path.substring( 0, path.indexOf( '/classes' ) ) = " + prependURI);
					} // if
				} else {
					// A given prefix is made to start with "/".
					if( prependURI.charAt(0) != '/' ) {
						prependURI = "/" + prependURI;
						ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependURI is not null: chartAt(0) != /" + prependURI);
					} else
						ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependURI is not null: chartAt(0) == //" + prependURI);
				} // if
			} catch( Exception e ) {
				ClientLogger.log(3, "AppletUtils", "getURIPrefix" ,  "prependURI: Caught  exception: " + e);
				e.printStackTrace();
				prependURI = EMPTY_STRING;
			} // try
		} // if

		return prependURI;
	} // getURIPrefix

	public static String getUrlBase(URL codeBase) {
		String urlBase;
		int port = codeBase.getPort();

		if( port < 0 ) {
			urlBase = codeBase.getProtocol() + "://" + codeBase.getHost();
		} else {
			urlBase = codeBase.getProtocol() + "://" + codeBase.getHost() + ":" + port;
		}

		return urlBase;
	}

	public static URL convertToUrl(String host, String uriPrefix, String tail) throws MalformedURLException {
		ClientLogger.log(3, "AppletUtils", "convertToUrl" ,  "String to convert: " + tail + ", uriPrefix = " + uriPrefix + ", host=" + host);

		String urlStr;

		if( tail.indexOf("$(NGFSERVER)") > -1 ) {
			String path = tail.substring(tail.indexOf("$(NGFSERVER)") + "$(NGFSERVER)".length());

			if( !path.startsWith("/") ) {
				path = "/" + path;
			}

			urlStr = host + path;
		} else if( tail.indexOf("$(SERVER)") > -1 ) {
			String path = tail.substring(tail.indexOf("$(SERVER)") + "$(SERVER)".length());

			if( !path.startsWith("/") ) {
				path = "/" + path;
			}

			urlStr = host + uriPrefix + path;
		} else if( tail.startsWith("http://") || tail.startsWith("https://") ) {
			urlStr = tail;
		} else {
			urlStr = host + uriPrefix + tail;
		}

		ClientLogger.log(3, "AppletUtils", "convertToUrl" ,  "Converted URL: \'" + urlStr + "\'");

		// A result that is not a valid URL makes this throw MalformedURLException to the caller.
		return new URL(urlStr);
	}
}
