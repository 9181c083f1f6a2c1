/*
 * Answers a status refresh request for WAVE entities and writes the reply as a Nova tree. doGet
 * checks the session and returns pending commands on their own if there are any. Otherwise it
 * reads a per-entity property map from the request and calls processRequest, which builds a
 * "transaction" holding one "rawrefresh" operation. processEntity then adds one "entity" child per
 * map entry, with summary metrics, changed event rows, query fields, view and display name. init
 * must run first, because it sets _alertData and _timeProvider, and top-N refreshes keep an
 * EntitySerialTracker in the HTTP session across requests.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.perfmetrics.ClockCard;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.entity.AlertData;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.utility.DataHolder;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is responsible for returning status information about a WAVE Entity
 * including view and event data.
 */
public class RawStatusProvider extends Status {

  /**
   * Values for each entity Nova's "statuscode" property; processEntity presets SC_UNKNOWN and
   * replaces it only after a view lookup succeeds or fails cleanly.
   */
  protected final static int SC_UNKNOWN = -1;
  protected final static int SC_OK = 0;
  protected final static int SC_NO_SUCH_VIEW = 1;

  // || Private Attributes ||

  private AlertData _alertData = null;

  // Reference to the current NCWTimeProvider
  protected NCWTimeProvider _timeProvider = null;

  // || Overriden Methods ||

  /**
   * Service initialization method. Kicks off <code>AlertData</code> singleton initialization.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {

    // Parent initialization runs first; both fields below stay null until init completes, and
    // doGet and getChangedEntityRows dereference them.
    super.init(config);

    // initialize AlertData singleton
    _alertData = AlertData.getInstance();

    _timeProvider = NCWTimeProvider.getInstance();

  } // end init


  /**
   * See parent method description.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException {

    // One card per request; each job is started and ended by the same id string.
    ClockCard aelCard = new ClockCard("AEL Transaction times");
    long startTime = _timeProvider.getCurrentTime();

     Map entityPropertyMap = null;

     setNoCache(resp);
     // The character encoding is set before any parameter is read, as the servlet API ignores it
     // once parameters have been parsed.
     req.setCharacterEncoding("UTF-8");
     // When validation fails, this method writes nothing further and returns.
     if (!validateSession(req, resp)) {
         return;
     }

     // check for commands in the request
     Command[] commands = getCommandsForUser(req);
    // Pending commands take priority: the reply is then only the command Nova and no entity status
    // is gathered on this request.
    if(commands != null) {
       Nova commandNova = constructCommandNova(commands);
       writeObjectToClient(resp, commandNova);
       return;
    }

    String jobid = "Total event processing time";
    aelCard.startJob(jobid);

    // extract proper WAVE entities from request
    try {
      // A null map means the entities, datasources or statechanges parameters were missing; it and
      // any parsing exception both end in a 400 response.
      entityPropertyMap = getEntityDataMap(req);
      if (entityPropertyMap == null)
        {
          resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          Utility.debug(1,
                        "RawStatusProvider.doGet() Missing entity or datasource information in request:"
                        + "GET param 'entities:" + req.getParameter("entities")
                        + "GET param 'datasources:" + req.getParameter("datasources")
                        + "GET param 'statechanges:" + req.getParameter("statechanges")
                        );
          return;
        }
      } // end try
    catch (Exception NFE) {
      // set the headers for a bad request
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      Utility.debug(1,
                    "Status.doGet() Bad session request!");
      return;
     } finally {
      // The finally block runs on the early error returns as well as on success, so the timing job
      // is closed before any return.
      aelCard.endJob(jobid);
      aelCard.closeCard();
    }

     String pjid = "Time to service entities";
     aelCard.startJob(pjid);
     // call the method that creates the xml status structure
     try {
      // Failures here are logged and swallowed so the timing and monitor lines below still run for
      // the request.
      processRequest(entityPropertyMap,resp,req);
    } catch (Exception e) {
      Utility.printStackTrace(e);
      LogFile.println("RawStatusProvider.doGet() processRequest() failed: " + e.getMessage());
    }
     aelCard.endJob(pjid);

    aelCard.endJob(jobid);
     aelCard.closeCard();

    // Times are in milliseconds, so a difference of 2500 is logged as 2.5 seconds together with
    // the session id.
    long endTime = _timeProvider.getCurrentTime();
    HttpSession session = req.getSession();
    Utility.monitor(1, "RawStatusProvider: Time to service Status request: " + ((double)(endTime - startTime)/1000.0) + " seconds" + ": sessionid=" + session.getId());
  } // doGet()


  /**
   * Overriden method to handle parsing and marshalling of the Nova based object
   * from AlertData.
   *
   * @param entityPropertyMap
   * @param resp
   * @param req
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  @Override
  protected void processRequest(Map entityPropertyMap, HttpServletResponse resp,
                                HttpServletRequest req) throws ServletException, IOException {

    // Tree shape: transaction, then one operation of type "rawrefresh", then the entity children
    // that processEntity appends to the operation.
    Nova transaction = new Nova("transaction");
    Nova operation = new Nova("operation");
    operation.setProperty("type", "rawrefresh");
    transaction.addNova(operation);

    // skip entity processing while refresh is frozen
    if (!isFrozen(req)) {

      long startTime = _timeProvider.getCurrentTime();

      ClockCard ecard = new ClockCard("Entity Processing Times");

      // go through list of entities, build effective and structure
      Set keyset = entityPropertyMap.keySet();
      // Each value in the map is itself a map with "entity", "datasource" and "statechange" keys;
      // the outer key is only used to label the timing job.
      Iterator i = keyset.iterator();
      while (i.hasNext()) {

        String entity = (String)i.next();

        ecard.startJob("entity "+entity);

        Map entityProperties = (Map) entityPropertyMap.get(entity);

        // get status data for each entity
        processEntity(req, resp, entityProperties, operation);

        ecard.endJob("entity "+entity);
      } // foreach entity

      ecard.closeCard();

      long endTime = _timeProvider.getCurrentTime();
      Utility.monitor(1, "RawStatusProvider: Time to marshall entity row data : " + ((double)(endTime - startTime)/1000.0) + " seconds");
    }

    // Written whether or not refresh is frozen; when frozen, the operation carries no entity
    // children.
    writeObjectToClient(resp, transaction);

  } // end processRequest


  /**
   * Handles marshalling of the entity event rows into Nova
   * import format.
   *
   * @param entityName
   * @param dataSource
   * @param session
   * @param entityNova
   * @param timeStamp
   * @throws java.lang.Exception
   */
  protected void getChangedEntityRows(String entityName, String dataSource, HttpSession session, Nova entityNova, long timeStamp)
    throws Exception {

    long startTime = _timeProvider.getCurrentTime();

    // The top-N branch below is taken only when the datasource supports top-N and the global TopN
    // refresh setting equals 1; otherwise a plain timestamp query is used.
    boolean isTopNSupported = _alertData.isTopNSupported(dataSource);
    List serials = null;

    List data = null;

    serials = _alertData.getAlertSerials(entityName, dataSource, session);
    if (isTopNSupported && _alertData.getTopNRefresh() == 1) {        // if top n and TopN Refresh is ON

      // Get the EntitySerialTracker from the session
      EntitySerialTracker serialTracker = (EntitySerialTracker) session.getAttribute("EntitySerialTracker");

      // If it is null (i.e. this is the first transaction, create one)
      if (serialTracker == null) {
        // The tracker lives in the session, so the serial lists it stores carry over between
        // refresh requests from the same session.
        serialTracker = new EntitySerialTracker();
        session.setAttribute("EntitySerialTracker", serialTracker);
      }

      // Each serial row is an Object array whose first element is the Integer serial.
      List newSerials = getListFromList(serials);

      // Generate the EntityDataSource Key
      String entityDataSource = Utility.generateKey(entityName, dataSource);

      // Order matters: the previous list and the added IDs are read before setEntityRowIDs stores
      // the current list under the same entity/datasource key.
      List oldSerials = serialTracker.getSerialList(entityDataSource);
      List addedSerials = serialTracker.getAddedRowIDs(entityDataSource, newSerials);
      serialTracker.setEntityRowIDs(entityDataSource, newSerials);

      // On the first top-N request for a key there is no previous list, so the query falls back to
      // the timestamp-only form.
      if (oldSerials != null) {

        String listOfOldSerials = getSQLCommaList(oldSerials);
        String listOfAddedSerials = getSQLCommaList(addedSerials);

        data = _alertData.getChangedAlerts(entityName,
                                dataSource, session, timeStamp, listOfOldSerials, listOfAddedSerials);
      }
      else
        data = _alertData.getChangedAlerts(entityName,
          dataSource, session, timeStamp);
    }
    else
      data = _alertData.getChangedAlerts(entityName,
        dataSource, session, timeStamp);

    // A null result is only logged; it is still stored below as the "rows" property.
    if (data == null) {
      Utility.debug(1,
                    "RawStatusProvider.getChangedEntityRows() _alertData.getChangedAlerts() returned null!");
    }

    entityNova.setProperty("top-n enabled", isTopNSupported);
    // The top-N value is looked up per user through the session's "login.name" attribute.
    entityNova.setProperty("top-n value",
                           new Integer( _alertData.getTopNValue((String)session.getValue("login.name"))));
    entityNova.setProperty("top-n refresh",
                           new Integer(_alertData.getTopNRefresh()));
    entityNova.setProperty("serials", serials);

    Nova entityRows = new Nova("entityrows");
    entityRows.setProperty("rows",data);
    entityNova.addNova(entityRows);

    // Now we know the field names
    Nova queryFields = new Nova("queryfields");
    // The field names are attached after the rows so the client can map row columns to fields.
    queryFields.setProperty("fields", _alertData.getQueryFieldsAsArray(entityName, session, dataSource));
    entityNova.addNova(queryFields);

    long endTime = _timeProvider.getCurrentTime();
    Utility.monitor(1, "RawStatusProvider: Time to marshall event rows : " + ((double)(endTime - startTime)/1000.0) + " seconds");
  } // end getChangedEntityRows()


  /**
   * Joins Integer serials with commas, for example [5, 9] gives "5,9"; an empty list gives "" and
   * null gives null, and a non-Integer element throws ClassCastException.
   */
  private String getSQLCommaList(List serials) {
    if (serials == null)
        return null;

    StringBuffer listOfSerials = new StringBuffer();
    Iterator iter = serials.iterator();
    while(iter.hasNext()) {
        listOfSerials.append(((Integer)iter.next()).toString()).append(",");
    }
    // Drops the trailing comma only when at least one serial was appended.
    if (!"".equals(listOfSerials.toString()))
        listOfSerials.deleteCharAt(listOfSerials.length()-1);
    return listOfSerials.toString();
  }


  /**
   * Keeps the first element of each Object array in order; a null list throws
   * NullPointerException.
   */
  public List getListFromList(List newList) {

      List newListIds = new ArrayList();
      Iterator iter = newList.iterator();

      while (iter.hasNext()) {

          Object[] element = (Object[])iter.next();
          Integer IDs = (Integer)element[0];
          newListIds.add(IDs);
      }
      return newListIds;
  }

  /**
   * Marshalls entity summary data.
   *
   * @param entity
   * @param entityNova
   */
  @Override
  protected void storeSummaryData(String user,
                                  String entity,
                                  String datasource,
                                  Nova entityNova,
                                  HttpSession session) {
    try {
      // Any exception is logged and swallowed, so properties set before the failure stay on the
      // entity Nova and later ones are missing.
      DataHolder dataHolder =
        EntityEngine.getInstance().getEntityDataValues(user,entity,datasource,session);
      int metric = dataHolder.getMetric();
      // The int metric is stored boxed as a Long, while the severities below are stored as
      // Integer.
      entityNova.setProperty("metric", new Long(metric));
      int[] dist = dataHolder.getDistribution();
      // The int distribution is copied into an Integer array of the same length so it can be
      // stored as a Nova property.
      Integer[] dists = new Integer[dist.length];
      for(int i=0;i<dist.length;i++)
        dists[i] = new Integer(dist[i]);
      entityNova.setProperty("distribution", dists);
      entityNova.setProperty("maxseverity",
                             new Integer(dataHolder.getMaxSeverity()));
      entityNova.setProperty("minseverity",
                             new Integer(dataHolder.getMinSeverity()));
    }
    catch (Exception e) {
      Utility.printStackTrace(e);
      Utility.debug(1,
                    "RawStatusProvider.storeSummaryData() caught Exception "
                    + e.getMessage());
    }
  } // storeSummaryData()


  /**
   * Surround processing of entity data in a try catch.
   *
   * @param req
   * @param resp
   */
  protected void processEntity(HttpServletRequest req, HttpServletResponse resp,
                               Map entityProperties, Nova operation) {
    Nova entityNova = new Nova("entity");
    String entity = (String) entityProperties.get("entity");
    String dataSource = (String) entityProperties.get("datasource");
    Long stateChange = (Long) entityProperties.get("statechange");
    entityNova.setProperty("name", entity);
    entityNova.setProperty("datasource", dataSource);
    // The preset SC_UNKNOWN is what a failed entity reports unless a later step changes it.
    entityNova.setProperty("statuscode", new Integer(SC_UNKNOWN));

    try {

        // Extract session
        HttpSession session = req.getSession();

        // Extract user name
        String user = getUserName(req, resp);

        // Steps run in order: summary, rows, view, display name. An exception skips the remaining
        // steps, including one from a null statechange when it is unboxed.
        storeSummaryData(user, entity, dataSource, entityNova, session);

        // get the event data and add it to the status object
        getChangedEntityRows(entity, dataSource, session, entityNova,
          stateChange.longValue());

        // get the view for the entity
        String viewName = EntityEngine.getInstance().getEntityView(entity,
          req.getSession());
        // A missing view yields SC_NO_SUCH_VIEW and no "view" property; a found view yields SC_OK.
        if (viewName == null) {
          Utility.debug(2,
            "RawStatusProvider.processRequest() Unable to find view for entity " + entity);
          entityNova.setProperty("statuscode", new Integer(SC_NO_SUCH_VIEW));
        }
        else {
          entityNova.setProperty("view", viewName);
          entityNova.setProperty("statuscode", new Integer(SC_OK));
        }

        // get the display name
        String displayName = EntityEngine.getInstance().getEntityDisplayName(entity,
          dataSource,
          req.getSession());
        entityNova.setProperty("displayname", displayName);

      }
    catch (NoSuchEntityException e) {
      Utility.printStackTrace(e);
      Utility.debug(1,
                    "RawStatusProvider.processEntity() Caught NoSuchEntityException processing entity " + entity + " "
                    + e.getMessage());
      // Only this case resets the code to SC_UNKNOWN; the generic catch leaves the current code,
      // so a display-name failure after the view lookup still reports SC_OK.
      entityNova.setProperty("statuscode", new Integer(SC_UNKNOWN));
    }
    catch (Exception e) {
      Utility.printStackTrace(e);
      Utility.debug(1,
                    "RawStatusProvider.processEntity() Caught Exception processing entity " + entity + ", "
                    + e.getMessage());
    }

    // The entity Nova is appended even after a failure, so the reply has one entity per map entry.
    operation.addNova(entityNova);
  } // end proc entity

} // end class RawStatusProvider
