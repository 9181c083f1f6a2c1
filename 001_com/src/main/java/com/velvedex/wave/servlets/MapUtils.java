package com.velvedex.wave.servlets;

import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.ParsedElement;

import java.util.Hashtable;

/**
 * A collection of utility methods for frequently used Web tasks.
 */
class MapUtils {

	/**
	 * Get a list of maps that the user has access to.
	 */
	public static String getUserMaps(String contextPath, String username,
			String commandData) {
		// commandData is wrapped in parentheses so ParsedElement reads it as a single element and
		// exposes its attributes.
		String peStr = new String("(" + commandData + ")");
		ParsedElement parsedElement = new ParsedElement(peStr);
		Hashtable params = parsedElement.getAttribs();

		// get the map list string in HTML
		return getMapListString(contextPath, username, params);
	}

	/**
	 * Get the list of maps as a set of HTML.
	 */
	protected static String getMapListString(String contextPath,
			String username, Hashtable params) {
		StringBuffer sb = new StringBuffer(255);
		MapBox mb = MapBox.getInstance();

		String maps[] = mb.getMaps();

		// Default options are links opening in "_blank" and list output; "type=table" switches to
		// table rows.
		String target = "_blank";
		boolean showAsTable = false;

		if (params != null) {
			// check target param
			String str = (String) params.get("target");
			if (str != null)
				target = str;

			// check type param
			str = (String) params.get("type");
			if (str != null)
				if (str.equals("table"))
					showAsTable = true;
		}

		sb.append("<p>");

		if (showAsTable)
			sb.append("<table>\n");

		// Maps the user cannot access are left out, so the result can be just "<p>" when none are
		// accessible.
		for (int i = 0; i < maps.length; i++)
			// is the map accessible to the user
			if (mb.accessible(username, maps[i])) {
				if (showAsTable) {
					sb.append("<tr><td>\n");
					sb.append("<a href=\"" + contextPath + "/Map/" + maps[i]
							+ "\"");
					// Only the target is escaped; the context path and map names go into the
					// markup exactly as given.
					sb.append(" target=\"" + escapeAttribute(target) + "\">" + maps[i] + "</a>");
					sb.append("</td></tr>\n");
				} else {
					sb.append("<li>");
					sb.append("<a href=\"" + contextPath + "/Map/" + maps[i]
							+ "\"");
					sb.append(" target=\"" + escapeAttribute(target) + "\">" + maps[i] + "</a>\n");
				}
			}

		if (showAsTable)
			sb.append("</table>\n");

		return sb.toString();
	}

	/**
	 * Encode a value for use inside a double-quoted HTML attribute.
	 */
	private static String escapeAttribute(String value) {
		// The single quote is escaped as well, so the result is also valid inside a single-quoted
		// attribute.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
