package com.velvedex.ncw.datasource.config;

/**
 * How the Object Server checks a user's password: itself, or through the external (NIS) system.
 */
public class NCWOSAuthenticationType
{
    public static final int OS_AUTHENTICATION = -101;
    public static final int NIS_AUTHENTICATION = -100;

    /**
     * OS authentication is the default; NCWOSUsers sets NIS only when ExternalAuth is 1.
     */
    protected int _type = OS_AUTHENTICATION;

    public int getType()
    {
        return _type;
    }

    void setType(int type)
    {
        _type = type;
    }
}
