/*
 * Holds the settings of a primary and backup Object Server pair as plain mutable bean state, with
 * defaults in place before any setter runs. Nothing is validated or copied. Each setter stores the
 * reference or number as given, and each getter hands back the stored object. Changes made through
 * a returned credentials or cache-properties object are therefore seen by this definition.
 */
package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncw.datasource.NCWDataSourceCredentials;

/**
 * A data source served by a primary Object Server and an optional backup, with the credentials,
 * polling and timeout settings every connection of the data source shares. Times are in
 * seconds.
 */
public abstract class NCWFailoverPairDefinition extends NCWDataSourceDefinition
{
    protected NCWOSDefinition _primaryOSDefinition = null;
    /**
     * Stays null when no backup server is configured, so readers of this value must allow for
     * null.
     */
    protected NCWOSDefinition _backupOSDefinition = null;
    /**
     * Each instance starts with its own credentials and config cache objects rather than null, so
     * these getters return null only after a setter was given null.
     */
    protected NCWDataSourceCredentials _credentials = new NCWDataSourceCredentials();
    /**
     * Defaults: a heartbeat poll every 30 seconds and a base poll every 5 seconds.
     */
    protected long _heartBeatPollTime = 30;
    protected long _basePollTime = 5;
    /**
     * Defaults to 1; no range check is made, so zero or negative values are stored as given.
     */
    protected int _backoffMultiplier = 1;
    /**
     * Defaults to 30 seconds; held as an int, unlike the long poll times.
     */
    protected int _connectionTimeout = 30;
    protected NCWConfigCacheConfigurationProperties _configCacheProperties = new NCWConfigCacheConfigurationProperties();

    public NCWOSDefinition getPrimaryOSDefinition()
    {
        return _primaryOSDefinition;
    }

    public void setPrimaryOSDefinition(NCWOSDefinition primaryOSDefinition)
    {
        _primaryOSDefinition = primaryOSDefinition;
    }

    public NCWOSDefinition getBackupOSDefinition()
    {
        return _backupOSDefinition;
    }

    public void setBackupOSDefinition(NCWOSDefinition backupOSDefinition)
    {
        _backupOSDefinition = backupOSDefinition;
    }

    public NCWDataSourceCredentials getCredentials()
    {
        return _credentials;
    }

    public void setCredentials(NCWDataSourceCredentials credentials)
    {
        _credentials = credentials;
    }

    public long getHeartBeatPollTime()
    {
        return _heartBeatPollTime;
    }

    public void setHeartBeatPollTime(long heartBeatPollTime)
    {
        _heartBeatPollTime = heartBeatPollTime;
    }

    public long getBasePollTime()
    {
        return _basePollTime;
    }

    public void setBasePollTime(long basePollTime)
    {
        _basePollTime = basePollTime;
    }

    public int getBackoffMultiplier()
    {
        return _backoffMultiplier;
    }

    public void setBackoffMultiplier(int backoffMultiplier)
    {
        _backoffMultiplier = backoffMultiplier;
    }

    public int getConnectionTimeout()
    {
        return _connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        _connectionTimeout = connectionTimeout;
    }

    public NCWConfigCacheConfigurationProperties getConfigCacheProperties()
    {
        return _configCacheProperties;
    }

    public void setConfigCacheProperties(NCWConfigCacheConfigurationProperties configCacheProperties)
    {
        _configCacheProperties = configCacheProperties;
    }
}
