package com.velvedex.wave.servlets.admin;

import com.velvedex.wave.utility.LogFile;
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
 * Servlet to serve style sheets for administration.
 */

public class StyleSheets extends NCOAdminServlet
{
  /**
   * base directory for the style sheet files
   */
  private static String _fileBase = "";

  /**
   * add this base binding to any bindings to
   * map the full binding to the file name
   */
  private static final String _BASE_BINDING = "/Admin/stylesheets/";



  /**
   * Initializes the servlet
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    _fileBase = WebtopProps.getInstance().getFileProperty
      ("admin.stylesheets");
  }



  /**
   * Main request procedure.  Serves the style sheet named by the request URI.
   *
   * @throws IOException
   *   If an I/O error occurs.
   */
  public void doGet(HttpServletRequest REQ, HttpServletResponse RES)
    throws ServletException, IOException
  {

    // check security before serving any files
    if(!adminPageValidate(REQ, RES, false))
    {
      return;
    }

    // pull the file name out of the binding
    String bindingURI = REQ.getRequestURI();
    String fileName = getFileName(REQ.getContextPath(), bindingURI);

    serveFile(REQ, RES, fileName);
    return;

  }



  /**
   * serve up the requested file to the client.  If file
   * is not found, an empty response is written.
   *
   * @param REQ request
   * @param RES response
   * @param fileName file name to serve
   *
   * @throws ServletException
   *   If there are server problems.
   * @throws IOException
   *   If an I/O error occurs.
   */
  private void serveFile(HttpServletRequest REQ, HttpServletResponse RES
    , String fileName) throws ServletException, IOException
  {

    File file = null;
    String line = null;
    PrintWriter out = null;
    BufferedReader in = null;

    // The writer is obtained before the content type is set, so a container may ignore the
    // text/css type or its charset.
    out = RES.getWriter();
    RES.setContentType("text/css");

    // retrieve the file we want to load
    try
    {
      file = getFile(REQ, RES, fileName);
    }
    catch(Exception e)
    {
      // A missing file writes an empty body with status 200, not a 404; the failure is recorded
      // only in the log.
      if(Utility.debug()) { Utility.printStackTrace(e); }
      LogFile.println("File Not Found "+fileName);
      out.println("");
      out.close();
      return;
    }

    // transfer the file contents to the PrintWriter
    // if we can't copy the file contents, the file
    // may have become unavailable for some reason
    in = new BufferedReader(new FileReader(file));

    // continue to read lines while
    // there are still some left to read
    while ((line = in.readLine()) != null)
    {
      // Each line is rewritten with println, so line endings follow the server platform rather
      // than the original file.
      out.println(line);
    }

    in.close ();
    out.close ();

  }



  /**
   * retrieves the requested style sheet file from the
   * base directory.
   *
   *
   * @param REQ request
   * @param RES response
   * @param fileName file name to serve
   * @return File object for the requested file
   *
   * @throws ServletException
   *   If there are server problems.
   * @throws IOException
   *   If an I/O error occurs.
   * @throws FileNotFoundException
   *   if the file can't be found
   */
  private File getFile(HttpServletRequest REQ, HttpServletResponse RES
    , String fileName) throws ServletException, IOException, FileNotFoundException
  {

    File file = null;

    Utility.debug(4,"Getting administration style-sheet: "+_fileBase + File.separator + fileName );

    // disallow directory traversal
    if(fileName.startsWith("..") || fileName.indexOf("/..") != -1)
    {
      throw new FileNotFoundException();
    }

    // load specified file from base directory
    file = new File(_fileBase + File.separator + fileName);
    // Directories and entries that are not regular files are treated as missing, which leads to an
    // empty response.
    if(file.isDirectory())
    {
      throw new FileNotFoundException();
    }

    // make sure the file can be read
    if(!file.isFile())
    {
      throw new FileNotFoundException();
    }

    return file;

  }



  /**
   * pulls the file name out of the given binding
   *
   * @param context context path
   * @param uri request binding
   *
   * @return file name string
   */
  private String getFileName(String context, String uri)
  {
    // The URI is assumed to start with the context path followed by /Admin/stylesheets/; the rest,
    // including any subdirectories, is taken as the file name.
    return uri.substring((context+_BASE_BINDING).length());
  }



  /**
   * sets 404 response
   *
   * @param RES response
   */
  private void fileNotFound(HttpServletResponse RES)
  {
    RES.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }


}

// End StyleSheets class.
