/*
 * Writes the session timed out page, with a link to the target URL stored in the session. The
 * target is read from the attribute timedout.target and removed at once. The page text comes from
 * the locale's translated timedout.html, or from a built-in page when that file cannot be read.
 * Every TARGETURL marker in it is then replaced with the target.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Timed out output page: NCOServlet forwards here on the first request of a timed out session
public class Timedout extends NCOServlet
{
    protected static final String _fileBase = WebtopProps.getInstance().getFileProperty("system.directory");
    protected static final String _TARGET_URL = "<!-- INSERT:TARGETURL -->";
    protected static final String _timedoutFileName = "timedout.html";

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        req.setCharacterEncoding("UTF-8");
        setNoCache(res);
        // When CheckCookie fails, this servlet writes nothing further.
        if(!CheckCookie(req, res))
            return;
        HttpSession sess = req.getSession(true);
        String targeturl = (String)sess.getAttribute("timedout.target");
        // Removed straight away, so a later visit does not pick up the same target again; a
        // missing target gives an empty link.
        sess.removeAttribute("timedout.target");
        if(targeturl == null)
            targeturl = "";
        Locale userLocale = I18NLocale.getLocale(req);
        String page;
        try
        {
            // The file translator picks the timedout.html that matches the user's locale under the
            // system directory.
            page = Utility.readFile(_tranFactory.getFileTranslator(userLocale, _fileBase).getFile(_timedoutFileName).getAbsolutePath());
        }
        catch(IOException IOEx)
        {
            LogFile.println("Unable to process timed out page");
            NCWTranslator translator = _tranFactory.getTranslator(userLocale, "Timedout");
            // The fallback page holds the same TARGETURL marker, so the replacement below fills
            // its link too.
            page = "<HTML><TITLE>" + translator.str("timedout.sessiontimedout", "Session Timed Out") + "</TITLE><BODY><H2>"
                + translator.str("timedout.sessiontimedout", "Session Timed Out") + "</H2><HR><CENTER><a href=\"" + _TARGET_URL + "\">"
                + translator.str("timedout.reactivatesession", "Continue here</a> to reactivate your session")
                + "</CENTER></BODY></HTML>";
        }
        res.setContentType("text/html; charset=utf-8");
        PrintWriter out = res.getWriter();
        // String.replace swaps every occurrence of the marker, not only the first one.
        out.print(page.replace(_TARGET_URL, targeturl));
        out.close();
    }
}
