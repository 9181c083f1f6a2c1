/*
 * Answers a client's periodic status poll with a serialized refresh transaction covering each
 * requested entity and datasource pair. doGet validates the session, sends any pending user
 * commands in place of status, then parses the pipe-delimited request parameters into a map of
 * per-entity properties. processRequest calls processEntity for each entry. That fills an entity
 * nova with summary figures, current and deleted serials, and changed rows. Changed rows are
 * gathered in a row cache shared by all entities of one request and are appended to the operation
 * only after every entity nova. Deleted rows are found by comparing against serials kept in the
 * session from the previous poll.
 */
package com.velvedex.wave.servlets.ael;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.command.Command;
import com.velvedex.wave.entity.AlertData;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.entity.NoSuchEntityException;
import com.velvedex.wave.utility.DataHolder;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Status
    extends AelServlet
{
  /**
   * Status codes placed in each entity nova's "statuscode" property; SC_UNKNOWN is the starting
   * value and stays whenever processing fails before the view lookup.
   */
  protected static final int SC_UNKNOWN = -1;
  protected static final int SC_OK = 0;
  protected static final int SC_NO_SUCH_VIEW = 1;
  /**
   * Shared instances obtained in init; doGet and the helpers use them without null checks, so init
   * must have run first.
   */
  private AlertData _alertData = null;
  protected NCWTimeProvider _timeProvider = null;

  public Status()
  {
  }

  public void init(ServletConfig config)
      throws ServletException
  {

    super.init(config);
    _alertData = AlertData.getInstance();
    _timeProvider = NCWTimeProvider.getInstance();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException
  {

    // Start of the timing reported by the monitor message at the end of the request; the
    // difference is divided by 1000 and reported as seconds.
    long startTime = _timeProvider.getCurrentTime();

    // Set before any parameter is read, so entity and datasource names in the query are decoded as
    // UTF-8.
    req.setCharacterEncoding("UTF-8");

    Map entityPropertyMap = null;

    // Called before any early return, so it applies to every response path, including rejected and
    // command-only responses.
    setNoCache(resp);

    if (!validateSession(req, resp)) // stop here if the session is invalid
      return;

    // pending commands for the user are sent instead of the status
    //
    Command[] commands = getCommandsForUser(req);
    if (commands != null) {
      Nova commandNova = constructCommandNova(commands);
      // Status for this poll is not computed at all; the response carries only the commands.
      writeObjectToClient(resp, commandNova);
      return;
    }

    try {
      // getEntityDataMap catches its own exceptions and returns null for missing, unparseable or
      // misaligned parameters, so bad input ends in a 400 response either way.
      entityPropertyMap = getEntityDataMap(req);
      if (entityPropertyMap == null) {
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        Utility.debug(1,
                      "Status.doGet() Missing entity or datasource information in request:GET param 'entities:" + req.getParameter("entities") +
                      "GET param 'datasources:" + req.getParameter("datasources") +
                      "GET param 'statechanges:" + req.getParameter("statechanges"));
        return;
      }
    }
    catch (Exception NFE) {
      resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      Utility.debug(1, "Status.doGet() Bad session request!");
      return;
    }

    try {
      // Failures here are only logged; no error status is set and the timing is still reported.
      processRequest(entityPropertyMap, resp, req);
    }
    catch (Exception e) {
      Utility.printStackTrace(e);
      LogFile.println("Status.doGet() processRequest() failed: " + e.getMessage());
    }

    long endTime = _timeProvider.getCurrentTime();
    HttpSession session = req.getSession();
    Utility.monitor(1, "Time to service Status request: " + ( (double) (endTime - startTime)) / 1000 + " seconds: sessionid=" + session.getId());
  }

  protected void processRequest(Map entityPropertyMap,
                                HttpServletResponse resp, HttpServletRequest req) throws
      ServletException, IOException
  {

    // Keyed by Utility.generateKey(serial, datasource), so a row that changed in several requested
    // entities from the same datasource is sent once, with fields merged from each entity's query.
    Hashtable rowDataCache = new Hashtable();

    Nova transaction = new Nova("transaction");
    Nova operation = new Nova("operation");
    operation.setProperty("type", "refresh");
    transaction.addNova(operation);

    if (!isFrozen(req)) { // a frozen request gets no entity updates
      Set keyset = entityPropertyMap.keySet();
      Iterator i = keyset.iterator();
      while (i.hasNext()) {

        String entity = (String) i.next();
        Map entityProperties = (Map) entityPropertyMap.get(entity);
        // Each call appends its entity nova to the operation itself, so all entity novas come
        // before any row nova.
        processEntity(req, resp, entityProperties, operation, rowDataCache);
      }
      long startTime = _timeProvider.getCurrentTime();
      // Rows are added after the loop because the cache is complete only once every entity has
      // contributed; Hashtable iteration order is unspecified, so rows arrive in no particular
      // order.
      Collection values = rowDataCache.values();
      Iterator j = values.iterator();
      while (j.hasNext()) {
        Nova rowNova = (Nova) j.next();
        operation.addNova(rowNova);
      }
      long endTime = _timeProvider.getCurrentTime();
      Utility.monitor(1, "Time to marshall rowcache novas : " + ( (double) (endTime - startTime)) / 1000 + " seconds");
    }
    // A frozen request still receives the transaction, holding an empty refresh operation.
    writeObjectToClient(resp, transaction);
  }

  /**
   * Builds a map from the generateKey of entity and datasource to a property map holding "entity",
   * "datasource" and "statechange" as a Long. For entities "A|B", datasources "D1|D2" and
   * statechanges "100|200" it returns two entries, the second holding B, D2 and 200. A repeated
   * entity and datasource pair keeps only its last entry.
   */
  protected Map getEntityDataMap(HttpServletRequest req)
  {
    try {
      Vector entities = getDelimitedParameterValues(req, "entities");
      Vector dataSources = getDelimitedParameterValues(req, "datasources");
      Vector stateChanges = getDelimitedParameterValues(req, "statechanges");
      // Only entities and datasources are compared; a shorter statechanges list throws in
      // stateChanges.get(i), which the catch turns into null, and extra statechanges are ignored.
      if (entities.size() != dataSources.size()) {
        Utility.debug(0, "Status.getEntities() Entity, DataSource, StateChange misalignment!\n" + entities + "\n" + dataSources + "\n" + stateChanges);
        return null;
      }
      HashMap entityMap = new HashMap();
      for (int i = 0; i < entities.size(); i++) {
        HashMap entityPropertyMap = new HashMap();
        entityPropertyMap.put("entity", entities.get(i));
        entityPropertyMap.put("datasource", dataSources.get(i));
        // A non-numeric statechange throws NumberFormatException, which makes the whole map null
        // rather than skipping one entity.
        entityPropertyMap.put("statechange", new Long( (String) stateChanges.get(i)));
        if (Utility.monitor()) {
          Long lastStateChange = new Long( (String) stateChanges.get(i));
          // Multiplied by 1000 because DateFormat formats a Number as milliseconds, so statechange
          // values are treated as seconds in this message.
          lastStateChange = new Long(lastStateChange.longValue() * 1000);
          Utility.monitor(1,
                          "AEL.status() updating entity " + entities.get(i) + ", from datasource " + dataSources.get(i) + " whose last known StateChange was " + DateFormat.getInstance().format(lastStateChange));
        }
        entityMap.put(Utility.generateKey( (String) entities.get(i), (String)dataSources.get(i)), entityPropertyMap);
      }
      return entityMap;

    }
    catch (Exception e) {
      // Also reached when a parameter is absent, because the tokenizer is then given null.
      Utility.debug(0, "Status.getEntities() caught exception " + e.getMessage());
      Utility.printStackTrace(e);
      return null;
    }
  }

  /**
   * Splits the parameter on '|'. StringTokenizer drops empty tokens, so "a||b" and "a|b|" both
   * yield two values, which can shift the three lists against each other. An absent parameter
   * makes StringTokenizer throw NullPointerException.
   */
  protected Vector getDelimitedParameterValues(HttpServletRequest req,
                                               String param) throws Exception
  {
    String vals = req.getParameter(param);
    Vector vVals = new Vector();
    StringTokenizer st = new StringTokenizer(vals, "|");
    while (st.hasMoreTokens()) {
      String str = st.nextToken();
      vVals.add(str);
    }
    return vVals;
  }

  /**
   * True only for "true" in any letter case; an absent or different value means not frozen.
   */
  protected boolean isFrozen(HttpServletRequest req)
  {
    String val = req.getParameter("frozen");
    return Boolean.valueOf(val).booleanValue();
  }

  /**
   * Puts rows of the entity whose StateChange is at least timeStamp into the shared row cache and
   * returns their serials as strings. It also raises the entity nova's "statechange" to the newest
   * row seen and sets the top-n properties. The early returns for null data or null fields leave
   * the top-n properties unset.
   */
  protected Vector getChangedEntityRows(String entityName, String dataSource,
                                        HttpSession session, Hashtable rowDataCache, Nova entityNova,
                                        long timeStamp) throws Exception
  {

    long startTime = _timeProvider.getCurrentTime();

    Vector entitySerials = new Vector();

    List data = _alertData.
        getChangedAlerts(entityName, dataSource, session, timeStamp);
    if (data == null) {
      Utility.debug(1, "Status.getChangedEntityRows() _alertData.getChangedAlerts() returned null!");
      return entitySerials;
    }
    String[] fields = _alertData.getQueryFieldsAsArray(entityName, session,
        dataSource);
    if (fields == null) {
      Utility.debug(1, "Status.getChangedEntityRows() - No fields found for entity" + entityName);
      return entitySerials;
    }

    // Either index is -1 when its column is absent; maybeStoreCurrentRow then throws on the array
    // access for every row, and the per-row catch below logs and skips each one.
    int serialIndex = getValueIndex("Serial", fields);
    int stateChangeIndex = getValueIndex("StateChange", fields);

    Object[] currentRow = null;
    for (int i = 0; i < data.size(); i++) {
      currentRow = (Object[]) (Object[]) data.get(i); // row cursor
      if (fields.length != Array.getLength(currentRow)) {
        Utility.debug(1, "Status.getChangedEntityRows() internal alignment error!");
        // The first row whose width differs from the field list ends processing of all remaining
        // rows, yet the top-n properties below are still set.
        break;
      }
      try {
        maybeStoreCurrentRow(rowDataCache, fields, currentRow, dataSource,
                             serialIndex, stateChangeIndex, entityNova,
                             timeStamp, entitySerials);
      }
      catch (Exception e) { // one error should not cause status failure
        Utility.printStackTrace(e); // log error and move on
        Utility.debug(2, "Status.getChangedEntityRows() caught exception storing row.");
      }
    }
    entityNova.setProperty("top-n enabled",
                           _alertData.isTopNSupported(dataSource));
    entityNova.setProperty("top-n value",
                           new Integer(_alertData.getTopNValue( (String)session.
        getValue("login.name"))));
    entityNova.setProperty("top-n refresh",
                           new Integer(_alertData.getTopNRefresh()));

    long endTime = _timeProvider.getCurrentTime();
    Utility.monitor(1, "Time to marshall event rows : " + ( (double) (endTime - startTime)) / 1000 + " seconds");
    return entitySerials; // serials of the rows stored in the row cache
  }

  /**
   * Sets the entity nova's "serials" to all current serials as Integers, then records deletions
   * against the previous poll. It returns null when the query returns null or a row has other than
   * exactly one column. In that case "serials" and "deletedrows" stay unset and the session
   * tracker is unchanged. A non-integer serial throws to the caller.
   */
  protected Vector addEntitySerials(Nova entityNova, String entityName,
                                    String dataSource, HttpSession session) throws Exception
  {
    Vector entitySerials = new Vector();

    List data = _alertData.getAlertSerials(entityName, dataSource, session);
    if (data == null) {
      return null;
    }

    Object[] currentRow = null;
    for (int i = 0; i < data.size(); i++) {
      currentRow = (Object[]) (Object[]) data.get(i);
      if (Array.getLength(currentRow) != 1) {
        Utility.debug(1, "Status.addEntitySerials()  internal alignment error!");
        return null;
      }
      String serial = currentRow[0].toString();
      // parseInt rejects serials with non-digit characters or outside the int range.
      Integer n = new Integer(Integer.parseInt(serial));
      entitySerials.add(n);
    }

    entityNova.setProperty("serials", entitySerials);

    // add deleted serials here, and ensure old serials vector is updated for
    // this entity
    addDeletedEntitySerials(entityName, dataSource,
                            entitySerials, session, entityNova);
    return entitySerials;
  }

  /**
   * Linear, case-sensitive search returning the index of the first exact match, or -1 if none.
   */
  protected int getValueIndex(String valueName, String[] values)
  {

    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(valueName))
        return i;
    }
    return -1;
  }

  /**
   * Stores one row in the cache when its StateChange is not older than timeStamp. With timeStamp
   * 100 and rows at 90, 100 and 150, the row at 90 is skipped and the other two are stored. The
   * entity's "statechange" becomes 150, the value returned to the client in the entity nova.
   * Returns false only for a skipped row; parse errors on Serial or StateChange throw.
   */
  protected boolean maybeStoreCurrentRow(Hashtable rowDataCache, String[] fields, Object[] currentRow,
                                         String dataSource, int serialIndex, int stateChangeIndex,
                                         Nova entityNova, long timeStamp, Vector entitySerials) throws Exception
  {

    String rowStateChange = currentRow[stateChangeIndex].toString();
    long stateChange = Long.valueOf(rowStateChange).longValue();

    // Read on each call so the maximum climbs across rows; processEntity sets this property before
    // any row is processed, so the cast finds a Long.
    long currentMaxStateChange = ( (Long) entityNova.getProperty("statechange")).
        longValue();
    // Equal values are kept, so a row stamped exactly at the last known statechange is sent again.
    if (stateChange < timeStamp)
      return false;

    if (stateChange > currentMaxStateChange) {
      entityNova.setProperty("statechange", new Long(stateChange));
    }
    String serial = currentRow[serialIndex].toString();
    String rowDataCacheKey = Utility.generateKey(serial, dataSource);
    Nova rowData = (Nova) rowDataCache.get(rowDataCacheKey);
    // A cached row from another entity is reused, so its earlier properties stay unless this row's
    // columns overwrite them.
    if (rowData == null) {
      rowData = new Nova("row");
    }

    // at this point we have either a new row nova or an existing row nova
    for (int j = 0; j < fields.length; j++) {
      Object value = currentRow[j];
      rowData.setProperty(fields[j], value);
    }
    rowData.setProperty("datasource", dataSource);
    // finally, add row data back to the cache
    rowDataCache.put(rowDataCacheKey, rowData);
    // Recorded as a string, unlike the Integer serials built by addEntitySerials.
    entitySerials.add(serial);
    return true;
  }

  /**
   * Copies the metric, the severity distribution and the minimum and maximum severity from the
   * entity engine into the entity nova. Any failure is only logged. Properties not yet set at that
   * point stay missing, and processEntity carries on.
   */
  protected void storeSummaryData(String user, String entity,
                                  String datasource, Nova entityNova, HttpSession session)
  {
    try {
      DataHolder dataHolder = EntityEngine.getInstance().getEntityDataValues(
          user, entity, datasource, session);
      int metric = dataHolder.getMetric();
      entityNova.setProperty("metric", new Long(metric));
      int[] dist = dataHolder.getDistribution();
      Integer[] dists = new Integer[dist.length];
      for (int i = 0; i < dist.length; i++) {
        dists[i] = new Integer(dist[i]);
      }
      entityNova.setProperty("distribution", dists);
      entityNova.setProperty("maxseverity",
                             new Integer(dataHolder.getMaxSeverity()));
      entityNova.setProperty("minseverity",
                             new Integer(dataHolder.getMinSeverity()));
    }
    catch (Exception e) {
      Utility.printStackTrace(e);
      Utility.debug(1, "Status.storeSummaryData() caught Exception " + e.getMessage());
    }
  }

  /**
   * Builds one entity nova and always appends it to the operation, even after a failure. The steps
   * run in a fixed order: summary data, current and deleted serials, changed rows, view, then
   * display name. "statuscode" starts as SC_UNKNOWN and changes only at the view lookup. An
   * exception before that leaves it unknown, while one from the display-name lookup keeps the code
   * already set.
   */
  protected void processEntity(HttpServletRequest req, HttpServletResponse resp, Map entityProperties,
                               Nova operation, Hashtable rowDataCache)
  {

    Nova entityNova = new Nova("entity");
    String entity = (String) entityProperties.get("entity");
    String dataSource = (String) entityProperties.get("datasource");
    Long stateChange = (Long) entityProperties.get("statechange");
    // Seeded with the client's last known value, which maybeStoreCurrentRow reads and raises.
    entityNova.setProperty("statechange", stateChange);
    entityNova.setProperty("name", entity);
    entityNova.setProperty("datasource", dataSource);
    entityNova.setProperty("statuscode", new Integer(SC_UNKNOWN));
    try {
      HttpSession session = req.getSession();
      String user = getUserName(req, resp);
      storeSummaryData(user, entity, dataSource, entityNova, session);
      // The returned serials are not used here; the method stores them in the nova itself.
      addEntitySerials(entityNova, entity, dataSource, session);
      Vector changedSerials = getChangedEntityRows(entity,
          dataSource,
          session,
          rowDataCache,
          entityNova,
          stateChange.longValue());
      entityNova.setProperty("updatedrows", changedSerials);
      String viewName = EntityEngine.getInstance().getEntityView(entity, req.
          getSession());
      if (viewName == null) {
        Utility.debug(2, "Status.processRequest() Unable to find view for entity " + entity);
        entityNova.setProperty("statuscode", new Integer(SC_NO_SUCH_VIEW));
      }
      else {
        entityNova.setProperty("view", viewName);
        entityNova.setProperty("statuscode", new Integer(SC_OK));
      }
      String displayName = EntityEngine.getInstance().getEntityDisplayName(
          entity, dataSource,
          req.getSession());
      entityNova.setProperty("displayname", displayName);
    }
    catch (NoSuchEntityException e) {
      Utility.printStackTrace(e);
      Utility.debug(1, "Status.processEntity() Caught NoSuchEntityException processing entity " + entity + " " + e.getMessage());
      entityNova.setProperty("statuscode", new Integer(SC_UNKNOWN));
    }
    catch (Exception e) {
      Utility.printStackTrace(e);
      Utility.debug(1, "Status.processEntity() Caught Exception processing entity " + entity + ", " + e.getMessage());
    }

    operation.addNova(entityNova);
  }

  /**
   * Keeps a per-session EntitySerialTracker, created on first use and stored under
   * "EntitySerialTracker". For the entity and datasource key it compares newSerials with the
   * serials saved by the previous call. It sets "deletedrows" when the tracker returns a list,
   * then saves newSerials for the next poll. A null entity changes nothing.
   */
  protected void addDeletedEntitySerials(String entity, String datasource,
                                         Vector newSerials, HttpSession session,
                                         Nova entityNova)
  {
    if (entity == null)
      return;
    EntitySerialTracker serialTracker = (EntitySerialTracker) session.getValue(
        "EntitySerialTracker");
    if (serialTracker == null) {
      serialTracker = new EntitySerialTracker();
      session.putValue("EntitySerialTracker", serialTracker);
    }
    Vector deletedSerials = serialTracker.
            getDeletedRowIDs (Utility.generateKey(entity, datasource), newSerials);
    if (deletedSerials != null)
      entityNova.setProperty("deletedrows", deletedSerials);
    // Saved only after the comparison, so getDeletedRowIDs sees the previous poll's list.
    serialTracker.
            setEntityRowIDs ( Utility.generateKey(entity, datasource), newSerials);
  }

}
