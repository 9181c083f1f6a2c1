/*
 * Serves admin pages for managing per-map resource files kept under the directory named by the
 * resources.directory property. Every GET and POST first checks the session, the user name and
 * admin rights through the base servlet, and then the Op parameter chooses an action. The main,
 * add, remove and preview pages are written as HTML by processMainPage and makeResourceForm, whose
 * buttons set Op and post back to this servlet. Uploads arrive as multipart POSTs and are handled
 * by doAdd, removals go through doRemove, and single files are streamed to the browser by doGet.
 * Map and resource bookkeeping is shared through the MapBox and ResourceBox singletons, and
 * uploaded files pass through a tmp subdirectory before being renamed into the map's directory.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.MapExistsException;
import com.velvedex.wave.map.NoSuchMapException;
import com.velvedex.wave.map.NoSuchResourceException;
import com.velvedex.wave.map.ResourceBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Servlet for resource file management.
 *
 */
public class Resources extends NCOAdminServlet
{
   private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();
   /**
    * English fallback texts, passed as defaults to translator.str when the "resources" bundle has
    * no entry for the key.
    */
   private String _problemValues = "There was a problem reading the form values submitted.";
   private String _errorUpload = "while uploading File";
   private String pageTitle = "Map Resource Browser";
   /**
    * The literal "Back" is what the Cancel buttons in makeResourceForm put into Op, so doPost
    * matches it as well as its translation.
    */
   private String returnValue =  "Back";

   /**
    * Op values posted by the Upload and Remove buttons; doPost compares them untranslated, so only
    * the button labels may be localised, never these values.
    */
   private static final String ADD_RESOURCE_VALUE = "Upload";
   private static final String REMOVE_RESOURCE_VALUE = "Remove";

   /**
    * Op values set by the three buttons on the main page and compared untranslated in doPost.
    */
   private static final String ADD_VALUE = "Add";
   private static final String REMOVE_VALUE = "Delete";
   private static final String PREVIEW_VALUE = "Preview";

   private static final String CANCEL = "Cancel";

   //These are used in combination with makeResourceForm to choose the
   //appropriate form.
   private static final int OP_ADD = 2;
   /**
    * Passed to makeResourceForm to pick one of its three branches; any other number writes only
    * the closing tags.
    */
   private static final int OP_REMOVE = 3;
   private static final int OP_PREVIEW = 4;

   /**
    * Shared singletons: mapbox supplies the map list and public flag, resbox tracks each map's
    * resources and their sizes.
    */
   private MapBox mapbox = MapBox.getInstance();
   private ResourceBox resbox = ResourceBox.getInstance();

   /**
    * Read once, when the servlet instance is built; doGet re-reads the property on each request
    * instead.
    */
   private String resourcedir = WebtopProps.getInstance().
       getFileProperty("resources.directory");

   /**
    * Paths are built by plain concatenation with the map name, so the property value must end with
    * a separator for map folders to fall under it.
    */
   private String resourcebase = resourcedir;

   /**
    * Staging area for uploads, for example "/data/res/" gives "/data/res/tmp/"; doPost creates it
    * on demand before parsing multipart bodies.
    */
   private String tmpresourcebase = resourcebase + "tmp/";

   /**
    * Opening tag of the form named mainForm that posts back to this servlet; scripts in
    * makeResourceForm address it as document.mainForm.
    */
   private static String pageAction = "<FORM name=\"mainForm\" action=./Resources "
           + "METHOD=POST>";

   /**
    * Hands the shared form-opening tag to the base class once, before any request is served.
    */
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);

      super.registerAction(pageAction);
   }

   /**
    * Multipart-savvy POST handling.
    */
   public void doPost(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      // Each request gets a translator for its own locale, so labels and messages follow the
      // browser's language.
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");
      req.setCharacterEncoding("UTF-8");
      // Tells the base class which value the return button on its error pages should carry.
      registerErrorValue(translator.str("returnval.resourcemanager", returnValue));

      // check to see if the session is still alive.
      if (!validateSession(req, res))
      {
         return;
      }

      // The directory must exist before the multipart handler is pointed at it below.
      File tmpdir = new File(tmpresourcebase);

      if (!tmpdir.exists())
         tmpdir.mkdirs();

      String username = getUserName(req, res);

      // A null user or a non-admin stops here with nothing further written by this method.
      if (username == null)
      {
         return;
      }

      if (!isUserAdmin(req, res))
      {
         return;
      }

      String value = "";

      // Multipart bodies only come from the add form written by processAdd, so the Op and MAP
      // values must be read through the handler rather than req.getParameter.
      if (MultipartRequestHandler.isMultipartContent(req))
      {
         // Create a new file upload handler
         MultipartRequestHandler multi = new MultipartRequestHandler();

         // The handler is set to keep its files in the tmp directory; the meaning of the threshold
         // and maximum values is up to MultipartRequestHandler.
         multi.setSizeThreshold(0);

         multi.setRepositoryPath(tmpresourcebase);

         multi.setSizeMax(-1);

         try
         {
            // Parse the request
            multi.parseRequest(req);

            // Get the operation
            value = multi.getParameter("Op");

            // Only Upload is handled inside the try, so doAdd runs while the parsed files still
            // exist, before destroy in the finally block.
            if (value.equals(ADD_RESOURCE_VALUE))
            {
               doAdd(req, res, multi);
            }
         }
         catch (FileUploadException fue)
         {
            // A parse failure writes a whole error page carrying the exception text and a button
            // that posts back as Op.
            PrintWriter out = res.getWriter();

            pageHeading(req, out, translator.str("page.title.resourcemanager", pageTitle), null);

            out.println(pageAction);

            out.println("<CENTER>");

            out.println(translator.str("errormessage.whileuploading", _errorUpload) + ":<BR><BR>");

            out.println("<B>" + fue.getMessage() + "</B><BR><BR>");

            out.println("<INPUT TYPE=submit VALUE=\""
                        + translator.str("page.title.resourcemanager", pageTitle)
                        + "\" NAME=\"Op\">");

            out.println("</CENTER>");

            out.println("</FORM></CENTER></BODY></HTML>");

            out.close();

            return;
         }
         finally
         {
            // Runs whether parsing succeeded or failed, so the handler's state is released in both
            // cases.
            multi.destroy();
         }

         // other operations are dispatched below
         if (value.equals(ADD_RESOURCE_VALUE))
         {
            // doAdd has already written the response; any other Op in a multipart body falls
            // through to the common dispatch below.
            return;
         }
      }
      else
      {
         // not a multi-part request use standard interface to
         // get parameters
         value = req.getParameter("Op");
      }

      // A missing Op, for example a POST with no parameters, is answered with the generic form
      // error page.
      if (value == null)
      {
         errorMessage(req, res,
                      translator.str("errormessage.fromform", "Error - from Form"),
                      translator.str("errormessage.problemreadingvalues", _problemValues));
         return;
      }

      // Back is accepted translated or literal because the error pages use the translated value
      // while the Cancel buttons send the literal "Back".
      if (((value.equals(translator.str("returnval.resourcemanager", returnValue))) || value.equals(returnValue)))
         processMainPage(req, res);
      else if (value.equals(ADD_VALUE))
         processAdd(req, res);
      else if (value.equals(REMOVE_VALUE))
         processRemove(req, res);
      else if (value.equals(PREVIEW_VALUE))
         processPreview(req, res);
      else if (value.equals(REMOVE_RESOURCE_VALUE))
         doRemove(req, res);
      else
         errorMessage(req, res,
                      translator.str("errormessage.fromform", "Error - from Form"),
                      translator.str("errormessage.problemreadingvalues", _problemValues));
   }

   /**
    * GET serves the main page by default and streams one resource file when Op is Preview, which
    * is what each View form in the preview list submits.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      if (!validateSession(req, res))
         return;

      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");
      req.setCharacterEncoding("UTF-8");
      registerErrorValue(translator.str("returnval.resourcemanager", returnValue));

      String username = getUserName(req, res);

      if (username == null)
         return;

      if (!isUserAdmin(req, res))
         return;

      String value = req.getParameter("Op");

      // Both a missing Op and any value other than Preview lead to the main page.
      if (value == null)
      {
         processMainPage(req, res);
         return;
      }
      else if (!value.equals(PREVIEW_VALUE))
      {
         processMainPage(req, res);
         return;

      }

      // These names come from the hidden fields of the per-row GET forms written by the OP_PREVIEW
      // branch of makeResourceForm.
      String mapname = req.getParameter("MAPNAME");
      String resname = req.getParameter("RESNAME");

      // a map that is not public needs a known user
      if ((!mapbox.publicmap(mapname)) && (username == null))
      {
         return;
      }

      try
      {
         // Local copies shadow the fields so the property is read fresh on every preview request.
         String resourcedir = WebtopProps.getInstance().
             getFileProperty("resources.directory");
         String resourcebase = resourcedir;
         // For example base "/data/res/", map "city" and resource "logo.gif" give
         // "/data/res/city/logo.gif".
         String filename = resourcebase + mapname + File.separator + resname;

         // Names such as "../other/file" resolve outside the base and are turned into
         // FileNotFoundException, which is caught below and only logged, so nothing is sent.
         if (!isInsideDirectory(new File(resourcebase == null ? "" : resourcebase), new File(filename)))
         {
            throw new FileNotFoundException(filename);
         }

         ServletContext sc = this.getServletContext();
         // The MIME type comes from the file name through the servlet container, for example
         // "image/gif", and the charset from the html.charset system property, defaulting to
         // UTF-8.
         String contenttype = sc.getMimeType(filename);

         String charset = System.getProperty("html.charset", "UTF-8");
         contenttype = contenttype + ";charset=" + charset;

         res.setContentType(contenttype);

         FileInputStream fis = null;
         ServletOutputStream out = res.getOutputStream();

         try
         {
            // open file
            fis = new FileInputStream(filename);

            // buffer
            byte[] buf = new byte[4 * 1024]; // 4K buffer
            // read and write
            int bytesRead;

            // Copies the file in 4 KB chunks until read returns -1; a 10000-byte file goes out as
            // 4096, 4096 and 1808 bytes.
            while ((bytesRead = fis.read(buf)) != -1)
            {
               out.write(buf, 0, bytesRead);
            }
         }
         finally
         {
            // close file
            if (fis != null)
               fis.close();
         }
      }
      catch (FileNotFoundException nsme)
      {
         Utility.printStackTrace(nsme);
         return;
      }
      catch (Exception e)
      {
         // Any other failure is only logged at debug level, so the client may receive a partial or
         // empty body.
         Utility.debug(9, "Caught Exception in Resources:" + e.getMessage());
      }

   }

   /**
    * Write the basic form for resource management
    * @param req request data
    * @param res response data
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void processMainPage(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      res.setContentType("text/html; charset=utf-8");

      PrintWriter out = res.getWriter();

      pageHeading(req, out, translator.str("page.title.resourcemanager", pageTitle), null);

      out.println(pageAction);

      out.println("<INPUT TYPE=hidden NAME=\"Op\" NAME=\"\">");

      out.println("<TABLE BORDER=0 class=\"\" cellpadding=1 cellspacing=4>");

      out.println("<TR><TD valign=top class=\"\">");
      out.println("<label for=\"maplist\">");
      out.println(translator.str("mapresources.label.availablemaps", "Available maps:"));
      out.println("</label>");
      out.println("</TD></TR>");
      out.println("<TR><TD valign=top class=\"\">");

      out.println("<SELECT NAME=MAP id=\"maplist\" title=\""
              + translator.str("page.title.resourcemanager", pageTitle)
              + "\" SIZE=\"" + getFormSelectSize()
              + "\" style=\"width:" + getFormSelectWidth() + "\">");

      // Map names are sorted for the request's locale before being written as options.
      String maps[] = Utility.sortStringArray(mapbox.getMaps(), locale);

      for (int n = 0; n < maps.length; n++)
         out.println("<OPTION>" + maps[n] + "</OPTION>");

      out.println("</SELECT>");
      out.println("</TD>");
      out.println("</TR>");
      out.println("</TABLE>");
      out.println("<br>");
      out.println("<div class=\"isc-section-header\"></div>");
      out.println("<br>");
      out.println("<TABLE>");
      out.println("<TR><TD ALIGN=CENTER class=\"\">");
      out.println("<INPUT TYPE=button VALUE=\""
              + translator.str("menu.item.addmapres", ADD_VALUE)
              + "\""
              + " onclick=\"document.forms[0].elements['Op'].value='"
              + ADD_VALUE + "'; submit();" + "\">");
      out.println("</TD>");

      out.println("<TD ALIGN=CENTER class=\"\">");
      out.println("<INPUT TYPE=button VALUE=\""
              + translator.str("menu.item.removemapres", REMOVE_VALUE)
              + "\""
              + " onclick=\"document.forms[0].elements['Op'].value='"
              + REMOVE_VALUE + "'; submit();" + "\">");
      out.println("</TD>");

      out.println("<TD ALIGN=CENTER class=\"\">");
      out.println("<INPUT TYPE=button VALUE=\""
              + translator.str("menu.item.previewmapres", PREVIEW_VALUE)
              + "\""
              + " onclick=\"document.forms[0].elements['Op'].value='" + PREVIEW_VALUE + "'; submit();"
              + "\">");
      out.println("</TD>");

      // The help cell is written only when the base class asks for it.
      if (helpButtonRequired()) {
         out.println("<TD align=center class=\"\">");
         writeHelpButton(out,
              req.getContextPath() + "/help/CHDCJIGE.html#CHDEFHDH",
              null, null, translator);

         out.print("</TD></TR>");
      }

      out.println("</TABLE>");
      out.println("</TD></TR>");

      // With no return button an empty row keeps the table layout the same.
      if (returnButtonRequired())
      {
         out.println("<TR><TD COLSPAN=2 ALIGN=CENTER class=\"\">");
         writeReturnButton(out);
         out.println("</td></tr>");
      }
      else
      {
         out.println("<tr><td colspan=2 class=\"\">&nbsp;</td></tr>");

      }

      out.println("</TABLE>");

      out.println("</FORM></CENTER></BODY></HTML>");

      out.close();
   }

   /**
    * Write a form for removing files from the resource directory of an NCO map.
    * @param req request data
    * @param res response data
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void processRemove(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      res.setContentType("text/html; charset=utf-8");
      String mapname = req.getParameter("MAP");

      if (mapname == null)
      {
         errorMessage(req, res,
                      translator.str("errormessage.nomapselected.remove.heading", "Error while removing Resources"),
                      translator.str("errormessage.nomapselected.delete", "No Map was selected. Select a Map before clicking Delete."));
         return;
      }

      PrintWriter out = res.getWriter();

      pageHeading(req, out, null, translator.str("pageheading.removefrommapname", "Remove Map Resource"));

      // Opens mainForm, which the Remove and Cancel buttons of the OP_REMOVE branch address by
      // name.
      out.println(pageAction );


      makeResourceForm(OP_REMOVE, out, mapname,
                       translator.str("mapresources.remove.header", "Remove Map Resources"),
                       translator.str("menu.item.removeresource", REMOVE_RESOURCE_VALUE), locale);

      out.close();
   }

   /**
    * Write a form for previewing files in the resource directory of an NCO map.
    * @param req request data
    * @param res response data
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void processPreview(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      res.setContentType("text/html; charset=utf-8");
      String mapname = req.getParameter("MAP");

      if (mapname == null)
      {
         errorMessage(req, res,
                      translator.str("errormessage.nomapselected.preview.heading", "Error while previewing Resources"),
                      translator.str("errormessage.nomapselected.preview", "No Map was selected. Select a Map before clicking Preview."));
         return;
      }

      PrintWriter out = res.getWriter();

      pageHeading(req, out, null, translator.str("pagetitle.previewformapname", "Preview Map Resources"));

      makeResourceForm(OP_PREVIEW, out, mapname,
                       translator.str("mapresources.preview.header", "Preview Map Resources"),
                       "not used by preview", locale);

      out.close();
   }

   /**
    * Write a form for adding files to the resource directory of an NCO map.
    * @param req request data
    * @param res response data
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void processAdd(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      res.setContentType("text/html; charset=utf-8");
      String mapname = req.getParameter("MAP");

      if (mapname == null)
      {
         errorMessage(req, res,
                      translator.str("errormessage.nomapselected.add.heading", "Error while adding Resources"),
                      translator.str("errormessage.nomapselected.add", "No Map was selected. Select a Map before clicking Add."));
         return;
      }

      PrintWriter out = res.getWriter();

      pageHeading(req, out, null, translator.str("page.heading.addto", "Add Map Resource"));

      // The add form is opened here rather than with pageAction because a file upload needs
      // multipart encoding, which sends the post to the multipart branch of doPost.
      out.println("<FORM action=" + req.getContextPath()
                  + "/Admin/Resources ENCTYPE=\"multipart/form-data\" METHOD=POST>");

      makeResourceForm(OP_ADD, out, mapname,
                       translator.str("mapresources.add.header", "Add Map Resources"),
                       translator.str("menu.item.addresource", ADD_RESOURCE_VALUE), locale);

      out.close();
   }

   /**
    * Add files to the resource directory of an NCO map.
    * @param req request data
    * @param res response data
    * @param multi multi-part request
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void doAdd(HttpServletRequest req, HttpServletResponse res, MultipartRequestHandler multi)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      try
      {
         // The map name comes from the hidden MAP field written by the OP_ADD branch of
         // makeResourceForm, read through the handler because the body is multipart.
         String mapname = multi.getParameter("MAP");

         Iterator fileNamesIterator = multi.getFileNames().iterator();

         while (fileNamesIterator.hasNext())
         {
            String name = (String) fileNamesIterator.next();
            File tmpFile = multi.getFile(name);

            // A missing, vanished or empty temporary file means no file was chosen; the error page
            // is written and the remaining files are not processed.
            if ((tmpFile == null) || (!tmpFile.exists())
                    || (tmpFile.length() == 0))
            {
               errorMessage(req, res,
                            translator.str("errormessage.whileuploading", _errorUpload),
                            translator.str("errormessage.nofiletoupload", "You have not selected a file to upload."));
               return;
            }

            // The stored file keeps the name the handler reports for the upload, placed in the
            // folder resourcebase + mapname.
            File realFile = new File(resourcebase + mapname, name);

            File baseDir = new File(resourcebase == null ? "" : resourcebase);
            // Two checks: the map folder must lie under the base, which rejects a map name like
            // "../x", and the target file must lie under that map folder, which rejects a name
            // like "../../y".
            if (!isInsideDirectory(baseDir, new File(resourcebase + mapname))
                    || !isInsideDirectory(new File(resourcebase + mapname), realFile))
            {
               errorMessage(req, res,
                            translator.str("errormessage.whileuploading", _errorUpload),
                            translator.str("errormessage.unabletoupload", "Unable to upload specified file."));
               return;
            }

            LogFile.println("old file is " + tmpFile.getPath());
            LogFile.println("new file is " + realFile.getPath());

            if (tmpFile.length() == 0)
            {
               errorMessage(req, res,
                            translator.str("errormessage.whileuploading", _errorUpload),
                            translator.str("errormessage.zerobytefile", "The specified file is zero bytes in length."));
            }
            else
            {
               try
               {
                  // The temporary file is renamed, not copied, so the tmp directory does not keep
                  // the upload; the size recorded afterwards is the moved file's length.
                  Utility.renameFile(tmpFile, realFile);
                  Utility.debug(1,
                                "Moved uploaded resource from " + tmpFile.getPath()
                                + " to " + realFile.getPath());
                  resbox.addResource(mapname, name, realFile.length());
                  Utility.debug(1, "Added Resource " + name
                                + " to map " + mapname);
               }
               catch(IOException ioe)
               {
                  LogFile.println("ERROR Resources.doAdd() " + ioe.getMessage());

                  errorMessage(req, res,
                               translator.str("errormessage.whileuploading", _errorUpload),
                               translator.str("errormessage.unabletoupload", "Unable to upload specified file."));
               }
            }
         }
      }
      catch (NoSuchMapException f)
      {
         errorMessage(req, res, translator.str("errormessage.unabletofindmap", "unable to find map"), f.getMessage());
      }

      // Runs after the loop and after a NoSuchMapException alike, so the response ends with the
      // main page.
      processMainPage(req, res);
   }

   /**
    * Remove files from the resource directory of an NCO map.
    * @param req request data
    * @param res response data
    * @exception ServletException in case of a problem
    * @exception IOException in case of a problem
    */
   private void doRemove(HttpServletRequest req, HttpServletResponse res)
           throws ServletException, IOException
   {
      Locale locale = I18NLocale.getLocale(req);
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      String mapname = req.getParameter("MAP");
      String resname = req.getParameter("RESOURCE");

      if((mapname == null) || (resname == null))
      {
         errorMessage(req, res,
                      translator.str("errormessage.removingresource.label", "removing resource"),
                      translator.str("errormessage.noresourcetoremove", "No Resource was selected. Select a resource before clicking Remove."));
         return;
      }

      try
      {
         // Each of the three failures below writes an error page; processRemove is still called
         // afterwards.
         resbox.removeResource(mapname, resname);
      }
      catch (NoSuchResourceException e)
      {
        errorMessage(req, res, translator.str("errormessage.unabletofindres", "unable to find specified resource"), e.getMessage());
      }
      catch (NoSuchMapException f)
      {
        errorMessage(req, res, translator.str("errormessage.unabletofindmap", "unable to find map"), f.getMessage());
      }
      catch(java.io.IOException g)
      {
        LogFile.println("Problem removing resource " + resname + " for map " +
                        mapname + " " +  g.getMessage());

        errorMessage(req, res, null, g.getMessage());
      }

      processRemove(req, res);
   }

   /**
    * Overall chooser of form to display
    * @param operation the operation (OP_ADD, OP_REMOVE, or OP_PREVIEW)
    * @param out writer for the page
    * @param mapname the map whose resources are shown
    * @param heading section heading
    * @param button label of the action button
    * @param locale locale for translations
    */
   private void makeResourceForm(int operation, PrintWriter out, String mapname, String heading,
                                 String button, Locale locale)
   {
      NCWTranslator translator = _tranFactory.getTranslator(locale, "resources");

      if (operation == OP_ADD)
      {
         out.println("<INPUT TYPE=hidden NAME=\"Op\" NAME=\"\">");

         out.println("<table width=\"100%\" border=0 cellpadding=1 cellspacing=0 class=\""
                 + "" + "\">");
         out.println("<tr><td class=\"" + "" + "\">");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\"><p class=\""
                 + "isc-section-header" + "\">" + heading + "</p></TD></TR>");

         out.println("<table border=0 cellpadding=1 cellspacing=4 width=\"40%\">");

         out.print("<TR><TD ALIGN=LEFT class=\"" + "" + "\"><label>");
         out.println(translator.str("makeresourceform.resourcemapname", "Map name:")
                 + "</label>");
         // The map name is entity-encoded both in the hidden MAP field that carries it back and in
         // the visible label.
         out.println("<INPUT TYPE=HIDDEN VALUE=\"" + Utility.convertToEntities(mapname) + "\" NAME=\"MAP\"><label>" + Utility.convertToEntities(mapname)
                 + "</label></TD></TR>");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\">");
         out.println("<TABLE BORDER=0 CELLPADDING=2 width=\"100%\" CELLSPACING=2"
                 + " class=\"" + "table-outline" + "\">");
         out.print("<TR><TH COLSPAN=2 class=\"" + "" + "\">");

         out.print(translator.str("makeresourceform.currentresources", "Current resources"));

         out.println("</TH></TR>");

         out.print("<TR><TH ALIGN=LEFT width=\"60%\">");
         out.print(translator.str("makeresourceform.filename", "Filename"));
         out.print("</TH><TH ALIGN=LEFT width=\"40%\">");
         out.print(translator.str("makeresourceform.filesize", "File size"));
         out.println("</TH></TR>");

         try
         {
            String resources[] = Utility.sortStringArray(resbox.getResources(
                    mapname),locale);
            // count rises only when a row is written, so stripes stay alternate when a size lookup
            // fails: with a, b, c where b fails, a gets "row" and c "row-alt".
            int count = 0;

            for (int n = 0; n < resources.length; n++)
            {
               try
               {
                  Long size = resbox.getFileSize(mapname, resources[n]);

                  String styleClass = null;

                  if (count % 2 == 0)
                     styleClass = "row";
                  else
                     styleClass = "row-alt";

                  count++;

                  out.println("<TR class=\""+ styleClass + "\"><TD ALIGN=LEFT><label>");
                  out.println(resources[n] + "</label></TD>");
                  out.println("<TD ALIGN=LEFT class=\"" + "" + "\">"
                          + "<label>[" + size.toString()
                          + "]</label></TD></TR>");
               }
               catch (NoSuchResourceException nsre)
               {
                  Utility.printStackTrace(nsre);
               }
            }
         }
         catch (NoSuchMapException e)
         {
            out.println("<TR>");
            out.print("<TD COLSPAN=2 VALIGN=LEFT class=\"" + "" + "\"> ");
            out.println(translator.str("makeresourceform.error.noresformap", "No Resources for this map"));
            out.println("</TD></TR>");

            try
            {
               resbox.setNewMapResources(mapname);
            }
            catch (MapExistsException mee)
            {
               LogFile.println("Problem Creating resource dir for map " + mapname + " - Map already exists!");
               LogFile.println(mee.getMessage());
            }
         }

          out.println("</TABLE>");
         out.println("</TD></TR>");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\">");
         out.println("<INPUT TYPE=\"FILE\" NAME=\"FILE\" title=\""
                 + translator.str("makeresourceform.filename", "Filename") + "\" style=\"width:100%;\">");
         out.println("</TD></TR></table>");

         out.println("<br><div class=\"isc-section-header\"></div>");

         out.println("<table border=0><tr><td colspan=2 class=\"" + "" + "\"><p class=\"" + "" + "\"></td></tr>");
         out.println("<tr><td class=\"" + "" + "\"><table>");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\">");
         // The duplicate check script must appear before the Upload button whose click handler
         // calls checkDuplicateMapName.
         out.println(checkDuplicateMapNameScript(mapname));


         // The button label may be translated, but Op is set to the literal Upload value that
         // doPost tests, and the form is submitted only if the duplicate check returns true.
         out.println("<INPUT TYPE=button VALUE=\"" + button + "\"" + " onclick=\""
                 + "document.forms[0].elements['Op'].value='" + ADD_RESOURCE_VALUE
                 + "'; if(checkDuplicateMapName( document.forms[0].elements['FILE'].value)) submit();"
                 + "\" style=\"width:100%;\">");
         out.println("</TD>");
         out.println("<TD ALIGN=LEFT class=\"" + "" + "\">");
         // Cancel sets Op to the literal "Back", which doPost maps to the main page.
         out.println("<INPUT TYPE=button VALUE=\""
                 + translator.str("makeresourceform.cancel", CANCEL)
                 + "\""
                 + " onclick=\"document.forms[0].elements['Op'].value='"
                 + returnValue
                 + "'; submit();" + "\">");
         out.println("</td>");

         if (helpButtonRequired())
         {
            out.println("<TD ALIGN=LEFT class=\"" + "" + "\">");

            writeHelpButton(out, "../help/CHDCJIGE.html#xF203737515",
                    null, null, translator);

            out.print("</TD>");
         }

         out.println("</td></TR></table>");
         out.println("</TABLE>");
         out.println("</td></tr></table>");


      }
      else if (operation == OP_PREVIEW)
      {
         out.println("<table width=100% border=0 cellpadding=1 cellspacing=4>");
         out.println("<tr><td>");

         out.println("<p class=\"isc-section-header\">" + heading + "</p>");
         out.println("<table border=0 cellpadding=1 cellspacing=4 width=\"40%\">");
         out.print("<TR><TD ALIGN=LEFT class=\"" + "" + "\"><label>");
         out.println(translator.str("makeresourceform.resourcemapname", "Map name:"));
         out.println("<INPUT TYPE=HIDDEN VALUE=\"" + Utility.convertToEntities(mapname) + "\" NAME=\"MAP\">"
                 + Utility.convertToEntities(mapname) + "</label></TD></TR>");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\">");

         out.println("<TABLE BORDER=0 width=100% CELLPADDING=3 CELLSPACING=3"
                 + " class=\"" + "table-outline" + "\">");
         out.print("<TR><TH COLSPAN=3 class=\"" + "" + "\">");

         out.print(translator.str("makeresourceform.currentresources", "Current resources"));

         out.print("<TR><TH width=\"10%\">&nbsp;</TH><TH align=\"left\" width=\"55%\">");
         out.print(translator.str("makeresourceform.filename", "Filename"));
         out.print("</TH><TH align=\"left\" width=\"35%\">");
         out.print(translator.str("makeresourceform.filesize", "File Size"));
         out.println("</TH></TR>");

         try
         {
            String resources[] = Utility.sortStringArray(resbox.getResources(
                    mapname), locale);
            int count = 0;

            for (int n = 0; n < resources.length; n++)
            {
               try
               {
                  Long size = resbox.getFileSize(mapname, resources[n]);
                  // Each row is its own GET form carrying Op=Preview, MAPNAME and RESNAME, so its
                  // View button goes to doGet, which streams that one file.
                  out.println("<FORM ACTION=\"./Resources\" METHOD=GET>");

                  String styleClass = null;

                  if (count % 2 == 0)
                     styleClass = "row";
                  else
                     styleClass = "row-alt";

                  count++;

                  out.println("<TR class=\"" + styleClass + "\"><TD valign=\"middle\">");

                  // submit
                  out.println("<INPUT TYPE=HIDDEN NAME=Op VALUE=\"Preview\">");

                  // mapname
                  out.println("<INPUT TYPE=HIDDEN NAME=MAPNAME VALUE=\""
                          + Utility.convertToEntities(mapname) + "\">");

                  // resname
                  out.println("<INPUT TYPE=HIDDEN NAME=RESNAME VALUE=\""
                          + resources[n] + "\">");

                  out.print("<INPUT TYPE=SUBMIT VALUE =\"");
                  out.print(translator.str("makeresourceform.view", "View"));
                  out.println("\"></TD>");

                  out.println("<TD><label>"  + resources[n]);
                  out.println("</label></TD>");
                  out.println("<TD><label>[" + size.toString() + "]</label></TD></TR></FORM>");
               }
               catch (NoSuchResourceException f)
               {
                  Utility.printStackTrace(f);
               }
            }
         }
         catch (NoSuchMapException e)
         {
            out.println("<TR>");
            out.print("<TD COLSPAN=3 VALIGN=LEFT class=\"" + "" + "\">");
            out.println(translator.str("errormessage.noresformap", "No Resources for this map"));
            out.println("</TD></TR>");
         }

         out.println("</TABLE>");
         out.println("</TD></TR></table></td></td></table>");

         out.println("<br><div class=\"isc-section-header\"></div><br>");

         out.println("<table>");

         // A separate mainForm is opened after the rows so the Cancel button below can post Back
         // through document.mainForm.
         out.println(pageAction);

         out.println("<TR><TD ALIGN=LEFT>");
         out.println("<input type=hidden name=\"Op\">");

         out.println("<INPUT TYPE=button VALUE=\"" + translator.str("makeresourceform.cancel", CANCEL)
                 + "\""
                 + " onclick=\"document.mainForm.elements['Op'].value='"
                 + returnValue
                 + "'; submit();" + "\">");
         out.println("</TD>");

         if (helpButtonRequired())
         {
            out.println("<TD ALIGN=LEFT>");

            writeHelpButton(out, "../help/CHDCJIGE.html#xF156172238",
                    null, null, translator);

            out.print("</TD>");
         }

         out.println("</tr></table></td></tr>");

         out.println("</TABLE>");
         out.println("</td></tr></table>");
      }
      else if (operation == OP_REMOVE)
      {
         out.println("<input type=hidden name=\"Op\">");

         out.println("<table width=100% border=0 cellpadding=1 cellspacing=4 class=\"" + "" + "\">");

         out.println("<TR><TD ALIGN=LEFT colspan=2 ><p class=\"isc-section-header\">"
                 + heading + "</p></TD></TR>");
         out.println("<TR><TD ALIGN=LEFT colspan=2 class=\"" + "" + "\"><label>");
         out.println(translator.str("makeresourceform.resourcemapname", "Map name:"));
         out.println("<INPUT TYPE=HIDDEN VALUE=\"" + Utility.convertToEntities(mapname) + "\" NAME=\"MAP\">"
                 + Utility.convertToEntities(mapname) + "<label></TD></TR>");

         out.println("<TR><TD ALIGN=LEFT><label for=\"mapResource\">");
         out.println(translator.str("makeresources.availableresources", "Available resources:"));
         out.println("</label></TD></TR>");

         out.println("<TR><TD ALIGN=LEFT class=\"" + "" + "\">");

         // The select is named RESOURCE because doRemove reads that parameter; each option's value
         // is the bare resource name and its text adds the size in brackets.
         out.println("<SELECT NAME=RESOURCE id=\"mapResource\" SIZE=\"" + this.getFormSelectSize() +
                     "\" WIDTH=\"" + this.getFormSelectWidth() + "\" style=\"width:" + this.getFormSelectWidth() + ";\">");

         try
         {
            String resources[] = Utility.sortStringArray(resbox.getResources(
                    mapname), locale);

            for (int n = 0; n < resources.length; n++)
            {
               try
               {
                  Long size = resbox.getFileSize(mapname, resources[n]);
                  out.println("<OPTION VALUE=\"" + resources[n] + "\">"
                          + resources[n] + " [" + size.toString() + "]");
               }
               catch (NoSuchResourceException f)
               {
                  Utility.printStackTrace(f);
               }
            }
         }
         catch (NoSuchMapException e)
         {
            out.println("<TR>");
            out.print("<TD COLSPAN=2 VALIGN=LEFT class=\"" + "" + "\"> ");
            out.println(translator.str("makeresourceform.error.noresformap", "No Resources for this map"));
            out.println("</TD></tr>");
         }

         out.println("</SELECT>");
         out.println("</TD>");
         out.println("</TR></table>");

         out.println("<br");
         out.println("<div class=\"isc-section-header\"></div>");
         out.println("<br");

         out.println("<table border=0><TR>");

         out.println("<td ALIGN=LEFT valign=top class=\"" + "" + "\"><table border=0>");
         // Sets Op to the literal Remove value and submits mainForm, which processRemove opened,
         // reaching doRemove.
         out.println("<TD ALIGN=LEFT class=\"" + "" + "\">"
                 + "<INPUT TYPE=button NAME=\"removeResource\" VALUE=\""
                 + button
                 + "\"" + " onclick=\"document.mainForm.elements['Op'].value='"
                 + REMOVE_RESOURCE_VALUE + "'; submit();"
                 + "\">");

         out.println("<TD ALIGN=LEFT>");
         out.println("<INPUT TYPE=button VALUE=\""
                 + translator.str("makeresourceform.cancel", CANCEL)
                 + "\""
                 + " onclick=\"document.mainForm.elements['Op'].value='"
                 + returnValue
                 + "'; submit();" + "\">");
         if (helpButtonRequired())
         {
            out.println("<TD class=\"" + "" + "\" align=center>");
            writeHelpButton(out, "../help/CHDCJIGE.html#xF203737515",
                    null, null, translator);
            out.print("</TD></tr>");
         }

         out.println("</table>");
         out.println("</td></TR>");
         out.println("</TABLE>");
     }


      // Written for every operation, closing the last open form and the page.
      out.println("</FORM></BODY></HTML>");
   }

   /**
    * Returns a description of this servlet.
    * @return the description
    */
   public String getServletInfo()
   {
      return "Resource Admin Servlet";
   }

   /**
    * Compares canonical paths, so ".." steps and symbolic links are resolved first. A separator is
    * appended to the base so that base "/res/map" does not accept "/res/mapother/x"; the base
    * directory itself is not counted as inside it.
    */
   private static boolean isInsideDirectory(File base, File file) throws IOException
   {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();

      if (!basePath.endsWith(File.separator))
         basePath = basePath + File.separator;

      return filePath.startsWith(basePath);
   }


   /**
    * Builds a script defining checkDuplicateMapName for the upload button, or returns an empty
    * string when the map is unknown or has no resources.
    */
   public String checkDuplicateMapNameScript(String mapname)
   {
      try
      {
         String resources[] = resbox.getResources(mapname);

         if ( ( resources == null )||( resources.length == 0 ) )
            return "";

         StringBuffer duplicateNameScript = new StringBuffer();

         duplicateNameScript.append("<script language=\"JavaScript\">").append("\n");

         int n = 0;

         // Only resources whose size lookup succeeds enter the mapNames array; n counts them and
         // becomes the loop bound in the script.
         for (int i = 0; i < resources.length; i++)
         {
            try
            {
                resbox.getFileSize(mapname, resources[i]);

                if ( n == 0 )
                   duplicateNameScript.append("  var mapNames = new Array(\"" + resources[i] + "\"");
                else
                   duplicateNameScript.append(", \"" + resources[i] + "\"");

                n++;
            }
            catch (NoSuchResourceException NSRE)
            {
               // resources without a size are left out of the list
            }
         }

         // When every size lookup failed, n is 0 and no array is declared, but the script loop
         // then runs zero times, so mapNames is never read.
         if ( n > 0 )
            duplicateNameScript.append(");").append("\n");

         duplicateNameScript.append("  function checkDuplicateMapName(name)").append("\n");
         duplicateNameScript.append("  {").append("\n");
         duplicateNameScript.append("     for(i = 0; i < " + n + "; i++)").append("\n");
         duplicateNameScript.append("     {").append("\n");
         // The match is a substring test on the chosen file's path, so "C:\\pics\\logo.gif"
         // matches the resource "logo.gif"; the first match asks the user, OK returns true and
         // Cancel returns false.
         duplicateNameScript.append("         if ( name.indexOf(mapNames[i]) != -1 )").append("\n");
         duplicateNameScript.append("           if ( confirm('Resource ' + mapNames[i] + " +
                 "' already exist for this map, do you want to replace it?') )").append("\n");
         duplicateNameScript.append("               return true;").append("\n");
         duplicateNameScript.append("            else").append("\n");
         duplicateNameScript.append("               return false;").append("\n");
         duplicateNameScript.append("     }").append("\n");
         duplicateNameScript.append("     return true;").append("\n");
         duplicateNameScript.append("  }").append("\n");
         duplicateNameScript.append("</script>").append("\n");

         return duplicateNameScript.toString();
      }
      catch(NoSuchMapException NSRE)
      {
         return "";
      }
   } // checkDuplicateMapNameScript

} // end of class Resources
