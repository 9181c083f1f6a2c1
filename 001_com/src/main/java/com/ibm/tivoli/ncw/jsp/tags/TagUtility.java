/*
 * Turns a JSP scope name into the matching PageContext scope constant, ignoring case.
 */
package com.ibm.tivoli.ncw.jsp.tags;

import javax.servlet.jsp.PageContext;

public class TagUtility {

	private final static String REQUEST = "request";
	private final static String SESSION = "session";
	private final static String APPLICATION = "application";

	public static int getScope(String scopeString) {
		// Page scope is the default, so null, empty or unknown text such as "global" returns
		// PAGE_SCOPE.
		int scope = PageContext.PAGE_SCOPE;

		if (REQUEST.equalsIgnoreCase(scopeString)) {
			scope = PageContext.REQUEST_SCOPE;
		} else if (SESSION.equalsIgnoreCase(scopeString)) {
			scope = PageContext.SESSION_SCOPE;
		} else if (APPLICATION.equalsIgnoreCase(scopeString)) {
			scope = PageContext.APPLICATION_SCOPE;
		}

		return scope;

	}
}
