/*
 * Serves the HTML page shown when the service cannot be used. It picks a locale-specific template
 * file by the "code" request parameter, and builds a page in memory when the file cannot be read.
 * doGet resolves the locale, gets a message translator and a file translator rooted at the system
 * directory, and passes both to getOutputPage with the code. getOutputPage maps the code to one of
 * four template names and returns that file's contents. On any read failure it logs and assembles
 * markup from the fixed fragments plus translated text.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWFileTranslator;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Unavailable output page
public class Unavailable extends NCOServlet
{

    /**
     * Fragments of the built-in fallback page; getOutputPage concatenates parts 1, 3, 5, 7 and 9
     * with translated text between them.
     */
    protected static final String _FALL_BACK_MESSAGE1 = "<HTML><TITLE>";
    protected static final String _FALL_BACK_MESSAGE2_4t = "Service Unavailable";
    protected static final String _FALL_BACK_MESSAGE3 = "</TITLE>" + "<BODY>" + "<H2>";
    protected static final String _FALL_BACK_MESSAGE5 = "</H2>" + "<HR>" + "<P>";
    protected static final String _FALL_BACK_MESSAGE6t = "{0} is currently unavailable.";
    protected static final String _FALL_BACK_MESSAGE7 = "<P>" + "</P>" + "<P>" + "</P>" + "<HR>" + "<BR>" + "<a href=\"\">";
    protected static final String _FALL_BACK_MESSAGE8t = "Go back to the Home page";
    protected static final String _FALL_BACK_MESSAGE9 = "</a></BODY></HTML>\n";

    /**
     * Read once at class load from the "system.directory" file property and handed to the file
     * translator as the base directory for the templates.
     */
    protected static final String _fileBase= WebtopProps.getInstance().getFileProperty("system.directory");
    /**
     * Template names; getOutputPage selects one by the "code" parameter and uses the plain name
     * for a missing or unrecognized code.
     */
    protected static final String _unavailableFileName = "unavailable.html";
    protected static final String _unavailableFileNameUser = "unavailable_user.html";
    protected static final String _unavailableFileNameLicence = "unavailable_license.html";
    protected static final String _unavailableFileNameDataSource = "unavailable_datasource.html";


    public Unavailable()
    {

    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        Locale userLocale = null;
        // Passing false keeps this page from creating a session; without one, the JVM default
        // locale is used instead of the request's locale.
        HttpSession session = req.getSession(false);
        NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
        if(session == null)
        {
            userLocale = Locale.getDefault();
        }
        else
        {
            userLocale = I18NLocale.getLocale(req);
        }
        NCWTranslator translator = _tranFactory.getTranslator(userLocale, "unavailable");
        NCWFileTranslator fileTran = _tranFactory.getFileTranslator(userLocale, _fileBase);
        setNoCache(res);
        res.setContentType("text/html; charset=utf-8");
        // Set before getParameter so the "code" value is decoded as UTF-8.
        req.setCharacterEncoding("UTF-8");
        String code = req.getParameter("code");
        PrintWriter out = res.getWriter();
        out.print(getOutputPage(code, translator, fileTran));
        out.close();
    }


    private String getOutputPage(String code, NCWTranslator translator, NCWFileTranslator fileTranslator)
    {
        try
        {
            // Example: code=licence reads the locale's unavailable_license.html, while code=foo or
            // no code reads unavailable.html. Matching is case-sensitive, so "User" also falls
            // through to the default.
            if (code!= null && "user".equals(code))
                    return Utility.readFile(fileTranslator.getFile(_unavailableFileNameUser).getAbsolutePath());
            else if (code!= null && "licence".equals(code))
                    return Utility.readFile(fileTranslator.getFile(_unavailableFileNameLicence).getAbsolutePath());
            else if (code!= null && "datasource".equals(code))
                    return Utility.readFile(fileTranslator.getFile(_unavailableFileNameDataSource).getAbsolutePath());


            return Utility.readFile(fileTranslator.getFile(_unavailableFileName).getAbsolutePath());
        }
        catch(FileNotFoundException FNFE)
        {
            LogFile.println("No unavailable page found!");
            Object[] args = {Identity.getProduct()};
            // The product name fills {0}, and the translated "Service Unavailable" text is used
            // both as the title and as the H2 heading.
            String fallBack = _FALL_BACK_MESSAGE1 + translator.str("doget.serviceunavailable", "Service Unavailable") + _FALL_BACK_MESSAGE3 + translator.str("doget.serviceunavailable", "Service Unavailable") + _FALL_BACK_MESSAGE5 + translator.format("doget.currentlyunavailable", "{0} is currently unavailable.", args) + _FALL_BACK_MESSAGE7 + translator.str("doget.goback", "Go back to the Home page") + _FALL_BACK_MESSAGE9;
            return fallBack;
        }
        catch(IOException IOEx)
        {
            LogFile.println("Unable to process unavailable page");
            Object[] args = {Identity.getProduct()};
            String fallBack = _FALL_BACK_MESSAGE1 + translator.str("doget.serviceunavailable", "Service Unavailable") + _FALL_BACK_MESSAGE3 + translator.str("doget.serviceunavailable", "Service Unavailable") + _FALL_BACK_MESSAGE5 + translator.format("doget.currentlyunavailable", "{0} is currently unavailable.", args) + _FALL_BACK_MESSAGE7 + translator.str("doget.goback", "Go back to the Home page") + _FALL_BACK_MESSAGE9;
            return fallBack;
        }
    }
}
