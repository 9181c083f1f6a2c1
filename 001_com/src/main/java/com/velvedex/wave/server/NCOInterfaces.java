/*
 * Reads an interfaces file into a static list of Location entries and turns a server name into a
 * Sybase JDBC URL. initialise must run before lookupServerURL; until a file has been opened the
 * list is null and every lookup returns null. The file name and list are static and shared, so
 * each initialise call replaces the file name and, once the file opens, rebuilds the list.
 */
package com.velvedex.wave.server;

import com.velvedex.wave.utility.LogFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Vector;

public class NCOInterfaces
{
    static final String baseurl = "jdbc:sybase:Tds:";
    static String fname;
    /**
     * Filled in file order, so when a server name appears twice, the first entry wins in
     * lookupServerURL.
     */
    static Vector serverList;

    /**
     * Linear scan with an exact, case-sensitive name match. Server PA1 at host:4100 yields
     * jdbc:sybase:Tds:host:4100.
     */
    public static String lookupServerURL(String servername)
    {
        // the interfaces file could not be read
        if(serverList == null)
            return null;
        Enumeration e = serverList.elements();
        while(e.hasMoreElements())
        {
            Location loc = (Location)e.nextElement();
            if(loc.getServer().equals(servername))
            {
                return baseurl + loc.getLocation();
            }
        }
        return null;
    }

    public static String makeServerURL(String hostname, int port)
    {
        return baseurl + hostname + ":" + port;
    }

    static void initialise() // read the interfaces file
    {
        fname = getInterfacesFileName();
        if(!processFile())
        {
            LogFile.println("Could not process file: " + fname);
        }
    }

    static void initialise(String fileName) // read the interfaces file
    {
        fname = new String(fileName);
        if(!processFile())
        {
            LogFile.println("Could not process file: " + fname);
        }
    }

    /**
     * The netcool.painterfaces system property overrides the default path. Otherwise os.name picks
     * the path, and only the exact string "Windows NT" selects the Windows one.
     */
    private static String getInterfacesFileName()
    {
        String iffile = (System.getProperty("netcool.painterfaces"));
        if(iffile != null)
            return iffile;
        String s = System.getProperty("os.name");
        if(s == null)
            return "/opt/Omnibus/etc/interfaces.java";
        if(s.equals("Windows NT"))
            return "C:\\Omnibus\\interfaces.java";
        else
            return "/opt/Omnibus/etc/interfaces.java";
    }

    /**
     * The list is replaced only after the file opens, so an open failure keeps the previous list.
     * Empty lines and lines starting with '#' are skipped. A line that fails Location parsing is
     * logged and skipped while reading continues. A read error returns false and keeps the entries
     * read so far.
     */
    private static boolean processFile()
    {
        FileReader fr;
        try
        {
            fr = new FileReader(fname);
        }
        catch(Exception e)
        {
            LogFile.println("" + e); // log it somewhere
            return false;
        }
        BufferedReader br = new BufferedReader(fr);
        String line;
        int count = 0;
        serverList = new Vector();
        try
        {
            line = br.readLine();
            while(line != null)
            {
                count++;
                if(line.length() > 0 &&
                    line.charAt(0) != '#')
                {
                    try
                    {
                        serverList.addElement(new Location(line));
                    }
                    catch(IllegalArgumentException iae)
                    {
                        LogFile.println("Bad entry in interfaces file " + line);
                    }
                }
                line = br.readLine();
            }
        }
        catch(Exception e)
        {
            LogFile.println("Problem processing line " + count + " in file '" + fname + "': " + e);
            return false;
        }
        return true;
    }
}
