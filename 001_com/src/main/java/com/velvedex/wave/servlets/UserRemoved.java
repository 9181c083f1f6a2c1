/*
 * Renders the page shown after a user's session has been removed, telling them how long until it
 * can be reactivated and where to continue. doGet checks the cookie, reads the removal time and
 * target URL from the session, and computes the seconds still to wait before calling
 * getOutputPage. That method reads a locale-specific template line by line. checkLine passes over
 * lines without a comment opener, processLine splits the rest around "<!-- INSERT:" markers, and
 * insertData substitutes the target URL, seconds or rounded minutes for each marker. A template
 * that cannot be read, or one holding an unknown marker, makes doGet write a built-in page
 * instead.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// User Removed output page
public class UserRemoved extends NCOServlet
{
    protected static final String _fileBase= WebtopProps.getInstance().getFileProperty("system.directory");
    /**
     * Marker texts, their suffixes after "<!-- INSERT:", and full marker lengths: 25 for
     * TARGETURL, 23 for TIMEOUT and 27 for MINSTIMEOUT, with 12 for the shared prefix. insertData
     * returns the full length so processLine can skip past the marker.
     */
    protected static final String _TARGET_URL = "<!-- INSERT:TARGETURL -->";
    protected static final String _TIMEOUT = "<!-- INSERT:TIMEOUT -->";
    protected static final String _TIMEOUT_MINS = "<!-- INSERT:MINSTIMEOUT -->";
    protected static final String _INSERT_START_PART = "<!-- INSERT:";
    protected static final String _TARGET_URL_PART = "TARGETURL -->";
    protected static final String _TIMEOUT_PART = "TIMEOUT -->";
    protected static final String _MINS_PART = "MINSTIMEOUT -->";
    protected static final int _INSERT_START_LEN = "<!-- INSERT:".length();
    protected static final int _TIMEOUT_LEN = "<!-- INSERT:TIMEOUT -->".length();
    protected static final int _MINS_TIME_LEN = "<!-- INSERT:MINSTIMEOUT -->".length();
    protected static final int _TARGET_URL_LEN = "<!-- INSERT:TARGETURL -->".length();
	protected static final String _userRemovedFileName = "userremoved.html";


    public UserRemoved()
    {
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
    	throws ServletException, IOException
    {
        req.setCharacterEncoding("UTF-8");
         NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "UserRemoved");


        setNoCache(res);
        String readPage = null;
        // A false result ends the request with no further output here.
        if(!CheckCookie(req, res))
            return;
        HttpSession sess = req.getSession(true);
        // Without a removal time there is nothing to count down, so the user is redirected to the
        // site root.
        Long remtime = (Long)sess.getValue("removed.time");
        if(remtime == null)
        {
            doRedirect(req, res, "/");
            return;
        }
        Long curtime = new Long(System.currentTimeMillis());
        // Allowed removal period in seconds, from the "removesecs" system property, default 1800.
        // Example: a removal 600,000 ms ago gives 600 elapsed seconds and waitsecs 1200; after
        // more than 1800 seconds the result is clamped to 0.
        int removesecs = Integer.parseInt(System.getProperty("removesecs", "1800"));
        int waitsecs = removesecs - (new Long((curtime.longValue() - remtime.longValue()) / 1000L)).intValue();
        if(waitsecs < 0)
            waitsecs = 0;
        res.setContentType("text/html; charset=utf-8");
        String targeturl = (String)sess.getValue("removed.target");
        // The target is read once and then removed from the session, so a reload gets an empty
        // link.
        sess.removeValue("removed.target");
        if(targeturl == null)
            targeturl = "";
        PrintWriter out = res.getWriter();
        try
        {
        	Locale userLocale = I18NLocale.getLocale(req);
        	NCWFileTranslator fileTran = _tranFactory.getFileTranslator(userLocale, _fileBase);
            readPage = getOutputPage(targeturl, waitsecs, fileTran);
            out.print(readPage);
        }
        catch(IOException IOEx)
        {
            LogFile.println("Unable to process user removed page");
            out.println("<HTML>");
            out.println("<TITLE>");
            out.println(translator.str("sessionremoved.userremoved", "User Removed"));
            out.println("</TITLE>");
            out.println("<BODY>");
            out.println("<H2>");
            out.println(translator.str("sessionremoved.sessionremoved", "Session Removed"));
            out.println("</H2>");
            out.println("<HR>");
            out.println("<CENTER>");
            out.println("<a href=\"" + targeturl + "\">");
            Integer intWaitSecs = new Integer(waitsecs);
            Object[] args = {intWaitSecs};
            out.println(translator.format("sessionremoved.reactivatesession", "Continue here</a> to reactivate your session (in \"{0}\" seconds)", args));
            out.println("<P>");
            out.println("<a href=\"\">");
            out.println(translator.str("sessionremoved.returntonetcoolhomepage", "Return to the Netcool/Wave Home page</a> (when available)"));
            out.println("</CENTER>");
            out.println("</BODY></HTML>");
        }
        out.close();
    }

    private String getOutputPage(String targetUrl, int waitSecs, NCWFileTranslator translator)
        throws IOException
    {
    	File f = translator.getFile(_userRemovedFileName);
        // Only the FileReader is closed in finally, which releases the file the BufferedReader
        // wraps. A marker error propagates as an IOException after the finally block runs.
        FileReader file = new FileReader(f);
        StringBuffer buffer = new StringBuffer(1024);
        BufferedReader reader = new BufferedReader(file);
        String line = null;
        try
        {
            while((line = reader.readLine()) != null)
            {
                line = checkLine(line, targetUrl, waitSecs);
                buffer.append(line);
                buffer.append('\n');
            }
        }
        finally
        {
            file.close();
        }
        return buffer.toString();
    }

    private String checkLine(String line, String targetUrl, int waitSecs)
        throws IOException
    {
        int startIndex = -1;
        // Lines without "<!--" cannot hold a marker and are returned unchanged.
        if((startIndex = line.indexOf("<!--")) == -1)
            return line;
        try
        {
            return processLine(line, targetUrl, waitSecs);
        }
        catch(IOException IOEx)
        {
            throw IOEx;
        }
    }

    private String processLine(String line, String targetUrl, int waitSecs)
        throws IOException
    {
        // Markers are searched for in an upper-cased copy so they match in any case, while text is
        // copied from the original line at the same indexes.
        String uline = line.toUpperCase();
        StringBuffer buffer = new StringBuffer(256);
        int location = 0;
        int lastLocation = 0;
        int insertLength = 0;
        // Example: for "Wait <!-- INSERT:TIMEOUT --> s" with 90 seconds, the marker is found at 5,
        // "Wait " is copied, "90" is inserted and 23 is returned. The search then resumes at 28,
        // finds nothing, and " s" is appended.
        for(; (location = uline.indexOf(_INSERT_START_PART, lastLocation)) >= 0; lastLocation = location + insertLength)
        {
            buffer.append(line.substring(lastLocation, location));
            insertLength = insertData(uline, location + _INSERT_START_LEN, buffer, targetUrl, waitSecs);
        }

        buffer.append(line.substring(lastLocation));
        return buffer.toString();
    }

    private int insertData(String uline, int startPoint, StringBuffer buffer, String targetUrl, int waitSecs)
        throws IOException
    {
        // The suffix is matched right after the 12-character prefix. An unknown command is logged
        // and aborts the whole page with an IOException.
        if(uline.startsWith(_TARGET_URL_PART, startPoint))
        {
            buffer.append(targetUrl);
            return _TARGET_URL_LEN;
        }
        if(uline.startsWith(_MINS_PART, startPoint))
        {
            buffer.append(getMinsTime(waitSecs));
            return _MINS_TIME_LEN;
        }
        if(uline.startsWith(_TIMEOUT_PART, startPoint))
        {
            buffer.append(waitSecs);
            return _TIMEOUT_LEN;
        } else
        {
            LogFile.println("UserRemoved:Invalid insertion command:" + uline.substring(startPoint));
            throw new IOException("Invalid insertion.");
        }
    }

    private String getMinsTime(int waitSecs)
    {
        // Rounds the wait to half minutes for display. Examples: 0 gives "1/2 ", 20 gives "1/2",
        // 40 gives "1", 100 (1 min 40 s) gives "1 1/2", 110 (1 min 50 s) gives "2" and 130 gives
        // "2".
        if(waitSecs < 1)
            return "1/2 ";
        int numMins = waitSecs / 60;
        int remainSecs = waitSecs - numMins * 60;
        if(remainSecs < 30 && numMins < 1)
            return "1/2";
        if(numMins >= 1)
        {
            if(remainSecs >= 45)
                return Integer.toString(numMins + 1);
            if(remainSecs < 15)
                return Integer.toString(numMins);
            else
                return Integer.toString(numMins) + " 1/2";
        } else
        {
            return "1";
        }
    }
}
