/*
 * Handles the return request of a cookie check. When the request carries no existing session, it
 * answers with a cookie help page. That page is read through a file translator for the server's
 * default locale, or, if the file cannot be read, built from inline HTML whose texts come from the
 * translator with English defaults. When a session exists, it redirects the browser to the page
 * stored in the session under "checkcookie.target", rebuilding the absolute URL from the request's
 * scheme, server name and port.
 */
package com.velvedex.wave.servlets;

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

/**
 *  Inform the user that either his/her browser does not support or has not
 *  been enabled to support cookies
 */
public class Cookie extends com.velvedex.wave.servlets.NCOServlet
{
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
  protected static final String _fileBase = WebtopProps.getInstance().getFileProperty("system.directory");
  protected static final String _cookieFileName = "cookie.html";

  /**
   * The fallback page is assembled from these pieces in numeric order. The pieces ending in t are
   * default texts that the translator may replace, and the Arg pieces fill placeholders {1} and
   * {2} of the sixth piece, so {2} opens the link that the seventh piece closes.
   */
  protected String _FALL_BACK_MESSAGE1 = "<HTML><HEAD><TITLE>";

  protected String _FALL_BACK_MESSAGE2t = "Browser problem";
  protected String _FALL_BACK_MESSAGE3 = "</TITLE></HEAD><BODY><H2>";

  protected String _FALL_BACK_MESSAGE4t = "Service Unavailable";
  protected String _FALL_BACK_MESSAGE5 = "</H2><HR>";

  protected String _FALL_BACK_MESSAGE_Arg1 = "<P>";
  protected String _FALL_BACK_MESSAGE_Arg2 = "<a href=\"/\">";
  protected String _FALL_BACK_MESSAGE6t = "{0} is only available to browsers capable of handling Cookies{1}" +
                                       "Please allow cookies, if possible and use the link below{1}" +
                                       "Back to the {2}Front Page";
  protected String _FALL_BACK_MESSAGE7 = "</a></BODY></HTML>";

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    /**
      ** Setting headers indicating that page cannot be cached.
      **/
    setNoCache(res);

    // plain servlet stuff
    HttpSession sess = req.getSession(false);

    // getSession(false) creates no session, so null here means the request brought no existing
    // session.
    if(sess == null)
    {
      // With no session there is no user locale, so the server's default locale selects both the
      // texts and the page file.
      Locale           locale   = Locale.getDefault();
      NCWTranslator     transobj = _tranFactory.getTranslator(locale, "cookie");
      NCWFileTranslator fTrans   = _tranFactory.getFileTranslator(locale, _fileBase);

      Utility.debug(9, "No Session found");
      
      res.setContentType("text/html; charset=utf-8");
      PrintWriter out = res.getWriter();
      out.print(getPage(transobj, fTrans));
      out.close();
    }
    else
    {
      boolean WindowsCase = false;
      String targetpage = (String)sess.getValue("checkcookie.target");
      String scheme = req.getScheme();
      String server = req.getServerName();
      int portNumber = req.getServerPort();
      String target = scheme + "://" + server + ":" + portNumber + targetpage;

      // For an https request reported on port 80 from a browser that isIEUserAgent accepts, the
      // port is replaced by 443; for example scheme https, port 80 and target page /start give the
      // server name followed by :443/start.
      if (portNumber ==80 && scheme.equals("https") && isIEUserAgent(req))
      {
          target = scheme + "://" + server + ":" + 443 + targetpage;
      }

      res.sendRedirect(target);

      if(Utility.debug())
      {
        Utility.debug(9, "Cookie found, returning to:" + target);
      }
    }
  }

//**********************************************************************************************



  private String getPage(NCWTranslator transobj, NCWFileTranslator fTrans)
  {
    // FileNotFoundException is caught before IOException because it is a subclass; in the other
    // order the second catch would not compile. Both branches return the same built-in page and
    // differ only in the logged line.
    try
    {
      return Utility.readFile(fTrans.getFile(_cookieFileName).getAbsolutePath());
    }
    catch(FileNotFoundException FNFE)
    {
      LogFile.println("No Cookie page found!");
      // Placeholder {0} receives the product name, {1} a paragraph tag and {2} the start of the
      // link to the site root.
      Object[] args = { Identity.getProduct(), _FALL_BACK_MESSAGE_Arg1, _FALL_BACK_MESSAGE_Arg2 };
      String fallBackMessage = _FALL_BACK_MESSAGE1 +
                               transobj.str("cookie.browserproblem", _FALL_BACK_MESSAGE2t) +
                               _FALL_BACK_MESSAGE3 +
                               transobj.str("cookie.serviceunavailable", _FALL_BACK_MESSAGE4t) +
                               _FALL_BACK_MESSAGE5 +
                               transobj.format("cookie.productonlyavailablewithcookies", _FALL_BACK_MESSAGE6t, args)+
                               _FALL_BACK_MESSAGE7;
      return fallBackMessage;
    }
    catch(IOException IOEx)
    {
      LogFile.println("Unable to process Cookie page");
      Object[] args = { Identity.getProduct(), _FALL_BACK_MESSAGE_Arg1, _FALL_BACK_MESSAGE_Arg2 };
      String fallBackMessage =  _FALL_BACK_MESSAGE1 +
                                transobj.str("cookie.browserproblem", _FALL_BACK_MESSAGE2t) +
                                _FALL_BACK_MESSAGE3 +
                                transobj.str("cookie.serviceunavailable", _FALL_BACK_MESSAGE4t) +
                                _FALL_BACK_MESSAGE5+
                                transobj.format("cookie.productonlyavailablewithcookies", _FALL_BACK_MESSAGE6t, args)+
                                _FALL_BACK_MESSAGE7;
      return fallBackMessage;
    }
  }

//**********************************************************************************************

}
