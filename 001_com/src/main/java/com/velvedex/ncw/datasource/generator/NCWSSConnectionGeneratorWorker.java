/*
 * Builds a single server datasource by copying the name, enabled flag, result cache settings and
 * config cache settings from the definition. It then creates a connection for the required primary
 * server and, when one is defined, for the backup. createConnection is shared with the multi
 * server worker and fills each connection from the datasource-wide credentials, polling times and
 * connection timeout, so all servers of one datasource use the same values.
 */
package com.velvedex.ncw.datasource.generator;

import com.velvedex.ncw.datasource.NCWConnection;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceCredentials;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWSSDataSource;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfig;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.ncw.datasource.definition.NCWFailoverPairDefinition;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;
import com.velvedex.ncw.datasource.definition.NCWSSDataSourceDefinition;
import com.velvedex.wave.utility.Utility;

public class NCWSSConnectionGeneratorWorker
{
  protected NCWConnectionFactory _connectionFactory = new NCWConnectionFactory();

  public NCWDataSource generateDataSource(NCWFailoverPairDefinition dataSourceDefinition) throws NCWDataSourceException,
          NullPointerException,
          IllegalArgumentException
  {
    if (dataSourceDefinition == null)
      throw new NullPointerException();

    NCWSSDataSource dataSource = new NCWSSDataSource();

    dataSource.setName(dataSourceDefinition.getName());
    dataSource.setEnabled(dataSourceDefinition.isEnabled());
    // Although the parameter type is NCWFailoverPairDefinition, this cast requires an
    // NCWSSDataSourceDefinition or a subclass, and any other definition fails with
    // ClassCastException. The next line likewise requires the datasource config to be an
    // NCWOSConfig.
    dataSource.getResultsCache().setCacheProperties(((NCWSSDataSourceDefinition)dataSourceDefinition).getCacheProperties());
    ((NCWOSConfig)dataSource.getDataSourceConfig()).setConfigCacheProperties(dataSourceDefinition.getConfigCacheProperties());

    NCWOSDefinition primaryOSDefinition = dataSourceDefinition.getPrimaryOSDefinition();
    NCWOSDefinition backupOSDefinition = null;
    NCWConnection primaryConnection = null;

    // The name, enabled flag and caches are already set when this exception is thrown, but the
    // partly built datasource is never returned.
    if (primaryOSDefinition == null)
      throw new IllegalArgumentException("No primary datasource defined!");

    Utility.monitor(1, "Generating DataSource: " + dataSourceDefinition.getName());

    primaryConnection = createConnection(primaryOSDefinition, dataSourceDefinition, dataSource.getDataSourceConfig());
    dataSource.setPrimaryConnection(primaryConnection);

    backupOSDefinition = dataSourceDefinition.getBackupOSDefinition();
    if (backupOSDefinition != null)
    {
      NCWConnection backupConnection = createConnection(backupOSDefinition, dataSourceDefinition, dataSource.getDataSourceConfig());
      dataSource.setFailoverConnection(backupConnection);
    }

    return dataSource;
  }

  protected NCWConnection createConnection(NCWOSDefinition definition,
                                           NCWFailoverPairDefinition dataSourceDefinition,
                                           NCWDataSourceConfig config)
  {
    // The factory picks the connection from the server definition and the config, and the same
    // config object is passed for the primary and the backup.
    NCWConnection connection = _connectionFactory.getOSConnection(definition, config);

    setDataSourceCredentials(connection, dataSourceDefinition);
    setPollingParameters(connection, dataSourceDefinition);
    setDataSourceConnectionParameters(connection, dataSourceDefinition);

    return connection;
  }

  protected void setDataSourceConnectionParameters(NCWConnection connection, NCWFailoverPairDefinition dataSourceDefinition)
  {
    connection.setConnectionTimeout(dataSourceDefinition.getConnectionTimeout());
  }

  protected void setDataSourceCredentials(NCWConnection connection, NCWFailoverPairDefinition dataSourceDefinition)
  {
    NCWDataSourceCredentials credentials = dataSourceDefinition.getCredentials();

    connection.setCredentials(credentials);
  }

  protected void setPollingParameters(NCWConnection connection, NCWFailoverPairDefinition dataSourceDefinition)
  {
    // Heart beat time, base poll time and backoff multiplier are copied unchanged from the
    // definition, with no range check here.
    long heartBeatPollingTime = dataSourceDefinition.getHeartBeatPollTime();
    long basePollTime = dataSourceDefinition.getBasePollTime();
    int backOffMultipier = dataSourceDefinition.getBackoffMultiplier();

    connection.setHeartBeatTime(heartBeatPollingTime);
    connection.setPollTime(basePollTime);
    connection.setBackoffMultiplier(backOffMultipier);
  }
}
