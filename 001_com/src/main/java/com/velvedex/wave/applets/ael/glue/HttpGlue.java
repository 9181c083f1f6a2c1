package com.velvedex.wave.applets.ael.glue;

/**
 * Helpers for the URLs the applet hands to the browser.
 */
public class HttpGlue
{
    private HttpGlue()
    {
    }

    /**
     * Makes a tool URL fit to be opened: surrounding blanks removed and inner spaces encoded;
     * "$(SERVER)" markers stay for AppletUtils.convertToUrl to resolve.
     */
    public static String validateURL(String url)
    {
        // Null becomes empty; only spaces are encoded, so " a b " becomes "a%20b".
        return url == null ? "" : url.trim().replace(" ", "%20");
    }
}
