/*
 * Serves the admin pages for entities and entity groups. It draws a browser page that lists the
 * groups, the default view and the entities of one group. It also draws forms to add, modify and
 * delete an entity, a dependency editor and a group delete confirmation. Every page is one POST
 * form, and each button writes a fixed English action string into a hidden Op field before
 * submitting. doPost routes on that string, so each button constant and its dispatch test must
 * stay equal. Changes go through the shared EntityEngine and are followed by saveEntities or
 * saveGroup. Most handlers end by redrawing the browser page or the modify form from the same
 * request.
 */
package com.velvedex.wave.servlets.admin;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWRelationalDataSource;
import com.velvedex.ncw.datasource.db.NCWFieldAddress;
import com.velvedex.ncw.datasource.db.NCWFieldDes;
import com.velvedex.ncw.datasource.db.NCWTableReference;
import com.velvedex.ncw.i18n.I18NLocale;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.entity.CantModifyEntityException;
import com.velvedex.wave.entity.DeleteDependEntityException;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.EntityException;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.ViewBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.LabelValueBean;

/**
 * Builds on the admin servlet base, whose session, user and admin checks, error page, page heading
 * and help button helpers are called throughout. No request data is kept in fields: each handler
 * reads what it needs from the request parameters on every call.
 */
public class Entities extends NCOAdminServlet
{
  /**
   * Singletons fetched once per servlet instance and shared by every request: the engine that
   * stores entities, groups and the default view, the source of view names, and the lookup of maps
   * that use an entity.
   */
  EntityEngine entityengine = EntityEngine.getInstance ();
  ViewBox viewbox = ViewBox.getInstance ();
  MapBox mapbox = MapBox.getInstance ();
  /**
   * Each handler asks this factory for the entities bundle in the request locale; the English
   * constants below are the fallback second argument of translator.str, shown whenever a key has
   * no translation.
   */
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance ();
  /**
   * Error titles and texts passed as translation fallbacks to errorMessage; each one appears in
   * English only when the bundle lacks the matching key.
   */
  private final static String _errorAdd = "Error while adding Entity";
  private final static String _errorModify = "Error while modifying Entity";
  private final static String _errorDelete = "Error while deleting Entity";
  private final static String _errorDeleteDescription = "No Entity was selected. Select an Entity before clicking Delete.";
  private final static String _errorViewModify = "Error while modifying View";
  private final static String _errorMainPage = "Error while getting Entities";
  private final static String _errorDeleteGroup = "Error while deleting Group";
  private final static String _problemValues = "There was a problem reading the form values submitted.";
  
  private static final String _logFileMessage = "Exception in entities form: ";
  
  /**
   * The labels are translation fallbacks for the type select. The numbers are what that select and
   * the hidden entitytype field submit, what doAddEntity parses and what getEntityType is compared
   * with. Here 0 is the type created with a filter string and 1 the type created with a list of
   * other entity names.
   */
  private static final String ENTITY_TYPE_FILTERED_LABEL = "Filtered";
  private static final String ENTITY_TYPE_DEPENDENT_LABEL = "Dependent";
  private static final int ENTITY_TYPE_FILTERED_VALUE = 0;
  private static final int ENTITY_TYPE_DEPENDENT_VALUE = 1;
  
  
  
  static String[] addOrDelStrings =
  { "Add", "Delete" };
  private static String pageTitle = "Entity Browser";
  private static String pageTitle1 = "Entity Editor";
  /**
   * Opening form tag written at the top of every page, so every button posts back to this servlet;
   * init also copies it into the base class's pageAction.
   */
  private static String pageAction = "<FORM action=./Entities METHOD=POST>";
  /**
   * Op values for the browser page buttons. The visible labels are translated, but the onclick
   * handlers write these untranslated strings into Op and doPost compares against them, so
   * translating a label does not change routing.
   */
  private static String _ADD_VALUE = "New";
  private static String _MODIFY_VALUE = "Modify";
  private static String _DELETE_VALUE = "Delete";
  private static String _DELETE_GROUP_VALUE = "Delete Group";
  /**
   * Hidden Change value written on the browser page; doPost uses it to route submissions with an
   * empty Op to doModifyDefault.
   */
  private static String _DEFAULT_CHANGE_VALUE = "Modify default view";

  private static String _GROUP_FILTER_VALUE = "Select entity group: ";
  /**
   * Label of the all-entities option, already HTML-escaped because it is printed straight into the
   * markup; the option's value is _ALL_SELECTED, not this text.
   */
  private static String _ALL_GROUPS = "&lt;All Entities&gt;";
  /**
   * Value of the all-entities option. getGroupName turns it into null, getEntities lists every
   * entity for it, and checkDeleteGroup refuses to delete it.
   */
  private static String _ALL_SELECTED = "ALL SELECTED";
  static String _ENTITY_VIEW_LABEL = "View";
  static String _ENTITY_NAME_LABEL = "Name";
  static String _ENTITY_TYPE_LABEL = "Type";
  static String _ENTITY_GROUP_LABEL = "Group";
  /**
   * Op values written by the add form, modify form, confirmation pages and dependency buttons and
   * matched in doPost. cancelValue and the others also serve as label fallbacks where they are
   * passed to translator.str.
   */
  static String _ADDING_ENTITY_VALUE = "Add This Entity";
  static String _CHANGE_TYPE_VALUE = "Change "
      + _ENTITY_TYPE_LABEL
      + "";
  static String _MODIFYING_ENTITY_VALUE = "Modify This Entity";
  static String cancelValue = "Cancel";
  static String deletingEntityValue = "Delete This Entity";
  static String deletingGroupValue = "Delete This Group";
  /**
   * English fallback for the error page's return button. doGet and doPost install its translation
   * in the base class, and doPost routes that same translated text back to the browser page.
   */
  static String errorReturnValue = "Return to Entity Browser";
  static String addButtonValue = "Add >";
  static String deleteButtonValue = "< Remove";
  
  /**
   * View setting meaning "no specific view". The view selects submit it as their first option,
   * makeModifyEntityForm marks that option when the stored setting equals it, and doModifyEntity
   * turns it into null before saving.
   */
  private static String _DEFAULT_STRING = "default";
  private static String _HTML_DEFAULT = "&lt;default&gt;";
  private static final String _EMPTY_STRING = "";
  /**
   * Display text for the first group option on the add form. That option's value is the literal
   * ADD_NEW_GROUP, which the page script, processMainPage and doAddEntity all test for.
   */
  private static String _ADD_NEW_GROUP = "&lt;Add New Group&gt;";
  private static String AVAILABLE_ENTITIES = "Available enitites";
  private static String _NEW_GROUP_NAME = "New group name";
  
  /**
   * Table reference whose field names and field descriptors fill the metric Field select.
   */
  private static final  NCWTableReference _tableReference = new NCWTableReference ("alerts", "status");
  
  /**
   * Button label fallbacks; the Op value each button sends is set separately in its onclick.
   */
  private static final String SAVE = "Submit";
  private static final String OK = "OK";
  
  
  /**
   * Runs the base init first, then points the base class's pageAction at this servlet's form tag.
   */
  public void init (ServletConfig config) throws ServletException
  {
    super.init (config);
    super.pageAction = pageAction;
  }
  
  /**
   * Handles a plain visit. It picks a locale, installs the translated return label, runs the
   * session, user and admin checks in that order and, when all pass, draws the browser page.
   */
  public void doGet (HttpServletRequest req, HttpServletResponse res) throws
      ServletException, IOException
  {
    // Set before any parameter is read, so group and entity names with non-ASCII characters are
    // decoded as UTF-8.
    req.setCharacterEncoding ("UTF-8");
    setNoCache (res);
    
    // getSession(false) does not create a session, so a visit without one uses the JVM default
    // locale rather than the request's locale.
    HttpSession session = req.getSession (false);
    
    Locale locale = null;
    
    if ( session != null )
    {
      locale = I18NLocale.getLocale (req);
    }
    else
    {
      locale = Locale.getDefault ();
    }
    NCWTranslator translator = _tranFactory
        .getTranslator(locale, "entities");
    // Set before any check or handler runs, so an error page drawn during this request already
    // carries the translated return text.
    super.errorReturnValue = translator.str(
        "return.entity.browser", errorReturnValue);
    
    // Each check ends the method when it fails; a later check is not reached.
    if (!validateSession(req, res)) 
        return;
    String username = getUserName(req, res);
    if (username == null) 
        return;
    if (!isUserAdmin(req, res)) 
        return;
    processMainPage (req, res);
  }
  
  /**
   * Routes a form submission. After the same encoding, translation and access steps as doGet, it
   * reads the hidden Op and Change fields and calls exactly one handler, which writes the whole
   * response.
   */
  public void doPost (HttpServletRequest req, HttpServletResponse res) throws
  ServletException, IOException
  {
    // Must precede the first getParameter call for UTF-8 decoding to take effect.
    req.setCharacterEncoding ("UTF-8");
    
    setNoCache (res);
    
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), "entities");
    super.errorReturnValue = translator.str(
        "return.entity.browser", errorReturnValue);
    
    if (!validateSession(req, res)) 
      return;
    
    String username = getUserName(req, res);
    
    if (username == null) 
      return;
    
    if (!isUserAdmin (req, res)) 
      return;
    
    String changevalue = req.getParameter ("Change");
    String value = req.getParameter ("Op");
    
    // The browser page carries a hidden Change field and an Op field that stays empty, and both of
    // its selects submit on change without setting Op. So a change of the default view select
    // lands here. A change of the group filter lands here too: it re-saves the view currently
    // selected and then redraws the page for the new group.
    if ((changevalue != null)
        && ((value == null) || (value.equals (_EMPTY_STRING))))
    {
      if (changevalue.equals (_DEFAULT_CHANGE_VALUE))
      {
        doModifyDefault (req, res);
        return;
      }
    }
    
    // A missing Op field cannot be routed and gets the form-problem error page.
    if (value == null)
    {
      errorMessage(req, res, translator.str(
          "error.with.form.submission", "Error with form submission"), 
          translator.str(
          "problem.reading.form", _problemValues));
      return;
    }
    else if (value.equals (_ADD_VALUE))
    {
      processAddEntity (req, res);
      return;
    }
    else if (value.equals (_MODIFY_VALUE))
    {
      processModifyEntity (req, res);
      return;
    }
    else if (value.equals (_DELETE_VALUE))
    {
      processDeleteEntity (req, res);
      return;
    }
    else if (value.equals (_DELETE_GROUP_VALUE))
    {
      checkDeleteGroup (req, res);
      return;
    }
    else if (value.equals (deletingGroupValue))
    {
      doDeleteGroup (req, res);
      return;
    }
    else if (value.equals (_DEFAULT_CHANGE_VALUE))
    {
      doModifyDefault (req, res);
      return;
    }
    else if (value.equals (returnValue))
    {
      gotoAdminMenuURL (req, res);
      return;
    }
    else if (value.equals (_ADDING_ENTITY_VALUE))
    {
      doAddEntity (req, res);
      return;
    }
    else if (value.equals (_MODIFYING_ENTITY_VALUE))
    {
      doModifyEntity (req, res);
      return;
    }
    else if (value.equals (addButtonValue))
    {
      doAddDependentEntities (req, res);
      return;
    }
    else if (value.equals (deleteButtonValue))
    {
      doDeleteDependentEntities (req, res);
      return;
    }
    else if (value.equals (deletingEntityValue))
    {
      doDeleteEntity (req, res);
      return;
    }
    else if (value.equals (cancelValue) || value.equals (translator.str(
        "return.entity.browser", errorReturnValue)))
    {
      processMainPage (req, res);
      return;
    }
    else
    {
      // Any other Op value ends the request without output from this method.
      return;
    }
  }

  public String getServletInfo ()
  {
    return "Entity Admin Servlet";
  }
  
  /**
   * Writes the page head the same way for every call, adding a setSelectOptions script run on
   * load. The script enables the newGroupName box and marks it required only while the entitygroup
   * select holds ADD_NEW_GROUP; otherwise it disables it. The add form is the only page here that
   * calls this, and it has both elements.
   */
  public void addEntityPageHeading (HttpServletRequest req, PrintWriter out, String title,
      String section)
  {
    Locale locale = I18NLocale.getLocale(req);
    out.println("<HTML lang=\"" + Utility.getLang(locale) + "\" dir=\""
        + Utility.getPageOrientation(locale) + "\"><head><TITLE>");
    
    // Title and section are joined by a dash only when both are present; for example, null and
    // Entity Editor give just Entity Editor.
    if (title != null)
    {
      out.print (title);
      if (section != null) out.print (" - ");
    }
    if (section != null)
    {
      out.print (section);
    }
    out.println ("</TITLE>");
    
    out.println ("<script language=\"JavaScript\">");
    out.println ("function setSelectOptions()");
    out.println ("{");
    out.println ("  var groupName = document.forms[0].elements[\"newGroupName\"];");
    out.println ("  var newGroup = document.forms[0].elements[\"entitygroup\"].value;");
    out.println ("  if (newGroup == \"ADD_NEW_GROUP\")");
    out.println ("  {");
    out.println ("  groupName.disabled = false;");
    out.println ("  groupName.className = 'textfield-required';");
    out.println ("  }");
    out.println ("  else");
    out.println ("  {");
    out.println ("  groupName.disabled = true;");
    out.println ("  groupName.className = 'textfield-disabled';");
    out.println ("  }");
    out.println ("}");
    out.println ("</script>");
    
    out.println ("<link rel=stylesheet TYPE=\"text/css\" href=\"" + NCW_STYLESHEET +  "\" title=\"Default\">");
    out.println ("</head>");
    out.println ("<body onLoad=\"setSelectOptions()\">");
  }
  
  /**
   * Draws the browser page: the group filter, the default view select, the entity list of the
   * chosen group and a button row whose contents depend on whether that group may be deleted. It
   * is also the landing page after most successful or cancelled actions, so it reads the group
   * from whichever form posted.
   */
  public void processMainPage (HttpServletRequest req, HttpServletResponse res)
  throws javax.servlet.ServletException, java.io.IOException
  {
     // Encoding, content type and locale are set before getWriter, since the writer's encoding is
     // fixed when it is obtained.
     res.setCharacterEncoding ("UTF-8");
     res.setContentType ("text/html; charset=utf-8");
     res.setLocale (I18NLocale.getLocale (req));
     
     NCWTranslator translator = _tranFactory.getTranslator (I18NLocale.getLocale (req),
     "entities");
     PrintWriter out = res.getWriter ();
     
    /* send to browser */
     String str = translator.str("mainpage.title", pageTitle);
    pageHeading (req, out, str, null);
    
    out.println (pageAction);
    
    String[] groups = entityengine.getGroups ();
    
    
    String group = req.getParameter ("group");
    String action = req.getParameter ("Op");
    
    // The group filter posts its value as group, while the add form posts its group as
    // entitygroup, so a Cancel on the add form keeps the group the user was looking at.
    if ( group == null )
    {
      group = req.getParameter ("entitygroup");
    }
    
    out.println ("<INPUT TYPE=hidden NAME=\"Op\" VALUE=\"\">");
    
    out.println ("<table border=0 cellpadding=1 cellspacing=4 class=\"\">");
    
    out.println ("<tr><td class=\"\">");
    
    str = translator.str("select.entity.group", _GROUP_FILTER_VALUE);
    out.println("<tr><td><label for=\"select_entity_group\" >"+ str + "</label><BR>");
    str = translator.str("select.entity.group", _GROUP_FILTER_VALUE);
    out.println ("<input type=hidden name=\"groupfilter\" value=\""
        + str + "\">");
    
    // Changing the group submits the form at once; doPost routes that submission through
    // doModifyDefault because Op is empty and Change is present.
    out
          .println ("<select name=group onChange=submit() id=\"select_entity_group\" style=\"width:100%;\">");
    
    // Cancelling the add form while its Add New Group option is chosen would select a group that
    // does not exist, so the default group is shown instead.
    if ( (group != null) && (group.equals ("ADD_NEW_GROUP")) && (action != null) && (action.equals (cancelValue)) )
    {
      group = "<default>";
    }
    
    // The list is fetched again for sorting; the first result only serves as a null check, and a
    // null list leaves the select without options.
    if ( groups != null )
    {
      groups = Utility.sortStringArray(entityengine.getGroups(), I18NLocale
          .getLocale(req));
      printGroupSelection (out, groups, group, translator);
    }
    
    out.println ("</select>");
    
    out.println ("</td>");
    out.println ("</tr>");
    
    // now to write the modify default view dropdown
    str = translator.str("prompt.modify.default.view", "Modify Default View:");
    out.println ("<TR><TD><label for=\""+ "prompt_modify_default_view"+ "\" >"+str+"</label><BR>");
    
    String defaultview = entityengine.getDefaultView ();
    
    // Hidden marker read by doPost: together with the empty Op it sends select changes to
    // doModifyDefault.
    out.println ("<INPUT TYPE=HIDDEN NAME=\"Change\" VALUE=\""
        + _DEFAULT_CHANGE_VALUE + "\">");
    out.println ("<SELECT NAME=VIEWS onChange=submit() id=\"prompt_modify_default_view\" style=\"width:100%;\">");
    
    String[] views = viewbox.getViews ();
    String sortedViews[];
    
    int n;
    
    if ( views != null )
    {
      sortedViews = Utility.sortStringArray(views, I18NLocale
          .getLocale(req));
      // The engine's current default view is marked selected; if it matches none of the views, the
      // browser shows the first sorted one.
      for (n = 0; n < sortedViews.length; n++)
      {
        if ( sortedViews[n].equals (defaultview) )
        {
          out.println ("<OPTION VALUE=" + sortedViews[n] + " SELECTED>"
              + sortedViews[n]);
        }
        else
        {
          out.println ("<OPTION VALUE=" + sortedViews[n] + ">"
              + sortedViews[n]);
        }
      }
    }
    
    out.println ("</SELECT>");
    
    out.println ("</TD></TR>");
    
    out.println ("<TR><TD><label for=\""+ "entity_list" + "\">");
    out.println (translator.str("available.entities.label", AVAILABLE_ENTITIES));
    out.println ("</label><BR>");
    
    // Returns the sorted names actually shown, which the button row below uses to tell whether the
    // group is empty.
    String[] entities = printEntityList (out, group, req, res);
    
    out.println ("</TD>");
    
    out.println ("<TD VALIGN=TOP class=\"\">");
    
    out.println ("</TD></TR></TABLE>");
    
    out.println ("<BR><div class=\"isc-section-header\"></div><BR>");
    
    out.println ("<TABLE border=0>"); // add, modify and delete buttons
    out.println ("<TR><TD class=\"\">");
    str = translator.str("add.value", _ADD_VALUE);
    // The label is translated but the Op value stays the English constant that doPost matches.
    out.println ("<INPUT TYPE=button VALUE=\""+str+"\" onclick=\"document.forms[0].elements['Op'].value='" + 
        _ADD_VALUE + "'; submit();\">");
    out.println ("</TD>");
    
    // Delete Group replaces Modify and Delete only for a named group that exists, has no entities
    // and no subgroups, and is not the default group. group here is the raw parameter;
    // printEntityList applies getGroupName only to its own copy.
    if ( (group != null) && (entities.length == 0)
        && (entityengine.groupHasSubGroups (group) == false)
        && (group.equals ("<default>") == false)
        && entityengine.hasGroup (group) )
    {
      out.println ("<TD class=\"\">");
      str = translator.str("delete.group", _DELETE_GROUP_VALUE);
      out.println ("<INPUT TYPE=button VALUE=\"" + str + "\" onclick=\"document.forms[0].elements['Op'].value='" + _DELETE_GROUP_VALUE
          + "'; submit();\">");
      out.println ("</TD>");
    }
    else
    {
      out.println ("<TD class=\"\">");
      str = translator.str("modify.value", _MODIFY_VALUE);
      out.println ("<INPUT TYPE=button VALUE=\""+str+"\" onclick=\"document.forms[0].elements['Op'].value='" + _MODIFY_VALUE
          + "'; submit();\">");
      out.println ("</TD><TD class=\"\">");
      str = translator.str("delete.entity", _DELETE_VALUE);
      out
      .println ("<INPUT TYPE=button VALUE=\""+str+"\" onclick=\"document.forms[0].elements['Op'].value='" + _DELETE_VALUE
          + "'; submit();\">");
      out.println ("</TD>");
      
      if ( helpButtonRequired() )
      {
         out.println ("<TD class=\"\">");
         writeHelpButton (out,  req.getContextPath() + "/help/BACFAHJH.html#BACFEJGE", null, null, translator);
         out.println ("</TD>");
      }
    }
    out.println ("</TR>");
    out.println ("</tr></TABLE>");
    out.println ("</FORM></BODY></HTML>");
    
    out.close ();
  }
  
  /**
   * Shows the empty add form. The group parameter from the browser page is passed on so that group
   * can be preselected, and addEntityPageHeading is used because the form needs its group script.
   */
  private void processAddEntity (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
      
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), "entities");
    // Content type is set before getWriter so the page is written as UTF-8.
    res.setContentType ("text/html; charset=utf-8");
      
    String group = req.getParameter ("group");
      
      /* send to browser */
      PrintWriter out = res.getWriter ();
      addEntityPageHeading (req, out, null, translator.str(
          "add.page.title", pageTitle1));
      
      out.println (pageAction);
      
      makeAddEntityForm (req, out, group, translator);
      
      out.close ();
  }
  
  /**
   * Shows the editor for the entity named in ENTITIES. It is the target of the browser's Modify
   * button and also the redraw step after dependencies are added or removed; all of these post
   * ENTITIES.
   */
  private void processModifyEntity (HttpServletRequest req,
      HttpServletResponse res) throws ServletException, IOException
  {
    Locale locale = I18NLocale.getLocale (req);
    NCWTranslator translator = _tranFactory
    .getTranslator(locale, "entities");
    
    String entity = req.getParameter ("ENTITIES");
    
    String metricLabel = req.getParameter("metric");
    
    String group = " ";
    
    // Modify was pressed without a selection in the entity list.
    if ( entity == null )
    {
      errorMessage(req, res, translator.str(
          "error.modifying.entity", _errorModify), 
          translator.str(
          "select.modify.entity", "No Entity was selected. Select an Entity before clicking Modify."));
      return;
    }
    
    // The group is looked up before any output, so an unknown entity gets an error page instead of
    // a half-written form.
    try
    {
      group = entityengine.getEntityGroup (entity, locale);
    }
    catch (NoSuchEntityException NSEntEx)
    {
      Utility.printStackTrace (NSEntEx);
      errorMessage(req, res, translator.str(
          "error.modifying.entity", _errorModify), NSEntEx.getMessage ());
      return;
    }
    
    res.setContentType ("text/html; charset=utf-8");
    
    /* send to browser */
    PrintWriter out = res.getWriter ();
    
    pageHeading(req, out, null, translator.str(
        "add.page.title", pageTitle1));
    
    out.println (pageAction);
    
    // The stored type decides which editor variant makeModifyEntityForm draws: filter box,
    // dependency lists or neither.
    int type = entityengine.getEntityType (entity);
    
    makeModifyEntityForm (req, out, entity, group, type, metricLabel, translator);
  }
  
  /**
   * Opens the panel markup that every form page starts with, including that page's own hidden Op
   * field for its buttons to fill. Each call must be paired with printPanelEndTags, which closes
   * the form and the document.
   */
  private void printPanelStartTags(PrintWriter out, String heading)
  {
    out.println ("<input type=\"hidden\" name=\"Op\" value=\"\">");
    out
        .println ("<table border=0 cellpadding=1 width=100% cellspacing=0 class=\"\">");
    out.println ("\t<tr><td class=\"\">");
    out.println ("<P class=\"isc-section-header\">" + heading + "</P>");
    out
        .println ("\t\t<TABLE BORDER=0 class=\"\" cellpadding=1 cellspacing=4>");
    out.println ("\t\t\t<tr><td class=\"\">");
    out.println ("\t\t\t\t\t<table border=\"0\" class=\"\">");
    
  }
  
  /**
   * Ends the FORM, BODY and HTML, so it must be the last thing written for a page.
   */
  private void printPanelEndTags(PrintWriter out)
  {
    out.println ("</td></tr></table>");
    
    out.println ("</FORM></BODY></HTML>");
  }
  
  /**
   * Writes the add form: name, type, a group select with a new-group option, view, metric
   * controls, then Save and Cancel. Save submits _ADDING_ENTITY_VALUE, which doPost sends to
   * doAddEntity; Cancel returns to the browser page.
   */
  private void makeAddEntityForm (HttpServletRequest req, PrintWriter out, String entitygroup, NCWTranslator translator)
  {
    printPanelStartTags(out, translator.str(
        "enter.entity.details", "New Entity Details"));
    
    out.println ("\t\t\t\t\t\t<TR><TD ALIGN=\"left\" class=\"\"><label for=\""+"name_label" +"\" >" + 
        translator.str("name.label", _ENTITY_NAME_LABEL) + ":</label></TD>");
    out
        .println ("\t\t\t\t\t\t<TD class=\"\"><INPUT TYPE=text class=\"textfield-required\" NAME=\"entityname\" id=\""+"name_label"+"\" VALUE=\"\"></TD></TR>");
    out
        .println ("\t\t\t\t\t\t<TR><TD ALIGN=\"left\" class=\"\"><label for=\""+"type_label" +"\" >"+ translator.str(
            "type.label", _ENTITY_TYPE_LABEL) + ":</label></TD>");
    out
        .println ("\t\t\t\t\t\t<TD class=\"\"><SELECT NAME=entitytype id=\""+"type_label" +"\" >");
    LabelValueBean filteredOptionBean = new LabelValueBean(translator.str(
        "entity.type.string.filtered", ENTITY_TYPE_FILTERED_LABEL), String.valueOf(ENTITY_TYPE_FILTERED_VALUE));
    LabelValueBean dependentOptionBean = new LabelValueBean(translator.str(
        "entity.type.string.dependent", ENTITY_TYPE_DEPENDENT_LABEL), String.valueOf(ENTITY_TYPE_DEPENDENT_VALUE));
    List entityTypeOptions = new ArrayList();
    entityTypeOptions.add(filteredOptionBean);
    entityTypeOptions.add(dependentOptionBean);
    // The two types are sorted by their translated labels and the first is preselected, so the
    // default type depends on the locale. With the English labels, Dependent sorts before
    // Filtered, so value 1 is preselected.
    entityTypeOptions = Utility.sortLabelValueBeansByLabel(entityTypeOptions, I18NLocale.getLocale(req));
    // The first option after sorting is selected by default
    for (int n = 0; n < entityTypeOptions.size(); n++)
    {
      LabelValueBean bean = (LabelValueBean)entityTypeOptions.get(n);
      out.print ("<option VALUE=" + bean.getValue());
      if ( n == 0 )
        out.print(" SELECTED");
      out.print(">");
      out.println(bean.getLabel());
    }
    out.println ("</SELECT></TD></TR>");
    
    out
        .println ("\t\t\t\t\t\t<tr><td align=\"left\" class=\"\"><label for=\""+"group_label" +"\" >" + translator.str(
            "group.label", _ENTITY_GROUP_LABEL)+ ":</label></p></td>");
    out
        .println ("\t\t\t\t\t\t<td class=\"\"><select name=entitygroup id=\""+"group_label" +"\" onChange=\"setSelectOptions()\">");
    // Sentinel first option. The onload script and doAddEntity both check its value, and
    // doAddEntity then takes the group name from the newGroupName box.
    out
        .println ("\t\t\t\t\t\t<option VALUE=ADD_NEW_GROUP>" + translator.str(
        "html.add.new.group", _ADD_NEW_GROUP));
    
    // Groups are sorted in the request locale, the same order the browser page uses.
    String[] groups = Utility.sortStringArray(entityengine.getGroups(), I18NLocale
                  .getLocale(req));
    for (int n = 0; n < groups.length; n++)
    {
      // When a specific group name arrives, only its matching option is marked. For null, empty,
      // the all-entities label, the default group or ALL, the default group is marked instead. In
      // both cases the default group's value stays <default> while its text is translated.
      if ((entitygroup != null) && (entitygroup.length() != 0) &&
              (!entitygroup.equals(_ALL_GROUPS)) &&
              (!entitygroup.equals("<default>")) &&
              (!entitygroup.equals("ALL")))
      {
        if (entitygroup.equals(groups[n]))
        {
          out.println("<option VALUE=\"" + escapeHtml(entitygroup) + "\" SELECTED>" +
                                     escapeHtml(entitygroup));
        }
        else if (groups[n].equals ("<default>"))
        {
          out.println("<option VALUE=\"<default>\">&lt;" +
                       translator.str(
              "default", "default") + "&gt;");
        }
        else
        {
          out.println("<option VALUE=" + groups[n] + ">" + groups[n]);
        }
      }
      else if (groups[n].equals ("<default>"))
      {
        out.println ("<option VALUE=\"<default>\" SELECTED>&lt;" + translator.str(
            "entitygroup.default", "default")
            + "&gt;");
      }
      else
      {
        out.println ("<option VALUE=" + groups[n] + ">" + groups[n]);
      }
    }
    out.println ("</select>");
    // Starts disabled; the onload script enables it only while ADD_NEW_GROUP is chosen.
    out.println ("<INPUT TYPE=text class=\"textfield-disabled\" name=newGroupName title=\""
                + translator.str("new.group.name" , _NEW_GROUP_NAME) + "\">");
    out.println ("</td></tr>");
    
    out
        .println ("\t\t\t\t\t\t\t<TR><TD ALIGN=\"left\" class=\"\"><label for=\""+"view_label"+ "\" >"+ translator.str(
            "view.label", _ENTITY_VIEW_LABEL)+ ":</label></TD>");
    out.println ("\t\t\t\t\t\t\t<TD class=\"\"><SELECT NAME=VIEWS id=\""+"view_label"+"\" >");
    
    String[] views = viewbox.getViews ();
    // First view option submits default; doAddEntity passes whatever view value arrives to
    // addEntity without conversion.
    out.println ("<OPTION VALUE=\"default\">&lt;" + translator.str(
     "default", "default&gt;"));
    
    if ( views != null )
    {
      String[] sortedViews = Utility.sortStringArray(views, I18NLocale
          .getLocale(req));
      for (int n = 0; n < sortedViews.length; n++)
      {
        out.println ("<OPTION VALUE=" + sortedViews[n] + ">"
            + sortedViews[n]);
      }
    }
    out.println ("</SELECT>");
    out.println ("\t\t\t\t\t\t\t</TD></TR>");
    
    // A null entity name makes the metric controls show the built-in defaults.
    writeMetricComponents (null, out, translator);
    
    out.println ("</tr></table></td></tr></table>");
    
    out.println ("<div class=\"isc-section-header\"></div>");
    out.println ("<BR>");
    
    out.println ("<table border=0><tr><td align=left colspan=2 class=\"\"><p>");
    out.println ("<table border=\"0\" class=\"\">");
    out.println ("<TR><TD ALIGN=CENTER class=\"\">");
    out
    .println ("<INPUT TYPE=button VALUE=\"" + translator.str("entities.button.save" , SAVE) + 
        "\" onclick=\"document.forms[0].elements['Op'].value='" + _ADDING_ENTITY_VALUE
        + "'; submit();\" style=\"width:100%;\">");
    out.println ("\t\t\t\t\t\t\t\t\t</TD>");
    out.print ("\t\t\t\t\t\t\t\t\t\t<TD ALIGN=CENTER class=\"\">");
    out.println ("<INPUT TYPE=button VALUE=\""+ translator.str("cancel.value", cancelValue) + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelValue
        + "'; submit();\" style=\"width:100%;\">");
    out.println ("\t\t\t\t\t\t\t\t\t</TD>");
    
    if ( helpButtonRequired() )
    {
       out
            .println ("\t\t\t\t\t\t\t\t<TD align=\"center\" class=\"\">");
       
       writeHelpButton (out, req.getContextPath () + "/help/BACFAHJH.html#xF136209244", null, "style=\"width:100%;\"", translator);
        out.println ("\t\t\t\t\t\t\t\t</TD>");  
    }
    
    out.print ("\t\t\t\t\t\t\t\t\t</TR>");
    
    out.println ("\t\t\t\t\t\t\t\t</TD></table></tr>");
    
 
    
    printPanelEndTags(out);
  }
  
  /**
   * Writes the editor for an existing entity. The name and group are fixed and shown as text with
   * hidden fields, and the view can be changed. Depending on type, a filter box or the dependency
   * lists follow. The metric controls and the Save, Cancel and help buttons come last. Save
   * submits _MODIFYING_ENTITY_VALUE for doModifyEntity.
   */
  private void makeModifyEntityForm(HttpServletRequest req, PrintWriter out, String entityname, String entitygroup, int type, String metricLabel, NCWTranslator translator)
  {
    printPanelStartTags(out, translator.str(
        "makemodifyentityform.modifyentitydetails", "Modify Entity Details"));
    
    out.println ("<tr><td colspan=2 align=left><table border=0 class=\"\">");
    out
    .println ("<TR><TD scope=\"row\" class=\"\" align=left><label for=\""+"name_label" +"\" >"+ translator.str(
        "name.label", _ENTITY_NAME_LABEL) + ":</label></TD>");
    // Both hidden fields carry the name. ENTITIES is the field read back by doModifyEntity and by
    // both dependency handlers. The name is escaped because it sits inside a quoted attribute.
    out
        .println ("<TD class=\"text-normal\"><INPUT TYPE=HIDDEN NAME=\"ENTITIES\" VALUE=\""
        + escapeHtml(entityname) + "\">");
    out.println ("<INPUT TYPE=HIDDEN NAME=\"entityname\" VALUE=\""
        + escapeHtml(entityname) + "\">" + escapeHtml(entityname) + "</TD></TR>");
    
    out
        .println ("<tr><td  scope=\"row\" class=\"\" align=left><label for=\""+"group_label" +"\" >"+ translator.str(
        "group.label", _ENTITY_GROUP_LABEL) + ":</label></td>");
    out
        .print ("<td class=\"text-normal\"><input type=hidden name=\"entitygroup\"");
    // The default group keeps <default> as its submitted value but is displayed with the
    // translated word.
    if (entitygroup.equals("<default>"))
    {
    
      out.println ("value=\"" + escapeHtml(entitygroup) + "\">&lt;"+ 
        translator.str("entitygroup.default", "default") + "&gt;</td></tr>");
    }
    else
    {
      out.println ("value=\"" + escapeHtml(entitygroup) + "\">" + escapeHtml(entitygroup)
          + " </td></tr>");
    }
    out
        .println ("<TR><TD class=\"\" align=left><label for=\""+"view_label" +"\" >" + translator.str("view.label", "View") + 
            ":</label></TD>");
    out.println ("<TD class=\"\"><SELECT NAME=VIEWS id=\""+"view_label" +"\" >");
    try
    {
      // A stored setting equal to default marks the default option; otherwise the view equal to
      // the setting is marked. If the entity is unknown the select is left empty and the error is
      // only logged.
      String entityview = entityengine.getEntityViewSetting (entityname);
      if (_DEFAULT_STRING.equals (entityview))
      {
        out.println ("<OPTION VALUE=\"default\" SELECTED>&lt;"
            + translator.str("default", "default") + "&gt;");
      }
      else
      {
        out.println ("<OPTION VALUE=\"default\">&lt;" +
            translator.str("default", "default") + "&gt;");
      }
      
      String[] views = viewbox.getViews ();
      
      if ( views != null )
      {
        String[] sortedViews = Utility.sortStringArray(views, I18NLocale
            .getLocale(req));
        for (int n = 0; n < sortedViews.length; n++)
        {
          if ( sortedViews[n].equals (entityview) )
          {
            out.println ("<OPTION VALUE=" + sortedViews[n] + " SELECTED >"
                + sortedViews[n]);
          }
          else
          {
            out.println ("<OPTION VALUE=" + sortedViews[n] + ">"
                + sortedViews[n]);
          }
        }
      }
    }
    catch (NoSuchEntityException nsee)
    {   
      Utility.printStackTrace (nsee);   
      Utility.debug (1, "Entity not found" + nsee);
    }
    
    out.println ("</SELECT>");
    
    out.println ("</TD></TR>");
    
    out.println ("<TR><TD scope=\"row\" class=\"\" align=left><label for=\""+"type_label" +"\" >"
        + translator.str("type.label", "Type") + ":"+"</label></TD>");
    
    out.println ("<TD class=\"text-normal\" >");
    // Filtered entities get an editable filter text area; the hidden entitytype field tells
    // doModifyEntity to read the filter parameter on Save.
    if (type == ENTITY_TYPE_FILTERED_VALUE)
    {
      String thefilter;
      try
      {
        // Any failure reading the filter shows an empty box and logs the message instead of
        // aborting the page.
        thefilter = entityengine.getEntityFilter (entityname, null);
      }  
      catch (Exception e)
      {
        thefilter = _EMPTY_STRING;
        LogFile.println(_logFileMessage+e.getMessage());
        Utility.debug(6, "Caught "+_logFileMessage+ e.toString());
      }
      out.println ("<INPUT TYPE=HIDDEN NAME=\"entitytype\" VALUE=\"" + ENTITY_TYPE_FILTERED_VALUE + "\">" + translator.str("entity.type.string.filtered", ENTITY_TYPE_FILTERED_LABEL));
      
      out.println ("</TD></TR>");
      
      out.println ("<TR><TD valign=top class=\"\" align=left><label for=\""+"filter_filter" +"\" >" + translator.str("filter.filter", "Filter:") + "</label></TD>");
      out.println ("<TD class=\"\">");
      
      // Text area size comes from the system properties entity.filterbox.columns and
      // entity.filterbox.rows, 40 by 2 when they are unset.
      out.print ("<textarea cols=");
      out
          .print (System.getProperty ("entity.filterbox.columns", "40"));
      out.print (" rows=");
      out.print (System.getProperty ("entity.filterbox.rows", "2"));
      out.print (" NAME=\"filter\" id=\""+"filter_filter"+"\" VALUE=\"" + thefilter + "\">"
          + thefilter + "</textarea></td>");
      
 
      
      out.println ("</td></tr></table>");
      
      writeMetricComponents (entityname, out, translator);
    }
    else if (type == ENTITY_TYPE_DEPENDENT_VALUE)
    {
      try
      {
        String[] entities = entityengine.getEntityNames ();
        String[] entitydependencies = entityengine
            .getEntityDependencies (entityname);
        
        out.println ("<INPUT TYPE=HIDDEN NAME=\"entitytype\" VALUE=\"" + ENTITY_TYPE_DEPENDENT_VALUE + "\">" + translator.str("entity.type.string.dependent", ENTITY_TYPE_DEPENDENT_LABEL));
        
        out.println ("</TD></TR>");
        
        out.println ("</td></tr></table>");
        out.println ("<tr><td colspan=2 class=\"\">&nbsp;</td></tr>");
        
        out.println ("<tr><td colspan=2 align=center class=\"\">");
        out.println ("<table border=0 class=\"\">");
        out.println ("<TR><TD ALIGN=left class=\"\"><label for=\""+"available_entities_label"+"\" >" + 
                      translator.str("available.entities.label", AVAILABLE_ENTITIES) + "</label></td>");
        out.println ("<td class=\"\"></td>");
        out
            .println ("<TD ALIGN=left class=\"\"><label for=\""+"current_dependencies_label" +"\" >"+ translator.str(
                "current.dependencies.label", "Current Dependencies") + "</label></td>");
        out.println ("</tr>");
        out.println ("<tr><td class=\"\">");
        out.println ("<div id=\""+ "available_entities" +"\" style=\"OVERFLOW: auto;WIDTH: 200px;HEIGHT: 175px\"  onscroll=\"OnDivScroll(document.getElementById('"+"available_entities_label"+"'));\" >");
        out.println ("<SELECT MULTIPLE NAME=ENTITIESToAdd id=\""+"available_entities_label"+"\" SIZE=\""
              + getFormSelectSize() + "\" style=\"width:100%;\">");
        // An entity is offered for adding only if it is neither the edited entity nor already a
        // dependency. For example, with entities A, B and C, editing A with dependency B lists
        // only C.
        if ( entities != null )
        {
          for (int i = 0; i < entities.length; i++)
          {
            boolean flag = true;
            
            if ( entitydependencies != null )
            {
              for (int j = 0; j < entitydependencies.length; j++)
              {
                if ( entities[i].equals (entitydependencies[j]) )
                {
                  flag = false;
                }
              }
            }
            if ( entities[i].equals (entityname) )
            {
              flag = false;
            }
            if ( flag )
              out.println ("<OPTION VALUE=\"" + entities[i] + "\">" + entities[i]);
          }
        }
        
        out.println ("</SELECT>");
        out.println ("</div>");
        out.println ("</TD>");
        
        out.println ("<td valign=\"top\" class=\"\">");
      
        out.println ("<table cellpadding=\"3\">");
        
        out.print ("<tr><TD ALIGN=CENTER class=\"\">");
        // Sends addButtonValue as Op together with the names chosen in ENTITIESToAdd.
        out.println ("<INPUT TYPE=button VALUE=\"&gt;\" title=\""
            + translator.str("entities.add.button.title", "Add selected Entity") + 
            "\" onclick=\"document.forms[0].elements['Op'].value='"
            + addButtonValue + "'; submit();\" style=\"width:120px;\">");
            
        out.print ("</td></tr>");
        
        out.print ("<tr><td class=\"\">");
        // Sends deleteButtonValue as Op together with the names chosen in ENTITIESToDelete.
        out.println ("<INPUT TYPE=button VALUE=\"&lt;\" title=\""
            + translator.str("entities.remove.button.title",  "Remove selected Entity") + 
            "\" onclick=\"document.forms[0].elements['Op'].value='"
            + deleteButtonValue + "'; submit();\" style=\"width:120px;\">");

        out.println ("</TD></tr>");
        out.println ("</table></td>");
        out.println ("<td class=\"\">");
        out.println ("<div id=\""+ "dependent_entities" +"\" style=\"OVERFLOW: auto;WIDTH: 200px;HEIGHT: 175px\"  onscroll=\"OnDivScroll(document.getElementById('"+"current_dependencies_label"+"'));\" >");
        
        out.println ("<SELECT MULTIPLE NAME=ENTITIESToDelete id=\"" + "current_dependencies_label" +"\" SIZE=\""
              + getFormSelectSize() + "\" style=\"width:100%;\">");
        // The right-hand list shows the stored dependencies in their stored order.
        if ( entitydependencies != null )
        {
          for (int i = 0; i < entitydependencies.length; i++)
          {
            out.println ("<OPTION VALUE=\"" + entitydependencies[i] + "\">"
                + entitydependencies[i]);
          }
        }
        out.println ("</SELECT>");
        out.println ("</div>");
        out.println ("</TD></TR>");
      }
      catch (NoSuchEntityException nsee)
      {
        Utility.printStackTrace (nsee);
        LogFile.println(_logFileMessage+nsee.getMessage());
        Utility.debug(6, "Caught No such entity "+_logFileMessage+nsee.toString());
      }
      out.println ("</table>");
      
      out.println ("<tr><td colspan=2 class=\"\">&nbsp;</td></tr>");
      
      writeMetricComponents (entityname, out, translator);
    }
    
    out.println ("</td></tr></table>");
    
    out.println ("</td></tr></table>");
    
    out.println ("<div class=\"isc-section-header\"></div>");
    out.println ("<BR>");
    
    out.println ("<table border=\"0\" class=\"\">");
    out.println ("<TR><TD ALIGN=left class=\"\">");
    out
          .println ("<INPUT TYPE=button VALUE=\""+ translator.str("entities.button.save" , SAVE) + "\" onclick=\"document.forms[0].elements['Op'].value='"
        + _MODIFYING_ENTITY_VALUE + "'; submit();\" style=\"width:100%;\">");
    out.println ("</TD>");
    
    out.print ("<TD ALIGN=CENTER class=\"\">");
    out
        .println ("<INPUT TYPE=button VALUE=\""+ translator.str("cancel.value", cancelValue) + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelValue
            + "'; submit();\" style=\"width:100%;\">");
    out.println ("</TD>");

    
    if ( helpButtonRequired() )
    {
      out.println ("<TD align=\"center\" class=\"\">");
      
      // The help anchor differs for dependent entities; the other types share one.
      String helpAnchor = "xF189935966";
      if (type == ENTITY_TYPE_DEPENDENT_VALUE)
        helpAnchor = "xF201272208";
      writeHelpButton (out, req.getContextPath () + "/help/BACFAHJH.html#"
          + helpAnchor, null, "style=\"width:100%;\"", translator);
      out.println ("</TD>");
    }
    
    out.print ("</tr>");
    
    out.println ("</table></tr></table>");
    
    printPanelEndTags(out);
  }
  
  /**
   * Writes the delete confirmation for one entity. It lists the maps that use the entity and the
   * entities that depend on it, and offers OK only when neither lookup returned anything.
   */
  private void makeDeleteEntityForm (HttpServletRequest req, PrintWriter out, String entityname, NCWTranslator translator)
  {
    printPanelStartTags(out, translator.str("delete.entity", translator.str("delete.entity", _DELETE_VALUE)));
    
    out.println ("<TABLE BORDER=0 CELLPADDING=3 CELLSPACING=3>");
    out.println ("<TR><TD ALIGN=left COLSPAN=2 class=\"\"><label>" + translator.str(
        "name.label", _ENTITY_NAME_LABEL) + ": </label>");
    // The name goes back in ENTITIES, which doDeleteEntity reads when OK is pressed.
    out.println ("<INPUT TYPE=hidden NAME=\"ENTITIES\" VALUE=\"" + escapeHtml(entityname)
        + "\"><label>" + escapeHtml(entityname) + "</label>");
    out.println ("</TD></TR>");
    
    out.println ("<TR><TD COLSPAN=2 ALIGN=left class=\"\">");
    out.println ("<label for=\"map_list\">" + translator.str(
        "entityedit.mapsusingentity",
        "Maps using this Entity") + "</label>");
    
    String[] maps = null;
    maps = mapbox.getMapsUsingEntity (entityname);
    out.println ("<select size=10 name=\"map_list\" id=\"map_list\" style=\"width:100%;\">");
    if ( maps != null )
    {
      for (int n = 0; n < maps.length; n++)
      {
        out.println ("<option value=\"" + maps[n] + "\">" + maps[n]
            + "</option>");
      }
    }
    out.println ("</select>");
    
    out.println ("</TD></TR>");
    
    out.println ("<TR><TD COLSPAN=2 ALIGN=left class=\"\">");
    out.println ("<label for=\"dependent_entities\">" + translator.str(
        "dependent.entities",
        "Other Entities dependent on this Entity") + "</label>");
    
    String[] dependents = entityengine.getDependentEntities (entityname);
    out.println ("<select size=10 name=\"dependent_list\" id=\"dependent_entities\" style=\"width:100%;\">");
    if ( dependents != null )
    {
      for (int n = 0; n < dependents.length; n++)
      {
        out.println ("<option value=\"" + dependents[n] + "\">"
            + dependents[n] + "</option>");
      }
    }
    out.println ("</select>");
    
    out.println ("</TD></TR>");
    
    out.println ("<TR><TD align=left><BR>");
    
    // OK appears only when both lookups return null. Any returned array, even an empty one, shows
    // the cannot-delete message and offers only Cancel. OK submits deletingEntityValue, which is
    // routed to doDeleteEntity.
    if ( (maps == null) && (dependents == null) )
    {
      out.println ("<label>" + translator.str("entities.deleteconfirm.message", 
          "Are you sure you want to delete this Entity?")+ "</label>");
      out.println ("</TD></TR>");
      out.println ("</TABLE></td></tr></table>");
      out.println ("<div class=\"isc-section-header\"></div><BR>");
      out.println ("<table border=\"0\"><tr>");
      
      out.println ("<TD ALIGN=\"left\" class=\"\">");
      out
          .println ("<INPUT TYPE=button VALUE=\""+translator.str("entities.button.ok" , OK)+"\" onclick=\"document.forms[0].elements['Op'].value='" + deletingEntityValue
              + "'; submit();\" style=\"width:100%;\">");
      out.println ("</TD>");
      out.println ("<TD ALIGN=\"center\" class=\"\">");
      out.println ("<INPUT TYPE=button VALUE=\""+ translator.str("cancel.value", cancelValue) + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelValue
          + "'; submit();\" style=\"width:100%;\">");
      out.println ("</TD>");
    }
    else
    {
      out.println ("<label>" + translator.str(
          "entities.cannotdelete.message",
          "This Entity cannot be deleted.") + "</label>");
      out.println ("</TD></TR>");
      out.println ("</TABLE></td></tr></table>");
      out.println ("<div class=\"isc-section-header\"></div><BR>");
      out.println ("<table border=\"0\"><tr>");
      
      out.print ("<TD ALIGN=left class=\"\">");
      out.println ("<INPUT TYPE=button VALUE=\""+ translator.str("cancel.value", cancelValue) + "\" onclick=\"document.forms[0].elements['Op'].value='" + cancelValue
          + "'; submit();\" style=\"width:100%;\">");
      out.println ("</TD>");
    }
    if ( helpButtonRequired() )
    {
      out.println ("<TD align=\"left\" class=\"\">");
      writeHelpButton (out, req.getContextPath () + "/help/BACFAHJH.html#xF213186502", null, "style=\"width:100%;\"", translator);
      out.println ("</TD>");
    }

    out.println ("</tr></table></td></tr>");
    printPanelEndTags(out);
  }
  
  /**
   * Asks for confirmation to delete a group. OK submits deletingGroupValue, which doPost sends to
   * doDeleteGroup; Cancel returns to the browser page.
   */
  private void makeDeleteEntityGroupForm (HttpServletRequest req, PrintWriter out, String
      entitygroup, NCWTranslator translator)
  {
    printPanelStartTags(out, translator.str("delete.group", _DELETE_GROUP_VALUE));
    
    out.println ("<tr><td align=\"center\" class=\"\">");
    out.println ("<table align=\"center\" border=\"0\">");
    
    out.println ("<tr><td align=\"center\" class=\"text-normal\">");
    out.println (translator.str(
        "confirm.delete.group", "Are you sure you want to delete this group?"));
    out.println ("</td></tr>");
    out.println ("<tr><td align=\"center\" class=\"\">");
    out.println ("&nbsp;");
    out.println ("</td></tr>");
    out.println ("<tr><td align=\"center\" class=\"text-normal\">");
    // The group travels in a hidden field named group, the parameter doDeleteGroup reads.
    out.println ("<input type=\"hidden\" name=\"group\" value =\"" +
        escapeHtml(entitygroup) + "\">" + "'" + escapeHtml(entitygroup) + "'");
    out.println ("</td></tr>");
    out.println ("</table></td></tr></table></td></tr></table>");
    out.println ("<div class=\"isc-section-header\"></div>");
    out.println ("<BR>");
    
    out.println ("<TABLE border=0 cellspacing=4>");
    out.println ("<TR><TD ALIGN=left class=\"\">");
    out
        .println ("<INPUT TYPE=button VALUE=\""+ translator.str("entities.button.ok" , OK)+"\" onclick=\"document.forms[0].elements['Op'].value='"
            + deletingGroupValue + "'; submit();\" style=\"width:100%;\">");
    out.println ("</TD>");
    out.println ("<TD ALIGN=CENTER class=\"\">");
    out
        .println ("<INPUT TYPE=button VALUE=\"" + translator.str(
            "cancel.value", cancelValue)  + "\" onclick=\"document.forms[0].elements['Op'].value='"
            + cancelValue + "'; submit();\" style=\"width:100%;\">");
    out.println ("</TD>");
    
    if ( helpButtonRequired() )
    { 
      out.println ("<TD align =center class=\"\">");
      writeHelpButton (out, req.getContextPath () + "/help/index.html",
          null, "style=\"width:100%;\"", translator);
      out.println ("</TD>");
    }
    out.println ("</TR>");
    out.println ("</TABLE>");
    
    printPanelEndTags(out);
  }
  
  /**
   * Validates the submitted name and group, then creates the entity with an empty filter or an
   * empty dependency list and saves it. It then shows the editor for the new entity, so the filter
   * or dependencies are filled in as a second step. The first failing check writes an error page
   * and stops.
   */
  private void doAddEntity (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), "entities");
    
    String newname = req.getParameter ("entityname");
    String newtype = req.getParameter ("entitytype");
    String newgroup = req.getParameter ("entitygroup");
    
    String newview = req.getParameter ("VIEWS");
    String newmetricLabel = req.getParameter("metricLabel");
    String newMetricShow = req.getParameter("metricshow");
    String newMetricOf = req.getParameter("metricof");
    String newgroupname = req.getParameter ("newGroupName");
    
    boolean createGroup = false;
    
    if ( newname != null )
    {
      // indexOf must be above 0 to fail, so this test covers spaces after the first character; for
      // example, ab c is rejected here.
      int v = newname.indexOf (" ");
      if ( v > 0 )
      {
        errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
        translator.str("name.cannot.contain.space" ,"A name cannot contain a space"));
        return;
      }
      
      int c = newname.indexOf (",");
      
      // Commas, colons and double quotes anywhere in the name are rejected, each with its own
      // message.
      if ( c > -1 )
      {
        errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
          translator.str("name.cannot.contain.comma", "A name cannot contain a comma (,)"));
        return;
      }
      
      int s = newname.indexOf (":");
      
      if ( s > -1 )
      {
        errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
          translator.str("name.cannot.contain.colon", "A name cannot contain a colon (:)"));
        return;
      }
      
      int dq = newname.indexOf ("\"");
      
      if ( dq > -1 )
      {
        errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
          translator.str("name.cannot.contain.quotes", "A name cannot contain quotes (\")"));
        return;
      }
      
      // Names shorter than 2 characters, including an empty field, are rejected.
      if ( newname.length() < 2 )
      {
        errorMessage(req, res, translator.str("error.adding.entity", _errorAdd), 
          translator.str(
            "entities.error.emptyname", "Type a name in the Name field.") + " "+ 
          translator.str("entities.error.validchars", "The name can contain only valid characters and must be more than 1 character long.")+
          " " + translator.str("entities.error.validcharlist", "For a list of valid characters, refer to the IBM Tivoli Netcool/Webtop documentation."));
        return;
      }
      
      // The duplicate test is an exact, case-sensitive match against every existing name.
      String[] entities = entityengine.getEntityNames ();
      
      for (int i = 0; i < entities.length; i++)
      {
        if ( newname.equals (entities[i]) )
        {
          errorMessage(req, res, translator.str(
                  "error.adding.entity", _errorAdd),
                  translator.str(
                  "entity.already.exists",
                  "An entity with this name already exists. Choose a different name."));
          return;
        }
      } // end of for loop
      
      // When the group select holds the new-group sentinel, the typed name must not contain a
      // space after its first character and must pass validateNameString. It then replaces the
      // group, and createGroup selects the addEntity call with three extra flags.
      if ("ADD_NEW_GROUP".equals(newgroup))
      {
        int space = newgroupname.indexOf(" ");
        if ( space > 0 )
        {
          errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
                  translator.str("group.name.cannot.contain.space" , "A Group name cannot contain a space."));
          return;
        }
        if (!Utility.validateNameString(newgroupname))
        {
          errorMessage(req, res, translator.str(
            "error.adding.entity", _errorAdd),
            translator.str("enter.valid.group.name" ,"The name entered is not valid. Enter a valid Group name for the Entity."));
          return;
        }
        else
        {
           newgroup = newgroupname;
           
           createGroup = true;
        }
      }
      
      if ( newtype != null )
      {
        res.setContentType ("text/html; charset=utf-8");
        
        /* send to browser */
        PrintWriter out = res.getWriter ();
        
        // The type value is parsed as an int; a value other than 0 or 1 adds nothing and only
        // closes the writer.
        int i = Integer.parseInt (newtype);
        
        if ( i == ENTITY_TYPE_FILTERED_VALUE )
        {
          try
          {
            if ( createGroup )
            {
                // A filtered entity starts with an empty filter string; saveEntities writes it
                // before the editor is shown.
                entityengine.addEntity (newgroup, newname, _EMPTY_STRING, newview, newmetricLabel, newMetricShow, newMetricOf, -1, true, true, false);
                entityengine.saveEntities (newname);
            }
            else
            {
                entityengine.addEntity (newgroup, newname, _EMPTY_STRING, newview, newmetricLabel, newMetricShow, newMetricOf, -1, false);
                entityengine.saveEntities (newname);
            }
            
            // On success the editor for the new entity is drawn instead of the browser page.
            pageHeading(req, out, null, translator.str(
                "add.page.title", pageTitle1));
            out.println (pageAction);
            makeModifyEntityForm (req, out, newname, newgroup,
                ENTITY_TYPE_FILTERED_VALUE, newmetricLabel, translator);
          }
          catch (NoSuchEntityException NSEntEx)
          {
            Utility.printStackTrace (NSEntEx);
            errorMessage(req, res, translator.str("error.adding.entity", _errorAdd), NSEntEx.getMessage ());
            return;
          }
          catch (EntityException EntEx)
          {
            // The exception message is the fallback text for errormessage.illegalname, so a
            // translation of that key replaces the message.
            errorMessage(req, res, translator.str("error.adding.entity", _errorAdd), translator.str("errormessage.illegalname", EntEx.getMessage ()));
            return;
          }
          catch (CantModifyEntityException e)
          {
            errorMessage(req, res, translator.str("error.adding.entity", _errorAdd), 
                        e.getMessage ());
            return;
          }
        }
        else if ( i == ENTITY_TYPE_DEPENDENT_VALUE )
        {
          try
          {
            // A dependent entity starts with no dependencies: an empty array of names goes where
            // the filtered case passes an empty filter string.
            String[] dummystringarray = new String[0];
            
            if ( createGroup )
            {
                entityengine.addEntity (newgroup, newname, dummystringarray, newview, newmetricLabel, newMetricShow, newMetricOf, -1, true, true, false);
                entityengine.saveEntities (newname);
            }
            else
            {
                entityengine.addEntity (newgroup, newname, dummystringarray, newview, newmetricLabel, newMetricShow, newMetricOf, -1, false);
                entityengine.saveEntities (newname);
            }
            pageHeading (req, out, null, translator.str(
                "add.page.title", pageTitle1));
            out.println (pageAction);
            makeModifyEntityForm (req, out, newname, newgroup,
                ENTITY_TYPE_DEPENDENT_VALUE, newmetricLabel,translator);
          }
          catch (NoSuchEntityException NSEntEx)
          {
            Utility.printStackTrace (NSEntEx);
            errorMessage (req, res, translator.str(
                                   "error.adding.entity", _errorAdd), NSEntEx.getMessage ());
            return;
          }
          catch (EntityException EntEx)
          {
            errorMessage (req, res, translator.str(
                                        "error.adding.entity", _errorAdd), translator.str(
                                        "errormessage.illegalname", EntEx.getMessage ()));
            return;
          }
          catch (CantModifyEntityException e)
          {
            errorMessage (req, res, translator.str(
                            "error.adding.entity", _errorAdd), e.getMessage ());
            return;
          }
        }
        
        out.close ();
        return;
      }
    }
    // Reached when the entityname or entitytype field is missing.
    errorMessage(req, res, translator.str("error.adding.entity", _errorAdd),
        translator.str("problem.reading.form", _problemValues));
  }
  
  /**
   * Saves the editor's view and metric settings, plus the filter for a filtered entity, and keeps
   * the stored store type. It then redraws the browser page.
   */
  private void doModifyEntity (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    Locale locale = I18NLocale.getLocale (req);
    
    res.setCharacterEncoding ("UTF-8");
    res.setContentType ("text/html; charset=utf-8");
    res.setLocale (locale);
    
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), "entities");
    
    String newname = req.getParameter ("ENTITIES");
    String newtype = req.getParameter ("entitytype");
    String newview = req.getParameter ("VIEWS");
    String newmetricLabel = req.getParameter("metricLabel");
    String newMetricShow = req.getParameter("metricshow");
    String newMetricOf = req.getParameter("metricof");
    
    Utility.debug(9, "Got view:-" + newview);
    
    // The default view option is saved as null.
    if ( _DEFAULT_STRING.equals (newview) )
    {
      newview = null;
    }
    
    if ( newtype != null )
    {
      // A filtered entity needs the filter parameter; without it the method falls through to the
      // form-problem error.
      if ( newtype.equals (String.valueOf (ENTITY_TYPE_FILTERED_VALUE)) )
      {
        String newfilter = req.getParameter ("filter");
        
        if ( newfilter != null )
        {
          try
          {
            // The store type is read back from the engine, so saving never changes it.
            entityengine.modifyEntity (newname, newfilter, newview, newmetricLabel, newMetricShow, newMetricOf, entityengine.getStoreType(newname, 
                                      locale), false);
            entityengine.saveEntities (newname);
          }
          catch (EntityException EntEx)
          {
            errorMessage (req, res, translator.str(
                                   "error.modifying.entity", _errorModify), EntEx.getMessage ());
            return;
          }
          catch (NoSuchEntityException nse)
          {
            Utility.printStackTrace (nse);
            errorMessage (req, res, translator.str(
                                         "error.modifying.entity", _errorModify), 
                                        nse.getMessage ());
            return;
          }
          catch (IOException ioe)
          {
            LogFile.println(_logFileMessage+ioe.getMessage());
            Utility.debug(6, "Caught "+_logFileMessage+ ioe.toString());
          }
          processMainPage (req, res);
          return;
        }
      }
      else if ( newtype.equals (String.valueOf (ENTITY_TYPE_DEPENDENT_VALUE)) )
      {
        // For a dependent entity, the stored dependency list is saved back unchanged. The list is
        // edited through the separate add and remove buttons, which save at once, so Save here
        // changes only view and metric.
        try
        {
          entityengine.modifyEntity (newname, entityengine.getEntityDependencies(newname, locale), newview, newmetricLabel, newMetricShow, newMetricOf, entityengine
              .getStoreType (newname, locale), false);
          entityengine.saveEntities (newname);
        }
        catch (EntityException EntEx)
        {
          errorMessage (req, res, translator.str(
                                 "error.modifying.entity", _errorModify), EntEx.getMessage ());
          return;
        }
        catch (NoSuchEntityException nse)
        {
          Utility.printStackTrace (nse);
          errorMessage (req, res, translator.str(
                                       "error.modifying.entity", _errorModify), nse.getMessage ());
          return;
        }
        catch (CantModifyEntityException cmee)
        {
          errorMessage (req, res, translator.str(
                                      "error.adding.entity", _errorAdd), cmee.getMessage ());
          return;
        }
        catch (IOException ioe)
        {
          LogFile.println(_logFileMessage + ioe.getMessage());
          Utility.debug(6, "Caught "+_logFileMessage+ ioe.toString());
        }
        processMainPage (req, res);
        return;
      }
    }
    errorMessage (req, res, translator.str(
                  "error.modifying.entity", _errorModify), translator.str(
                  "problem.reading.form", _problemValues));
  }
  
  /**
   * Appends the entities chosen in ENTITIESToAdd to the dependency list of the entity in ENTITIES.
   * It saves the list with the entity's current view, metric and store type, then redraws the
   * editor through processModifyEntity.
   */
  private void doAddDependentEntities (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), "entities");
    
    String entityName = req.getParameter ("ENTITIES");
    
    String[] entitiesToAdd = req.getParameterValues ("ENTITIESToAdd");
    
    // Pressing > with nothing selected gets an error page instead of a save.
    if ( entitiesToAdd == null )
    {
      errorMessage (req, res, translator.str(
                              "error.adding.entity", _errorAdd), translator.str(
                              "select.entity.to.add", "You have not selected an entity to add."));
      return;
    }
    
    try
    {
      String[] oldDependencies = entityengine.getEntityDependencies (entityName);
      
      // The new array is the old list followed by the selection; for example, old A and B plus
      // selected C gives A, B, C. No duplicate test is made here, because the available list
      // already leaves out current dependencies.
      int newSize = oldDependencies.length + entitiesToAdd.length;
      
      String[] newDependencies = new String[newSize];
      
      int i = 0;
      for (i = 0; i < oldDependencies.length; i++)
      {
        newDependencies[i] = oldDependencies[i];
      }
      
      for (int j = 0; j < entitiesToAdd.length; j++)
      {
        newDependencies[i] = entitiesToAdd[j];
        i++;
      }
      
      try
      {
        entityengine.modifyEntity (entityName, newDependencies,
                                  entityengine.getEntityView (entityName, null), entityengine
                                  .getEntityMetricLabel (entityName, null), entityengine
                                  .getEntityMetricShowSetting (entityName), entityengine
                                  .getEntityMetricOfSetting (entityName), entityengine.
                                  getStoreType (entityName), false);
        entityengine.saveEntities (entityName);
      }
      catch (Exception e)
      {
        LogFile.println(_logFileMessage+e.getMessage());
        Utility.debug(6, "Caught "+_logFileMessage+ e.toString());
      }
    }
    catch (NoSuchEntityException nsee)
    {
      Utility.printStackTrace (nsee);
      LogFile.println(_logFileMessage+nsee.getMessage());
      Utility.debug(6, "Caught "+_logFileMessage+ nsee.toString());
      errorMessage (req, res, translator.str(
                              "error.adding.entity", _errorAdd), nsee.getMessage ());
      return;
    }
    
    processModifyEntity (req, res);
  }
  
  /**
   * Removes the names chosen in ENTITIESToDelete from the entity's dependency list, saves it the
   * same way doAddDependentEntities does and redraws the editor.
   */
  private void doDeleteDependentEntities (HttpServletRequest req,
      HttpServletResponse res) throws ServletException, IOException
  {
    String entityName = req.getParameter ("ENTITIES");
    String[] list = req.getParameterValues ("ENTITIESToDelete");
    
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), 
        "entities");
    
    if ( list == null )
    {
      errorMessage (req, res, translator.str(
                                   "error.deleting.entity", _errorDelete), 
                                   translator.str(
                     "select.entity.delete", _errorDeleteDescription));
      return;
    }
    
    // Holds the selection for contains lookups while the old list is filtered.
    Vector entitiesToRemove = new Vector ();
    
    for (int i = 0; i < list.length; i++)
    {
      entitiesToRemove.add (list[i]);
    }
    
    try
    {
      String[] oldDependencies = entityengine.getEntityDependencies (entityName);
      
      // Size is the old count minus the selection count, floored at 0. For example, old A, B, C
      // with B selected gives size 2 and the list A, C. This relies on each selected name being a
      // current dependency, as the Current Dependencies list supplies.
      int newSize = oldDependencies.length - entitiesToRemove.size ();
      newSize = newSize < 1 ? 0 : newSize;
      
      String newDependencies[] = new String[newSize];
      
      int j = 0;
      for (int i = 0; i < oldDependencies.length; i++)
      {
        if ( entitiesToRemove.contains (oldDependencies[i]) == false )
        {
          newDependencies[j] = oldDependencies[i];
          j++;
        }
      }
      
      try
      {
        entityengine.modifyEntity (entityName, newDependencies,
                       entityengine.getEntityView (entityName, null), entityengine
                           .getEntityMetricLabel (entityName, null), entityengine
                           .getEntityMetricShowSetting (entityName), entityengine
                           .getEntityMetricOfSetting (entityName),
                           entityengine.getStoreType (entityName), false);
        entityengine.saveEntities (entityName);
      }
      catch (Exception e)
      {
        LogFile.println(_logFileMessage+e.getMessage());
        Utility.debug(6, "Caught Exception in modify entity: " + e.toString());
      }
    }
    catch (NoSuchEntityException nsee)
    {
      Utility.printStackTrace (nsee);
      errorMessage (req, res, translator.str(
                              "error.modifying.entity", _errorModify), nsee.getMessage ());
      return;
    }
    
    processModifyEntity (req, res);
  }
  
  /**
   * Shows the confirmation page for the entity chosen on the browser page; the delete itself
   * happens only after that page's OK button posts back.
   */
  private void
      processDeleteEntity (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale(req), "entities");
    
    String entity = req.getParameter ("ENTITIES");
    
    if ( entity == null )
    {
      errorMessage(req, res, translator.str(
          "error.deleting.entity", _errorDelete), translator.str(
          "select.entity.delete", _errorDeleteDescription));

      return;
    }
    
    /* also check dependencies */
    res.setContentType("text/html; charset=utf-8");
    
    /* send to browser */
    PrintWriter out = res.getWriter ();
    
    // The title shows the browser title and the delete section, joined by the base pageHeading.
    pageHeading(req, out, translator.str("mainpage.title", pageTitle), translator.str("delete.entity", _DELETE_VALUE));
    
    out.println (pageAction);
    
    makeDeleteEntityForm (req, out, entity, translator);
    
    out.close ();
  }
  
  /**
   * Deletes the entity named in ENTITIES. A DeleteDependEntityException and any other exception
   * each get their own error text. On every path past the null check, the browser page is then
   * drawn.
   */
  private void doDeleteEntity (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    
    String entity = req.getParameter ("ENTITIES");
    
    NCWTranslator translator = _tranFactory.getTranslator(
                                I18NLocale.getLocale (req), "entities");
    
    if ( entity == null )
      {
          errorMessage(req, res, translator.str(
              "error.deleting.entity", _errorDelete), translator.str(
              "select.entity.delete", _errorDeleteDescription));
          return;
      }
    
        try
        {
          entityengine.deleteEntity (entity);
        }
        catch (DeleteDependEntityException ddee)
        {
          errorMessage(req, res, translator.str(
              "error.deleting.entity", _errorDelete), 
              translator.str(
              "delete.entity.has.dependencies", "The Entity selected for deletion has dependencies."));
        }
        catch (Exception Ex)
        {
          errorMessage(req, res, translator.str(
              "error.deleting.entity", _errorDelete), 
              translator.str(
              "error.corrupted.deleting.entity", "Entity data corrupt."));
        }
     
    processMainPage (req, res);
  }
  
  /**
   * Shows the group delete confirmation for the group posted by the browser page. A missing group
   * and the all-entities value get error pages instead, the latter as a system group.
   */
  private void checkDeleteGroup (HttpServletRequest req, HttpServletResponse
                                           res) throws ServletException, IOException
  {
    String group = req.getParameter ("group");
    NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale (req), 
    "entities");
    if ( group == null )
    {
      errorMessage(req, res, translator.str(
          "error.deleting.group" , _errorDeleteGroup),
          translator.str("group.not.selected" , "A group has not been selected"));
    }
    else if ( group.equals (_ALL_SELECTED) == false )
    {
      res.setContentType ("text/html; charset=utf-8");
      PrintWriter out = res.getWriter ();
      pageHeading(req, out, null, translator.str("delete.group", _DELETE_GROUP_VALUE));
      out.println (pageAction);
      makeDeleteEntityGroupForm (req, out, group, translator);
      out.close ();
    }
    else
    {
      errorMessage(req, res, translator.str(
          "error.deleting.group" , _errorDeleteGroup), 
          translator.str("cant.delete.system.group" ,"This system group cannot be deleted."));

      return;
    }
  }
  
  /**
   * Deletes the posted group; any exception is only printed. The redraw then falls back to the
   * default group because getGroupName recognises this Op value, so the page does not try to list
   * the deleted group.
   */
  private void doDeleteGroup (HttpServletRequest req, HttpServletResponse
                                           res) throws ServletException, IOException
  {
    NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale (req), 
    "entities");
    String group = req.getParameter ("group");
    
    if ( group == null )
    {
      errorMessage(req, res, translator.str("error.deleting.group" , _errorDeleteGroup),
          translator.str("group.not.selected" , "A group has not been selected"));
      return;
    }
    else
    {
      try
      {
        entityengine.processDeleteGroup (group);
      }
      catch (Exception nsee)
      {
        Utility.printStackTrace (nsee);
      }
      processMainPage (req, res);
    }
  }
  
  /**
   * Sets the engine's default view from the VIEWS select and saves it with saveGroup before
   * redrawing the browser page. A missing VIEWS field gets an error page.
   */
  private void doModifyDefault (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    
    String view = req.getParameter ("VIEWS");
    
    NCWTranslator translator = _tranFactory.getTranslator(I18NLocale.getLocale (req),
      "entities");
    if ( view == null )
    {
      errorMessage(req, res, translator.str(
          "error.modifying.view", _errorViewModify),
          translator.str(
          "choose.view.for.modify" ,"No View was selected. Select a View before clicking Modify."));
      return;
    }
    
    entityengine.setDefaultView (view);
    entityengine.saveGroup ();
    
    processMainPage (req, res);
  }
  
  /**
   * write the metric group of components to the form
   */
  protected void writeMetricComponents (String entityName, PrintWriter out, NCWTranslator translator)
  {
    
    // The five function names are the stored values. getSortedMap pairs each with its translation
    // under the metric.value. prefix, keyed by the translated text, and the loop below reads each
    // key as the label and its mapped value as the option value.
    String[] showValues =
    { "Average", "Count", "Sum", "Minimum", "Maximum" };
    
    Map metricShowMap = Utility.getSortedMap(showValues, translator, "metric.value.");
    
    // Built-in defaults, used on the add form and whenever the entity lookup fails. A failure
    // part-way keeps any values already read before it.
    String entityMetricLabel = "Metric:";
    String entityMetricShow = "Average";
    String entityMetricOf = "Severity";
    
    if (entityName != null)
    {
        try {
        entityMetricLabel = entityengine.getEntityMetricLabel(entityName, null);
        entityMetricShow =  entityengine.getEntityMetricShowSetting(entityName);
        entityMetricOf =  entityengine.getEntityMetricOfSetting(entityName);
        } catch (NoSuchEntityException nsee) {
          Utility.printStackTrace (nsee);   
          Utility.debug (1, "Entities.writeMetricComponents() Entity not found" + nsee);
        }
    }
    
    // A label equal to the default Metric: is shown in its translated form; any other label stays
    // as stored.
    entityMetricLabel = translateMetricLabel(entityMetricLabel, "Metric:", translator.getLocale());
    
    // now write the metric label
    out.println ("<TR><TH NOWRAP>" + translator.str(
        "label.metric", "Metric:") + "</TH>");
    
    out.println ("<TD><TABLE cellspacing=\"0\" border=\"0\" style=\"border: 1px solid #ccc;\"><TR>");
    out.println ("<TH>" + translator.str("form.metric.label" ,"Label")+ "</TH>");
    out.println ("<TH>" + translator.str("form.metric.function" ,"Function")+ "</TH>");
    out.println ("<TH>" + translator.str("form.metric.ofField" ,"Field")+ "</TH>");
    out.println ("</TR><TR>");

    // The current label becomes the input's value and is submitted as metricLabel, limited to 50
    // characters by the browser.
    out.print ("<TD><input type=\"text\" title=\"" + translator.str("form.metric.label" ,"Label")
        + "\" class=\"textfield-default\" name=\"metricLabel\" id=\""+ "label_metric" +
        "\" value=\"" + entityMetricLabel + "\" size=\"12\" maxlength=\"50\"></TD>");
    
    out.println ("<TD>");
    out
        .println ("<SELECT NAME=\"metricshow\" title=\""+ translator.str(
          "form.metric.function" ,"Function") +  "\" id=\""+"label_label" +"\" >");
          Iterator it = metricShowMap.keySet().iterator();
        while (it.hasNext())
        {
            String translatedShowValue = (String)it.next();
            String showValue = (String)metricShowMap.get(translatedShowValue);
            // Option values are the untranslated function names, so the stored setting is compared
            // against them and saved back in the same form.
            if (showValue.equals(entityMetricShow))
            {
                out.print ("<OPTION VALUE=" + showValue 
                    + " SELECTED >" + translatedShowValue);
            }
            else
            {
                out.print ("<OPTION VALUE=" + showValue 
                    + ">" + translatedShowValue);
            }
            out.print ("</OPTION>\n");
  
        }
    out.println ("</SELECT></TD>");
    
    out.println ("<TD><SELECT NAME=metricof title=\""+ translator.str(
        "form.metric.ofField" ,"Field") +  "\"id=\""+"label_of" + "\">");
    NCWDataSource os = NCWDataSourceFactory
        .getInstance ().getDefaultDataSource();
    String[] fieldnames = getFieldNames ();
    // Each field of the table is looked up in the default data source, which is cast to the
    // relational type. Only fields whose descriptor type is 0, 1 or 6 are listed, and a field
    // without a descriptor is skipped. The stored field is marked selected.
    for (int n = 0; n < fieldnames.length; n++)
    {
        NCWFieldDes fieldDes = ((NCWRelationalDataSource)os).getFieldDescriptor(
        new NCWFieldAddress(_tableReference, fieldnames[n]));
        if (fieldDes != null)
        {
            int fieldType = fieldDes.getFieldType();
            
            // only fields of these types are offered as metric fields
            if (fieldType == 0 ||
                fieldType == 1 ||
                fieldType == 6)
            {
            if (fieldnames[n].equals(entityMetricOf))
            {
                out.print ("<OPTION VALUE=" + fieldnames[n]
                    + " SELECTED >" + fieldnames[n]);
            }
            else
            {
                out.print ("<OPTION VALUE=" + fieldnames[n] + ">"
                    + fieldnames[n]);
            }
            out.print ("</OPTION>\n");
        }
      }
    }
    out.println ("</SELECT></TD>");
    out.println ("</TR></TABLE>");
    out.println ("</TD></TR>");
  }
  
  /**
   * Returns the translation of the default label from the ael.uiresources bundle when label equals
   * the default; any other label is returned as stored. For example, Metric: becomes the locale's
   * monitor.metric.label text, while Errors stays Errors.
   */
  private String translateMetricLabel(String label, String defaultLabel, Locale locale)
  {
    NCWTranslator translator = _tranFactory
          .getTranslator(locale, "ael.uiresources");
    
    if (defaultLabel.equals(label))
        return translator.str("monitor.metric.label",
        defaultLabel);
    else
        return label;
  }
  
  
  /**
   * Writes the group filter options. With no selected group, getGroupSelectionAll marks the
   * default group.
   */
  protected void
      printGroupSelection (PrintWriter out, String[] groupList, String selectedGroup, NCWTranslator translator)
      throws ServletException, IOException
  {
    String[] options = null;
    int size = 0;
    
    if ( selectedGroup != null ) 
    {
      options = getGroupSelectionSelected(out, groupList, selectedGroup, translator);
    }
    else
    {   
      options = getGroupSelectionAll(out, groupList, translator);
    }
    
    size = options.length;
    
    for (int i = 0; i < size; i++)
       out.println (options[i]);
  }
  
  /**
   * Builds one more option than there are groups. The all-entities option comes first and is never
   * marked, then one option per group in the given order. Only the first group equal to
   * selectedGroup is marked, and the first <default> gets the translated label. For example,
   * <default>, g1, g2 with g1 selected gives All, <default>, g1 marked, g2. With ALL SELECTED
   * nothing is marked, so the browser shows All Entities.
   */
  private String[] getGroupSelectionSelected(PrintWriter out, String[] groupList, 
                                             String selectedGroup, NCWTranslator translator)
                                             throws ServletException, IOException
    {
        int size = groupList.length +1;
        boolean selectedDone = false;
        boolean defaultDone = false;
        String name = null;
        String value = null;
        
        String[] options = new String[size];
        int i = 1;
        int j = 0;
        
        options[0] = getOption("ALL SELECTED", translator.str("all.entities",
            _ALL_GROUPS), false);

        // i walks the option slots from 1 while j walks the groups from 0, so each option slot
        // holds the group one place earlier.
        while (i < size)
        {
            value = groupList[j];
            if (defaultDone)
            {
                name = groupList[j];
            }
            else if ("<default>".equals(value))
            {
                name = translator.str("html.default", _HTML_DEFAULT);
                defaultDone = true;
            }
            else {
                name = groupList[j];
            }
            // Once the match is marked, later equal values are written unmarked.
            if (selectedDone)
            {
                options[i] = getOption(value, name, false);
            }
            else
            {
                if (selectedGroup.equals(value))
                    selectedDone = true;
                
                options[i] = getOption(value, name, selectedDone);
            }
            i++;
            j++;
        }
        return options;
    }
    
    private String[] getGroupSelectionAll(PrintWriter out, String[] groupList, 
                                          NCWTranslator translator)
                                          throws ServletException, IOException
    {
        // Same list, with <default> as the group to mark.
        return getGroupSelectionSelected(out, groupList, "<default>", translator);
    }
    
    /**
     * Builds one option tag without a closing tag, writing value and name as given.
     */
    private String getOption(String value, String name, boolean selected)
    {
        if (selected)
        {
            return "<option VALUE=\"" + value + "\" selected>" + name;
        }
        else
        {
            return "<option VALUE=\"" + value + "\">" + name;
        }
    }
    
  /**
   * Replaces the five characters that are special in HTML text and quoted attributes with
   * entities; null is returned unchanged. For example, a<b"c becomes a&lt;b&quot;c.
   */
  private static String escapeHtml (String text)
  {
    if ( text == null )
      return null;
    StringBuffer sb = new StringBuffer (text.length ());
    for (int i = 0; i < text.length (); i++)
    {
      char c = text.charAt (i);
      switch (c)
      {
        case '&': sb.append ("&amp;"); break;
        case '<': sb.append ("&lt;"); break;
        case '>': sb.append ("&gt;"); break;
        case '"': sb.append ("&quot;"); break;
        case '\'': sb.append ("&#39;"); break;
        default: sb.append (c);
      }
    }
    return sb.toString ();
  }
    
  /**
   * Writes the ENTITIES list for the group after getGroupName resolves it, and returns the sorted
   * names shown. An EntityException writes an error and returns an empty array. A null list from
   * the engine writes an error and is returned as null.
   */
  private String[] printEntityList (PrintWriter out, String group,
      HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException
  {
    NCWTranslator translator = _tranFactory
        .getTranslator(I18NLocale.getLocale (req), 
        "entities");
    out.println ("<SELECT NAME=\"ENTITIES\" id=\"entity_list\" title=\""+ translator.str(
        "available.entities.label", AVAILABLE_ENTITIES)+ "\" SIZE=\"" + getFormSelectSize() +
        "\" style=\"width:" + getFormSelectWidth() + "\">");
    
    
    // Normalised on the local copy only, so processMainPage's own group variable keeps the raw
    // parameter.
    group = getGroupName (group, req);
    
    String[] entities;
    
    try
    {
      entities = getEntities (group, translator);
      entities = Utility.sortStringArray(entities, translator.getLocale());
    }
    catch (EntityException EntEx)
    {
      Utility.printStackTrace (EntEx);
      errorMessage(req, res, translator.str(
          "error.getting.entity", _errorMainPage), EntEx.getMessage ());
      return (new String[0]);
    }
    
    if ( entities != null )
    {
      printEntityOptions (out, entities);
    }
    else
    {
      Utility.debug (6, " Entities.java: processMainPage: unable to get entity names ");
      errorMessage(req, res, translator.str(
          "error.getting.entity", _errorMainPage),
          translator.str(
          "cant.get.entity.names", "Unable to get entity names"));
    }
    
    out.println ("</SELECT>");
    
    return entities;
  }
  
  /**
   * Decide which group to use.
   *
   * @param group -
   *          the group that the user may have selected.
   * @param req -
   *          the http request.
   * @return the group to use.
   */
  private String getGroupName (String group, HttpServletRequest req)
  {
    Locale locale = I18NLocale.getLocale (req);
    
    _tranFactory.getTranslator(locale, "entities");
    
    String operationType = req.getParameter ("Op");
    
    // After a group deletion, or with no group chosen, the default group is shown. The
    // all-entities value maps to null, which getEntities reads as every entity.
    if ( deletingGroupValue.equals (operationType) 
      || group == null || group.length () == 0 )
    {
      group = "<default>";
      return group;
    }
    else if ( _ALL_SELECTED.equals (group) ) 
    {
      return null;
    }
    
    return group;
  }
  
  /**
   * Writes one option per name in the given order and returns the same array.
   */
  private String[]
      printEntityOptions (PrintWriter out, String[] entities)
  {
    int size = entities.length;
    for (int i = 0; i < size; i++)
    {
      out.println ("<OPTION VALUE=\"" + entities[i] + "\">" + entities[i]);
    }
    return entities;
  }
  
  /**
   * Null or the all-entities value lists every entity; any other group lists only its members.
   */
  private String[] getEntities (String group, NCWTranslator translator)
      throws EntityException
  {
    
    if ( group == null || group.equals (_ALL_SELECTED) )
    {
      return entityengine.getEntityNames ();
    }
    
    return entityengine.getEntitiesInGroup (group);
  }
  
  /**
   * Reads the field names of the table from the default data source, cast to the relational type.
   * Any failure yields an empty array, with the stack trace printed only in debug mode. The names
   * are returned sorted.
   */
  protected String[] getFieldNames ()
  {
    NCWDataSource os = null;
    
    String[] fieldNames = new String[0];
    
    try
    {
      os = NCWDataSourceFactory.getInstance ()
      .getDefaultDataSource();
      fieldNames = ((NCWRelationalDataSource)os).getFieldNames(_tableReference);
    }
    catch (Exception osFE)
    {
      if (Utility.debug ()) Utility.printStackTrace (osFE);
    }
    return Utility.sortStringArray(fieldNames);
  }
  
}
