/*
 * Filter that answers 403 Forbidden unless the server is licensed and, when the property
 * server.mode is "1", the servlet path fully matches one of the regular expressions listed line by
 * line in radmodepaths.lst. init must run before doFilter, since it loads that list into a static
 * map shared by all instances under the key "1". Any other mode lets a licensed request through
 * unchecked.
 */
package com.velvedex.wave.servlets;

import com.velvedex.wave.server.WebtopStartServlet;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Servlet filter class that permits or denies access to
 * WebTop features depending on the licence and the
 * server mode.
 *
 */
public class FeatureCheckFilter
  implements Filter 
{

  protected static java.util.Map    _modeCheckLists  = new HashMap();
  protected               FilterConfig filterConfig  = null;

  public FeatureCheckFilter()
  {
  }

  public void destroy()
  {
    this.filterConfig = null;
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {

    boolean permitted = WebtopStartServlet.isLicensed();

    if (permitted)
    {
      // check the server mode to see if it is radmode

      if ("1".equals(WebtopProps.getInstance().getProperty("server.mode")))
      {
        permitted = false;
        // check the path and see if it is in the allowed paths
        Vector allowList = (Vector)_modeCheckLists.get("1");
        // Get the servlet path
        String path = ((HttpServletRequest)request).getServletPath();
        String next;
        for(int i=0;i<allowList.size();i++)
        {
          next = (String)allowList.get(i);
          // String.matches needs the whole path to match, so a line /admin.* allows /admin/users
          // but a line /admin allows only that exact path.
          if(path.matches(next))
          {
            permitted = true;
            break;
          }

        }
      }
    }

    if(!permitted)
    {
      ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    chain.doFilter(request, response);
  }
  
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    this.filterConfig = filterConfig;
    
    // The list file is looked up under the profile.root directory, in etc/webtop/system.
    String homedir = WebtopProps.getInstance().getFileProperty("profile.root");

    // read in the paths for radmode
    Vector allowList = getFileContents(homedir + File.separator + "etc/webtop/system" + "/" + "radmodepaths.lst");

    _modeCheckLists.put("1", allowList);

  }


  /**
   * Returns each line of the file as one entry, without line terminators. On any exception it
   * prints the stack trace and returns the lines read so far, so an unreadable file yields an
   * empty list and mode 1 then forbids every path.
   */
  public Vector getFileContents(String filename) 
  {
    Vector contentVector = new Vector();


    try 
    {
      BufferedReader in = new BufferedReader(new FileReader(filename));
      String stuff = "";
      while((stuff = in.readLine()) != null) 
      {
        contentVector.add(stuff);
      }

      in.close();
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    return contentVector;
  }
}
