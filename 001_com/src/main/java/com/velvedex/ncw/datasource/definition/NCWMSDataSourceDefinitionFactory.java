/*
 * Builds a multi server datasource definition from a Nova configuration tree. generateDefinition
 * reuses the single server factory's helpers for the enabled flag, cache, name, connection and
 * failover pair settings. It then adds a read cloud built from each well-formed read server entry,
 * plus a failback resync wait read from the polling parameters. A missing failover pair or a bad
 * resync time aborts with NCWMalformedDataSourceDefinitionException, while a bad cache section or
 * a malformed read server is only logged.
 */
package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Datasource definition factory for multi server datasources with a read cloud */

public class NCWMSDataSourceDefinitionFactory extends NCWSSDataSourceDefinitionFactory
{
  public NCWDataSourceDefinition generateDefinition(Nova novaDefinition) throws NCWMalformedDataSourceDefinitionException
  {
    Nova credentialsNova = null;
    Nova configCacheParameters = null;
    Nova failOverPairDefinitionNova = null;
    Nova pollingParameters = null;

    Utility.nCWAssert(novaDefinition);

    NCWMSDataSourceDefinition dataSourceDefinition = new NCWMSDataSourceDefinition();

    dataSourceDefinition.setEnabled(isDataSourceEnabled(novaDefinition));
    credentialsNova = getCredentialsDefinition(novaDefinition); // Needed to push down into the OS' for failover pair
    configCacheParameters = getConfigCacheParameters(novaDefinition);
    NCWReadCloudDefinition readCloudDefinition = null;
    failOverPairDefinitionNova = getFailOverPairDefinition(novaDefinition);
    pollingParameters = getPollingParameters(novaDefinition);

    if (failOverPairDefinitionNova == null)
      throw new NCWMalformedDataSourceDefinitionException("No failover pair defined in : "
              + novaDefinition.toString());

    // Unlike the single server factory, a missing or malformed cache section is only logged here,
    // and the definition keeps the default cache properties it was created with.
    try
    {
      setCacheProperties(dataSourceDefinition, novaDefinition);
    }
    catch (Exception e)
    {
      Utility.printStackTrace(e);
    }

    setName(dataSourceDefinition, novaDefinition);
    setConnectionParameters(novaDefinition, dataSourceDefinition);
    readCloudDefinition = getReadCloudDefinition(novaDefinition);
    Utility.nCWAssert(readCloudDefinition);

    dataSourceDefinition.setNCWReadCloudDefinition(readCloudDefinition);
    populateFailoverPairDefinition(dataSourceDefinition, pollingParameters, credentialsNova,
                                   failOverPairDefinitionNova, configCacheParameters);
    dataSourceDefinition.setFailBackResyncWaitTime(getResyncWaitBaseTime(pollingParameters));

    return dataSourceDefinition;
  }

  protected NCWReadCloudDefinition getReadCloudDefinition(Nova novaDefinition)
  {
    NCWReadCloudDefinition readCloudDef = new NCWReadCloudDefinition();
    List readServerDefinitionList = getReadServerList(novaDefinition);
    List readServerList = new ArrayList();
    Nova oSDefintion = null;
    NCWOSDefinition osDefinition = null;

    // Each entry is converted on its own, and a malformed one is logged and dropped. The list can
    // therefore end up shorter than the configured servers, or even empty, which the multi server
    // connection worker later rejects.
    for(Iterator iterator = readServerDefinitionList.iterator(); iterator.hasNext(); )
      try
      {
        oSDefintion = (Nova)iterator.next();
        osDefinition = generateOSDefintion(oSDefintion);
        readServerList.add(osDefinition);
      }
      catch (NCWMalformedDataSourceDefinitionException Ex)
      {
        // Skip the malformed entry and move on with the others
        Utility.printStackTrace(Ex);
      }

    readCloudDef.setOSDefinitions(readServerList);
    return readCloudDef;
  }

  protected List getReadServerList(Nova novaDefinition)
  {
    List readServers = getPathEngine().getNovaListValues(getReadServerCloudPath(), novaDefinition);

    Utility.nCWAssert(readServers);
    return readServers;
  }

  protected long getResyncWaitBaseTime(Nova ncwDatasourceDefinition) throws NCWMalformedDataSourceDefinitionException
  {
    // Retrieve the data from nova
    String resyncWaitBaseTimeString = getPathEngine().getStringValue(getFailBackResyncParametersBaseTimePath(), ncwDatasourceDefinition);
    long resyncWaitBaseTime = 0;

    // Convert the data to a long value
    try
    {
      // A missing attribute yields a null string, which Long.parseLong rejects like any
      // non-number, so both cases end as a malformed definition exception.
      resyncWaitBaseTime = Long.parseLong(resyncWaitBaseTimeString);
    }
    catch (Exception Ex)
    {
      Utility.printStackTrace(Ex);
      throw new NCWMalformedDataSourceDefinitionException(ncwDatasourceDefinition.toString());
    }

    // Example: a base time of "3" parses to 3 and is rejected, while "5" is accepted and returned
    // unchanged.
    if (resyncWaitBaseTime < 5) // Can't allow this to be too short
      throw new NCWMalformedDataSourceDefinitionException("resyncWaitBaseTime of "
              + resyncWaitBaseTime + " is not big enough");
    return resyncWaitBaseTime;
  }

  protected String getFailBackResyncParametersBaseTimePath()
  {
    return "/ncwDataSourcePollingParameters[1]/ncwFailbackResyncWait[1]/@basePollingTime";
  }
}
