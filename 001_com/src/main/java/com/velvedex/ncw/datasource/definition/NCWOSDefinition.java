/*
 * Describes how to reach one server through its host, port and SSL flag, which default to
 * localhost, port 4100 and no SSL until set. Its report and toString expose only host and port,
 * and the report content is a Nova named after the runtime class.
 */
package com.velvedex.ncw.datasource.definition;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;

public class NCWOSDefinition implements NCWObject
{
  protected int _port = 4100;
  protected String _host = "localhost";
  protected boolean _ssl = false;

  public String getHost()
  {
    return _host;
  }

  public void setHost(String host)
  {
    _host = host;
  }

  public String toString()
  {
    return "NCWOSDefinition(port=" + getPort() + ",host=\"" + getHost() + "\")";
  }

  public int getPort()
  {
    return _port;
  }

  public void setPort(int port)
  {
    _port = port;
  }

  public void setSSL(boolean ssl)
  {
    _ssl = ssl;
  }

  public boolean isSSL()
  {
    return _ssl;
  }

  public NCWReport getReport(NCWReportRequest reportRequest)
  {
    NCWSimpleReport report = new NCWSimpleReport();
    // Naming the Nova after getClass() means a subclass reports under its own class name.
    Nova content = new Nova(getClass().getName());

    content.setProperty("host", getHost());
    content.setProperty("port", new Integer(getPort()));
    report.setContent(content);
    return report;
  }
}
