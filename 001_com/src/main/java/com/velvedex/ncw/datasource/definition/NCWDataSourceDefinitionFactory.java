/*
 * Turns a parsed definition element into data source definition objects. Subclasses implement
 * generateDefinition and call the helpers here. The getters locate child elements through the
 * shared PathEngine, while setName, populateFailoverPairDefinition and setConnectionParameters
 * copy attributes onto the definition. parseNumber turns each numeric text into a long or a
 * malformed-definition exception. Optional parts that are absent leave the definition's defaults
 * in place; the required ones (name, primary server, host) throw.
 */
package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSourceCredentials;
import com.velvedex.ncw.utility.PathEngine;

/**
 * Builds a data source definition from its ncwDataSourceDefinition element (see
 * ncwDataSource.dtd). This base class reads the parts every kind of data source has: name,
 * enabled flag, credentials, the failover pair, polling, connection and configuration cache
 * settings. Paths are relative to the element they are read from; times are in seconds.
 */
public abstract class NCWDataSourceDefinitionFactory
{
    /**
     * One engine per factory, shared by all the path lookups of this class and its subclasses.
     */
    protected PathEngine _pathEngine = new PathEngine();

    public abstract NCWDataSourceDefinition generateDefinition(Nova novaDefinition) throws NCWMalformedDataSourceDefinitionException;

    protected PathEngine getPathEngine()
    {
        return _pathEngine;
    }

    /**
     * Only enabled="false" disables a data source.
     */
    protected boolean isDataSourceEnabled(Nova novaDefinition)
    {
        // A missing attribute is not "false", so the data source stays enabled; "False" or "FALSE"
        // also leave it enabled, since the match is exact.
        return !"false".equals(novaDefinition.getAttributeValueByName("enabled"));
    }

    protected Nova getCredentialsDefinition(Nova novaDefinition)
    {
        // The [1] index takes only the first matching child element.
        return getPathEngine().getNovaValue("ncwDataSourceCredentials[1]", novaDefinition);
    }

    protected Nova getFailOverPairDefinition(Nova novaDefinition)
    {
        return getPathEngine().getNovaValue("ncwFailOverPairDefinition[1]", novaDefinition);
    }

    protected Nova getPollingParameters(Nova novaDefinition)
    {
        return getPathEngine().getNovaValue("ncwDataSourcePollingParameters[1]", novaDefinition);
    }

    protected Nova getConfigCacheParameters(Nova novaDefinition)
    {
        return getPathEngine().getNovaValue("ncwConfigCacheConfiguration[1]", novaDefinition);
    }

    protected String getCacheConfigPath()
    {
        // Unlike the getters above, these two return the path text itself and leave the lookup to
        // the caller.
        return "ncwCacheConfiguration[1]";
    }

    protected String getReadServerCloudPath()
    {
        // This path selects every ncwReadServer under the first cloud element, not just the first
        // one.
        return "ncwReadServerCloud[1]/ncwReadServer";
    }

    protected void setName(NCWDataSourceDefinition dataSourceDefinition, Nova novaDefinition) throws NCWMalformedDataSourceDefinitionException
    {
        String name = (String) novaDefinition.getAttributeValueByName("name");

        // An empty name is rejected like a missing one, and the element's text goes into the
        // message so the entry can be located.
        if (name == null || name.length() == 0)
            throw new NCWMalformedDataSourceDefinitionException("No name defined in : " + novaDefinition.toString());

        dataSourceDefinition.setName(name);
    }

    protected void setConnectionParameters(Nova novaDefinition, NCWFailoverPairDefinition dataSourceDefinition) throws NCWMalformedDataSourceDefinitionException
    {
        String timeout = getPathEngine().getStringValue("ncwConnectionParameters[1]/@connectionTimeout", novaDefinition);

        // A missing timeout keeps the definition's default. The long from parseNumber is cast to
        // int, so a value beyond the int range wraps.
        if (timeout != null)
            dataSourceDefinition.setConnectionTimeout((int) parseNumber(timeout, novaDefinition));
    }

    /**
     * The primary server is required; the backup, credentials, polling and configuration cache
     * settings are optional and keep their defaults when absent.
     */
    protected void populateFailoverPairDefinition(NCWFailoverPairDefinition dataSourceDefinition, Nova pollingParameters,
                                                  Nova credentialsNova, Nova failOverPairDefinitionNova,
                                                  Nova configCacheParameters) throws NCWMalformedDataSourceDefinitionException
    {
        Nova primary = getPathEngine().getNovaValue("ncwPrimaryServer[1]", failOverPairDefinitionNova);
        Nova backup = getPathEngine().getNovaValue("ncwBackUpServer[1]", failOverPairDefinitionNova);

        if (primary == null)
            throw new NCWMalformedDataSourceDefinitionException("No primary server defined in : "
                    + failOverPairDefinitionNova.toString());

        // The primary is built before the backup, so a bad primary host is reported first.
        dataSourceDefinition.setPrimaryOSDefinition(generateOSDefintion(primary));
        if (backup != null)
            dataSourceDefinition.setBackupOSDefinition(generateOSDefintion(backup));

        if (credentialsNova != null)
            dataSourceDefinition.setCredentials(generateCredentials(credentialsNova));

        if (pollingParameters != null)
        {
            // These paths are relative to the polling element, and each value is set only when
            // present; for example, basePollingTime="30" with no backoffMultiplier sets the base
            // poll time to 30 and keeps the default multiplier.
            String heartBeat = getPathEngine().getStringValue("ncwHeartBeatPolling[1]/@basePollingTime", pollingParameters);
            String basePoll = getPathEngine().getStringValue("ncwReconnectPolling[1]/@basePollingTime", pollingParameters);
            String multiplier = getPathEngine().getStringValue("ncwReconnectPolling[1]/@backoffMultiplier", pollingParameters);

            if (heartBeat != null)
                dataSourceDefinition.setHeartBeatPollTime(parseNumber(heartBeat, pollingParameters));
            if (basePoll != null)
                dataSourceDefinition.setBasePollTime(parseNumber(basePoll, pollingParameters));
            if (multiplier != null)
                dataSourceDefinition.setBackoffMultiplier((int) parseNumber(multiplier, pollingParameters));
        }

        if (configCacheParameters != null)
        {
            String resyncTime = (String) configCacheParameters.getAttributeValueByName("resyncTime");
            // Once the element is present, a properties object is always set. Without resyncTime
            // it carries the 3600-second default.
            NCWConfigCacheConfigurationProperties configCacheProperties = new NCWConfigCacheConfigurationProperties();

            if (resyncTime != null)
                configCacheProperties.setResyncTime(parseNumber(resyncTime, configCacheParameters));
            dataSourceDefinition.setConfigCacheProperties(configCacheProperties);
        }
    }

    /**
     * An Object Server element: host (required), port (default 4100) and ssl ("true" for SSL).
     */
    protected NCWOSDefinition generateOSDefintion(Nova osDefinitionNova) throws NCWMalformedDataSourceDefinitionException
    {
        NCWOSDefinition osDefinition = new NCWOSDefinition();
        String host = (String) osDefinitionNova.getAttributeValueByName("host");
        String port = (String) osDefinitionNova.getAttributeValueByName("port");

        if (host == null || host.length() == 0)
            throw new NCWMalformedDataSourceDefinitionException("No host defined in : " + osDefinitionNova.toString());

        osDefinition.setHost(host);
        if (port != null)
            osDefinition.setPort((int) parseNumber(port, osDefinitionNova));
        // Only the exact text "true" enables SSL; any other value, or no attribute, means no SSL.
        osDefinition.setSSL("true".equals(osDefinitionNova.getAttributeValueByName("ssl")));
        return osDefinition;
    }

    /**
     * userName and password; encrypted="true" with algorithm AES or FIPS for an encrypted
     * password.
     */
    protected NCWDataSourceCredentials generateCredentials(Nova credentialsNova)
    {
        // Every attribute is optional, so this never throws, and absent ones leave the
        // credentials' defaults.
        NCWDataSourceCredentials credentials = new NCWDataSourceCredentials();
        String userName = (String) credentialsNova.getAttributeValueByName("userName");
        String password = (String) credentialsNova.getAttributeValueByName("password");
        String algorithm = (String) credentialsNova.getAttributeValueByName("algorithm");

        if (userName != null)
            credentials.setUserName(userName);
        if (password != null)
            credentials.setPassword(password);
        // Only exact "true" marks the password encrypted. The password is stored as given, and
        // nothing is decrypted here.
        credentials.setEncrypted("true".equals(credentialsNova.getAttributeValueByName("encrypted")));
        if (algorithm != null)
            credentials.setAlgorithm(algorithm);
        return credentials;
    }

    protected long parseNumber(String value, Nova nova) throws NCWMalformedDataSourceDefinitionException
    {
        try
        {
            // Surrounding whitespace is trimmed, so " 30 " parses to 30, while "30s" or "1.5"
            // throws. Each caller here checks for null before calling.
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The raw text and the element's text go into the message, so the bad entry can be
            // found in the definitions file.
            throw new NCWMalformedDataSourceDefinitionException("Not a number '" + value + "' in : " + nova.toString());
        }
    }
}
