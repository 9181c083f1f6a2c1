package com.velvedex.ncw.datasource;

/**
 * User name and password for an ObjectServer. An encrypted password is decrypted with the
 * algorithm named ("AES" or "FIPS") when the connection properties are built.
 */
public class NCWDataSourceCredentials
{
    /**
     * Defaults are user root with an empty password that is not encrypted.
     */
    protected String _userName = "root";

    protected String _password = "";

    /**
     * When true, _password holds encrypted text that is decrypted with _algorithm while the
     * connection properties are built.
     */
    protected boolean _encrypted = false;

    /**
     * The class comment names only "AES" and "FIPS" as algorithms.
     */
    protected String _algorithm = "AES";

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public boolean isEncrypted()
    {
        return _encrypted;
    }

    public void setEncrypted(boolean encrypted)
    {
        _encrypted = encrypted;
    }

    public String getAlgorithm()
    {
        return _algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        _algorithm = algorithm;
    }
}
