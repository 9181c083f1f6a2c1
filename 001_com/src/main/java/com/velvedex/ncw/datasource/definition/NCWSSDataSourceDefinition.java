package com.velvedex.ncw.datasource.definition;

/**
 * Single server definition: a failover pair plus result cache properties. Type -101 routes it to
 * the single server worker.
 */
public class NCWSSDataSourceDefinition extends NCWFailoverPairDefinition
{

  public NCWSSDataSourceDefinition()
  {
    super();
  }

  // Type code of a single server datasource
  public int getType()
  {
    return -101;
  }

  /**
   * Starts with default properties so a definition whose cache setup failed still has a cache
   * configuration.
   */
  protected NCWCacheConfigurationProperties _cacheProperties = new NCWCacheConfigurationProperties();

  /**
   * Sets the properties used by the result cache associated with the data source.
   */
  public void setCacheProperties(NCWCacheConfigurationProperties cacheProperties) throws NullPointerException
  {
    _cacheProperties = cacheProperties;
  }

  public NCWCacheConfigurationProperties getCacheProperties()
  {
    return _cacheProperties;
  }
}
