/*
 * Serves an admin page that builds filtered entities, one for each unique value of a chosen column
 * in alerts.status on a chosen data source, and can lay them out on a new map. A GET, or a POST
 * whose Op matches no button label, draws the form through doLoadPage, printPage and
 * printTableForm. A POST with no Op (the unnamed Submit button) runs doCreateEntities. That method
 * checks the data source, then calls createEntities to query values, clean and check names, build
 * filters with getFilterText and add entities. It may then call createMap to place the added names
 * on a grid map, and writes a result page listing failures and successes.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWOSUtils;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWConversion;
import com.velvedex.ncw.datasource.config.NCWConversionKey;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.MapDataException;
import com.velvedex.wave.map.MapExistsException;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.ViewBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*	Generate entities from an objectserver field
*/

public class EntityGenerator extends NCOAdminServlet
{



	/**
	 * Fallback label for the entities button. The same translator key and fallback are used when
	 * the button is drawn and when doPost compares the posted Op, so both must stay in step.
	 */
	private String		_entityPage     = "Configure Entities";

	/**
	 * Fallback label for the maps button. Like _entityPage, it is used both when drawing the
	 * button and when matching Op in doPost.
	 */
	private String		_mapPage        = "Configure Maps";

	/**
	 * Fallback label for the Back button on the result page. doPost has no branch for it, so its
	 * Op falls through to doLoadPage and the empty form is drawn again.
	 */
	private String		_thisPage       = "Back";

	/**
	 * MessageFormat pattern in which {0} is replaced by the chosen field name; createEntities uses
	 * it when the WHERE box is empty.
	 */
	private static String	_sql            = "select {0} from alerts.status;";

	/**
	 * MessageFormat pattern with {0} for the field and {1} for the text of the WHERE box, used
	 * when that text is not empty.
	 */
	private static String	_sqlWhere       = "select {0} from alerts.status where {1};";

	// unique form and element names
	private static final String FORM_NAME       = "generate_form";

	/**
	 * FORM_NAME, SELECT_ONE_NAME and SELECT_TWO_ID are passed to getDataSourceSwapScript and match
	 * the form name, the OSNAME select and the selectField id written in printPage and
	 * printTableForm.
	 */
	private static final String SELECT_ONE_NAME = "OSNAME";

	private static final String SELECT_TWO_NAME = "field";

	private static final String SELECT_TWO_ID   = "selectField";

	// unique page action
	private static final String _pageAction     = "<FORM action=./EntityGenerator METHOD=POST>";
	/**
	 * One translator factory shared by all requests; each method asks it for a translator that
	 * fits the request locale and a named bundle.
	 */
	private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();


	/**
	 * Runs the base-class init first, then registers this page's form action and the error return
	 * label with the base class.
	 */
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );

		// build the list of page actions performed by this class
		super.registerAction( _pageAction );
		super.registerErrorValue( errorReturnValue );
	}


	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		// The encoding is set before any parameter is read so that non-ASCII form values are
		// decoded as UTF-8.
		req.setCharacterEncoding("UTF-8");
		setNoCache(res);


		// If the session or admin check fails, the method returns at once and writes nothing more.
		if (!isValidAdmin(req, res))
			return;


		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "entitygenerator");

		// check which button was pressed
		String value = req.getParameter( "Op" );
		// Op is posted only by the named buttons. The Submit button has no name, so pressing it
		// sends no Op and reaches doCreateEntities below.
		if ( value != null )
		{
			// returnValue comes from the base class and is matched before the translated button
			// labels.
			if ( value.equals( returnValue ) )
			{
				gotoAdminMenuURL( req, res );
				return;
			}
			else if (value.equals(translator.str("entitygenerator.button.configureentities", _entityPage))) {
				res.sendRedirect(req.getContextPath() + "/Admin/Entities/");
				return;
			}
			else if (value.equals(translator.str("entitygenerator.button.configuremaps", _mapPage))) {
				res.sendRedirect(req.getContextPath() + "/Admin/Maps/");
				return;
			}
			else
			{ // default to a page load.
				// Any other Op, such as the Back button on the result page, draws the form again.
				doLoadPage( req, res );
			}
		}
		else
		{
			doCreateEntities( req, res );
		}

	}


	// cover _GET from client, page layout and submit button
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		// Same start as doPost, UTF-8 decoding and no-cache headers, followed only by drawing the
		// form.
		req.setCharacterEncoding("UTF-8");
		setNoCache(res);

		if (!isValidAdmin(req, res))
			return;

		doLoadPage( req, res );
	}


	private void printPage( HttpServletRequest req, PrintWriter out )
	{
		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "entitygenerator");

		// The swap script is built from the form and select identifiers so that changing the
		// OSNAME select can run swapOptions() on the field list.
		String script = NCOAdminServlet.getDataSourceSwapScript(FORM_NAME, SELECT_ONE_NAME,
			SELECT_TWO_NAME, SELECT_TWO_ID, req);

		// The script is passed to pageHeading so that it is defined before the form that calls it.
		pageHeading(req, out,
			translator.str("pageheading.entitygenerator", "Entity Generator"),
			null,
			script);

		// print description
		out.println("<table border=0 width=100%><tr><td>");
		out.println("<p class=\"text-description\">");
		out.println(
			translator.str("printtableform.uniqueentities", "Use this form to generate unique entities based on a field in the ObjectServer."));
		out.println(
			translator.str("printtableform.uniqueentity", "A unique entity is generated for each unique field value."));
		out.println(
			translator.str("printtableform.generatedentities", "The generated entities are filtered entities in the following format:"));
		out.println("</p>");
		// The example text is kept HTML-escaped (&lt; &gt;) because it is printed directly into
		// the page.
		out.println("<p class=\"text-description\" align=\"center\">"
			+ translator.str("printtableform.example", "'&lt;fieldname&gt; = &lt;unique value&gt; and (where clause)', eg) Node like 'machine' and Severity>3") + "</p>");
		out.println("</td></tr></table>");
		// The form has no action, so it posts back to this servlet's URL; its name must equal
		// FORM_NAME for the swap script.
		out.println( "<form name=\"generate_form\" method=\"post\">" );
		out.println( "<input type=\"hidden\" name=\"test\" value=\"default\" >" );

		// table of generate components

		out.println("<table border=0 width=100%><tr><td>");
		out.println("<p class=\"isc-section-header\">");
		out.println(
			translator.str("printtableform.generationparameters", "Entity Generation Parameters"));
		out.println("</p>");
		out.println("</td></tr></table>");

		// The inputs written by printTableForm become the request parameters that createEntities
		// and createMap read.
		printTableForm(req, out );
		out.println( "</form>" );
		out.println( "</body>" );
		out.println( "</html>" );

	}    // printPage



	/**
	 * Writes the inputs (OSNAME, FIELD, WHERE, ADDWHERE, VIEW, GROUP, the metric fields, PREFIX)
	 * and then the map options and buttons. Parameter names here must match the getParameter calls
	 * in createEntities and createMap.
	 */
	private void printTableForm(HttpServletRequest req, PrintWriter out )
	{

		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "entitygenerator");

		out.println( "<TABLE BORDER=0 class=\"\" cellpadding=1 cellspacing=4>" );

		// list of objectservers
		out.println( "<TR><TD class=\"\" align=left><label for=\"printtableform_objectserver\" >" + translator.str("printtableform.objectserver", "ObjectServer:") + "</label></TD>" );
		out.println( "<TD class=\"\">" );
		// Changing this select calls swapOptions(), which getDataSourceSwapScript defines in the
		// page heading.
		out.println( "<SELECT SIZE=\"1\" NAME=\"OSNAME\" id=\"printtableform_objectserver\" onChange=\"swapOptions();\">" );

		Collection 		osNames;
		String     		osName;
		int        		j             = 1;
		osNames = NCWDataSourceFactory.getInstance().getDataSourceNames();
		Iterator  it = osNames.iterator();
		while ( it.hasNext() ) {
			osName = (String)it.next();
			// The option whose name equals the factory's default data source is marked SELECTED,
			// so the first load lines up with the field list below, which is read from that same
			// default source.
			if ( osName.equals(NCWDataSourceFactory.getInstance().getDefaultDataSource().getName()) ) {
				out.println( "<OPTION VALUE=\"" + osName + "\" SELECTED>" + osName );
			}
			else
			{
				out.println( "<OPTION VALUE=\"" + osName + "\">" + osName );
			}
			j++;
		}
		out.println( "</SELECT></td></tr>" );

		// list of unique ObjectServer fields
		out.println("<TR><TD class=\"\" align=left><label for=\"selectField\" >" + translator.str("printtableform.field", "Field:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT SIZE=\"1\" NAME=\"FIELD\" ID=\"selectField\">" );

		NCWDataSource objserv = null;
		try
		{
			// The field list is always filled from the default data source, whatever OSNAME option
			// is picked later; switching sources is left to the swap script.
			objserv = NCWDataSourceFactory.getInstance().getDefaultDataSource();
			String allfields[];

			NCWTableReference tableRef = new NCWTableReference( "alerts", "status" );
			allfields = ((NCWRelationalDataSource)objserv).getFieldNames( tableRef );
			// Names are sorted for the request locale before they are listed.
			allfields = Utility.sortStringArray(allfields, I18NLocale.getLocale(req));
			for ( int i = 0; i < allfields.length; i++ )
			{
				out.println( "<OPTION VALUE=\"" + allfields[i] + "\">" + allfields[i] );
			}
		}
		catch ( Exception e )
		{
			Utility.printStackTrace( e );
		}
		out.println( "</SELECT></TD></TR>" );

		// additional where clause
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_where\" >" + translator.str("printtableform.where", "Where:") + "</label></TD>");
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"WHERE\" id=\"printtableform_where\" VALUE=\"\"></TR>" );
		
		// option for adding the where clause to the entity filter
		out.println("<TR>");
		out.println( "<td>&nbsp;</td>" +
			"<TD ALIGN=left class=\"\"><INPUT NAME=\"ADDWHERE\" id=\"printtableform_addwhereclause\" SELECTED TYPE= \"checkbox\" class=\"checkbox\" VALUE=\"true\">" );
		out.println("<label for=\"printtableform_addwhereclause\" >" + translator.str("printtableform.addwhereclause", "Add Where clause to entity filter") + "</label></TD></tr>" );
		
		// list of views
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_view\" >" + translator.str("printtableform.view", "View:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT NAME=VIEW id=\"printtableform_view\" >" );

		// include the default view
		out.println( "<OPTION VALUE=default SELECTED>" );
		out.println( "&lt;"  + translator.str("entitygenerator.views.default", "default") + "&gt;");

		ViewBox  viewbox = ViewBox.getInstance();
		String[] views;
		views = Utility.sortStringArray(viewbox.getViews(), I18NLocale.getLocale(req));
		if ( views != null )
		{
			for ( int n = 0; n < views.length; n++ )
			{
				String  name;
				name = views[n];

				out.println( "<OPTION VALUE=" + name + ">" + name );
			}
		}

		out.println( "</SELECT></TD></TR>" );
		// entity group name
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_entitygroup\" >" + translator.str("printtableform.entitygroup", "Entity group:") + "</label></TD>");
		// The group box uses the required style; createEntities stops with an error page when
		// Utility.validateNameString rejects the posted GROUP.
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-required\" NAME=\"GROUP\" id=\"printtableform_entitygroup\" VALUE=\"\"></TR>" );
		
		// objserv is still null here if the default data source lookup above threw. In that case
		// the metric field select comes out empty, because the cast and call inside
		// writeMetricComponents throw and the exception is caught there.
		writeMetricComponents(out, objserv, translator);		

		// entity name prefix
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_nameprefix\" >" + translator.str("printtableform.nameprefix", "Name prefix:") + "</label></TD>");
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"PREFIX\" id=\"printtableform_nameprefix\" VALUE=\"\"></TR>" );


		out.println( "</TR></TD></TABLE>" );
		
		// The map options are drawn as a separate table after the entity inputs, but inside the
		// same form, so they post together.
		writeMapOptionTable(out, translator);
		
		out.println("<div class=\"isc-section-header\"></div><br>");
		// print generate and cancel buttons
		printButtons(req, out, translator );
	}
	
	/** Creates and sets up the table with "Map Option" values.
	 */
	protected void writeMapOptionTable(PrintWriter out, NCWTranslator translator){
		
		// map table form of generate components
		out.println("<table border=0 width=100%><tr><td>");		
		out.println("<P class=\"isc-section-header\">");
		out.println(
			translator.str("printtableform.mapoption", "Map Options"));
		out.println("</P>");		
		out.println("</td></tr>");
		out.println("<tr><td class=\"text-description\">");
		out.println(translator.str("optionmap.simplemapcanbecreated", "Use the options below to create a simple map containing generated entities."));
		out.println("</td></tr></table>");
		
		// list of map values						
		out.println( "<TABLE BORDER=0 cellpadding=1 cellspacing=4 class=\"\">");
		// create map fields
		out.println("<TR>");
		out.println( "<TD>&nbsp</TD>" +
			"<TD ALIGN=left class=\"\"><INPUT NAME=\"CREATEMAP\" id=\"printtableform_createmap\" TYPE= \"checkbox\" class=\"checkbox\" VALUE=\"true\">" );
		out.println("<label for=\"printtableform_createmap\" >" + translator.str("printtableform.createmap", "Create map") + "</label></TD></tr>" );
		
		// map name
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_mapname\" >" + translator.str("printtableform.mapname", "Map name:") + "</label></TD>");
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"MAP\" id=\"printtableform_mapname\" VALUE=\"\"></TR>" );

		// map label
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_maptitle\" >" + translator.str("printtableform.maptitle", "Map title:") + "</label></TD>");
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"MAPTITLE\" id=\"printtableform_maptitle\" VALUE=\"\"></TD></TR>" );
				
		// number of columns
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_numberofcolumns\" >" + translator.str("printtableform.numberofcolumns", "Number of Columns:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT NAME=COLUMNS id=\"printtableform_numberofcolumns\" >" );
		int 	i = 0;
		// Offers 1 to 99 columns with 10 preselected, so a parsed value is never zero when it
		// comes from this form.
		for ( i = 1; i < 100; i++ )
		{
			if (i == 10)
			{
				out.println( "<OPTION VALUE=" + i + " SELECTED>" + i );
			}
			else
			{		
				out.println( "<OPTION VALUE=" + i + ">" + i );
			}
		}
		out.println( "</SELECT></TD></TR>" );
				
		// entity width
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_mapelementwidth\" >" + translator.str("printtableform.mapelementwidth", "Element width:") + "</label></TD>");
		// The form offers 100 by 25, while createMap falls back to 75 by 25 when either value
		// fails to parse as an integer.
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"ENTITYWIDTH\" id=\"printtableform_mapelementwidth\" VALUE=\"100\"></TR>" );
		
		// entity height
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_mapelementheight\" >" + translator.str("printtableform.mapelementheight", "Element height:") + "</label></TD>");
		out.println( "<TD class=\"\"><INPUT TYPE=text class=\"textfield-default\" NAME=\"ENTITYHEIGHT\" id=\"printtableform_mapelementheight\" VALUE=\"25\"></TR>" );

		// entity type
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_mapelementtype\" >" + translator.str("printtableform.mapelementtype", "Element type:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT NAME=BUTTONTYPE id=\"printtableform_mapelementtype\" >" );
		// These option values are posted as BUTTONTYPE; createMap writes the short element form
		// only for "button" and the long monitor form for any other value.
		out.println( "<OPTION VALUE=button>" + translator.str("select.option.buttontype.button", "button"));
		out.println( "<OPTION VALUE=monitor>" + translator.str("select.option.buttontype.monitor", "monitor"));
		out.println( "</SELECT></TD></TR>" );
		// action
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_mapactiontype\" >" + translator.str("printtableform.mapactiontype", "Action type:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT NAME=ENTITYACTION id=\"printtableform_mapactiontype\" >" );
		// include the default action value
		out.println( "<OPTION VALUE=none>" );
		out.println( "&lt;"  + translator.str("entitygenerator.actiontype.none", "none") + "&gt;");
		out.println( "<OPTION VALUE=ael SELECTED>" + translator.str("select.option.action.ael", "Active Event List"));
		out.println( "<OPTION VALUE=lel>" + translator.str("select.option.action.lel", "Lightweight Event List") );
		out.println( "<OPTION VALUE=table>" + translator.str("select.option.action.table", "TableView")+ "" );
		out.println( "</SELECT></TD></TR>" );
		// legend
		out.println("<TR><TD class=\"\" align=left><label for=\"printtableform_maplegend\" >" + translator.str("printtableform.maplegend", "Legend:") + "</label></TD>");
		out.println( "<TD class=\"\"><SELECT NAME=LEGEND id=\"printtableform_maplegend\" >" );
		out.println( "<OPTION VALUE=none>" + translator.str("select.option.legend.none", "&lt;none&gt;"));
		out.println( "<OPTION VALUE=Label SELECTED>" + translator.str("select.option.legend.label", "Label") );
		out.println( "<OPTION VALUE=Count>" + translator.str("select.option.legend.count", "Count"));
		out.println( "</SELECT></TD></TR>" );

		out.println( "</TABLE>" );

	}
	/**
	 * Draws Submit, the two admin-page buttons, an optional help button and an optional return
	 * button. The help and return buttons depend on base-class flags.
	 */
	private void printButtons(HttpServletRequest req, PrintWriter out, NCWTranslator translator )
	{
		// generate and return buttons
		out.println( "<table>" );
		out.println( "<tr>" );
		// generate button
		out.println( "<td align=\"left\">" );
		// The Submit input carries no name attribute, so it posts no Op and doPost sends the
		// request to doCreateEntities.
		out.println( "<input type=\"submit\" value=\"" + translator.str("entitygenerator.button.submit", "Submit") + "\"" );
		out.println( "</td>" );
		// goto enties admin page
		out.println( "<td align=\"left\">" );
		// Named Op, so doPost redirects to the entities admin page when the posted value equals
		// this translated label.
		out.println( "<input type=\"submit\" value=\"" + translator.str("entitygenerator.button.configureentities", _entityPage) + "\" name=\"Op\">" );
		out.println( "</td>" );
		// goto maps admin page
		out.println( "<td align=\"left\">" );
		out.println( "<input type=\"submit\" value=\"" + translator.str("entitygenerator.button.configuremaps", _mapPage) + "\" name=\"Op\">" );
		out.println( "</td>" );

		if ( helpButtonRequired() )
		{
			out.println( "<td align=\"left\">" );
			writeHelpButton( out, req.getContextPath() + "/help/BABDFFGB.html", null, "style=\"width:100%\"", translator);
		}

		out.println( "</tr>" );
		if ( returnButtonRequired() )
		{
			out.println( "<br>" );
			out.println( "<tr><td align=\"left\" colspan=\"4\">" );
			writeReturnButton( out );
			out.println( "</td></tr>" );
		}

		out.println( "</table>" );
	}



	/*
	* Derived servlet classes may override printSecondaryButtons to print the
	* menu, help, config, and back buttons.
	*/
	protected void printSecondaryButtons( HttpServletRequest req, PrintWriter out )
	{
		// This overload always uses the fixed locale en_US rather than the request locale;
		// doCreateEntities calls the three-argument form with the request locale instead.
		Locale locale = new Locale("en","us");
		printSecondaryButtons(req, out, locale);
	}

	protected void printSecondaryButtons( HttpServletRequest req, PrintWriter out, Locale locale )
	{
		// The buttons drawn here use the same keys and fallbacks that doPost matches against Op.
		NCWTranslator translator = _tranFactory.getTranslator(locale, "entitygenerator");

		out.println( "<table>" );
		out.println( "<tr>" );

		// back button
		out.println( "<td>" );
		// The Back button posts its translated label as Op, which matches no branch in doPost and
		// so draws the form again.
		out.println( "<input type=\"submit\" value=\"" + translator.str("thispage.back", _thisPage) + "\" name=\"Op\" style=\"width:100%\" >" );
		out.println( "</td>" );

		if ( returnButtonRequired() )
		{
			out.println( "<td>" );
			writeReturnButton( out );
			out.println( "</td>" );
		}

		// goto enties admin page
		out.println( "<td>" );
		out.println( "<input type=\"submit\" value=\"" + translator.str("entitygenerator.button.configureentities", _entityPage) + "\" name=\"Op\">" );
		out.println( "</td>" );
		// goto maps admin page
		out.println( "<td>" );
		out.println( "<input type=\"submit\" value=\"" + translator.str("entitygenerator.button.configuremaps", _mapPage) + "\" name=\"Op\">" );
		out.println( "</td>" );

		if ( helpButtonRequired() )
		{
			out.println( "<td align=\"center\">" );
			writeHelpButton( out, req.getContextPath() + "/help/BABDFFGB.html", null, "style=\"width:100%\"", translator );
		}

		out.println( "</tr>" );

		out.println( "</table><br><br>" );
	}


	// validate current user is an admin account
	private boolean isValidAdmin(HttpServletRequest req,
		HttpServletResponse res) throws ServletException, IOException {

		// validate session
		if ( !validateSession(req, res) )
		{
			return false;
		}

		// get username
		String username = getUserName(req, res);
		if ( username == null )
		{
			return false;
		}

		// check admin right
		if (!isUserAdmin(req, res))
		{
			return false;
		}

		return true;
	}


	//////////////////////// Button Click event handlers ////////////////////////


	private void doCreateEntities( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{

		// The request locale is kept so that the result page and its secondary buttons are
		// translated the same way.
		Locale              		locale = I18NLocale.getLocale(req);
		NCWTranslator translator = _tranFactory.getTranslator(locale, "entitygenerator");

		String              		osName;
		String              		group;
		String              		createMap;
		String              		mapName;
		StringBuffer        		messageBuffer;
		java.util.Vector    		entities      = null;

		osName = req.getParameter( "OSNAME" );
		// The OSNAME data source must be available before any entity work starts. If it is not, an
		// error page is written and nothing is created.
		if ( !NCWDataSourceFactory.getInstance().isDataSourceAvailable( osName ) )
		{
			String messageHeader = translator.str("pageheading.entitygenerator", "Entity Generator");
			String errorMessage = translator.str("errormessage.connectionlost", "Error generating entities. Connection lost to ObjectServer:") + osName;
			errorMessage( req, res,messageHeader, errorMessage );
			return;
		}

		group = req.getParameter( "GROUP" );
		createMap = req.getParameter( "CREATEMAP" );
		mapName = req.getParameter( "MAP" );
		// The buffer collects HTML lines, one for each name or entity that failed, and
		// createEntities appends to it instead of aborting the whole run.
		messageBuffer = new StringBuffer();
		try
		{
			entities = createEntities( req, res, messageBuffer );
		}
		catch ( Exception e )
		{
			// A failure before or between entities, such as the query itself, ends here and shows
			// one generic error page.
			if ( Utility.debug() )
			{
				Utility.printStackTrace( e );
			}
			LogFile.println( "EntityGenerator.doCreateEntities() caught exception " + e.getMessage() );
			String messageHeader = translator.str("pageheading.entitygenerator", "Entity Generator");
			String errorMessage = translator.str("errormessage.generatingentities", "Error generating entities.");
			errorMessage( req, res, messageHeader, errorMessage );
			return;
		}

		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();

		pageHeading(req, out,translator.str("pageheading.entitygenerator", "Entity Generator"), null);

		// form and set up default
		out.println( "<form name=\"generate_form\" method=\"post\">" );
		out.println( "<input type=\"hidden\" name=\"test\" value=\"default\" >" );

		String messages = messageBuffer.toString();
		out.println( "<table border=0 cellpadding=1 cellspacing=0 class=\"\" width=\"100%\">" );
		out.println( "<tr><td class=\"\">" );

		out.println( "<TABLE BORDER=0 cellpadding=1 cellspacing=4 class=\"\" width=\"100%\">" );

		// An empty buffer means no entity failed, and then the Failed Tasks section is left out.
		if ( messages.length() > 0 )
		{
			out.println("<tr><td><p class=\"isc-section-header\">");
			out.println(
				translator.str("docreateentities.failedtasks", "Failed Tasks"));
			out.println("</p></td></tr>");
			out.println( "<tr><td>" );
			out.println( messages );
			out.println( "</td></tr>" );
		}

		// entities is null when FIELD or VIEW was missing, when the query returned no list, or
		// when the group name was rejected, and then only the frame and buttons are written.
		if ( entities != null )
		{
			if ( entities.size() > 0 )
			{
				out.println("<tr><td><p class=\"isc-section-header\">");
				out.println(
					translator.str("docreateentities.completedtasks", "Completed Tasks"));
				out.println("</p></td></tr>");

				// The map is built only when the box was checked and at least one entity was
				// added, because this block is inside the size check.
				if ( (createMap != null) && (!createMap.equals( "" )) )
				{
					// createMap writes its own failure rows through res.getWriter(), which in a
					// servlet returns the same writer as out, so those rows land inside this
					// table.
					if ( createMap( entities, req, res ) )
					{
						out.println("<tr><td><p class=\"text-description\">");
						out.println(
							translator.str("docreateentities.themap", "The map"));

						// The link is built from the raw MAP parameter, and both the link and the
						// shown name are passed through Utility.convertToEntities.
						String url = buildRedirectURL(req, "Map/" + mapName);
						out.println(
							translator.format("docreateentities.beencreated", "<A HREF=\"{0}\" TARGET=_blank>{1}</A> has been created with the entities below.",
							new Object[] { Utility.convertToEntities(url), Utility.convertToEntities(mapName) } ));

						out.println("</p></td></tr>");
					}
				}


				if ( (group != null) && (!group.equals( "" )) ) {
					Object[] args = new Object[]{ group };
					String msg = "<TR><TD class=\"\"><label for=\"docreateentities_genentities\" >" +
						translator.str("docreateentities.genentitiesadded", "Generated entities (added to {0} group)") + "</label></TD></TR>";
					// The translated text holds {0}, so MessageFormat puts the group name in place
					// here after translation.
					out.println(MessageFormat.format(msg, args));
				}
				else
				{
					out.print("<TR><TD><label for=\"docreateentities_genentities\" >");
					out.print(
						translator.str("docreateentities.genentitiesaddeddefault", "Generated entities (added to default group)"));
					out.println("</label></TD></TR>");
				}

				out.println( "<tr><td align=left class=\"\"><SELECT NAME=OUTPUT id=\"docreateentities_genentities\" SIZE=10 WIDTH=\"300\" style=\"width:300;\">" );
				// Lists each added entity name in the order the unique values came back.
				for ( int i = 0; i < entities.size(); i++ )
				{
					out.println( "<OPTION VALUE=\"" + entities.get( i ) + "\">" + entities.get( i ) + "</OPTION>" );
				}
				out.println( "</select></td></tr>" );
			}
		}
		out.println("<tr><td><br>");
		out.println("<div class=\"isc-section-header\"></div></td></tr>");

		out.println( "</TABLE>" );
		out.println( "</TD></TR></TABLE>" );
		printSecondaryButtons( req, out, locale );
		out.println( "</form>" );
		out.println( "</body>" );
		out.println( "</html>" );
		// Closing the writer ends the response. No other output may follow this method.
		out.close();
	}




	// performs setup and processing to creates the entities for this servlet
	private java.util.Vector createEntities(HttpServletRequest req,
		HttpServletResponse res,
		StringBuffer        messageBuffer) throws Exception
	{

		NCWTranslator translator = _tranFactory.getTranslator(
			I18NLocale.getLocale(req), "entitygenerator");

		String              field;
		String              view;
		String              where;
		String              addWhere;
		String              name          = null;
		String              prefix;
		String              osName;
		EntityEngine        ee;

		field = req.getParameter( "FIELD" );
		view = req.getParameter( "VIEW" );
		where = req.getParameter( "WHERE" );
		addWhere = req.getParameter( "ADDWHERE" );
		prefix = req.getParameter( "PREFIX" );
		osName = req.getParameter( "OSNAME" );

		// Both FIELD and VIEW must be posted. Without them nothing is queried and null is
		// returned.
		if ( (field != null) && (view != null) )
		{
			Vector    generatedEntityNames = new Vector();

			List data                   = null;
			String metricLabel;
			String metricShow;
			String metricOf;
			String        group;
			NCWConnectionSessions connectionSessions;
			NCWDataSource os;
			String              sql;

			NCWSimpleSQLQueryRequest					request;
			NCWSimpleSQLQueryResult					results;

			metricLabel = req.getParameter( "METRICLABEL" );
			metricShow = req.getParameter( "METRICSHOW" );
			metricOf = req.getParameter( "METRICOF" );
			group = req.getParameter( "GROUP" );
			// The query runs with the connection sessions kept in the HTTP session under this
			// attribute name.
			connectionSessions = (NCWConnectionSessions)req.getSession().getAttribute( "datasource.connectionsessions" );
			os = NCWDataSourceFactory.getInstance().getDataSource( osName );
			ee = EntityEngine.getInstance();

			// The sql string is going to look a bit like
			// select {0} from alerts.status
			// or if there is a where clause
			// select {0} from alerts.status where {1};
			// where {0} is the field passed in from the form
			// and {1} is the where clause.
			sql = "";

			// Example: field Node with an empty WHERE gives "select Node from alerts.status;".
			// With WHERE "Severity>3" it gives "select Node from alerts.status where Severity>3;".
			if ( (where != null) && (where.length() == 0) )
			{
				Object[] args = new Object[]{ field };
				sql = MessageFormat.format( _sql, args );
			}
			else
			{
				Object[] args = new Object[]{ field, where };
				sql = MessageFormat.format( _sqlWhere, args );
			}

			// Execute the query
			request = new NCWSimpleSQLQueryRequest();
			request.setConnectionSessions( connectionSessions );
			request.setSQL( sql );
			results = (NCWSimpleSQLQueryResult)os.doQuery( request );
			// The result rows are reduced to unique values next, so the number of entities equals
			// the number of distinct values, not the number of rows.
			data = results.getResultsList();

			if ( data != null )
			{
				Vector uniqueEntries = NCWOSUtils.getUniqueFieldValues( data );

				// Now that we have a vector with all unique entries
				// From the field, cycle through the vector
				// and create the entities
				for ( int i = 0; i < uniqueEntries.size(); i++ )
				{
					// Grab the value and build the name for the entity.
					String value = (String)uniqueEntries.get( i );
					// A missing PREFIX is treated as an empty string, so the names below never
					// begin with the text "null".
					prefix = (prefix == null) ? "" : prefix;
					name = value;

					// If this is an integer field, we should look up the value
					// in the conversion tables and use a more user
					// friendly description in the entity name..
					try
					{
						NCWConversions conversions = ((NCWOSConfig)os.getDataSourceConfig()).getConversions();
						NCWConversionKey key       = new NCWConversionKey();
						key.setField( field );
						// Any failure in the lookup, including parseInt on a value that is not a
						// number such as "host1", drops to the catch below, and the raw value is
						// used. Example: prefix "web_" and value "host1" gives "web_host1".
						key.setValue( Integer.parseInt( value ) );
						NCWConversion conversion = conversions.getConversion( key );
						// When a conversion exists for this field and number, the name uses its
						// text instead of the number.
						name = prefix + conversion.getConversion();
					}
					catch ( Exception e )
					{
						name = prefix + value;
					}

					// We have to do something about eliminating
					// characters that cannot be part of the name.
					name = rationaliseName( name );

					// Names that are empty after cleaning, or rejected by
					// Utility.validateNameString, are not created and are reported in the buffer.
					if ( validateName( name ) )
					{
						try
						{
							// Now formulate the filter.
							// The filter will be where field=value.
							// The above will be appended with any content from
							// Additional where clause
							String filter = "";
							// The WHERE text is added to each entity's filter only when ADDWHERE
							// parses as true. Otherwise the filter is only field = value.
							if ( (addWhere != null) && (addWhere.length() > 0) && Boolean.valueOf( addWhere ) )
							{
								filter = getFilterText( os, field, value, "=", where );
							} 
							else {
								filter = getFilterText( os, field, value, "=" , "" );
							}

							// GROUP does not change inside the loop, so a bad group fails at the
							// first valid name, before any entity has been added.
							if (Utility.validateNameString(group))
							{
								ee.addEntity( group, name, filter, view, metricLabel, metricShow, metricOf, -1, true, true, false );
								generatedEntityNames.add( name );
							}
							else
							{
								// The error page gets a Go Back label, and null tells
								// doCreateEntities that no entities were produced.
								registerErrorValue( 
									translator.str("error.button.goback", "Go Back"));

								errorMessage( 
									req, 
									res, 
									translator.str("error.generate.entities", "Error while generating Entities"),
									translator.str("enter.valid.group.name", "Enter a valid Group name before clicking Submit."));
								return null;
							}
						}
						catch ( Exception e )
						{
							// An exception from building the filter or adding the entity is
							// recorded for this name only, and the loop moves on to the next
							// value.
							Object[] args1 = new Object[]{ name };
							String error = translator.format("Caught exception trying to add entity {0}.", args1); 
							if ( Utility.debug() )
							{
								Utility.printStackTrace( e );
							}
							messageBuffer.append( error );
							messageBuffer.append( "<br class=\"\">" );
						}
					}
					else
					{
						messageBuffer.append( translator.str("rationalizename.cantcreateentitywithname", "Cannot create entity with name '") );
						messageBuffer.append( name );
						messageBuffer.append( "'<br class=\"\">");
					}

				}
				// This list may be empty when every value failed; doCreateEntities then shows only
				// the Failed Tasks section.
				return generatedEntityNames;
			}
		}    // if

		return null;
	}


	// writes the entity generation form page
	private void doLoadPage( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		// Writes the whole entity form page and closes the writer, so nothing may be added after
		// this call.
		res.setContentType("text/html; charset=utf-8");
		PrintWriter out = res.getWriter();
		printPage(req, out );
		out.close();
	}

	/**
	 * Writes the Metric row: a label box, a function select and a select of fields from
	 * alerts.status limited to field types 0, 1 and 6. The defaults are label "Metric:", function
	 * Sum and field Tally. These are posted as METRICLABEL, METRICSHOW and METRICOF and passed
	 * unchanged to addEntity.
	 */
	protected void writeMetricComponents(PrintWriter out, NCWDataSource os, NCWTranslator translator) {
    	// map to sort i18ned values
    	String[] showValues = { "Average", "Count", "Sum", "Minimum", "Maximum"};
		// In the returned map the keys are the translated labels that are shown, and the values
		// are the untranslated names that are posted, as the loop below uses them.
		Map metricShowMap = Utility.getSortedMap(showValues, translator, "metric.value.");
		
		/* set default metric values, selection made in admin submit */
		String entityMetricLabel = "Metric:";
		String entityMetricShow = "Sum";
		String entityMetricOf = "Tally";
		
		// i18n metric label
		String translatedMetricLabel = translateMetricLabel(entityMetricLabel, translator.getLocale());
		
		out.println( "<TR><TH NOWRAP align=\"left\">"+ translator.str("printtableform.metric", "Metric:") + "</TH>");
		out.println( "<TD><TABLE cellspacing=\"0\" border=\"0\" style=\"border: 1px solid #DEDEDE;\"><TR>");
		out.println("<TH>"+ translator.str("printtableform.metric.label", "Label")+"</TH>");
		out.println("<TH>"+ translator.str("printtableform.metric.function", "Function")+"</TH>");
		out.println("<TH>"+ translator.str("printtableform.metric.ofField", "Field")+"</TH>");
		out.println("</TR><TR>");
		out.println("<TD><input type=\"text\" class=\"textfield-default\" title=\""+ translator.str("printtableform.metric.label", "Label")+"" +
			"\" name=\"METRICLABEL\" id=\"printtableform_metric\" value=\"" + translatedMetricLabel +
			"\" size=\"12\" maxlength=\"50\"></TD>"); 
		
		out.println("<TD ><SELECT NAME=METRICSHOW title=\""+translator.str("printtableform.metric.function", "Function")+"\" id=\"printtableform_label\" >");
		String translatedShowValue;
			String showValue;
		Iterator it = metricShowMap.keySet().iterator();
		while ( it.hasNext() ) {
			translatedShowValue = (String)it.next();
			showValue = (String)metricShowMap.get(translatedShowValue);		
			// Preselection is checked against the untranslated value, so "Sum" is chosen in every
			// locale.
			if ( showValue.equals(entityMetricShow))
			{
				out.print( "<OPTION VALUE=" + showValue + " SELECTED >" + translatedShowValue );
			}
			else
			{
				out.print( "<OPTION VALUE=" + showValue + ">" + translatedShowValue );
			}
			out.print( "</OPTION>\n");
		}
		out.println( "</SELECT></TD>" );			
		
		/* create select for ofFields */				
		out.println("<TD><SELECT NAME=METRICOF title=\""+translator.str("printtableform.metric.ofField", "Field")+"\" id=\"printtableform_of\" >" );
		String[] fieldnames;
		NCWTableReference  tableRef = new NCWTableReference( "alerts", "status" );
		try
		{
			fieldnames = ((NCWRelationalDataSource)os).getFieldNames( tableRef );
			fieldnames = Utility.sortStringArray(fieldnames, translator.getLocale());
			for ( int n = 0; n < fieldnames.length; n++ )
			{
				// only fields of types 0, 1 and 6 are offered as metric fields
				NCWFieldAddress address;
				address = new NCWFieldAddress( tableRef, fieldnames[n] );
				// Each candidate field is checked against its descriptor, and fields with no
				// descriptor are left out.
				NCWFieldDes fieldDes = ((NCWRelationalDataSource)os).getFieldDescriptor(address) ;
				if (fieldDes != null) {
					int fieldType = fieldDes.getFieldType();

					if ( ( fieldType == 0 )
						|| ( fieldType == 1 )
						|| ( fieldType == 6 ) )
					{
						// Tally is preselected if it is among the listed fields. Otherwise no
						// option is marked.
						if ( fieldnames[n].equals(entityMetricOf))
						{
							out.println( "<OPTION VALUE=" + fieldnames[n] + " SELECTED >" + fieldnames[n] );
						}
						else 
						{
							out.println( "<OPTION VALUE=" + fieldnames[n] + ">" + fieldnames[n] );
						}
						out.print( "</OPTION>");					
					}
				}
			}
		}
		catch ( Exception e )
		{
			Utility.printStackTrace( e );
		}

		out.println( "</SELECT></TD></TR></TABLE></TD></TR>" );		
	}
	
	/**
	 * Takes the label text from the "ael.uiresources" bundle, not the "entitygenerator" one, and
	 * falls back to the given label when no translation exists.
	 */
	private String translateMetricLabel(String label, Locale locale) {
		NCWTranslator labelTranslator = _tranFactory.getTranslator(locale,"ael.uiresources");
		return labelTranslator.str("monitor.metric.label", label);
	}



	// creates a map containing the generated entities, laid out in a grid
	protected boolean createMap( java.util.Vector entities, HttpServletRequest req, HttpServletResponse res ) throws IOException
	{
		// Messages here come from the "adminservlets" bundle, not "entitygenerator".
		NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale(req), "adminservlets");

		String              		name;
		String              		elementType;
		String              		legend;
		String              		action;
		String              		osName;

		name = req.getParameter( "MAP" );
		elementType = req.getParameter( "BUTTONTYPE" );
		legend = req.getParameter( "LEGEND" );
		action = req.getParameter( "ENTITYACTION" );
		osName = req.getParameter( "OSNAME" );

		PrintWriter out = res.getWriter();

		if ( name == null )
		{
			out.println("<tr><td><p class=\"text-description\">");
			out.println(
				translator.str("createmap.entitymapnotcreated.nomap", "Entity map was not created since no map was specified!"));
			out.println("</p></td</tr>");
			return false;
		}

		// The map name is cleaned with the same character replacement as entity names before it is
		// checked.
		name = rationaliseName( name );


		if ( !validateName( name ) )
		{
			out.println("<tr><td><p class=\"text-description\">");
			Object[] args = new Object[]{ "<STRONG>" + name + "</STRONG>" };
			String msg = 
				translator.format("createmap.notcreated.invalidchar", "Map {0} was not created since its name contains invalid characters!", args);
			out.println(msg);
			out.println("</p></td></tr>");
			return false;
		}

		// Kept as a guard even though doCreateEntities only calls this with a non-empty list.
		if ( entities == null )
		{
			out.println("<tr><td><p class=\"text-description\">");
			Object[] args = new Object[]{ "<STRONG>" + name + "</STRONG>" };
			String msg = 
				translator.format("createmap.notcreated.noentities", "Map {0} was not created since no entities were created!", args);
			out.println(msg);
			out.println("</p></td></tr>");
			return false;
		}

		try
		{
			int                 elementWidth;
			int                 elementHeight;

			elementWidth = 75;
			elementHeight = 25;

			try
			{
				// If either value fails to parse, both fall back to 75 by 25, so a good width is
				// lost when only the height is bad.
				elementWidth = Integer.parseInt( req.getParameter("ENTITYWIDTH") );
				elementHeight = Integer.parseInt( req.getParameter("ENTITYHEIGHT") );
			}
			catch ( Exception e )
			{
				elementWidth = 75;
				elementHeight = 25;

			}

			int numCols = 10;

			try
			{
				// A missing or non-numeric COLUMNS gives 5 columns, not the starting value of 10.
				numCols = Integer.parseInt( req.getParameter("COLUMNS") );
			}
			catch ( Exception e )
			{
				numCols = 5;
			}


			// Example: width 100 and 10 columns gives w = 100*10 + (11*10 + 2) = 1112.
			int w = elementWidth * numCols + (11 * numCols + 2);
			// Integer division counts only the full rows past the first. Example: 25 entities,
			// height 25 and 10 columns gives h = 25 + 2*(25+10) + 30 = 125, and this fits rows at
			// y = 10, 45 and 80.
			int h = elementHeight + ((entities.size() / numCols) * (elementHeight + 10)) + 30;

			MapBox   mb;
			mb = MapBox.getInstance();

			// The map is first created with no elements; a MapExistsException or MapDataException
			// from MapBox is reported by the matching catch below.
			mb.createMap( name, "", translator.str("white", "white"), w, h, "*" );
			StringBuffer  mapText;
			// will add an overall title if one is specified
			int xstart = 10;
			int ystart = 10;

			mapText = new StringBuffer( 255 );
			String showTitle = req.getParameter("MAPTITLE");

			if ( (showTitle != null) && (!showTitle.equals( "" )) )
			{
				// The title element is placed at x=10, y=20, so the grid moves down 20 pixels and
				// the height grows to match.
				String text = "text(name=\"" + name + "\",label=\"" + showTitle + "\",x=10,y=20,font=\"Helvetica\",size=20,justify=\"center\",style=\"p\",color=\"" + translator.str("black", "black") + "\")";
				mapText.append( text );
				mapText.append( "\n" );
				ystart = 30;
				// This larger height is passed only to modifyMap, because createMap has already
				// been called with the first value.
				h = h + 20;
			}

			int           count  = 0;
			int           x      = xstart;
			int           y      = ystart;

			String entityName;
			for ( int i = 0; i < entities.size(); i++ )
			{
				entityName = (String)entities.get( i );

				// "button" writes the short element form, and any other BUTTONTYPE, such as
				// monitor, writes the longer form with its show options.
				if ( elementType.equals( "button" ) )
				{
					mapText.append( elementType + "(name=\"" + entityName + "\",label=\"" + entityName + "\",x=" + x + ",y=" +
								  y + ",w=" + elementWidth + ",h=" +
								  elementHeight + ",entity=\"" + entityName + "\",action=\"" + action + "\",target=\"_blank\",legend=\"" +
								  legend + "\",datasource=\"" + osName + "\")" );
				}
				else
				{
					mapText.append( elementType + "(name=\"" + entityName + "\",label=\"" + entityName + "\"" +
								  ",datasource=\"" + osName + "\",x=" + x + ",y=" +
								  y + ",w=" + elementWidth + ",h=" +
								  elementHeight + ",entity=\"" + entityName + "\",action=\"" + action +
								  "\",target=\"_blank\",legend=\"" +
								  legend + "\",show entity name=\"true\",show total=\"true\",show metric=\"true\",show lowest=" +
								  "\"true\",show highest=\"true\")" );
				}

				mapText.append( "\n" );
				count++;

				// After numCols elements the row wraps. Example: width 100 places columns at x =
				// 10, 120, 230 and so on, and the 11th element goes to x=10, y = 10+25+10 = 45.
				if ( count == numCols )
				{
					x = xstart;
					y = y + elementHeight + 10;
					count = 0;
				}
				else
				{
					x = x + elementWidth + 10;
				}
			}

			// The whole element text is written in one call, with the height that may include the
			// title space.
			mb.modifyMap( name, "*", "", translator.str("white", "white"), h, w, mapText.toString() );
			return true;
		}
		catch ( MapExistsException e )
		{
			// Each catch writes a row naming the map and falls through to return false, so
			// doCreateEntities prints no map link.
			out.println("<tr><td><p class=\"text-description\">");
			Object[] args = new Object[]{ "<STRONG>" + name + "</STRONG>" };
			String msg = 
				translator.format("createmap.notcreated.alreadyexists", "Map {0} was not created since a map already exists with that name.", args);
			out.println(msg);
			out.println("<p></td></tr >");
		}
		catch ( MapDataException e )
		{
			out.println("<tr><td><p class=\"text-description\">");
			Object[] args = new Object[]{ "<STRONG>" + name + "</STRONG>" };
			String msg = 
				translator.format("createmap.notcreated.corruptdata", "Map {0} was not created. Corrupt data!", args);
			out.println(msg);
			out.println("</p></td></tr >");
		}
		catch ( IOException e )
		{
			out.println("<tr><td><p class=\"text-description\">");
			Object[] args = new Object[]{ "<STRONG>" + name + "</STRONG>" };
			String msg = 
				translator.format("createmap.notcreated", "Map {0} was not created.", args);
			out.println(msg);
			out.println("</p></td></tr >");
		}

		return false;
	}    // createMap



	// helper method for creating the filter from where clause, etc..
	protected String getFilterText( NCWDataSource os, String field, String value, String operator, String where )
	{
		// Now formulate the filter.
		// The filter will be where field=value.
		// The above will be appended with any content from
		// Additional where clause
		String                 filter;
		NCWTableReference      tableRef = new NCWTableReference( "alerts", "status" );
		NCWFieldAddress        address  = new NCWFieldAddress( tableRef, field );

		// we need to place quotes around values of non-numeric fields
		NCWFieldDes fd = ((NCWRelationalDataSource)os).getFieldDescriptor( address );
		int fieldType = fd.getFieldType();

		filter = "";

		switch ( fieldType )
		{
			case 0:
			case 1:
			case 6:
			case 4:
			case 5:
			case 7:
			case 8:
			// Example: Severity of a listed type with value 5 gives "Severity = 5". A field of any
			// other type, such as Node with host1, gives "Node = 'host1'".
			filter = field + " " + operator + " " + value;
			break;
			default:
			filter = field + " " + operator + " '" + value + "'";
			break;
		}

		// append any additional where clause
		if ( (where != null) && (where.length() > 0) )
		{
			// Example: "Node = 'host1'" with where "Severity>3" becomes "Node = 'host1' and
			// Severity>3".
			filter += (" and " + where);
			return filter;
		}
		else
		{
			return filter;
		}
	}    // getFilterText

	/**
	 * Returns false for null or empty names, and otherwise returns the result of
	 * Utility.validateNameString. Callers skip or reject any name that fails.
	 */
	protected boolean validateName( String name )
	{
		if ( (name == null) || (name.length() == 0) )
		{
			return false;
		}

		if ( Utility.validateNameString( name ) == false )
		{
			return false;
		}

		return true;
	}    // validateName



	/**
	 * Replaces each character listed in the INVALID_NAME_CHARS system property with an underscore.
	 * Example: if the list held '/' and ' ', then "Node A/B" becomes "Node_A_B". A null name
	 * becomes an empty string, which validateName then rejects.
	 */
	protected String rationaliseName( String name )
	{
		if ( name == null )
		{
			return "";
		}

		String   invalidChar = null;
		int      i           = 0;

		try
		{
			// The property file is loaded only when the property is missing, so the file is read
			// once and later calls read the property directly.
			if ( (invalidChar = System.getProperty( "INVALID_NAME_CHARS" )) == null )
			{
				Utility.loadSystemProperties( Utility.illegalCharFile );
				// If the file does not define the property, the empty default leaves the name
				// unchanged.
				invalidChar = System.getProperty( "INVALID_NAME_CHARS", "" );
			}
			for ( i = 0; i < invalidChar.length(); i++ )
			{
				if ( name.indexOf( invalidChar.charAt( i ) ) != -1 )
				{
					name = name.replace( invalidChar.charAt( i ), '_' );
				}
			}
		}
		catch ( Exception e )
		{
			// When loading fails, the name is returned with only the replacements done before the
			// failure.
			LogFile.println( "EntityGenerator: Problem loading illegal char: " + e );
		}

		return name;
	}    // rationaliseName



}    //class end
