package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionPrepFilter implements Filter, NCOServletConstants{
	
	protected FilterConfig filterConfig = null;
	
	public SessionPrepFilter() {
		
	}
	
	public void destroy() {
	    filterConfig = null;
	}
	
	/*
	 * Called before each request and, for an authenticated user with a
	 * JSESSIONID cookie, does the following:
	 * 
	 * 1) gets the user name from the request
	 * 2) sets the SSO session id from the JSESSIONID cookie in the session
	 * 3) sets the login name in the session
	 * 4) sets the locale in the session
	 * 5) adds connection sessions to the session if missing
	 * */  
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// getSession() creates a session if none exists, so session is never null here in
		// practice.
		HttpSession session = httpRequest.getSession();
		javax.servlet.http.Cookie[] cookies = httpRequest.getCookies();

		if (cookies != null && session != null ) {

			Principal principalUser = httpRequest.getUserPrincipal();
			if (principalUser != null) {
				
				// Only the first JSESSIONID cookie is used; the loop stops after it.
				for(int k = 0; k < cookies.length; k++) {
						
					if (cookies[k].getName().equals("JSESSIONID")) {
						String ssoSessionID = cookies[k].getValue();
						String name = httpRequest.getUserPrincipal().getName();
						
						if (ssoSessionID != null)
							session.setAttribute(_MASTERJSESSIONIDSSO, ssoSessionID);
						else Utility.debug(0, "SessionPrepFilter.doFilter(): Unable to set "+_MASTERJSESSIONIDSSO + " attribute, JSESSIONID was null ");
						
						if (name != null)
							session.setAttribute(_LOGIN_NAME, name);		
						else Utility.debug(0, "SessionPrepFilter.doFilter(): Unable to set login name attribute");

						// The locale is set only when the browser sent Accept-Language, so the
						// container's default locale never overwrites one chosen earlier.
						if (httpRequest.getHeader("Accept-Language") != null)
							I18NLocale.setLocale(session,request.getLocale());
								
						// Connection sessions are created once per session and kept across
						// requests.
						if (session.getAttribute("datasource.connectionsessions") == null)
							session.setAttribute("datasource.connectionsessions", new NCWConnectionSessions());
								
						break;
					}
				}
			}
		} else {
			Utility.debug(0, "SessionPrepFilter.doFilter(): No Cookies found.");	
		}
		

		// call the next filter in the chain, and ultimately servlets/JSP
		chain.doFilter(request, response);		
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}
	
}
