package com.velvedex.ncw.datasource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * NCWSimpleSQLQueryConnectionRequestWorker.java
 *
 * Title:        Ncw Driver
 *
 */

public class NCWSimpleSQLQueryConnectionRequestWorker extends NCWQueryConnectionRequestWorker {
  public NCWSimpleSQLQueryConnectionRequestWorker() {
  }

  public NCWResult doQuery(NCWQueryRequest request) throws NCWDataSourceException, SQLException {

      NCWSimpleSQLQueryResult result = new NCWSimpleSQLQueryResult();

      List resultsList = null;
      // The request must be an NCWSimpleSQLQueryRequest. Any other type throws ClassCastException
      // here, outside the try, so it is not wrapped.
      String queryString = ((NCWSimpleSQLQueryRequest)request).getSQL();

      result.setRequest(request);

      try {
        //This call populates result
          resultsList = getSimpleQueryResultList(queryString, result);
      } catch (SQLException SQLEx) {
        throw SQLEx;
      } catch (Exception Ex) {
        throw new NCWDataSourceException(Ex.getMessage());
      }

      result.setResultsList(resultsList);
      return result;
  }

    /**
     * Executes the specified SQL query request and returns row elements populated with strings.
     * @param query The SQL query to execute
     * @return the list of rows
     */
    protected List getSimpleQueryResultList(String query, NCWResult result) throws SQLException, Exception {
        ResultSet resultSet = null;
        List resultsList = new ArrayList();
        try {
            resultSet = getResultSet(query);

            // A null result set yields an empty list with status 0.
            while (resultSet != null && resultSet.next()) {
                Object[] row = getRow(resultSet);
                resultsList.add(row);
            }
            result.setStatus(0);
        } finally {
            // The result set is closed even when getRow fails; in that case the status is not set.
            if(resultSet!=null) resultSet.close();
        }
        return resultsList;
    }  
}
