/*
 * Builds a plain-text diagnostic report about the running server through one shared instance,
 * which is registered with the auto-admin XML-RPC server under the "webtopprobe" command.
 * generateReport appends sections to a single StringBuffer in a fixed order. The order is: a
 * banner header, product version, Java runtime, memory and platform data (or a security note when
 * system properties cannot be read), protocols, each data source's report, optional Vespa details,
 * portal prefix, sorted system properties and a closing banner. Static fields hold the XML-RPC
 * server, user monitor and data source factory used by all calls.
 */
package com.velvedex.wave.reporting;

import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReportFormat;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.acl.WaveSession;
import com.velvedex.wave.applets.utils.AppletConstants;
import com.velvedex.wave.autoadmin.xml_rpc.AutoAdminXMLRPCServer;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class WebtopProbe {

  // System properties keys
  private static final String JAVA_VERSION = "java.version";
  private static final String JAVA_HOME = "java.home";
  private static final String JAVA_CLASS_PATH = "java.class.path";
  private static final String OS_NAME = "os.name";
  private static final String OS_ARCH = "os.arch";
  private static final String OS_VERSION = "os.version";

  private static final String SINGLE_SPACE = " ";

  /**
   * Handler name under which getInstance registers the instance with the XML-RPC server.
   */
  private static final String XML_RPC_COMMAND = "webtopprobe";

  /**
   * Divisor for converting bytes to kilobytes. Integer division truncates, so 5,243,000 bytes
   * shows as 5120K.
   */
  private static final int K = 1024; // used for translating into kb
  private static AutoAdminXMLRPCServer _xmlrpc = null;
  private static UserMonitor _userMonitor = null;
  private static UserBox _userBox = null;
  /**
   * Resolved once at class load and used both to list the data sources and to identify the default
   * one.
   */
  private static NCWDataSourceFactory _dsFactory = NCWDataSourceFactory.getInstance();

  /**
   * Read once at class load, so every line break in the report matches the host platform.
   */
  private static final String _LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Private so that instances come only from getInstance.
   */
  private WebtopProbe() {
  }

  /**
   * The argument is ignored; the result is the same report the no-argument form returns.
   */
  public String generateReport(Vector dummy) {
    return generateReport();
  }

  public String generateReport()
  {
         // Set when reading system properties is refused. The three sections that need those
         // properties are then replaced by one note instead of failing the whole report.
         boolean securityException = false;
         Properties systemProps = null;
         try {
            systemProps = System.getProperties();
         }
         catch (SecurityException se) {
            securityException = true;
         }

         StringBuffer reportData = new StringBuffer();
         Runtime runtime = Runtime.getRuntime();

         addHeader(reportData);
         addWebtopVersion(reportData);

         // No need to build a report below if security exception occured:
         if (!securityException) {
           addJavaRuntimeData(reportData,systemProps);
           addMemoryUsage(reportData,runtime);
           addPlatformData(reportData,systemProps);
         }
         else {
            addSecurityNote(reportData);
         }

         // These sections do not use the properties read above, so they are added in either case.
         addWebtopServerProtocols(reportData);
         addObjectServersData(reportData);
         addVespaMachineDetails(reportData);
         addPortalPrefix(reportData);
         reportData.append(_LINE_SEPARATOR);
         dumpSystemProperties(reportData);
         addFooter(reportData);

         return reportData.toString();
  }

   /**
    * Lists every system property as "name:value" on its own line, sorted by name, and masks the
    * values of restricted names with eight asterisks.
    */
   protected void dumpSystemProperties(StringBuffer reportData) {
             reportData.append("System Properties");
             reportData.append(_LINE_SEPARATOR);
            reportData.append(Utility.appendStars());

            Properties props = System.getProperties();
            // Names are copied into a Vector because the enumeration has no defined order; sorting
            // that Vector gives alphabetical output.
            Enumeration e = props.propertyNames();
            Vector propertyNames = new Vector(20);
            while (e.hasMoreElements()) {
                propertyNames.add(e.nextElement());
            }

            Collections.sort(propertyNames);
            for (int i = 0; i < propertyNames.size(); i++) {
                String prop = (String)propertyNames.get(i);
                reportData.append(_LINE_SEPARATOR);
                reportData.append(prop);
                reportData.append(":");
                if (isRestricted(prop)) {
                    reportData.append("********");
                }
                else {
                    reportData.append(System.getProperty(prop));
                }
            }
            reportData.append(_LINE_SEPARATOR);
   }

    /**
     * Uses an exact, case-sensitive match against the fixed list, so "os.server.password" is
     * masked but "OS.SERVER.PASSWORD" is not.
     */
    protected boolean isRestricted(String property) {
        String[] RESTRICTED_PROPERTIES = {
            "os.server.password",
        };
        for (int i = 0; i < RESTRICTED_PROPERTIES.length; i++) {
            if (RESTRICTED_PROPERTIES[i].equals(property)) {
                return true;
            }
        }
        return false;
    }

  /**
   * Lazily creates the shared instance. Only on that first call does it register the instance with
   * the XML-RPC server and look up the user monitor. The inner getInstance call returns the
   * instance just assigned, because _instance is already set and the lock is reentrant.
   */
  public synchronized static WebtopProbe
  getInstance()
  {
     if (_instance == null)
     {
         _instance = new WebtopProbe();
         _xmlrpc = AutoAdminXMLRPCServer.getInstance();
         _xmlrpc.addHandler(XML_RPC_COMMAND, getInstance());
         _userMonitor = UserMonitor.getInstance();
     }
    return _instance;
  }

  /**
   * Stands in for the runtime, memory and platform sections when system properties could not be
   * read.
   */
  private void addSecurityNote(StringBuffer reportData)
  {
    reportData.append("SecurityException obtaining system data  - unable to report all data!!");
    reportData.append(_LINE_SEPARATOR);
    reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Opening banner: the product name in upper case between star lines, followed by the current
   * time in Date.toString form.
   */
  private void addHeader(StringBuffer reportData)
  {
     Date date = new Date(System.currentTimeMillis());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Identity.getProduct().toUpperCase()).append(" DATA REPORT START");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
     reportData.append(date.toString());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Closing banner that mirrors addHeader, without the date.
   */
  private void addFooter(StringBuffer reportData)
  {
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Utility.appendStars());
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Identity.getProduct().toUpperCase()).append(" DATA REPORT END");
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Utility.appendStars());
    reportData.append(_LINE_SEPARATOR);
    reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Always reports that secure-protocol data is unavailable, whatever the property holds.
   */
  private void addWebtopServerProtocols(StringBuffer reportData)
  {
     reportData.append(Identity.getProduct()).append(" Server Properties");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Protocols in use:");
     reportData.append(_LINE_SEPARATOR);

     // The secure setting is read but not yet reported
     System.getProperty("webtop.secure", null);
     reportData.append("Data on secure http protocol not available at present");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Prints the constant AppletConstants.PORTAL_PREFIX_PARAMETER through toString.
   */
  private void addPortalPrefix(StringBuffer reportData)
  {
     Integer portalPrefix = AppletConstants.PORTAL_PREFIX_PARAMETER;
     reportData.append("Portal Prefix");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(portalPrefix.toString());
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  /**
   * The whole section is skipped unless mapgen.host is set.
   */
  private void addVespaMachineDetails(StringBuffer reportData)
  {
     // Valid check to see if Webtop running in Vespa mode:
     String vespaHost = System.getProperty("mapgen.host", null);
     if (vespaHost == null) return; // No, don't add Vespa machine info

     reportData.append("Vespa Machine Details");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);

     reportData.append("Vespa host: " + vespaHost);
     reportData.append(_LINE_SEPARATOR);
     // The other mapgen properties are not checked, so an unset one prints as the text "null"
     // through string concatenation.
     reportData.append("Vespa port: " + System.getProperty("mapgen.port", null));
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Vespa path: " + System.getProperty("mapgen.path", null));
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Vespa prefix: " + System.getProperty("mapgen.prefix", null));
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Vespa sleeptime: " + System.getProperty("mapgen.sleeptime", null));
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  private void addJavaRuntimeData(StringBuffer reportData,Properties systemProps)
  {
     reportData.append("Java Runtime Environment");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Java version: " +
                       systemProps.getProperty(JAVA_VERSION));
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Java location: "
                       + systemProps.getProperty(JAVA_HOME));
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  private void addPlatformData(StringBuffer reportData,Properties systemProps)
  {
     reportData.append("Platform Information");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Platform: " +
                       systemProps.getProperty(OS_NAME)
                       + SINGLE_SPACE
                       + systemProps.getProperty(OS_ARCH));
     reportData.append(_LINE_SEPARATOR);
     reportData.append("Platform version: "
                       + systemProps.getProperty(OS_VERSION));
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Both figures come from the Runtime passed in and are shown in kilobytes using K.
   */
  private void addMemoryUsage(StringBuffer reportData, Runtime runtime)
  {
     long totalMemory = runtime.totalMemory();
     long freeMemory = runtime.freeMemory();

     reportData.append("Memory Usage");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(Utility.appendStars());
     reportData.append(_LINE_SEPARATOR);
     reportData.append("JVM total memory: " +
                       (totalMemory / K) + "K");
     reportData.append(_LINE_SEPARATOR);
     reportData.append("JVM free memory: " +
                       (freeMemory / K) + "K");
     reportData.append(_LINE_SEPARATOR);
     reportData.append(_LINE_SEPARATOR);
  }

  /**
   * Each data source is handled in its own try block, so a failing one is printed and logged as a
   * warning and the loop continues with the rest.
   */
  private void addObjectServersData(StringBuffer reportData)
  {
    Collection dataSources = _dsFactory.getDataSourcesList();
    for (Iterator i = dataSources.iterator(); i.hasNext();) {
      try {
        NCWDataSource dataSource = (NCWDataSource) i.next();
        addObjectServerData(reportData,dataSource);
      }
      catch (Exception e) {
        Utility.printStackTrace(e);
        LogFile.println("WARNING! WebtopProbe.addObjectServerData():"+e.getMessage());
      }

    }
  }

  /**
   * Writes a star-framed title with the data source name, marked (DEFAULT) when it matches the
   * factory's default name. This is followed by the source's report formatted by
   * NCWSimpleReportFormat. A null data source adds nothing.
   */
  private void addObjectServerData(StringBuffer reportData,NCWDataSource dataSource)  throws Exception
  {
     if (dataSource != null) {

       // The report is fetched before anything is appended, so if getReport throws, no partial
       // entry for this data source is left in the buffer.
       NCWReport report = dataSource.getReport(new NCWReportRequest());
       long lastFailover = 0;
       reportData.append(Utility.appendStars());
       reportData.append(_LINE_SEPARATOR);
       reportData.append("ObjectServer name: ").append(dataSource.getName());
       // The null check guards the equals call when the factory has no default name.
       if (_dsFactory.getDefaultDataSourceName() != null
           && _dsFactory.getDefaultDataSourceName().equals(dataSource.getName())) {
         reportData.append("  (DEFAULT)");
       }

       reportData.append(_LINE_SEPARATOR);
       reportData.append(Utility.appendStars());
       reportData.append(_LINE_SEPARATOR);
       reportData.append(_LINE_SEPARATOR);

       NCWSimpleReportFormat formatter = new NCWSimpleReportFormat();
       reportData.append(formatter.format(report));
       reportData.append(_LINE_SEPARATOR);
     }
  }

  /**
   * Version section: the product name with its release, then the version string on its own line.
   */
  private void addWebtopVersion(StringBuffer reportData)
  {
    reportData.append(Identity.getProduct()).append(" Server Version");
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Utility.appendStars());
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Identity.getProduct()).append(": ").append(Identity.getRelease());
    reportData.append(_LINE_SEPARATOR);
    reportData.append(Identity.getVersion());
    reportData.append(_LINE_SEPARATOR);
    reportData.append(_LINE_SEPARATOR);
  }

/**
 * Joins host and address into one string. With both known it gives "alpha (addr)", with only the
 * address "(addr)", with only the host "alpha (unknown)", and with neither "unknown".
 */
private String getRemoteHostString(WaveSession session)
{
  String remoteHost = session.getRemoteHost(null);
  String remoteHostAddr = session.getRemoteAddr(null);


  if (remoteHostAddr == null && remoteHost == null)
  {
    return "unknown";
  }
  else if (remoteHost == null && remoteHostAddr != null)
  {
    return "(" + remoteHostAddr + ")";
  }
  else if (remoteHost != null && remoteHostAddr == null)
  {
    return remoteHost + " (unknown)";
  }
  else return remoteHost + " (" + remoteHostAddr + ")";
}

/**
 * Renders one session as labelled lines: user name, status, id, host, last URL, time of last
 * access and comment. A null session yields just one line separator.
 */
private String getUserDetails(String sessionId, WaveSession session)
{
  // A new formatter with the default pattern for the default locale is made on every call.
  SimpleDateFormat _dateFormat = new SimpleDateFormat();
  StringBuffer sb = new StringBuffer();
  String userName = null;
  String status = null;
  String statusColour = null;
  String comment = null;
  int state = 0;
  long lastUpdate = 0;

  if (session != null)
  {
    sb.append(_LINE_SEPARATOR);
    state = session.getStatus();
    // 0 = ok, 1 = timed out, 2 = removed, 3 = deleted
    switch (state)
    {
      case 0:
        status = "Ok ";
        userName = session.getSessionUserName(0);
        break;
      case 1:
        status = "Timed out ";
        userName = (String) session.getSessionValue("timedout.name");
        break;
      case 2:
        status = "Removed ";
        userName = (String) session.getSessionValue("removed.name");
        break;
      case 3:
        status = "Deleted ";
        break;

      default:
        status = "Unknown ";
    }

    // A missing name, which is always the case for the deleted and unknown states, or the literal
    // "default user" is shown as [Default User].
    if (userName == null || userName.equals("default user"))
      userName = "[Default User]";

    // Session type only matters for sessions in state 0: type 2 is labelled Read-Only, type 3
    // Desktop, and any other type gets an empty comment.
    if (state == 0)
    {
      int sessionType = session.getSessionType();

      switch (sessionType)
      {
        case 2:
          comment = "Read-Only";
          break;

        case 3:
          comment = "Desktop";
          break;

        default:
          comment = "";
      }
    }
    else
    {
      comment = "";
      sb.append("");
    }

    sb.append("User Name: " + userName);
    sb.append(_LINE_SEPARATOR);
    sb.append("Session Status: " + status);
    sb.append(_LINE_SEPARATOR);
    sb.append("Session id: " + (session.getSessionId()));
    sb.append(_LINE_SEPARATOR);
    sb.append("Host: " + getRemoteHostString(session));
    sb.append(_LINE_SEPARATOR);
    sb.append("Last Access: ");
    sb.append(session.getLastURL("unknown"));
    sb.append(_LINE_SEPARATOR);
    sb.append("Time of Last Access: ");
    // A value of -1 prints as Unknown; any other value is treated as epoch milliseconds and
    // formatted with _dateFormat.
    if ((lastUpdate = session.getLastUpdated()) == -1)
    {
      sb.append("Unknown");
    }
    else
    {
      Date date = new Date(lastUpdate);
      sb.append(_dateFormat.format(date));
    }
    sb.append(_LINE_SEPARATOR);
    sb.append("Comment: " + comment);
  }
  
  sb.append(_LINE_SEPARATOR);
  return sb.toString();
}



  /**
   * Shared instance, created lazily by getInstance and returned by every later call.
   */
  private static WebtopProbe _instance = null;
}
