package com.velvedex.ncw.tools.variable;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.wave.utility.LogFile;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers a request by pairing the extractor registered for the variable name with the stored
 * config of the named datasource.
 */
class DSVariableStore implements VariableStore {
  protected Map _dataSourceConfigs;
  protected NCWDataSourceFactory _dsFactory = NCWDataSourceFactory.getInstance();
  protected Map _varExtractors;

  /**
   * Configs are read only here, so the map holds the datasources the factory knew when this store
   * was built.
   */
  DSVariableStore() {
    _dataSourceConfigs = new HashMap(89);

    //get all the collected datasources
    Collection dsNames = _dsFactory.getDataSourceNames();
    Iterator dsNameIterator = dsNames.iterator();
    //Iterate through the set, ask each datasource for its configuration,
    //and place that into the lookup map.
    while (dsNameIterator.hasNext()) {
      String dsName = (String)dsNameIterator.next();
      //get the datasource itself
      try {
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(dsName);
        NCWOSConfig config = (NCWOSConfig)ds.getDataSourceConfig();
        //place the config in the lookup map
        _dataSourceConfigs.put(dsName, config);
      }
      catch (NCWDataSourceException ex) {
        LogFile.println("Failed to find config for datasource "+dsName);
      }
    }

    _varExtractors = new HashMap(17);
    // "uid" is the only variable name this store serves.
    _varExtractors.put("uid", new DSUIDExtractor());
  }


  /**
   * Returns null when the name has no extractor or the datasource has no config, so the controller
   * goes on to the next store.
   */
  public NCWVariable getVariable(NCWVarRequest request) {
    //get the extractor for the variable
    DSVarExtractor varExtractor = (DSVarExtractor)_varExtractors.get(request.getVarName());
    if (varExtractor != null) {
      //get the config required for the extractor
      NCWOSConfig config = (NCWOSConfig)_dataSourceConfigs.get(request.getDSName());
      if (config != null) {
        //extract the value
        return varExtractor.getValue(config, request);
      }
    }
    //nothing worked!
    return null;
  }



  /**
   * gets the configuration of the named datasource
   * @return NCWOSConfig	the datasource config, or null if none is known
   */
  public NCWOSConfig getConfig(String dsName) {
    return (NCWOSConfig)_dataSourceConfigs.get(dsName);
  }

  public List getVariableNames() {
    // Copies the keys into a fixed-size list that is detached from the map.
    return Arrays.asList(_varExtractors.keySet().toArray());
  }
}
