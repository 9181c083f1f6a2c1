/*
 * Filters the serial lists inside a SQL tool update request so that only rows the requesting user
 * may change are kept. getUpdateRequest resolves the user from the data source config and passes
 * the request's parameters to filterParameterMap. For each dollar-serial parameter, getRowSet
 * queries the serial, owner UID and owner GID of the listed rows, applySecurity keeps the rows
 * that canModifyRow approves, and getNewSQLString writes the surviving serials back into the
 * parameter. The AlertSecurityModel property chooses between a weak check (group membership alone)
 * and a strict one (group plus privilege rank).
 */
package com.velvedex.ncw.datasource.utils;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWResult;
import com.velvedex.ncw.datasource.NCWResultOptions;
import com.velvedex.ncw.datasource.NCWSQLToolUpdateRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWToolUpdateDollarSerialParam;
import com.velvedex.ncw.datasource.NCWToolUpdateParam;
import com.velvedex.ncw.datasource.NCWToolUpdateRowIDParam;
import com.velvedex.ncw.datasource.NCWUpdateRequest;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfigException;
import com.velvedex.ncw.datasource.config.NCWGroup;
import com.velvedex.ncw.datasource.config.NCWGroups;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.config.NCWOSUser;
import com.velvedex.ncw.datasource.config.NCWOSUserPrivilege;
import com.velvedex.ncw.datasource.config.NCWUserIdentifier;
import com.velvedex.wave.utility.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class NCWUpdateRequestFactory
{
  public NCWUpdateRequestFactory()
  {
  }

  /**
   * Filters the request's tool update parameters and returns the template's request; the request
   * must be an NCWSQLToolUpdateRequest or the cast below throws ClassCastException.
   */
  public NCWUpdateRequest getUpdateRequest(NCWUpdateRequestTemplate p_template)
      throws IllegalArgumentException
  {
    NCWUpdateRequest l_request = p_template.getSqlToolUpdateRequest();
    Utility.monitor(2,"NCWUpdateRequestFactory: incoming request : " + l_request);
    Map l_requestParams = ((NCWSQLToolUpdateRequest)l_request).getToolUpdateParams();
    NCWConnectionSessions l_connectionSessions = p_template.getConnectionSessions();
    NCWDataSource l_dataSource = p_template.getDataSource();
    NCWUserIdentifier l_userIdentifier = p_template.getUser();
    try
    {
      // Any failure while resolving the user or filtering is logged and rethrown as
      // IllegalArgumentException.
      NCWOSUser l_user = ((NCWOSConfig)l_dataSource.getDataSourceConfig()).
          getUsers().getUser(
          l_userIdentifier.getId());
      filterParameterMap(l_requestParams, l_connectionSessions, l_dataSource, l_user);
    }
    catch (Exception Ex)
    {
      Utility.printStackTrace(Ex);
      throw new IllegalArgumentException("Unable to filter update parameters: " + Ex);
    }

    return p_template.getSqlToolUpdateRequest();

  }

  /**
   * Only the property value "1" selects weak security; a config exception is logged and leaves the
   * value null, which selects the strict check.
   */
  protected boolean getUseWeakSecurity(NCWDataSource p_dataSource)
  {
    NCWOSConfig l_dataSourceConfig = (NCWOSConfig)p_dataSource.getDataSourceConfig();
    String l_propertyStringValue = null;

    try
    {
      l_propertyStringValue = l_dataSourceConfig.getProperties().getPropertyValue(
          "AlertSecurityModel").toString();
    }
    catch (NCWDataSourceConfigException DSCEx)
    {
      Utility.printStackTrace(DSCEx);
    }

    return "1".equals(l_propertyStringValue);

  }

  /**
   * Map keys must be Integers and values NCWToolUpdateParams. Only dollar-serial parameters
   * change: their comma-separated serial list is replaced by the serials the user may modify, e.g.
   * "12,15,7" becomes "12,7" when row 15 fails the check, or "" when none pass.
   */
  protected void filterParameterMap(Map p_requestParams, NCWConnectionSessions p_connectionSessions, NCWDataSource p_dataSource, NCWOSUser p_user)
  {
    List l_filteredRow = null;
    Iterator l_iterator = p_requestParams.keySet().iterator();
    Integer l_index = null;
    String l_newSQLString = null;
    NCWToolUpdateParam l_param = null;
    NCWRowSetSecurityInformation l_rowSetSecurity = null;

    while ( (l_iterator.hasNext()))
    {
      l_index = (Integer)l_iterator.next();
      l_param = (NCWToolUpdateParam)p_requestParams.get(l_index);

      if (l_param instanceof NCWToolUpdateDollarSerialParam)
      {
        l_rowSetSecurity = getRowSetSecurity(l_param.toSQLString(),
            p_connectionSessions, p_dataSource);
        l_filteredRow = applySecurity(l_rowSetSecurity, p_user);
        l_newSQLString = getNewSQLString(l_filteredRow);
        ( (NCWToolUpdateRowIDParam)l_param).setSQLString(l_newSQLString);
      }

    }
  }

  /**
   * Pairs the queried rows with the data source, which applySecurity later uses to read the
   * security model and the group config.
   */
  protected NCWRowSetSecurityInformation getRowSetSecurity(String p_serialsString, NCWConnectionSessions p_connectionSessions, NCWDataSource p_dataSource)
  {

    NCWRowSetSecurityInformation l_rowSetSecurityInformation = new NCWRowSetSecurityInformation();

    List l_rows = getRowSet(p_serialsString, p_connectionSessions, p_dataSource);

    l_rowSetSecurityInformation.setRowsSecurityInformation(l_rows);
    l_rowSetSecurityInformation.setDataSource(p_dataSource);

    return l_rowSetSecurityInformation;

  }

  /**
   * Runs one uncached, sessioned query on the caller's connection sessions and turns each result
   * row into an NCWRowSecurityInformation, reading columns 0, 1 and 2 as serial, owner UID and
   * owner GID.
   */
  protected List getRowSet(String p_serialsString, NCWConnectionSessions p_connectionSessions, NCWDataSource p_dataSource)
  {
    NCWSimpleSQLQueryRequest l_sqlRequest = new NCWSimpleSQLQueryRequest();
    List l_resultList = new ArrayList();
    Object[] l_row = null;
    NCWResultOptions l_resultOptions = new NCWResultOptions();
    NCWResult l_result = null;
    NCWRowSecurityInformation l_rowInfo = null;
    List l_rawRows = new ArrayList();

    l_resultOptions.setCachable(false);
    l_sqlRequest.setResultOptions(l_resultOptions);
    l_sqlRequest.setConnectionSessions(p_connectionSessions);
    l_sqlRequest.setIsSessioned(true);

    try
    {
      l_sqlRequest.setSQL(generateSQLRequestString(p_serialsString));
      l_result = p_dataSource.doQuery(l_sqlRequest);

      // Rows are read only when the status is 0; any other status returns an empty list.
      if ( ( (NCWSimpleSQLQueryResult)l_result).getStatus() == 0)
      {
        l_resultList = ( (NCWSimpleSQLQueryResult)l_result).getResultsList();

        Iterator l_iterator = l_resultList.iterator();

        while (l_iterator.hasNext())
        {
          l_row = (Object[])l_iterator.next();
          l_rowInfo = new NCWRowSecurityInformation();

          // Each value is rendered with toString and parsed as an int; a null or non-numeric value
          // throws, is caught below, and the rows added before it are still returned.
          l_rowInfo.setSerial(Integer.parseInt(l_row[0].toString()));
          l_rowInfo.setUserID(Integer.parseInt(l_row[1].toString()));
          l_rowInfo.setGroupID(Integer.parseInt(l_row[2].toString()));
          l_rawRows.add(l_rowInfo);
        }

      }

    }
    catch (Exception Ex)
    {
      // Failures are only logged; an exception from toSerialList also lands here, so no query runs
      // and the list is empty.
      Utility.printStackTrace(Ex);
    }

    return l_rawRows;

  }

  /**
   * Joins the serials of the kept rows with commas and no spaces, e.g. rows 12 and 7 give "12,7";
   * a null or empty list gives an empty string.
   */
  protected String getNewSQLString(List p_filteredRow)
  {
    StringBuffer l_stringBuffer = new StringBuffer();
    NCWRowSecurityInformation l_rowInfo = null;

    if ( (p_filteredRow != null) && (p_filteredRow.size() != 0))
    {

      // Every row but the last gets a trailing comma; the last is appended alone, so the result
      // ends without a separator.
      for (int i = 0; i < p_filteredRow.size() - 1; i++)
      {
        l_rowInfo = (NCWRowSecurityInformation)p_filteredRow.get(i);
        l_stringBuffer.append(l_rowInfo.getSerial()).append(",");
      }

      l_stringBuffer.append( ( (NCWRowSecurityInformation)p_filteredRow.get(
          p_filteredRow.size() - 1)).
                          getSerial());
    }

    return l_stringBuffer.toString();

  }

  /**
   * For input "12, 15" this yields select Serial,OwnerUID,OwnerGID from alerts.status where Serial
   * in (12,15); the pattern has no quotes, so MessageFormat inserts each string argument as given.
   */
  protected String generateSQLRequestString(String p_serialsString)
  {
    String l_sqlRequestBase = "select {0},{1},{2} from {3}.{4} where {5} in ({6});";
    Object[] l_messages = {
        "Serial", "OwnerUID", "OwnerGID", "alerts", "status", "Serial",
        toSerialList(p_serialsString)
    };

    return MessageFormat.format(l_sqlRequestBase, l_messages);

  }

  /**
   * Tokens are trimmed, empty ones skipped, and each is parsed and re-rendered as an int, so "
   * 007,,15" becomes "7,15" and the IN list holds only integer literals. A non-numeric token
   * throws NumberFormatException; a list with no tokens throws IllegalArgumentException.
   */
  private static String toSerialList(String p_serialsString)
  {
    StringBuffer l_buffer = new StringBuffer();
    StringTokenizer l_tokenizer = new StringTokenizer(
        p_serialsString == null ? "" : p_serialsString, ",");
    while (l_tokenizer.hasMoreTokens())
    {
      String l_token = l_tokenizer.nextToken().trim();
      if (l_token.length() == 0)
      {
        continue;
      }
      if (l_buffer.length() > 0)
      {
        l_buffer.append(",");
      }
      l_buffer.append(Integer.toString(Integer.parseInt(l_token)));
    }
    if (l_buffer.length() == 0)
    {
      throw new IllegalArgumentException("No serials supplied");
    }
    return l_buffer.toString();
  }

  /**
   * Keeps the rows canModifyRow approves, in their original order. The security model is read once
   * for the whole row set; a config exception on one row is logged and drops only that row.
   */
  protected List applySecurity(NCWRowSetSecurityInformation p_rowSetSecurity, NCWOSUser p_user)
  {
    List l_rowsSecurityInformation = p_rowSetSecurity.
        getRowsSecurityInformation();
    List l_validRows = new ArrayList();
    Iterator l_iterator = l_rowsSecurityInformation.iterator();
    NCWRowSecurityInformation l_row = null;
    NCWDataSource l_dataSource = p_rowSetSecurity.getDataSource();
    boolean l_useWeakSecurity = getUseWeakSecurity(l_dataSource);

    while (l_iterator.hasNext())
    {
      l_row = (NCWRowSecurityInformation)l_iterator.next();
      Utility.monitor(2,"NCWUpdateRequestFactory:applySecurity to row : " + l_row.toString());
      try
      {

        if (canModifyRow(l_row, p_user, l_useWeakSecurity, l_dataSource))
        {
          Utility.monitor(2,"NCWUpdateRequestFactory: adding row " + l_row.toString() + " to valid row set");
          l_validRows.add(l_row);
        }
        else
        {
          Utility.monitor(2,"NCWUpdateRequestFactory: removing row " + l_row.toString() + " from valid row set");
        }

      }
      catch (NCWDataSourceConfigException DSCEx)
      {
        Utility.printStackTrace(DSCEx);
      }

    }
    return l_validRows;
  }

  /**
   * The owner, or a user whose privilege type is 1, may always modify the row; otherwise the user
   * must belong to the row's group, and then either weak security allows it or the user's
   * privilege type must be numerically below the owner's.
   */
  protected boolean canModifyRow(NCWRowSecurityInformation p_row, NCWOSUser p_user, boolean p_useWeakSecurity, NCWDataSource p_dataSource) throws
      NCWDataSourceConfigException
  {
    // Starts false, so every path that does not set it, including a caught exception, denies the
    // row.
    boolean l_canModifyRow = false;
    NCWGroups l_groups = ((NCWOSConfig)p_dataSource.getDataSourceConfig()).getGroups();
    NCWGroup l_group = null;
    NCWOSUserPrivilege l_userPrivilege = p_user.getPrivilege();
    NCWOSUserPrivilege l_ownerPrivilege = null;
    NCWOSUser l_ownerOSUser = null;

    // Unless I am the owner or have privilege type 1,
    // the group and privilege checks apply
    if ( ( (p_row.getUserID()) != (p_user.getId())) && (l_userPrivilege.
        getType() != 1))
    {
      l_group = l_groups.getGroup(p_row.getGroupID());

      // if the group associated is not null and
      // I am also in the group...
      if ( (l_group != null) && (l_group.containsMember(p_user)))
      {

        Utility.monitor(4,"NCWUpdateRequestFactory: canModifyRow: User " + p_user.getId() +
            " is in group " + l_group.getGID() + " for serial "
            + p_row.getSerial());

        // weak security lets any group member modify the row
        if (p_useWeakSecurity)
        {
        	Utility.monitor(4,"NCWUpdateRequestFactory: canModifyRow using weak security");

          l_canModifyRow = true;
        }
        else
        {
          try
          {
            // Get the owner details...
            l_ownerOSUser = ( (NCWOSConfig)p_dataSource.getDataSourceConfig()).
                getUsers().getUser(p_row.getUserID());

            Utility.monitor(4,"NCWUpdateRequestFactory: canModifyRow: User sec lvl : " +
                l_userPrivilege.getType() + " , Owner sec lvl : " +
                l_ownerOSUser.getPrivilege().getType() + " for serial : "
                + p_row.getSerial());

            // Example: a user of type 2 may modify a row whose owner is type 3, but equal types
            // such as 2 and 2 deny it.
            l_ownerPrivilege = l_ownerOSUser.getPrivilege();
            // If I am at a higher privilege level than the
            // owner then I can modify the row
            l_canModifyRow = l_userPrivilege.getType() < l_ownerPrivilege.
                getType();

            // Otherwise unable to modify the row

          }
          catch (Exception Ex)
          {
            // A failure while looking up the owner or its privilege is logged and leaves the row
            // denied.
            Utility.printStackTrace(Ex);
          }

        }
      }
      else
      {
        Utility.monitor(4,"NCWUpdateRequestFactory: canModifyRow user " + p_user.getId()
            + " is NOT in group "
            + (l_group != null ? l_group.getGID() : p_row.getGroupID())
            + " for serial "
            + p_row.getSerial());
      }

    }
    else
    {
      // owner or privilege type 1
      l_canModifyRow = true;
    }
    return l_canModifyRow;

  }

}
