/*
 * Looks up the current value of one alerts.status column for a list of serials. It returns the
 * values as "item" children of a "field" Nova, each with a serial and a value, plus a type flag.
 * The column name and serial list must match strict patterns before they are placed into the SQL.
 * Every failure path is reported through the result and resultcomment properties rather than by
 * throwing.
 */
package com.velvedex.ncw.tools.parameter;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

/** Retreives missing fields, that is a valid value for a field for a given serial
 *  where the current value in the datastore is null.
 *
 */
public class MissingFieldExec
    implements ParameterExec
{

    /**
     * MessageFormat pattern in which {0} is the column name and {1} the serial list. For example,
     * name "Node" and list "12, 34" give "select Serial, Node from alerts.status where Serial in (
     * 12, 34 );".
     */
    private static String MISSING_FIELD_SQL_STATEMENT = "select Serial, {0} from alerts.status where Serial in ( {1} );";

    public MissingFieldExec()
    {
    }

    public Nova getParameterValues(Nova options)
    {
        // Construct the response 
        Nova response = new Nova("field");
        
        String fieldName = (String) options.getAttributeValueByName("name");        
        // Only plain column names are accepted, as the name is placed directly into the SQL
        if (fieldName != null && fieldName.matches("\\w+"))
        {
            // The list must contain only digits, whitespace and commas. "12, 34" passes, while an
            // empty string or "12;" falls through to the invalidField reply below.
            String serialList = (String) options.getAttributeValueByName("list");

            // Only a comma separated list of numeric serials is accepted
            if (serialList != null && serialList.matches("[0-9\\s,]+"))
            {
                String dsName = (String) options.getAttributeValueByName("datasource");
                // Cast from the options and passed to the request unchanged; the request is always
                // marked as sessioned.
                NCWConnectionSessions conSession = (NCWConnectionSessions) options.getAttributeValueByName("ncwConnectionSession");

                if (dsName != null)
                {
                    try
                    {
                        // A failed data source lookup lands in the outer catch and reports the
                        // name as missing. A failed query lands in the inner catch. Both set
                        // result to invalidDatasource.
                        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(dsName);

                        // Set before the query runs, so the name stays on the response even when
                        // the query fails.
                        response.setProperty("name", fieldName);

                        // Retrieve the value of fieldName for each of the listed serials
                        // from the alerts.status table.
                        Object[] args = {fieldName, serialList};
                        String sqlStatement = MessageFormat.format(MISSING_FIELD_SQL_STATEMENT, args);
                
                        // Now submit the request
                        NCWSimpleSQLQueryRequest sqlRequest = new NCWSimpleSQLQueryRequest();
                        sqlRequest.setConnectionSessions(conSession);
                        sqlRequest.setIsSessioned(true);
                        sqlRequest.setSQL(sqlStatement);
                
                        try
                        {
                            NCWSimpleSQLQueryResult sqlResult = (NCWSimpleSQLQueryResult) ds.doQuery(sqlRequest);
                            List resultList = sqlResult.getResultsList();
                                               
                            // Now convert to Nova objects
                            Iterator rows = resultList.iterator();
                            
                            Object[] row = null;
                            while (rows.hasNext())
                            {
                                // Each row holds the serial at position 0 and the field value at
                                // position 1, following the select column order.
                                row = (Object[])rows.next();
                                Nova item = new Nova("item");
                                item.setProperty("serial", row[0].toString());

                                // Now convert the value to string form.
                                item.setProperty("value", row[1].toString());                                    
                                response.addNova(item);
                            }
                            
                            // The type flag comes from the last row's value only: an Integer gives
                            // "0", and anything else gives "2". With no rows, row stays null and
                            // no type is set.
                            if (row != null)
                            {
                                if (row[1] instanceof Integer)
                                 {
                                     // integer
                                     response.setProperty("type", "0");
                                }
                                else
                                 {
                                    // string
                                    response.setProperty("type", "2");
                                }
                            }
                        }
                        catch (NCWDataSourceException dse)
                        {
                            response.setProperty("result", "invalidDatasource");
                            response.setProperty("resultcomment", "Unable to make sql request");
                        }
                    }
                    catch(NCWDataSourceException dse)
                    {
                        response.setProperty("result", "invalidDatasource");
                        response.setProperty("resultcomment", "Datasource " + dsName + " does not exist");
                    }
                }
                else
                {
                    response.setProperty("result", "invalidDatasource");
                    response.setProperty("resultcomment", "Unable to determin datasource identity");
                }
            }
            else
            {
                response.setProperty("result", "invalidField");
                response.setProperty("resultcomment", "No serials specified in field request");
            }        
        }
        else
        {
            response.setProperty("result", "invalidField");
            // Reached both when the name is missing and when it contains characters other than
            // letters, digits and underscore.
            response.setProperty("resultcomment", "Field not specified in request, name not set");
        }
        
        return response;
    }
}
