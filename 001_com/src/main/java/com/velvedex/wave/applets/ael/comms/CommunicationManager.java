package com.velvedex.wave.applets.ael.comms;

import com.velvedex.wave.applets.ael.common.AppletUtils;
import java.applet.Applet;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the applet's requests to the web app it came from, by HTTP POST. The session cookie
 * goes with them as with every request of the browser's Java plug-in (its cookie handler).
 */
public class CommunicationManager
{
    private static CommunicationManager _instance;

    private Applet _applet;

    private CommunicationManager()
    {
    }

    /**
     * Created on first use; synchronized so that every caller gets the same instance.
     */
    public static synchronized CommunicationManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new CommunicationManager();
        }
        return _instance;
    }

    /**
     * Sets the applet whose code base and context the request URLs are resolved against.
     */
    public void setApplet(Applet applet)
    {
        // Must be set before resolve or commsEventPerformed, which read the code base and context
        // from it.
        _applet = applet;
    }

    /**
     * Resolves a URL: an absolute URL stays, "$(SERVER)" and paths go to the web app.
     */
    public URL resolve(String url) throws IOException
    {
        // Only these two prefixes count as absolute; anything else, "$(SERVER)..." included, goes
        // through convertToUrl.
        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            return new URL(url);
        }
        return AppletUtils.convertToUrl(AppletUtils.getUrlBase(_applet.getCodeBase()),
                                        AppletUtils.getURIPrefix(_applet), url);
    }

    /**
     * Posts the request. The applet's own servlets (under /_tb37b/) take the body as WAVE text;
     * other URLs (CGIs) as form data.
     */
    public HttpCommunicationResponse commsEventPerformed(CommunicationRequest request) throws IOException
    {
        URL url = resolve(request.getUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // No cached answer is used, so every post reaches the server.
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The content type is chosen by path alone, e.g. ".../_tb37b/x" is posted as UTF-8 text.
        connection.setRequestProperty("Content-Type", url.getPath().indexOf("/_tb37b/") > -1
                ? "text/plain; charset=UTF-8" : "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        try
        {
            // A null body still makes a POST with an empty body, since the stream is opened and
            // closed regardless.
            if (request.getPostData() != null)
            {
                out.write(request.getPostData().getBytes("UTF-8"));
            }
        }
        finally
        {
            // Closed even if the write fails.
            out.close();
        }
        return new HttpCommunicationResponse(connection);
    }
}
