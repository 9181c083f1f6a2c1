package com.velvedex.wave.servlets;

/**
 * Messages shared by the smart-page servlets; each is a MessageFormat pattern used as the English
 * default of its translated key.
 */
public interface InserterConstants
{
    /** {0} is the context path. */
    String _APPLET_UNAUTHORISED_STRING =
        "<p>You are not authorised to view this applet. <a href=\"{0}/\">Return to the home page</a>.</p>";

    /** {0} is the data source name. */
    String _DATASOURCE_UNKNOWN_STRING = "<p>The data source {0} is unknown.</p>";

    /** {0} is the data source name. */
    String _DATASOURCE_UNAVAILABLE_STRING = "<p>The data source {0} is unavailable.</p>";
}
