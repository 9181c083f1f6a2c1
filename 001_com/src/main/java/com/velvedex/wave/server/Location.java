/*
 * Holds a server name and its network location, which comes either from one whitespace-separated
 * line of an interfaces file or from two separate strings. A location is accepted only when it
 * ends in a numeric port after a colon. NCOInterfaces builds one of these for each usable file
 * line and matches on the server name to build a JDBC URL.
 */
package com.velvedex.wave.server;

import java.util.StringTokenizer;

class Location
{
    String server;
    String location;

    Location()
    {
        this.server = null;
        this.location = null;
    }

    /**
     * The first token becomes the server and the second the location, and any further tokens are
     * ignored: "PA1 host:4100 extra" gives server PA1 and location host:4100. A line with only
     * whitespace has no tokens and throws. A single token sets only the server and leaves location
     * null without validation.
     */
    Location(String fileentry)
        throws IllegalArgumentException
    {
        this.server = null;
        this.location = null;

        StringTokenizer st = new StringTokenizer(fileentry);
        if(st.hasMoreTokens())
        {
            this.server = st.nextToken();
            if(st.hasMoreTokens())
            {
                this.location = st.nextToken();
                if(!validLocation())
                    throw new IllegalArgumentException("String '" + fileentry + "' does not parse as a location");
            }
        }
        else
        {
            throw new IllegalArgumentException("String '" + fileentry + "' does not parse as a location");
        }
    }

    Location(String server, String location)
        throws IllegalArgumentException
    {
        this.server = server;
        this.location = location;
        if(!validLocation())
            throw new IllegalArgumentException("Location '" + location + "' does not parse as a location");
    }

    /**
     * Splits at the first colon and requires the rest to parse as an int. "host:4100" passes,
     * while "host" and "host:port" fail. "host:-1" also passes, because parseInt accepts a sign.
     */
    private boolean validLocation()
    {
        int n = location.indexOf(":");
        if(n == -1)
            return false;
        String s = location.substring(n + 1);
        try
        {
            Integer.parseInt(s);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getServer()
    {
        return server;
    }

    public String getLocation()
    {
        return location;
    }

    public String toString()
    {
        return new String("Location( " + server + ", " + location + " )");
    }
}
