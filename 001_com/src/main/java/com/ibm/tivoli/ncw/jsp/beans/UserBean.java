package com.ibm.tivoli.ncw.jsp.beans;

import java.util.Locale;

/**
 * The logged-in user kept in the session (attribute "user") for the filter and view builders:
 * name, role ("user", or "admin" for console administrators) and locale.
 */
public class UserBean
{
    private String _username;
    /**
     * Every new user gets the plain role until setRole gives another, such as "admin".
     */
    private String _role = "user";
    /**
     * The JVM's default locale applies until the session sets the user's own.
     */
    private Locale _locale = Locale.getDefault();

    public UserBean()
    {
    }

    public UserBean(String username)
    {
        _username = username;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRole()
    {
        return _role;
    }

    public void setRole(String role)
    {
        _role = role;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    public void setLocale(Locale locale)
    {
        _locale = locale;
    }
}
