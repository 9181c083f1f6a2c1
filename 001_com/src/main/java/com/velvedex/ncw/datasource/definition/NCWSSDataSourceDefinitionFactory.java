package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.wave.utility.Utility;

/** Datasource definition factory for single server datasources */

public class NCWSSDataSourceDefinitionFactory extends NCWDataSourceDefinitionFactory
{
  /**
   * Strict variant: any cache definition problem propagates and aborts the whole definition,
   * unlike the multi server factory.
   */
  public NCWDataSourceDefinition generateDefinition(Nova novaDefinition) throws NCWMalformedDataSourceDefinitionException
  {
    Nova credentialsNova = null;
    Nova failOverPairDefinitionNova = null;
    Nova pollingParameters = null;
    Nova configCacheParameters = null;
    NCWSSDataSourceDefinition dataSourceDefinition = new NCWSSDataSourceDefinition();

    // The enabled flag is set before any validation, so it is recorded even when later checks
    // throw.
    dataSourceDefinition.setEnabled(isDataSourceEnabled(novaDefinition));

    credentialsNova = getCredentialsDefinition(novaDefinition); // Needed to push down into the OS' for failover pair

    failOverPairDefinitionNova = getFailOverPairDefinition(novaDefinition);
    pollingParameters = getPollingParameters(novaDefinition);
    configCacheParameters = getConfigCacheParameters(novaDefinition);

    // Without a failover pair there is no primary server, so the definition is rejected.
    if (failOverPairDefinitionNova == null)
      throw new NCWMalformedDataSourceDefinitionException("No failover pair defined in : "
              + novaDefinition.toString());

    setCacheProperties(dataSourceDefinition, novaDefinition);
    setName(dataSourceDefinition, novaDefinition);
    setConnectionParameters(novaDefinition, dataSourceDefinition);
    populateFailoverPairDefinition(dataSourceDefinition, pollingParameters, credentialsNova,
                                   failOverPairDefinitionNova, configCacheParameters);

    return dataSourceDefinition;
  }

  /**
   * Reads the cache properties from the definition and sets them in the datasource definition.
   *
   * @param dataSourceDefinition as the object to set the cache properties in
   * @param novaDefinition       contains the cache values
   * @throws NCWMalformedDataSourceDefinitionException if no cache is defined or its values are malformed
   */
  protected void setCacheProperties(NCWSSDataSourceDefinition dataSourceDefinition, Nova novaDefinition) throws
          NCWMalformedDataSourceDefinitionException
  {
    Nova cacheNova = getCacheConfigNova(novaDefinition);
    NCWCacheConfigurationProperties cacheProperties = null;

    if (cacheNova == null)
      throw new NCWMalformedDataSourceDefinitionException("No cached defined in : "
              + novaDefinition.toString());

    // Cache values are parsed before being stored, so a parse failure leaves the definition's
    // cache properties unchanged.
    cacheProperties = generateCacheConfigurationProperties(cacheNova);
    dataSourceDefinition.setCacheProperties(cacheProperties);
  }

  protected NCWCacheConfigurationProperties generateCacheConfigurationProperties(Nova nCWCacheConfigurationProperties)
          throws NCWMalformedDataSourceDefinitionException
  {
    boolean isEnabled = false;
    NCWCacheConfigurationProperties cacheConfigurationProperties = new NCWCacheConfigurationProperties();

    // Any failure, such as a missing property or a non-numeric maxAge, is wrapped as a malformed
    // definition exception.
    try
    {
      isEnabled = getCacheEnabled(nCWCacheConfigurationProperties);

      cacheConfigurationProperties.setEnabled(isEnabled);

      // maxAge and cleanerSleepTime are only required when the cache is enabled; a disabled cache
      // may omit them.
      if (isEnabled) // If the cache is not enabled, then do not try and read the values
      { // just set the cache to not enabled and move on

        cacheConfigurationProperties.setMaxAge(getMaxAge(nCWCacheConfigurationProperties));
        cacheConfigurationProperties.setCleanSleepTime(getCleanerSleepTime(nCWCacheConfigurationProperties));
      }
    }
    catch (Exception Ex)
    {
      Utility.printStackTrace(Ex);
      throw new NCWMalformedDataSourceDefinitionException(nCWCacheConfigurationProperties.toString());
    }
    return cacheConfigurationProperties;
  }

  protected Nova getCacheConfigNova(Nova novaDefinition)
  {
    return getPathEngine().getNovaValue(getCacheConfigPath(), novaDefinition);
  }

  protected long getMaxAge(Nova nCWCacheConfigurationProperties) throws Exception
  {
    // A missing property gives a null string, and parseLong then throws, which the caller turns
    // into a malformed definition.
    return Long.parseLong((String)nCWCacheConfigurationProperties.getProperty("maxAge"));
  }

  protected long getCleanerSleepTime(Nova nCWCacheConfigurationProperties) throws Exception
  {
    return Long.parseLong((String)nCWCacheConfigurationProperties.getProperty("cleanerSleepTime"));
  }

  protected boolean getCacheEnabled(Nova nCWCacheConfigurationProperties) throws Exception
  {
    // Only the exact lowercase string "true" enables the cache; "TRUE", a missing value or
    // anything else means disabled.
    return "true".equals((String)nCWCacheConfigurationProperties.getProperty("enabled"));
  }
}
