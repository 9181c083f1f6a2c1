package com.velvedex.ncw.beans.lwsel;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWColor;
import com.velvedex.ncw.datasource.config.NCWColors;
import com.velvedex.ncw.datasource.config.NCWConversions;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.entity.registry.NCWEntityRegisterRequest;
import com.velvedex.ncw.entity.registry.NCWTransientEntityRegistry;
import com.velvedex.ncw.entity.store.NCWEntityStore;
import com.velvedex.ncw.entity.store.NCWEntityStoreManager;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserException;
import com.velvedex.wave.entity.AlertData;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.fvbuilder.DAO;
import com.velvedex.wave.fvbuilder.Filter;
import com.velvedex.wave.fvbuilder.FilterBox;
import com.velvedex.wave.servlets.NCOServletConstants;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.NoSuchViewException;
import com.velvedex.wave.view.View;
import com.velvedex.wave.view.ViewBox;
import com.velvedex.wave.view.VisualEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

public class LwselTableView implements Serializable, NCOServletConstants
{

  public LwselTableView ()
  {
    setUserBox (UserBox.getInstance ());
    setPageBean (new LwselPageBean ());
    try
    {
      // A missing or non-numeric property makes parseInt throw, so the default page size becomes
      // 500.
      setPagesize (Integer.parseInt (System.getProperty ("lel.pagesize.default")));
    }
    catch (Exception ex)
    {
      setPagesize (500);
    }
  }



  protected LwselQuickFilter _quickFilter = null;
  protected LwselColumnSortComparator _sortComparator = null;

  protected String _quickFilterOp = null;
  protected String _quickFilterField = null;
  protected String _quickFilterValue = null;

  /**
   * Holds alert group name
   */
  protected String _entityName = null;

  /**
   * Holds NCW Conversions
   */
  protected NCWConversions _conversions = null;

  /**
   * Holds view headings
   */
  protected LwselViewHeading[] _viewHeadings = null;

  /**
   * Holds table rows.
   */
  protected LwselTableRow[] _tableRows = null;

  /**
   * Holds user box
   */
  protected UserBox _userBox = null;

  /**
   * Holds view box
   */
  protected ViewBox _viewBox = null;

  /**
   * Holds alert data
   */
  protected AlertData _alertData = null;

  /**
   * Holds entity engine
   */
  protected EntityEngine _entityEngine = null;

  /**
   * Holds session
   */
  protected HttpSession _session = null;

  /**
   * Holds datasource
   */
  protected String _dataSourceName = null;

  /**
   * Has this bean been initialised.
   */
  protected boolean _isInited = false;


  /**
   * Array holding the summary of each severity level
   */
  protected LwselSeveritySummary[] _severitySummary = null;


  /**
   * Holds the paging bean.
   */
  protected LwselPageBean _pageBean = null;


  /*
    Number of rows returned to be displayed on the page.
   */
  protected int _pageRows = 0;

  /*
    total number of rows being used to construct page.
   */
  protected int _totalRows = 0;

  protected String[] _sortColumnFields = null;

  protected String[] _sortColumnDir = null;


  /*
    SET METHODS
    Used to assign values to the object variables
  */


  protected void setPageRows (int pageRows)
  {
    _pageRows = pageRows;
  }


  protected void setTotalRows (int totalRows)
  {
    _totalRows = totalRows;
  }



  protected void setUserBox (UserBox userBox)
  {
    _userBox = userBox;
  }



  protected UserBox getUserBox ()
  {
    return _userBox;
  }


  /**
   * Returns the entity name qualified with the datasource name.
   */
  public String getFullentityname ()
  {
    // Throws if no entity name is set; a name already holding "@" is returned unchanged.
    String fen = getEntityname ();
    if (fen.indexOf ("@") == -1)
    {
      fen = fen.concat ("@" + getDataSourceName ());
    }

    return fen;
  }


  /**
   * Return the user's refresh time property, or 60 if it is not set.
   */
  public int getRefreshTime ()
  {
    // Throws if the session is not set; a stored value that is not a number makes parseInt throw
    // out of this method.
    String userName = (String) getSession ().getAttribute ("login.name");
    String refreshTime = null;

    try
    {
      refreshTime = getUserBox ().getUserProperty (userName, "ael_user_properties_refresh_time");
    }
    catch (UserException ue)
    {
      Utility.printStackTrace (ue);
    }

    if (refreshTime == null)
    {
     return 60;
    }

    return Integer.parseInt (refreshTime);
  }


  public void setSortcolumnfield (String[] sortColumnFields)
  {
    _sortColumnFields = sortColumnFields;
  }

  public void setSortcolumndir (String[] sortColumnDir)
  {
    _sortColumnDir = sortColumnDir;
  }


  protected String[] getSortColumnFields ()
  {
    return _sortColumnFields;
  }

  protected String[] getSortColumnDir ()
  {
    return _sortColumnDir;
  }




  /*
    GET METHODS.
    Used to get object values
  */

  public int getPageRows ()
  {
    return _pageRows;
  }


  public int getTotalRows ()
  {
    return _totalRows;
  }


  public LwselSeveritySummary[] getSeveritySummary ()
  {
    return _severitySummary;
  }


  protected void setSeveritySummary (LwselSeveritySummary[] severitySummary)
  {
    _severitySummary = severitySummary;
  }


  /**
   * Used to get the paging bean.
   */
  public LwselPageBean getPaging ()
  {
    // Building the rows first is what fills in the page bean's total row count before it is
    // returned.
    getTableRows ();

    return getPageBean ();
  }


  /**
   * Used to get the paging bean.
   */
  protected LwselPageBean getPageBean ()
  {
    return _pageBean;
  }


  /**
   * Used to set the paging bean.
   */
  protected void setPageBean (LwselPageBean pageBean)
  {
    _pageBean = pageBean;
  }


  public void setPagesize (int pageSize)
  {
    getPageBean ().setPageSize (pageSize);
  }


  public int getPageSize ()
  {
    return getPageBean ().getPageSize ();
  }


  public void setStart (int start)
  {
    getPageBean ().setStart (start);
  }


  public int getStart ()
  {
    return getPageBean ().getStart ();
  }


  /**
  * Have we initialised this bean ?
  **/
  protected boolean isInited ()
  {
    return _isInited;
  }


  /**
  * Used to set the isInited boolean flag
  **/
  protected void setInited (boolean isInited)
  {
    _isInited = isInited;
  }


  /**
  * Used to ensure that we have set the entity name.
  **/
  protected boolean isValidRequest ()
  {
    return getEntityname () != null;
  }




  /*
    INTERNAL METHOD(s) 
    A method thats only for internal use of the bean.
  */

  /**
   * Used to set the viewbox variable in the object
   */
  protected void setViewBox (ViewBox viewBox)
  {
    _viewBox = viewBox;
  }


  /**
   * Used to get the viewbox variable in the object
   */
  protected ViewBox getViewBox ()
  {
    return _viewBox;
  }


  /**
   * Used to set the alert data variable in the object
   */
  protected void setAlertData (AlertData alertData)
  {
    _alertData = alertData;
  }


  /**
   * Used to get the alert data variable in the object
   */
  protected AlertData getAlertData ()
  {
    return _alertData;
  }


  /**
   * Used to set the entity eengine variable in the object.
   */
  protected void setEntityEngine (EntityEngine entityEngine)
  {
    _entityEngine = entityEngine;
  }


  /**
   * Used to get the entity eengine variable in the object.
   */
  protected EntityEngine getEntityEngine ()
  {
    return _entityEngine;
  }


  /**
   * Used to get the view heading array, populating it on first use.
   */
  public LwselViewHeading[] getViewHeadings ()
  {
    // A failed build leaves the headings null, so every later call tries again.
    if (_viewHeadings == null && isValidRequest ())
    {
      try
      {
        initDataEngines ();
        populateViewData ();
      }
      catch (Exception e)
      {
        Utility.printStackTrace (e);
      }
    }
    return _viewHeadings;
  }


  /**
   * Used to set the view heading array in the object.
   */
  public void setViewHeadings (LwselViewHeading[] viewHeadings)
  {
    _viewHeadings = viewHeadings;
  }


  /**
   * Used to get the NCW conversions variable in the object.
   */
  protected NCWConversions getConversions ()
  {
    return _conversions;
  }


  /**
   * Used to set the NCW conversions variable in the object.
   */
  protected void setConversions (NCWConversions conversions)
  {
    _conversions = conversions;
  }


  /*
    EXTERNAL METHOD(s)
    Methods that can be used by jsp to call.
  */

  /**
   * Used byt the servlet to set the entity name.
   */
  public void setEntityname (String entityName)
  {
    _entityName = entityName;
  }


  /**
   * Returns the entity name
   */
  public String getEntityname ()
  {
    return _entityName;
  }


  /**
   * Returns the table rows, populating them on first use.
   */
  public LwselTableRow[] getTableRows ()
  {
    if (_tableRows == null && isValidRequest ())
    {
      try
      {
        initDataEngines ();
        populateTableData ();
      }
      catch (Exception e)
      {
        Utility.printStackTrace (e);
      }
    }
    return _tableRows;
  }


  /**
   * Used byt the servlet to set the event table rows.
   */
  public void setTableRows (LwselTableRow[] tableRows)
  {
    _tableRows = tableRows;
  }


  /**
   * Registers a transient entity for a datasource-qualified entity name,
   * using the SQL of the user's filter named by the entity name prefix.
   */
  protected void createTransientEntity ()
  {
    String entityName = getEntityname();
    String filter = null;
    if (entityName.indexOf("@") != -1)
    {
      String filterName = null;
      String datasourceName = null;
      Filter filterInfo = null;

      try
      {
        // The filter name is the text before the first "-"; a name without "-" makes substring
        // throw, which is logged, and registration goes on with a null SQL.
        filterName = entityName.substring(0, entityName.indexOf("-"));
        // The datasource is everything after the first "@".
        datasourceName = entityName.substring(
        entityName.indexOf("@") + 1,
        entityName.length());
        String loginName = getUserName();
        DAO fm = DAO.getDAO(1);
        FilterBox filterBox = fm.getFilterBox(loginName);
        // The user's filters are loaded only when no filter box is cached for the login yet.
        if (filterBox == null)
        {
          fm.load("filter", "users", loginName);
          filterBox = fm.getFilterBox(loginName);
        }
        filterInfo = filterBox.getFilter(filterName);
        if (filterInfo != null)
        {
          filter = filterInfo.getSql();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      try
      {
        // The store is keyed by the shared sign-on session attribute together with this session's
        // id.
        NCWEntityStore transientEntities = NCWEntityStoreManager.getInstance().getStore(
          _session.getAttribute("MASTERJSESSIONIDSSO"), _session.getId());

        // Create the es entity register request.
        NCWEntityRegisterRequest erRequest = new NCWEntityRegisterRequest();
        erRequest.put("container", transientEntities);
        erRequest.put("username", getUserName());
        erRequest.put("metric", "Severity");
        erRequest.put("metriclabel", "Severity");
        erRequest.put("metriccondition", "Average");
        erRequest.put("metricfield", "Severity");
        erRequest.put("sql", filter);
        erRequest.put("datasource", datasourceName);
        erRequest.put("name", entityName);
        // Registration overwrites any earlier transient entity with the same name.
        erRequest.put("forceoverwrite", "true");
        erRequest.put("viewname", "basic");

        NCWTransientEntityRegistry.getInstance().register(erRequest);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }



  /**
   * Used byt the particular perspective to ensure that the data sources and
   * engines are setup to return.
   */
  protected void initDataEngines ()
    throws
    Exception
  {
    // Only if not already initialised.
    if (!isInited ())
    {
      // Initialise the view box.
      setViewBox (ViewBox.getInstance ());

      // Initialise the entity engine.
      setEntityEngine (EntityEngine.getInstance ());

      // Initialise the alert data.
      setAlertData (AlertData.getInstance ());

      // Get datasource Conversions element.
      NCWDataSource dataSource = NCWDataSourceFactory.getInstance
        ().getDataSource (getDataSourceName ());
      // Throws a ClassCastException if the datasource config is not an NCWOSConfig, leaving the
      // bean uninitialised so the next call tries again.
      NCWConversions conversions =
        ((NCWOSConfig) dataSource.getDataSourceConfig ()).getConversions ();
      setConversions (conversions);

      setQuickFilter ();

      // This runs only after the conversions are loaded, because an exception before it skips both
      // the registration and setting the inited flag.
      createTransientEntity ();

      // Set as initialised.
      setInited (true);
    }
  }


  protected LwselColumnSortComparator genarateColumnSorting (LwselFieldIndex fieldsIndex)
  {
    LwselColumnSortComparator columnSortComparitor = null;
    String columnName = null;
    boolean isAscending = true;

    // Only the first sort field and direction are used; any direction other than "asc" sorts
    // descending, and an empty first entry turns sorting off.
    if (getSortColumnFields () != null && getSortColumnDir () != null && getSortColumnFields ().length > 0 && getSortColumnDir ().length > 0 && !getSortColumnFields ()[0].equals ("") && !getSortColumnDir ()[0].equals (""))
    {
      columnName = getSortColumnFields ()[0];
      isAscending = "asc".equals (getSortColumnDir ()[0]);

      // Get the comparable implementation for the column.
      columnSortComparitor = new LwselColumnSortComparator (columnName, fieldsIndex, isAscending, getDataSourceName (), getConnectionSessions ());
    }
    return columnSortComparitor;
  }


  protected void setQuickFilter ()
  {
    setQuickFilter (new LwselQuickFilter (getQuickfilterop (), getQuickfilterfield (), getQuickfiltervalue ()));
  }


  protected void setQuickFilter (LwselQuickFilter quickFilter)
  {
    _quickFilter = quickFilter;
  }


  protected LwselQuickFilter getQuickFilter ()
  {
    return _quickFilter;
  }


  /**
   * Used to set the HttpSession object from the servlet.
   */
  public void setSession (HttpSession session)
  {
    _session = session;
  }


  /**
   * Used to get the HttpSession object.
   */
  public HttpSession getSession ()
  {
    return _session;
  }


  public void setQuickfilterop (String quickFilterOp)
  {
    _quickFilterOp = quickFilterOp;
  }


  protected String getQuickfilterop ()
  {
    return _quickFilterOp;
  }


  public void setQuickfilterfield (String quickFilterField)
  {
    _quickFilterField = quickFilterField;
  }


  protected String getQuickfilterfield ()
  {
    return _quickFilterField;
  }


  public void setQuickfiltervalue (String quickFilterValue)
  {
    _quickFilterValue = quickFilterValue;
  }


  protected String getQuickfiltervalue ()
  {
    return _quickFilterValue;
  }


  public void setDatasource (String dataSourceName)
  {
    _dataSourceName = dataSourceName;
  }


  /**
   * Is the datasource associated with the rolelet available.
   */
  public boolean isDataSourceAvailable ()
  {
    String dataSource = getDataSourceName ();
    boolean isAvailable = false;

    try
    {
      NCWDataSource ds = NCWDataSourceFactory.getInstance ().getDataSource (dataSource);

      // Any failure, including an unknown datasource, reports the datasource as unavailable.
      isAvailable = ds.isInAvailable ();
    }
    catch (Exception e)
    {
      isAvailable = false;
    }

    return isAvailable;
  }


  /**
   * Used to get the datasource name, from the session, the entity's view
   * or the default datasource.
   */
  public String getDataSourceName ()
  {
    // A non-empty datasource in the session always wins and overwrites the field, so setDatasource
    // has no effect while that attribute is set.
    Object dataSourceFromSession = _session.getAttribute ("LWSEL_DS_EVENT_DETAILS");
    if (dataSourceFromSession != null && !"".equals (dataSourceFromSession))
    {
      _dataSourceName = (String) dataSourceFromSession;

      return _dataSourceName;
    }

    // No datasource name set yet.
    if (_dataSourceName == null || "".equals (_dataSourceName))
    {
      try
      {
        // Try to set the datasource name from the viewtype for this view.
        String viewName = EntityEngine.getInstance ().getEntityView (_entityName, null);
        View v = ViewBox.getInstance ().getView (viewName);
        _dataSourceName = v.getOS ();
        if (_dataSourceName != null && !"".equals (_dataSourceName))
        {
          _session.setAttribute ("LWSEL_DS_EVENT_DETAILS", _dataSourceName);
        }
      }
      catch (Exception ex)
      {
        LogFile.println ("Error attempting to set the datasource name:" + ex.getMessage ());
      }

      // Failed to set?
      if (_dataSourceName == null || "".equals (_dataSourceName))
      {
        try
        {
          // Fall back to the default datasource.
          NCWDataSource dataSource = NCWDataSourceFactory.getInstance ().getDefaultDataSource ();
          _dataSourceName = dataSource.getName ();
        }
        catch (Exception ose)
        {
          LogFile.println ("LwselTableView getDatasourceName(): Error getting OS - " + ose.getMessage ());
        }
      }
    }

    return _dataSourceName;
  }



  /*
    HELPER Methods.
    Used to help in builidng the rows and columns
  */

  protected LwselTableRow generateTableRow (View view, Object[] dataRow, LwselFieldIndex fieldsIndex)
  {
    LwselTableRow tableRow = new LwselTableRow ();
    tableRow.setConversions (getConversions ());
    tableRow.setQuickFilter (getQuickFilter ());
    tableRow.setView (view);
    tableRow.setFieldsIndex (fieldsIndex);
    tableRow.setUserName (getUserName ());
    tableRow.setLocale (getLocale ());
    try
    {
      tableRow.setObjectServer (NCWDataSourceFactory.getInstance ().getDataSource (getDataSourceName ()));
    }
    catch (Exception e)
    {
      Utility.printStackTrace (e);
    }
    tableRow.setData (dataRow);

    return tableRow;
  }


  protected LwselViewHeading generateViewHeading (String columnHeading, String columnField, int width, String titleJustify)
  {
    LwselViewHeading viewHeading = new LwselViewHeading ();
    viewHeading.setColumnField (columnField);
    viewHeading.setWidth (width);
    viewHeading.setTitleJustify (titleJustify);
    viewHeading.setColumnHeading (columnHeading);

    return viewHeading;
  }


  /**
   * Builds the view headings from the visual entries of the entity's view.
   */
  protected void populateViewData ()
  {
    String viewName = null;
    View view = null;
    List visualEntries = null;
    Iterator i = null;
    LwselViewHeading[] viewHeadings = null;
    VisualEntry ve = null;
    int width = 0,
        j = 0;
    String titleJustify = null;
    String titleDisplay = null;

    NCWTranslator translator = NCWTranslatorFactory.getInstance ().getTranslator (getLocale (), "columnheadings");

    try
    {
      // Get the view for this entity.
      viewName = getEntityEngine ().getEntityView (getEntityname (), getSession ());
      view = getViewBox ().getView (viewName);

      // Get the visual entries
      visualEntries = view.getFilteredVisualEntries (getDataSourceName ());

      // Create the array;
      viewHeadings = new LwselViewHeading[visualEntries.size ()];

      // Populate the viewheading array.
      for (j = 0, i = visualEntries.iterator (); i.hasNext (); j++)
      {
        // Get the visual entry
        ve = (VisualEntry) i.next ();

        // Extract attributes.
        width = ve.getColumnWidth ();
        titleJustify = ve.getTitleJustifyString ();
        titleDisplay = null;

        // Attempt to locale column heading.
        titleDisplay = translator.str (ve.getFieldName (), ve.getFieldTitle ());

        // Populate the ViewHeading.
        viewHeadings [j] = generateViewHeading (titleDisplay, ve.getFieldName (), width, titleJustify);
      }

      // Set the view heading array.
      setViewHeadings (viewHeadings);
    }
    catch (NoSuchViewException NSVE)
    {
      Utility.printStackTrace (NSVE);
    }
    catch (Exception Ex)
    {
      Utility.printStackTrace (Ex);
    }
  }


  /**
   * This method returns true if the specified rown needs to be part of
   * the returned set of events.
   * 
   * @return boolean
   * @param startPoint int
   * @param endRow int
   * @param rowNumnber int
   */
  protected boolean isDisplayRow (int startPoint, int endRow, int rowNumnber)
  {
    // Both ends are inclusive, so start 1 and end 500 take 500 rows.
    return (rowNumnber >= startPoint && rowNumnber <= endRow);
  }


  /**
   * Create a new array to hold the summaries for each severity,
   * from 0 up to the datasource's maximum severity.
   */
  protected LwselSeveritySummary[] generateBaseSummary ()
  {
    int maxSeverity = 0;

    LwselSeveritySummary[] severitySummary = null;

    // Holds nco severity levels.
    NCWDataSource dataSource = null;
    NCWColors severityColors = null;
    NCWColor maxSeverityColor = null;

    try
    {
      // Get the severities for this datasource.
      dataSource = NCWDataSourceFactory.getInstance ().getDataSource (getDataSourceName ());
      severityColors = ((NCWOSConfig) dataSource.getDataSourceConfig ()).getColors ();

      // Get the max severity color.
      maxSeverityColor = severityColors.getMaxSeverityColor ();
      maxSeverity = maxSeverityColor.getNumericValue ();

      // Init summary array, one entry for each severity including the maximum.
      severitySummary = new LwselSeveritySummary[maxSeverity + 1];

      int i = 0;
      
      for (i = 0; i < severitySummary.length; i++)
      {
        severitySummary[i] = new LwselSeveritySummary ();
        severitySummary[i].setSeverity (i);
      }
    }
    catch (Exception e)
    {
      Utility.printStackTrace (e);
    }

    return severitySummary;
  }


  /**
   * Returns the view associated with the specified entity name
   */
  protected View getView (String entityName)
    throws
    NoSuchEntityException,
    NoSuchViewException
  {
    // get the view name from the entity engine.
    String viewName = getEntityEngine ().getEntityView (getEntityname (), getSession ());
    return getViewBox ().getView (viewName);
  }


  /**
   * Returns the LwselFieldIndex generated from the specified view and dataSource name.
   */
  protected LwselFieldIndex getFieldsIndex (View view)
    throws Exception
  {
    // The field index to generate.
    LwselFieldIndex fieldsIndex = new LwselFieldIndex ();
    String[] queryFields = null;

    // Get the query fields as array, these are required by the fieldIndex.
    queryFields = getAlertData ().getQueryFieldsAsArray (getEntityname (), getSession (), getDataSourceName ());

    // init the fieldIndex.
    fieldsIndex.setViewFields (view.getFilteredFieldsAsArray (getDataSourceName ()));
    fieldsIndex.setQueryFields (queryFields);

    return fieldsIndex;
  }


  /**
   * Builds the table rows for the current page, the severity summary and
   * the row counts from the alerts of the entity.
   */
  protected void populateTableData ()
  {
    // Holds each alert as a array of data objects.
    List dataRows = null;

    View view = null;
    // Holds each alert as array
    Object[] dataRow = null;

    // holds a list of rows being returned.
    List tableRowsList = new ArrayList (getPageSize ()); 

    // holds the table rows to display on the page.
    LwselTableRow[] tableRows = null;

    // holds the column sorter.
    LwselColumnSortComparator sortComparator = null;

    LwselFieldIndex fieldsIndex = null;
    int startPoint = getPageBean ().getStart ();
    int endPoint = getPageBean ().getEndPoint ();
    int totalDataSetSize = 0;


    LwselTableRow row = null;

    // Generate the severity summary array.
    LwselSeveritySummary[] severitySummary = generateBaseSummary ();

    // Used to see how many rows are displayed on the page.
    int pageRows = 0;

    try
    {
      // Get the view for this entityname.
      view = getView(getEntityname());

      // Get the field index
      fieldsIndex = getFieldsIndex (view);

      // Init the fields index
      fieldsIndex.init();

      // fieldsIndex was already dereferenced by init(), so this check never sees null.
      if (fieldsIndex != null)
      {
        // Get the comparator to sort our columns.
        sortComparator = genarateColumnSorting (fieldsIndex);
      }

      // Get the datarows for this event group.
      dataRows = getAlertData ().getAlerts (getEntityname (), getDataSourceName (), getSession ());

      // Create the data table array using start and end point to opperate, as we only want to add those rows which need
      // to be shown on this page.
      tableRows = new LwselTableRow[(endPoint - startPoint + 1)];

      // alter the total amount of records in the database.
      totalDataSetSize = dataRows.size ();

      // Set the pagebean with the total amount of rows in the database.
      getPageBean ().setTotalNumberOfRows (totalDataSetSize);

      // Set the total number of rows in the database (i.e. not just those i nthe table or pnage).
      setTotalRows (totalDataSetSize);

      // Generate every row and sort the whole data set before paging.
      List allRowsList = new ArrayList (totalDataSetSize);
      for (int i = 1; i <= totalDataSetSize; i++)
      {
        dataRow = (Object[]) dataRows.get (i - 1);

        // Generate a table row.
        allRowsList.add (generateTableRow (view, dataRow, fieldsIndex));
      }

      if (sortComparator != null)
      {
        // Sort the columns
        Collections.sort (allRowsList, sortComparator);
      }

      // Populate the tableRows.
      for (int i = 1; i <= totalDataSetSize; i++)
      {
        row = (LwselTableRow) allRowsList.get (i - 1);

        // Update the summary, after filtering.
        if (isDisplayRow (startPoint, endPoint, i) && !row.isFiltered ())
        {
          tableRowsList.add (row);
          // The severity string is parsed as an integer, so a non-numeric severity throws and ends
          // the whole population; a negative one passes this bound check and indexes out of range.
          if ( severitySummary.length > Integer.parseInt(row.getSeverity ()) ) 
          {
            severitySummary [Integer.parseInt(row.getSeverity ())].incrPageCount (); 
          }
          pageRows++;
        }
        
        // Here the severity has changed to an unused severity for example 5, 4 has 
        // been mapped to 5 but is not displayed on this list, then an index out of bounds 
        // exception occurs, putting this restraint on to prevent this
        if ( severitySummary.length > Integer.parseInt(row.getSeverity ()) ) 
        {
          severitySummary [Integer.parseInt(row.getSeverity ())].incrTotalCount (); 
        }
        
      }

      // The whole data set was sorted before paging; sorting this page again keeps that order.
      if (sortComparator != null)
      {
        // Sort the columns
        Collections.sort (tableRowsList, sortComparator);
      }

      // The counts, summary and rows are set only when the whole build succeeds; on any exception
      // they keep their earlier values and the table rows stay null, so the next call tries again.
      setPageRows (pageRows);
      setSeveritySummary (severitySummary);

      // convert the list of rows to be returned to an array, and set the tableRows variable.
      setTableRows ((LwselTableRow[]) tableRowsList.toArray (new LwselTableRow[tableRowsList.size ()]));
    }
    catch (NoSuchEntityException NSEe)
    {
      Utility.printStackTrace (NSEe);
    }
    catch (NoSuchViewException NSVE)
    {
      Utility.printStackTrace (NSVE);
    }
    catch (Exception Ex)
    {
      Utility.printStackTrace (Ex);
    }
  }


  /**
   * Used to get the username from the session.
   */
  public String getUserName ()
  {
    return (String) getSession ().getAttribute ("login.name");
  }


  /**
   * Used to get the Obsless NCWConnectionSessions object from the session.
   */
  public NCWConnectionSessions getConnectionSessions ()
  {
    return (NCWConnectionSessions) getSession ().getAttribute ("datasource.connectionsessions");
  } 

  public Locale getLocale ()
  {
    return (Locale) getSession ().getAttribute ("login.locale");
  } 

 /**
  * Initialise the total table width.
  */
 private void initWidths ()
 {
   // Set the totalTableWidth to zero.
   totalTableWidth = 0;

   View view = null;

   try
   {
     // Get the view name from the entity engine.
     String viewName = getEntityEngine ().getEntityView (getEntityname (), getSession ());
     view = getViewBox ().getView (viewName);
   }
   catch (NoSuchEntityException nsee)
   { 
     Utility.printStackTrace (nsee);
   }
   catch (NoSuchViewException nsve)
   {
     Utility.printStackTrace (nsve);
   }

   if (view != null)
   { 
     List visualEntries = view.getFilteredVisualEntries (getDataSourceName ());
     Iterator i = visualEntries.iterator ();
     while (i.hasNext ()) 
     {
       VisualEntry ve = (VisualEntry) i.next ();
       int width = ve.getColumnWidth ();
       totalTableWidth = totalTableWidth + width;
     }
   }
}

  /**
   * Integer.MIN_VALUE marks the width as not yet computed; a failed view lookup leaves it at 0,
   * which is cached.
   */
  private int totalTableWidth = Integer.MIN_VALUE;

  public int getTotalTableWidth()
  {
    if (totalTableWidth == Integer.MIN_VALUE)
    {
      initWidths ();
    }
    return totalTableWidth;
  }
}
