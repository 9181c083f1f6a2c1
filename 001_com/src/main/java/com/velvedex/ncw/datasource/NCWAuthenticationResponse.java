/*
 * Holds the outcome of an authentication attempt; it stays false until setAuthenticated sets it.
 */
package com.velvedex.ncw.datasource;

public class NCWAuthenticationResponse
{
    protected boolean _authenticated = false;

    public void setAuthenticated(boolean authenticated)
    {
        _authenticated = authenticated;
    }
}
