package com.velvedex.wave.applets.ael.comms;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The web app's answer to a CommunicationRequest.
 */
public class HttpCommunicationResponse
{
    private HttpURLConnection _connection;

    /**
     * Package-private: only CommunicationManager makes one, once the body has been written.
     */
    HttpCommunicationResponse(HttpURLConnection connection)
    {
        _connection = connection;
    }

    public int getResponseCode() throws IOException
    {
        return _connection.getResponseCode();
    }

    /**
     * @return the body of the answer (the error body for an error status), or null if none.
     */
    public InputStream getInputStream() throws IOException
    {
        // HttpURLConnection.getInputStream throws for a status of 400 and above, so the error
        // stream is read instead; it is null when no body was sent.
        return _connection.getResponseCode() < 400 ? _connection.getInputStream()
                                                   : _connection.getErrorStream();
    }
}
