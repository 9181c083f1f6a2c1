/*
 * Caches Object Server properties as NCWOSProperty objects keyed by name. resync() needs an
 * available data source, empties the map, runs a fixed SQL query and turns each result row into a
 * property through createProperty(), which picks the value column by the row's type code. Name
 * lookups throw NCWDataSourceConfigException for unknown names, and getReport() lists the cached
 * values, showing names containing "time" as dates.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWUnknownQueryTypeException;
import com.velvedex.wave.utility.Utility;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NCWOSProperties extends NCWConfigElementContainer implements NCWResyncable, NCWObject {

  /**
   * As a TreeMap, entries iterate in ascending name order, which sets the row order in
   * getReport(); a later row with the same name replaces an earlier one.
   */
  protected Map _properties;
  /**
   * Static, so every instance runs the same query unless getSQLQuery() is overridden.
   */
  protected static String _sqlQuery = "show props;";

  public NCWOSProperties() {
    _properties = new TreeMap();
  }
  
  protected void addProperty(NCWOSProperty property) {
    _properties.put(property.getName(), property);
  }
  
  /**
   * Return the value of an OS property. Throws if the property does not exist.
   */
  public Object getPropertyValue(String propertyName) throws NCWDataSourceConfigException {
    NCWOSProperty property = getProperty(propertyName);
    if(property == null) {
      throw new NCWDataSourceConfigException("No such property '" + propertyName + "'");
    }
    return property.getValue();
  }
  
  public NCWOSProperty getProperty(String propertyName) throws NCWDataSourceConfigException {
    // An absent name gives null from the map and is turned into an exception here, so callers
    // never get null back.
    NCWOSProperty property = (NCWOSProperty) _properties.get(propertyName);
    if(property == null) {
      throw new NCWDataSourceConfigException("No such property '" + propertyName + "'");
    }
    return property;
  }
  
  @Override
  public synchronized void resync() throws NCWDataSourceException {
    Utility.monitor(1, "NCWOSProperties.resync() resynchronizing properties.");

    NCWDataSource dataSource = getDataSource();
    // Checked before the map is cleared, so an aborted resync keeps the previous properties.
    if(dataSource == null || !dataSource.isInAvailable()) {
      Utility.monitor(1, "NCWOSProperties resync aborted! No available datasource assigned.");
      throw new NCWDataSourceException("No available datasource.");
    }
    
    //
    // Remove existing elements rather than replacing the map.
    //
    _properties.clear();
    
    NCWSimpleSQLQueryRequest request = new NCWSimpleSQLQueryRequest();
    NCWSimpleSQLQueryResult results;
    try {
      // The map is already empty here, so if the query or a row fails it holds only the rows added
      // before that point.
      request.setSQL(getSQLQuery());
      results = (NCWSimpleSQLQueryResult)getDataSource().doQuery(request);
      
      Utility.monitor(1, "NCWOSProperties.resync() processing results...");
      List resultElements = results.getResultsList();
      Iterator i = resultElements.iterator();
      while(i.hasNext()) {
        Object[] fields = (Object[])i.next();
        NCWOSProperty property = createProperty(fields);
        addProperty(property);
      }
      Utility.monitor(1, "NCWOSProperties.resync() results processed!");
    
    } catch(IllegalArgumentException e) {
      Utility.printStackTrace(e);
    } catch(NCWUnknownQueryTypeException e) {
      Utility.printStackTrace(e);
    } catch(Exception e) {
      Utility.printStackTrace(e);
      throw new NCWDataSourceException("NCWOSProperties resync failed: " + e);
    }  
  }
  
  /**
   * Expects the name in column 0, an Integer type code in column 1 and the value in column 3, 4 or
   * 5 by type; column 2 is not read. For example a row with type 2 (INTEGER_PROPERTY) takes column
   * 4. Any exception is logged and the partly built or null property is returned.
   */
  protected NCWOSProperty createProperty(Object[] rowData) {
    NCWOSProperty property = null;
    
    //
    // return null if creation of any NCWOSProperty fails
    //
    try {
      property = new NCWOSProperty( (String) rowData[0]);
      
      //
      // Type is an int. Set it regardless.
      //
      property.setType( ((Integer)rowData[1]).intValue() );
      
      //
      // Only set the value for the type found
      //
      if(property.getType() == NCWOSProperty.BOOLEAN_PROPERTY) {
        property.setValue(rowData[3]);
      } else
      if(property.getType() == NCWOSProperty.INTEGER_PROPERTY) {
        property.setValue(rowData[4]);
      } else
      if(property.getType() == NCWOSProperty.STRING_PROPERTY) {
        property.setValue(rowData[5]);
      }
    } catch(Exception e) {
      Utility.printStackTrace(e);
    }
    
    return property;
  }
  
  protected String getSQLQuery() {
    return _sqlQuery;
  }
  
  public NCWReport getReport(NCWReportRequest request) {
    NCWSimpleReport report = new NCWSimpleReport();
    
    Nova content = new Nova(getClass().getName());
    Collection props = _properties.values();
    Iterator i = props.iterator();
    NCWOSProperty prop;
    Object value;
    while(i.hasNext()) {
      prop = (NCWOSProperty) i.next();
      value = prop.getValue();
      // Properties without a value are left out of the report.
      if(value == null) {
        continue;
      }
      
      //
      // Add date for time properties
      //
      if(prop.getName().toLowerCase().indexOf("time") != -1) {
        try {
          
          long time = Long.parseLong(value.toString()) * 1000;
          Date date = new Date(time);
          value = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
        } catch(Exception e) {
          Utility.printStackTrace(e);
        }
        
      }
      
      content.setProperty(prop.getName(), value);
    }
    report.setContent(content);
    return report;  
  }
  
}
