package com.velvedex.ncw.datasource;

import com.ibm.tivoli.ncw.security.AESCryptoHelper;
import com.ibm.tivoli.ncw.security.AESException;
import com.ibm.tivoli.ncw.security.PasswordEncryptionException;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * The super class of all (used by the Abstraction Layer) classes which provides access to the classes
 * which handles all JConnect driver interaction.
 *
 */
public abstract class NCWSimpleOSConnection {

    protected static final String ALGORITHM_AES = "AES";
    protected static final String ALGORITHM_FIPS = "FIPS";

    protected NCWDataSourceCredentials _credentials = new NCWDataSourceCredentials();

    protected NCWOSDefinition _osDefinition = null;

    protected Connection _connection = null;

      /**
       * connectionTimeout property
       */
      int _connectionTimeout = 30;

      /**
       * Gets the connectionTimeout property (int).
       */
      public int getConnectionTimeout() {
        return _connectionTimeout;
      }

      /**
       * Sets the connectionTimeout property (int).
       *
       * @see #getConnectionTimeout
       */
      public void setConnectionTimeout(int connectionTimeout) {
        // Values of 4 or less are ignored and the current timeout is kept; for example,
        // setConnectionTimeout(3) leaves the default of 30 unchanged.
        if (connectionTimeout > 4) {
          _connectionTimeout = connectionTimeout;
        }
      }


    protected NCWSimpleSQLQueryConnectionRequestWorker _sQLQueryConnectionRequestWorker = null;

    protected NCWMonitorBoxQueryConnectionRequestWorker _monitorBoxQueryConnectionRequestWorker = null;

    protected NCWSimpleSQLUpdateConnectionRequestWorker _sQLUpdateConnectionRequestWorker = null;

    protected NCWConnectionMetaDataWorker _connectionMetaDataWorker = null;

    protected NCWSimpleSQLUpdateConnectionRequestWorker getSQLUpdateConnectionRequestWorker() {
        return _sQLUpdateConnectionRequestWorker;
    }

    protected void setSQLUpdateConnectionRequestWorker(NCWSimpleSQLUpdateConnectionRequestWorker sQLUpdateConnectionRequestWorker) {
        _sQLUpdateConnectionRequestWorker = sQLUpdateConnectionRequestWorker;
    }

    protected NCWSimpleSQLQueryConnectionRequestWorker getSQLQueryConnectionRequestWorker() {
        return _sQLQueryConnectionRequestWorker;
    }

    protected void setSQLQueryConnectionRequestWorker(NCWSimpleSQLQueryConnectionRequestWorker worker) {
        _sQLQueryConnectionRequestWorker = worker;
    }

    protected void setMonitorBoxQueryConnectionRequestWorker(NCWMonitorBoxQueryConnectionRequestWorker worker) {
        _monitorBoxQueryConnectionRequestWorker = worker;
    }

    protected NCWMonitorBoxQueryConnectionRequestWorker getMonitorBoxQueryConnectionRequestWorker() {
        return _monitorBoxQueryConnectionRequestWorker;
    }

    protected NCWConnectionMetaDataWorker getConnectionMetaDataWorker() {
        return _connectionMetaDataWorker;
    }

    protected void setConnectionMetaDataWorker(NCWConnectionMetaDataWorker connectionMetaDataWorker) {
        _connectionMetaDataWorker = connectionMetaDataWorker;
    }

    /**
     * Each worker gets the connection and timeout as they are at the time of this call. A later
     * setConnection or setConnectionTimeout does not reach workers already built, so call this
     * again after changing either. The metadata worker is not created here.
     */
    protected void initWorkers() {
        this.setSQLQueryConnectionRequestWorker(new NCWSimpleSQLQueryConnectionRequestWorker());
        getSQLQueryConnectionRequestWorker().setConnection(getConnection());
        getSQLQueryConnectionRequestWorker().setConnectionTimeout(getConnectionTimeout());

        this.setSQLUpdateConnectionRequestWorker(new NCWSimpleSQLUpdateConnectionRequestWorker());
        getSQLUpdateConnectionRequestWorker().setConnection(getConnection());
        getSQLUpdateConnectionRequestWorker().setConnectionTimeout(getConnectionTimeout());

        this.setMonitorBoxQueryConnectionRequestWorker(new NCWMonitorBoxQueryConnectionRequestWorker());
        getMonitorBoxQueryConnectionRequestWorker().setConnection(getConnection());
        getMonitorBoxQueryConnectionRequestWorker().setConnectionTimeout(getConnectionTimeout());

    }

    protected abstract void handleConnectionFailed();

    protected void handleSQLException(SQLException SQLEx) {
        String msg = SQLEx.getMessage();

        // Only messages starting with the JZ006 code go to handleConnectionFailed; a null message
        // or any other code is only logged.
        if (msg != null && msg.startsWith("JZ006")) {
            handleConnectionFailed();
        } else {
            Utility.printStackTrace(SQLEx);
        }
    }

    /**
     * Sets the NCWOSDefintion associated with this NCWOSConnection.  This NCWOSConnection can not connect to a datsource
     * without an assocaited NCWOSDefinition.
     * @Param definition the NC OS defintion associated with this NCWOSConnection
     */
    public void setOSDefinition(NCWOSDefinition definition) throws NullPointerException {
        // Null is rejected, so once a definition has been set it can never be cleared back to
        // null.
        if (definition == null) {
            throw new NullPointerException();
        }

        _osDefinition = definition;
    }

    /**
     * Gets the NCWOSDefintion associated with this NCWOSConnection.  This NCWOSConnection can not connect to a datsource
     * without an assocaited NCWOSDefinition.
     * @return the NC OS defintion associated with this NCWOSConnection
     */
    public NCWOSDefinition getOSDefinition() {
        return _osDefinition;
    }

    /**
     * Sets the NCWDataSourceCredentials associated with this NCWOSConnection. The credentials are required
     * prior to any connection the datasource can be made.
     * @Param credentials the credentials for accessing the datasource
     */
    public void setCredentials(NCWDataSourceCredentials credentials) {
        // The assert only runs when assertions are enabled; otherwise a null is stored and
        // property building fails later.
        assert credentials != null;
        _credentials = credentials;
    }

    /**
     * Gets the NCWDataSourceCredentials associated with this NCWOSConnection. The credentials are required
     * prior to any connection the datasource can be made.
     * @return the credentials for accessing the datasource
     */
    public NCWDataSourceCredentials getCredentials() {
        return _credentials;
    }

    /**
     * A definition must be set first, because the definition is used here and in
     * addRemoteHostProps without a null check. The SSL entries are added last and only when the
     * definition asks for SSL.
     */
    protected Properties getOSConnectionProperties(NCWDataSourceCredentials credentials) {
        Properties props = new Properties();
        addRemoteHostProps(props);
        addCredentialsProps(props, credentials);
        addApplicationProps(props, credentials);
        addLocalInfoProps(props);

        if (getOSDefinition().isSSL()) {
            addSSLProps(props);
        }

        return props;
    }

    /*
     * Reads the X.509 certificates from the file cname and stores them in a
     * temporary JKS keystore written to the file fname.
     */
    protected void createTempKeystoreFile(String cname, String fname, String password) throws Exception {
        // The keystore starts empty (load with a null stream), and the same password later
        // protects the written file.
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(null, password.toCharArray());

        FileInputStream fis = new FileInputStream(cname);
        // Build X509 instance from Certificate file
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection c = cf.generateCertificates(fis);
        Iterator i = c.iterator();
        while (i.hasNext()) {
            X509Certificate xcert = (X509Certificate) i.next();
            Principal xname = xcert.getSubjectDN();
            // Entries are keyed by subject name, so a later certificate with the same subject
            // replaces an earlier one.
            keystore.setCertificateEntry(xname.getName(), xcert);
        }

        File destination_file = new File(fname);
        // The file is removed only when the virtual machine exits normally.
        destination_file.deleteOnExit(); // Remove Temporary Keystore on exiting Webtop
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination_file));
        keystore.store(output, password.toCharArray());
    }

    /*
     * Adds the SSL keystore and trust store properties for the session.
     */
    protected void addSSLProps(Properties props) {
        try {
            /*
             * Use a custom socket factory for the connection.
             */
            props.put("SYBSOCKET_FACTORY","com.ibm.tivoli.ncw.datasource.SybaseSSLSocketFactory");

            // Every value comes from a webtop.ssl.* system property. Missing paths and passwords
            // become empty strings, store types default to PKCS12 and manager algorithms default
            // to IbmX509.
            String keystoreLocation = Utility.expandPath("javax.net.ssl.keyStore",
                System.getProperty("webtop.ssl.keyStore", "")
            );
            props.put("javax.net.ssl.keyStore", keystoreLocation);
            props.put("javax.net.ssl.keyStorePassword", System.getProperty("webtop.ssl.keyStorePassword", ""));
            props.put("ssl.KeyManagerFactory.algorithm", System.getProperty("webtop.ssl.keyManagerType", "IbmX509"));
            props.put("javax.net.ssl.keyStoreType", System.getProperty("webtop.ssl.keyStoreType", "PKCS12"));

            String truststoreLocation = Utility.expandPath("javax.net.ssl.trustStore",
                System.getProperty("webtop.ssl.trustStore", "")
            );
            props.put("javax.net.ssl.trustStore", truststoreLocation);
            props.put("javax.net.ssl.trustStorePassword", System.getProperty("webtop.ssl.trustStorePassword", ""));
            props.put("ssl.TrustManagerFactory.algorithm", System.getProperty("webtop.ssl.trustManagerType", "IbmX509"));
            props.put("javax.net.ssl.trustStoreType", System.getProperty("webtop.ssl.trustStoreType", "PKCS12"));

        } catch (Exception ex) {
            // A failure is only logged; props may then hold just part of the SSL entries, and the
            // connection attempt still goes ahead.
            Utility.monitor(1, "Failure initialising SSL connection");
        }
    }

    protected void addApplicationProps(Properties props, NCWDataSourceCredentials credentials) {

        // Set the application name so that NCW connections can be
        // identified in the objectserver.
        if (credentials.isEncrypted() && !credentials.getAlgorithm().toUpperCase().equals(ALGORITHM_FIPS)) {
            props.setProperty("APPLICATIONNAME", "JJELD");
        } else {
            props.setProperty("APPLICATIONNAME", "WEBTOP");
        }
    }

    protected Connection getConnection() {
        return _connection;
    }

    protected void setConnection(Connection connection) {
        _connection = connection;
    }

    protected void handleConnectingException(SQLException SQLEx) {
        String msg = SQLEx.getMessage();

        // Checked in order: the exact text "Loginfail", then the JZ00L login-failure prefix, then
        // the exact connection-refused text; any other message is logged as is.
        if ("Loginfail".equals(msg)) {
            Utility.monitor(1, "BAD USERNAME/PASSWORD for " + getConnectionUrl());
        } else {
            if (msg != null && msg.startsWith("JZ00L: Login failed.")) {
                // With webtop.fips set to on (any case), a JZ00L login failure is reported as an
                // SSL configuration problem rather than as a bad password.
                String fipsMode = System.getProperty("webtop.fips", "off").toLowerCase();
                if (fipsMode.equals("on")) {
                    Utility.monitor(1, "Unable to connect to ObjectServer. Check SSL configuration for "
                        + getConnectionUrl()
                    );
                } else {
                    Utility.monitor(1, "BAD USERNAME/PASSWORD for " + getConnectionUrl());
                 }

            } else if("JZ006: Caught IOException: java.net.ConnectException: Connection refused".equals(msg)){
                Utility.monitor(1, "Unable to connect to ObjectServer " + getConnectionUrl());
            } else {
                Utility.monitor(1, msg);
            }
        }
    }

    /**
     * Adds the properties pertaining to the local endpoint to the properties assoicated with
     * establishing a JDBC connection.
     * @Param props the Properties object to which the properties should be added.
     */
    protected void addLocalInfoProps(Properties props) {
        String localHostName = null;

        // TDS is set before the host lookup so it is present even when the lookup fails; in that
        // case HOSTNAME is left out.
        props.setProperty("TDS", "5.0");
        try {
            InetAddress inetLocalHost = InetAddress.getLocalHost();
            localHostName = inetLocalHost.getHostName();
            props.setProperty("HOSTNAME", localHostName);
        } catch (UnknownHostException UHEx) {
            Utility.printStackTrace(UHEx);
        }
    }

    /**
     * Adds the properties pertaining to the specified credentials to the properties assoicated with
     * establishing a JDBC connection.
     * @Param props the Properties object to which the properties should be added.
     */
    protected void addCredentialsProps(Properties props, NCWDataSourceCredentials credentials) {
        props.setProperty("user", credentials.getUserName());

        //  Process any password encryption setting.
        String password = credentials.getPassword();
        // Only "on" (any case) enables FIPS mode; an absent property or any other value means off.
        String fipsMode =
                System.getProperty("webtop.fips", "off").toLowerCase();

        // Conversion only happens for encrypted credentials whose algorithm is exactly "AES" or
        // "FIPS". Any other name, or unencrypted credentials, sends the stored password unchanged.
        if (credentials.isEncrypted() && (ALGORITHM_AES.equals(credentials.getAlgorithm()) || ALGORITHM_FIPS.equals(credentials.getAlgorithm()))) {
            try {
                if (ALGORITHM_AES.equals(credentials.getAlgorithm()) && fipsMode.equals("on")) {
                    // This exception is caught below and logged, and the stored password is then
                    // sent as is.
                    throw new PasswordEncryptionException("Webtop is running in FIPS mode. Only NONE or FIPS password encryption settings are allowed.\n" +
                            "1. Please check webtop.password.encrypption property in server.init.\n" +
                            "2. Please check all algorithm attribute(s) in ncwDataSourceDefintions.xml");
                } else if (ALGORITHM_AES.equals(credentials.getAlgorithm())) {
                    // The stored value is decrypted and then re-encrypted for the ObjectServer, so
                    // the server receives an encrypted form, not plain text.
                    String plainTextPassword = AESCryptoHelper.decryptWebtopPassword(password);
                    // AES encrypted passwords may not exceed 16 characters; longer ones
                    // are only reported, not truncated.
                    if (plainTextPassword.length() > 16) {
                        LogFile.println("ERROR AES encrypted password cannot exceed 16 characters length");
                    }
                    password = AESCryptoHelper.encryptObjectServerPassword(plainTextPassword);
                } else {
                    password = AESCryptoHelper.decryptWebtopPasswordFIPS(password, AESCryptoHelper.getWebtopSecurityKeyPath());
                }
            } catch (AESException e) {
                Utility.printStackTrace(e);
            } catch (PasswordEncryptionException e) {
                Utility.printStackTrace(e);
            } catch (IllegalStateException e) {
                Utility.printStackTrace(e);
            }
        }
        // A null password makes setProperty throw NullPointerException, since Properties does not
        // accept null values.
        props.setProperty("password", password);
    }

    /**
     * Adds the properties pertaining to the remote (Netcool OS) server to the properties assoicated with
     * establishing a JDBC connection.
     * @Param props the Properties object to which the properties should be added.
     */
    protected void addRemoteHostProps(Properties props) {
        props.setProperty("host", getOSDefinition().getHost());
        props.setProperty("port", Integer.toString(getOSDefinition().getPort()));
        props.setProperty("CHARSET", "utf8");
    }

    protected String getDriverName() {
        return "com.sybase.jdbc3.jdbc.SybDriver";
    }

    protected String getConnectionUrl() {
        // For example, host osa and port 4100 give "jdbc:sybase:Tds:osa:4100".
        return "jdbc:sybase:Tds:" + getOSDefinition().getHost() + ":" + Integer.toString(getOSDefinition().getPort());
    }

}
