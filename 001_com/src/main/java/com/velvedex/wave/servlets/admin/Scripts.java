/*
 * Serves script files to authenticated administrators from the directory set by the admin.scripts
 * property. doGet checks the user, maps the request URI to a file name, and serveFile copies the
 * file out as JavaScript, dropping blank lines and lines that start with // unless debugging is
 * on. Any failed user or file check leaves only a 404 status.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This class provides a means to load scripts from the configured
 *  administration scripts directory.
 */

public class Scripts extends NCOAdminServlet
{
  /**
   * Static, so all instances share the directory loaded in the most recent init.
   */
  private static String _fileBase = "";
  /**
   * Path prefix under the context that is cut from the request URI to get the file name.
   */
  private static final String _BASE_BINDING = "/Admin/scripts/";

  public void init( ServletConfig config ) throws ServletException
  {
    super.init( config );
    _fileBase = WebtopProps.getInstance().getFileProperty( "admin.scripts" );
  }

  public void doGet( HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException
  {

    if ( !validateSession( req, res ) )
      return;

    String username = getUserName( req, res );

    // A missing user name and a non-admin user both get a 404, the same as a missing file.
    if ( username == null || !isUserAdmin( req, res ) )
    {
      fileNotFound( res );
      return;
    }
    
    String uri = req.getRequestURI();
    String fileName = getFileName( req.getContextPath(), uri );
    serveFile( req, res, fileName );
  }

  private void serveFile( HttpServletRequest req,
                          HttpServletResponse res,
                          String fileName )
    throws ServletException, IOException
  {

    File file = null;
    String line = null;
    PrintWriter out = null;
    BufferedReader in = null;

    try {
      // Any failure in getFile, including a rejected name, ends the request with a 404 and no
      // body.
      file = getFile( req, res, fileName );
    }
    catch ( Exception Ex ) {
      if ( Utility.debug() ) Utility.printStackTrace( Ex );
      fileNotFound( res );
      return;
    }
    
    out = res.getWriter();
    res.setContentType( "text/javascript" );
    in  = new BufferedReader( new FileReader( file ) );
    if ( Utility.debug() ) {
      while ( (line = in.readLine()) != null ) {
        out.println( line );
      }
    }
    else { 
      // strip comment lines and blank lines
      while ( (line = in.readLine()) != null ) {
        // Trimming comes before the test, so indented // lines are removed, but code lines keep no
        // leading spaces and end-of-line comments stay.
        line = line.trim();
        if ( !line.startsWith( "//" ) && line.length() > 0 ) {
          out.println( line );
        }
      }
    }
    in.close();
    out.close();
  }

  private File getFile( HttpServletRequest req,
                        HttpServletResponse res,
                        String fileName )    
    throws ServletException, IOException, FileNotFoundException
  {

    File file = null;
    
    Utility.debug( 4, "Getting administration script: " + _fileBase + File.separator + fileName );
    
    // Any name containing "..", such as "../x.js", is rejected before a path is built.
    if ( fileName.indexOf( ".." ) != -1 ) {
      throw new FileNotFoundException();
    }

    file = new File( _fileBase + File.separator + fileName );

    // Only an existing regular file passes; directories and missing paths both throw.
    if ( file.isDirectory() ) {
        throw new FileNotFoundException();
    }
    
     
    if ( !file.isFile() ) {
      throw new FileNotFoundException();
    }

    return file;
  }

  private String getFileName( String context, String uri )
  {
    // Assumes the URI starts with the context plus /Admin/scripts/; for context "/webtop" and URI
    // "/webtop/Admin/scripts/menu.js" the result is "menu.js".
    return uri.substring( ( context + _BASE_BINDING ).length() );
  }

  
  
  private void fileNotFound( HttpServletResponse res )
  {
    // Sets only the status; no body is written.
    res.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    
  }

}
