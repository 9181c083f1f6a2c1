/*
 * Holds the session attribute keys, header names and values, and stylesheet paths shared by the
 * classes that implement this interface, so the code that writes a session attribute and the code
 * that reads it use the same string.
 */
package com.velvedex.wave.servlets;

public interface NCOServletConstants {

    public static final String _CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String _CACHE_CONTROL_SETTING = "no-cache";
    public static final String _PRAGMA_CONTROL_HEADER = "Pragma";

    /**
     * Written by doSignOn, validateSession and the session filter; read by getPossibleUserName and
     * cleared by removeSessionValues.
     */
    public static final String _LOGIN_NAME = "login.name";
    public static final String _LOGIN_ADMIN = "login.admin";
    public static final String _USER_AGENT = "User-Agent";

    public static final String _LOGIN_PROGRESS = "login.progress";
    public static final String _COOKIE_TARGET = "checkcookie.target";

    public static final String _FORM_SELECT_SIZE = "html.form.select.size";
    public static final String _FORM_SELECT_WIDTH = "html.form.select.width";

    /**
     * Read from the stylesheet.default system property once, when the interface is initialised,
     * with the given path as the default.
     */
    public static final String NCW_STYLESHEET =
        System.getProperty("stylesheet.default", "/ibm/console/webtop/styles/styles.css");

    public static final String NCW_MESSAGES_STYLESHEET =
        System.getProperty("stylesheet.default", "/ibm/console/webtop/styles/messages.css");
        
   /**
    * Session key under which the session filter stores the JSESSIONID cookie value.
    */
   public static final String _MASTERJSESSIONIDSSO = "MASTERJSESSIONIDSSO";    

}
