/*
 * Gathers per-entity options from the values of the repeated "operationtype" request parameter and
 * renders HTML message and error pages. getHandlerParameters runs three scanners: each keeps
 * operationtype values that start with its prefix, takes the rest of the value as an entity name,
 * and reads that entity's setting from a second parameter named by the entity name plus a tail
 * suffix. Each scanner creates its map only on the first match, so it returns null when the
 * request names no entity of that kind. errorMessage builds a whole page in order: the head from
 * writeErrorHeader (with the PNG script), the message block from showMessage, an optional
 * back-button form, and then it closes the writer.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet for the handler servlets: parses the handler request
 * parameters and writes message pages.
 */
public class NCOHandlerServlet extends NCOServlet
{
    /**
     * showMessage has a case for every constant, and each case picks a CSS class, an icon file and
     * translated alt text.
     */
    protected enum MessageType { ERROR, WARNING, INFORMATION, CONFIRM, SUCCESS } ;
	private NCWTranslatorFactory _tranFactory = 
		NCWTranslatorFactory.getInstance();

    /**Static variables to aid in parsing entity columns */
    /**The constant that prefixes the entity names */
    protected static String _DISPLAY_COLS = "displaycolumns.";
         
    /**
     * The prefix length serves twice: it checks that a name follows the prefix, and it is the
     * substring start that cuts the name out. For example, "displaycolumns.alarms" gives the
     * entity "alarms".
     */
    protected static int    _DISPLAY_COLS_LEN= _DISPLAY_COLS.length();
         
    /**
     * Appended to an entity name to name the parameter that holds its columns, so the entity
     * "alarms" reads "alarms.displaycolumns".
     */
    protected static String _DISPLAY_COLS_TAIL = ".displaycolumns";

    /**
     * This prefix and tail pair works like the display-columns pair: "entityrows.start.alarms"
     * names the entity, and its value is read from "alarms.entityrows.start".
     */
    protected static String _ENTITY_ROWS_START = "entityrows.start.";
         
    protected static int _ENTITY_ROWS_START_LEN= _ENTITY_ROWS_START.length();

    protected static String _ENTITY_ROWS_START_TAIL = ".entityrows.start";

    /**
     * The end-row pair works the same way: "entityrows.end.alarms" is read from
     * "alarms.entityrows.end".
     */
    protected static String _ENTITY_ROWS_END = "entityrows.end.";
         
    protected static int _ENTITY_ROWS_END_LEN= _ENTITY_ROWS_END.length();

    protected static String _ENTITY_ROWS_END_TAIL = ".entityrows.end";
    /**
     * pack initialization parameters into a NCOHandlerParameters object
     * to save passing of redundant parameters
     * @param req Servlet Request object
     * @return NCOHandlerParameters parameter object
     */
    protected NCOHandlerParameters getHandlerParameters(
            HttpServletRequest req) throws IOException
            {
        // Any of the three maps may be null when the request names no entity of that kind, so
        // consumers of these parameters must allow for null.
        NCOHandlerParameters parameters = new NCOHandlerParameters();
        
        parameters.setColumnsParameters(getEntityColumns(req));
        
        parameters.setStartRowsParameters(getEntityStartRows(req));

        parameters.setEndRowsParameters(getEntityEndRows(req));
        
        return parameters;
            }
  
    /**
     * Get the end row per entity that the client has requested.
     * @param req related Servlet Request object
     * @exception IOException returns IO Exception object if io error occurs
     */
    protected java.util.Map getEntityEndRows(HttpServletRequest req)
                             throws IOException
    {
        // Only values that start with the end-row prefix and have at least one character after it
        // count; a bare "entityrows.end." is skipped.
        String[] params = req.getParameterValues("operationtype");
        java.util.Map entityEndRows = null;
        String entityName = null;
        List columnValues = new ArrayList();           
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] != null)
                {
                    if ((params[i].startsWith(_ENTITY_ROWS_END) && 
                         (params[i].length() > _ENTITY_ROWS_END_LEN)))
                    {
                        // The map is created only on the first match, so a null return means no
                        // entity asked for an end row.
                        if (entityEndRows == null)
                           entityEndRows = new HashMap();
                        entityName = params[i].substring(_ENTITY_ROWS_END_LEN);
                        // If an entity is named twice, its entry is written again with the same
                        // looked-up value.
                        addEntityEndRow(req, entityEndRows, entityName);
                    }
                }
            }
        }
       return entityEndRows;
    }
     
    /**
     * Add the end row requested for an entity to the map. A value that
     * is not a number is stored as -1.
     * @param req related Servlet Request object
     * @param entityEndRows map of entity names to end rows
     * @param entityName Entity name
     * @exception IOException returns IO Exception object if io error occurs
     */    
    private void addEntityEndRow(HttpServletRequest req,
                                 java.util.Map entityEndRows,
                                 String entityName) throws IOException
    {
        // getParameter gives only the first value if the tail parameter is repeated.
        String param = req.getParameter(entityName + 
                                        _ENTITY_ROWS_END_TAIL);
        Integer   endPoint = null;
        
        // A missing or empty value leaves the entity out of the map, while a value that is not a
        // number stores -1, so callers can tell "not given" apart from "not a number".
        if ((param == null) || (param.length() == 0))
          return;
        else
         {
           try
            {
              // Parses as a signed decimal integer: "20" becomes 20, while "abc" or " 20" (with a
              // space) throws and becomes -1.
              endPoint = new Integer(param);
            }
          catch(NumberFormatException NFE)
            {
              endPoint = new Integer(-1);
            }
         entityEndRows.put(entityName,endPoint);
        }
    }

    /**
     * Get the start row per entity that the client has requested.
     * @param req related Servlet Request object
     * @exception IOException returns IO Exception object if io error occurs
     */
    protected java.util.Map getEntityStartRows(HttpServletRequest req)
                             throws IOException
    {
        // Same scan as getEntityEndRows, but for the start-row prefix.
        String[] params = req.getParameterValues("operationtype");
        java.util.Map entityStartRows = null;
        String entityName = null;
        List columnValues = new ArrayList();           
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] != null)
                {
                    if ((params[i].startsWith(_ENTITY_ROWS_START) && 
                         (params[i].length() > _ENTITY_ROWS_START_LEN)))
                    {
                        if (entityStartRows == null)
                           entityStartRows = new HashMap();
                        entityName = params[i].substring(_ENTITY_ROWS_START_LEN);
                        addEntityStartRow(req, entityStartRows, entityName);
                    }
                }
            }
        }
       return entityStartRows;
    }
     
    /**
     * Add the start row requested for an entity to the map. A value that
     * is not a number is stored as -1.
     * @param req related Servlet Request object
     * @param entityStartRows map of entity names to start rows
     * @param entityName Entity name
     * @exception IOException returns IO Exception object if io error occurs
     */    
    private void addEntityStartRow(HttpServletRequest req,
                                   java.util.Map entityStartRows,
                                   String entityName) throws IOException
    {
        String param = req.getParameter(entityName + 
                                        _ENTITY_ROWS_START_TAIL);
        Integer startPoint = null;
        
        // As for end rows, an absent or empty value adds no entry, and only a value that is not a
        // number is stored as -1.
        if ((param == null) || (param.length() == 0))
          return;
        else
         {
           try
            {
              startPoint = new Integer(param);
            }
          catch(NumberFormatException NFE)
            {
              startPoint = new Integer(-1);
            }
         entityStartRows.put(entityName,startPoint);
        }
     }
    /**
     * Get the number of displayable columns per entity that the client has 
     * set displayable.
     * @param req related Servlet Request object
     * @exception IOException returns IO Exception object if io error occurs
     */
    protected java.util.Map getEntityColumns(HttpServletRequest req)
                             throws IOException
    {
        // Same scan as the row methods, but for the display-columns prefix; the entries hold int
        // arrays rather than Integers.
        String[] params = req.getParameterValues("operationtype");
        java.util.Map columnEntities = null;
        String entityName = null;
        List columnValues = new ArrayList();           
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] != null)
                {
                    if ((params[i].startsWith(_DISPLAY_COLS) && 
                         (params[i].length() > _DISPLAY_COLS_LEN)))
                    {
                        if (columnEntities == null)
                           columnEntities = new HashMap();
                        entityName = params[i].substring(_DISPLAY_COLS_LEN);
                        addEntityColumns(req, columnEntities, entityName);
                    }
                }
            }
        }
       return columnEntities;
    }
     
    /**
     * Add the display columns requested for an entity to the map.
     * @param req related Servlet Request object
     * @param columnEntities map of entity names to column arrays
     * @param entityName Entity name
     * @exception IOException returns IO Exception object if io error occurs
     */    
    private void addEntityColumns(HttpServletRequest req,
                                   java.util.Map columnEntities,
                                   String entityName) throws IOException
    {
        // Reads every value of "<entity>.displaycolumns", because the columns may arrive as
        // repeated parameters, comma lists, or both.
        String[] params = req.getParameterValues(entityName + 
                                                 _DISPLAY_COLS_TAIL);
        int[] columns = null;
        
        if ((params == null) || (params.length == 0))
          return;
        else
         {
           try
            {
              // One value that is not a number anywhere among the entity's values drops all of its
              // columns: the stack trace is printed and no entry is added.
              columns = getEntityColumns(params);
            }
          catch(NumberFormatException NFE)
            {
              Utility.printStackTrace(NFE);
              return;
            }
         columnEntities.put(entityName,columns);
        }
     }
    /**
     * Convert the column parameter values, each a number or a
     * comma-delimited list of numbers, to an array; values below 1
     * become 1.
     * @param columnStringValues column parameter values
     * @exception NumberFormatException if a value is not a number
     */
    private int[] getEntityColumns(String[] columnStringValues) throws NumberFormatException
    {
        // Starts with one slot per parameter value, and the array grows when a value expands into
        // a comma list; count is the next free slot.
        int size = columnStringValues.length;
        int[] intValues = new int[size];
        StringTokenizer tokens = null;

        int value = 0;

        int index = -1;
        int count = 0;
        int fallBack = 0;
        for (int i = 0; i < size; i++)
        {
             // When every slot is used, grows the array to hold the values still unread. For
             // {"1,2","3"}: the list fills both slots, and then for i=1 the array grows to
             // 2+(2-1)=3.
             if (count == intValues.length)
             {
                 int[] newIntValues = new int[count + (size - i)];
                 System.arraycopy(intValues, 0, newIntValues, 0, 
                                  intValues.length);
                 intValues = newIntValues;
             }
             
             // See if we have multiple comma-delimited values
             if ((index = columnStringValues[i].indexOf(",")) == -1)
             {
                 // No commas, one value
                  value = (Integer.parseInt(columnStringValues[i]));
                  // A value of zero or below is stored as 1, so "0" or "-3" both become column 1.
                  intValues[count++] = ((value > 0) ? value : 1);
                  continue;
             }
             
             // We have multiple values
             tokens  = new StringTokenizer(columnStringValues[i], ",");
             // countTokens is called before any nextToken, so it counts every element of the list.
             // For {"3","1,2,0"}: after "3" count is 1, the list has 3 tokens, and 2 < 1+3, so the
             // array grows to 4.
             if (intValues.length < count + tokens.countTokens())
             {
                 int[] newIntValues = new int[count + tokens.countTokens()];
                 System.arraycopy(intValues, 0, newIntValues, 0, 
                                  intValues.length);
                 intValues = newIntValues;
             }
             while (tokens.hasMoreTokens())
             {
                  // StringTokenizer skips empty tokens, so "1,,2" yields two values. A token with
                  // spaces, such as " 2", makes parseInt throw, and the exception reaches
                  // addEntityColumns.
                  value = Integer.parseInt(tokens.nextToken());
                   intValues[count++] = ((value > 0) ? value : 1);
             }
         }
       return intValues;
    }

    protected void showMessage(HttpServletRequest req,
                               PrintWriter out, 
                               MessageType type,
                               String heading,
                               String message) throws ServletException, IOException
    {

		// Alt texts come from the "ncoservlet" translator for the request's locale.
		Locale locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale,
				"ncoservlet");

        String cssClass = null;
        String icon     = null;
        String altMessage = null;
        // CONFIRM has no icon of its own and reuses the unknown-status icon, with the "confirm"
        // CSS class.
        switch (type)
        {
            case ERROR:
		  		cssClass = "critical";
	            icon = "statusCritical.png";
		        altMessage = translator.str("alt.message.critical","Critical");
                break;
            case WARNING:
		 		cssClass = "warning";
	            icon = "statusWarning.png";
		        altMessage = translator.str("alt.message.warning","Warning");
                break;
            case INFORMATION:
				cssClass = "info";
	            icon = "statusInformation.png";
		        altMessage = translator.str("alt.message.information","Information");
                break;
            case CONFIRM:
	            cssClass = "confirm";
		        icon = "statusUnknown.png";
	            altMessage = translator.str("alt.message.confirm","Confirm");
                break;
            case SUCCESS:
	    	  	cssClass = "validation";
	            icon = "statusSuccess.png";
		        altMessage = translator.str("alt.message.success","Success");
                break;
        }

        // Output layout: an outer div with id "message" holds a one-row table. The first cell is
        // the icon, at 1% width; the second is a nested table with the heading and description
        // rows.
        out.println("<div id=\"message\">");
        out.println("<div class=\"" + cssClass + "\">");
        out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("<tr>");
        // The icon path starts from the context path, so it resolves under whatever path the web
        // application is deployed at.
        out.println("<td width=\"1%\" valign=\"top\" ><img src=\"" + req.getContextPath()
                    + "/styles/images/messages/" + icon + "\" alt=\"" + altMessage + "\" width=\"30\" height=\"30\"></td>");
        out.println("<td><table class=\"message-container\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");	
		// The heading and message rows are each left out when null or empty, so a call with both
		// empty shows only the icon.
		if ((heading != null) && (!"".equals(heading))) {
			out.println("<tr>");
			out.println("<td class=\"message-id\">" + heading + "</td>");
			out.println("</tr>");
		}
		if ((message != null) && (!"".equals(message))) {
			out.println("<tr>");
			out.println("<td class=\"message-description\">" + message + "</td>");
			out.println("</tr>");
		}
		out.println("</table></td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</div>");
        out.println("</div>");
    }
    
    
    public void errorMessage(HttpServletRequest req,
					          HttpServletResponse res,
							    String heading,
							    String message,
							    boolean backButtonRequired,
							    String pageAction,
							    String errorReturnValue) 
	     throws ServletException, IOException
    {
		// The content type is set before getWriter so that the writer encodes in UTF-8.
		res.setContentType("text/html; charset=utf-8");
      	PrintWriter  out = res.getWriter();

        // The heading is also the page title; section is null, so no " - " separator is written.
        writeErrorHeader(req,out,heading,null);
        
		showMessage(req,out,MessageType.ERROR,heading,message);

        // pageAction is printed as given, right before the button; the closing FORM tag below
        // expects it to have opened a form. The submit button is named "Op" with errorReturnValue
        // as its value.
        if(backButtonRequired){
			out.println(pageAction);
			out.print("<CENTER>");
			out.println("<TABLE>");
			out.println("<TR><TD ALIGN=CENTER>");
			out.println("<INPUT TYPE=submit VALUE=\""+errorReturnValue+"\" NAME=\"Op\">");
			out.println("</TD></TR>");
			out.println("</TABLE>");
			out.print("</CENTER>");
			out.println("</FORM>");
        }

		// Closing the writer ends the response, so callers must write nothing after errorMessage.
		out.println("</BODY></HTML>");
		out.close();

	}
    
    private void writeErrorHeader(HttpServletRequest req,PrintWriter out,String title,String section)
    {
		Locale locale = I18NLocale.getLocale(req);

        // The lang and dir attributes come from the request locale, so a right-to-left locale gets
        // a right-to-left page.
        out.print("<HTML lang=\"" + Utility.getLang(locale) +
			"\" dir=\"" + Utility.getPageOrientation(locale) + "\"><head>");
        
	    out.print("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        out.print("<TITLE>");
        // The title becomes "title - section", either part alone, or empty when both are null.
        if (title != null){
        	    out.print(title);
        	    if (section != null){
        	       out.print(" - ");
        	    }
        }
        if (section != null){
            out.print(section);
        }
        out.println("</TITLE>");
        
        // Both stylesheet constants are inherited, since this class does not declare them.
        out.println("<link rel=stylesheet TYPE=\""+
        			   "text/css"+
        			   "\" href=\""+
        			   NCW_STYLESHEET+
        			   "\" title=\"Default\">");
        
        out.println("<link rel=stylesheet TYPE=\""+
				   "text/css"+
				   "\" href=\""+
				   NCW_MESSAGES_STYLESHEET+
				   "\" title=\"Default\">");

        // The script goes inside head, before the body opens, so its onload hook is attached
        // before the images load.
        writeErrorPageScript(out);
        out.println("</head>");
        
        out.println("<body>");

    }
    

    /**
     * The script is wrapped in an Internet Explorer conditional comment, so only versions below 7
     * run it. It swaps each PNG image for a span that draws the image through the AlphaImageLoader
     * filter, so transparency shows. It keeps the image's id, class, title (or alt as the title),
     * size and alignment.
     */
    private void writeErrorPageScript(PrintWriter out)
    {
		out.println("<!-- PNG Fix for Pre IE 7 -->");
		out.println("<!--[if lt IE 7]>");
		out.println("<script language=\"JavaScript\">");
		out.println("function correctPNG() // correctly handle PNG transparency in Win IE 5.5 & 6.");
		out.println("{");
		out.println("var arVersion = navigator.appVersion.split(\"MSIE\")");
		out.println("var version = parseFloat(arVersion[1])");
		out.println("if ((version >= 5.5) && (document.body.filters)) ");
		out.println("{");
		out.println("for(var i=0; i<document.images.length; i++)");
		out.println("{");
		out.println("var img = document.images[i]");
		out.println("var imgName = img.src.toUpperCase()");
		out.println("if (imgName.substring(imgName.length-3, imgName.length) == \"PNG\")");
		out.println("{");
		out.println("var imgID = (img.id) ? \"id='\" + img.id + \"' \" : \"\"");
		out.println("var imgClass = (img.className) ? \"class='\" + img.className + \"' \" : \"\"");
		out.println("var imgTitle = (img.title) ? \"title='\" + img.title + \"' \" : \"title='\" + img.alt + \"' \"");
		out.println("var imgStyle = \"display:inline-block;\" + img.style.cssText ");
		out.println("if (img.align == \"left\") imgStyle = \"float:left;\" + imgStyle");
		out.println("if (img.align == \"right\") imgStyle = \"float:right;\" + imgStyle");
		out.println("if (img.parentElement.href) imgStyle = \"cursor:hand;\" + imgStyle");
		out.println("var strNewHTML = \"<span \" + imgID + imgClass + imgTitle");
		out.println("+ \" style=\\\"\" + \"width:\" + img.width + \"px; height:\" + img.height + \"px;\" + imgStyle + \";\"");
		out.println("+ \"filter:progid:DXImageTransform.Microsoft.AlphaImageLoader\"");
		out.println(" + \"(src=\\'\" + img.src + \"\\', sizingMethod='scale');\\\"></span>\" ");
		out.println("img.outerHTML = strNewHTML");
		// Setting outerHTML removes the image from document.images, which shifts the later images
		// down one place. Stepping i back keeps the loop from skipping the next image.
		out.println("i = i-1");
		out.println("}");
		out.println("}");
		out.println("}    ");
		out.println("}");
		out.println("window.attachEvent(\"onload\", correctPNG);");
		out.println("</script>");
		out.println("<![endif]-->");
    }
}
