/*
 * Stores a set of row identifiers as one comma-separated string that serves as its SQL text.
 * setRowIdentifiers joins the values with commas, getRowIdentifiers splits that string back into
 * Integers, and toString returns the same string.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * NCWToolUpdateRowIDParam.java
 *
 * Title:        Ncw Driver
 *
 */

public abstract class NCWToolUpdateRowIDParam implements NCWToolUpdateParam, NCWRowIdentifierProvider {

  /**
   * The String representation of the SQL query.
   */
  protected String _sqlString = null;

  public NCWToolUpdateRowIDParam() {
  }

   public String toSQLString() {
    return _sqlString;
  }

  public String toString() {
    return toSQLString();
  }

  public void setSQLString(String sqlString) {
    _sqlString = sqlString;
  }
  public Object[] getRowIdentifiers() {
        // The SQL string must be set first, since StringTokenizer throws NullPointerException on
        // null; tokens are not trimmed, so "1, 2" yields only [1].
        StringTokenizer tokeniser = new StringTokenizer(toSQLString(), ",");
        List tokens = new ArrayList();
        Integer rowId = null;
        String rowIdString = null;

        while (tokeniser.hasMoreTokens()) {
            rowIdString = tokeniser.nextToken();
            try {
                rowId = new Integer(rowIdString);
                tokens.add(rowId);
            } catch (NumberFormatException nfe) {
                // Tokens that are not integers are logged and skipped, so the result can be
                // shorter than the token count.
                Utility.printStackTrace(nfe);
            }
        }

        return (Object[]) tokens.toArray(new Integer[tokens.size()]);
    }

    public void setRowIdentifiers(Object[] identifiers) {
        StringBuffer buffer = new StringBuffer();

        if (identifiers != null && identifiers.length > 0) {
            // Example: [3, 7, 9] becomes "3,7,9"; null or an empty array gives "".
            for (int i = 0; i < identifiers.length - 1; i++) {
                buffer.append(identifiers[i]).append(",");
            }

            buffer.append(identifiers[identifiers.length - 1]);
        }

        setSQLString(buffer.toString());
    }
}
