package com.velvedex.wave.applets.ael.comms;

/**
 * A request the applet posts to the web app.
 */
public class CommunicationRequest
{
    private String _postData;
    private String _url;

    /**
     * @param postData the body to post (null for none).
     * @param url the URL: absolute, "$(SERVER)..." or a path within the web app.
     */
    public CommunicationRequest(String postData, String url)
    {
        // Both are kept as given; the URL is resolved only when CommunicationManager posts the
        // request.
        _postData = postData;
        _url = url;
    }

    public String getPostData()
    {
        return _postData;
    }

    public String getUrl()
    {
        return _url;
    }
}
