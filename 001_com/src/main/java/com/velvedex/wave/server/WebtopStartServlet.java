/*
 * Servlet whose init bootstraps the application. It derives the home and profile directories from
 * the servlet context and system properties, publishes them as system properties, and loads the
 * server properties and logging settings. It then registers chart library license keys, looks up
 * the node's default trust store, and creates or starts the application's singleton services.
 * Properties and logging are set before any service singleton is created. destroy stops the loops
 * held by LoopRegister, and doGet only echoes an init parameter.
 */
package com.velvedex.wave.server;

import com.ibm.tivoli.nam.security.log.DCILogManager;
import com.ibm.tivoli.ncw.utility.TimerControl;
import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.cmdframework.InvalidParameterNameException;
import com.ibm.websphere.management.cmdframework.InvalidParameterValueException;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConnectorException;
import com.velvedex.dash.charts.config.ChartBox;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.config.NCWRPCOSConfigHandler;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.ncw.waapi.WAAPIHandler;
import com.velvedex.wave.acl.ACLManager;
import com.velvedex.wave.acl.UserBox;
import com.velvedex.wave.acl.UserMonitor;
import com.velvedex.wave.command.WebtopCommandDispatcher;
import com.velvedex.wave.entity.EntityEngine;
import com.velvedex.wave.filemanager.FileManager;
import com.velvedex.wave.fvbuilder.dao.XMLDAO;
import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.map.MapBox;
import com.velvedex.wave.map.ResourceBox;
import com.velvedex.wave.menus.MenuBox;
import com.velvedex.wave.reporting.WebtopProbe;
import com.velvedex.wave.servlets.CGIManager;
import com.velvedex.wave.tools.PromptWAAPIHandler;
import com.velvedex.wave.tools.ToolWAAPIHandler;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;
import com.velvedex.wave.view.ViewBox;

import ilog.views.IlvUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebtopStartServlet extends HttpServlet
{
    protected static final String WEBTOP_HOME = "NCW_HOME";
    /**
     * Obtained in init and used by destroy to stop all registered loops, so destroy depends on
     * init having reached that step.
     */
    private LoopRegister _loopRegister;

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);

	String	filebase	=	config.getServletContext().getRealPath("");
	// Jetty's real path has no trailing separator; callers append file names to file.base.
	if (!filebase.endsWith(File.separator))
	    filebase = filebase + File.separator;
	System.out.println("***WebtopStartServlet file base " + filebase);
        System.setProperty("file.base", filebase);
	// Drops the trailing separator added above, so a real path of /srv/webtop/ gives homedir
	// /srv/webtop. ncw.home, wave.home and webtop.home all receive this value.
	String	homedir	=	filebase.substring(0, filebase.length() - 1);
	System.out.println("***WebtopStartServlet homedir " + homedir);
        System.setProperty("ncw.home", homedir);

	// user.install.root must be set: System.setProperty rejects a null value with
	// NullPointerException, and the server.init path below is built from this root.
	String	profileRoot	=	System.getProperty("user.install.root");
	System.out.println("***WebtopStartServlet profile root " + profileRoot);
        System.setProperty("profile.root", profileRoot);

        if(homedir == null)
        {
            homedir = config.getInitParameter("ncw.home");
            System.setProperty("ncw.home", homedir);
            LogFile.println("Using ServletConfig setting for NCW_HOME. Value is:" + homedir);
        }


        if(homedir == null)
        {
            throw new ServletException("NCW_HOME environment variable not set");
        }

        setupNchome(homedir);

	// Server properties load from <profile root>/etc/webtop/server.init. If loading fails, init
	// logs the error and returns early, which skips the logging setup, license keys and every
	// service singleton below.
	String	propsfile	=	new File(profileRoot + "/etc/webtop/server.init").getPath();
        System.setProperty("wave.home", homedir);
        System.setProperty("webtop.home", homedir);

        try
        {
            Utility.loadSystemProperties(propsfile);
        }
        catch(Exception e)
        {
            LogFile.println("ERROR WebtopStartServlet.init() Problem loading server properties: " + e);
            Utility.printStackTrace(e);
            return;
        }
        // The log path comes from the logfile property loaded above, or from a logs/<package>.log
        // default passed through Utility.expandPath. It is then merged into the system properties
        // as LOG_FILE.
        String wavelog = (Utility.expandPath("logfile", "%%/logs/" + Identity.getPackage() + ".log"));
        Properties logProps = new Properties();
        logProps.put("LOG_FILE", wavelog);
        Utility.mergeWithSystemProperties(logProps);
        Properties sysProps = System.getProperties();
        int debug_level;
        try
        {
            debug_level = Integer.parseInt(System.getProperty("utility.debug", "0"));
        }
        catch(NumberFormatException nfe)
        {
            debug_level = 0;
        }
        System.setProperties(sysProps);
        sysProps = null;

       // Runs only after the server properties and LOG_FILE are in the system properties.
       Utility.initLoggingLevels();
        Utility.debug(6, "homedir is:" + homedir);
        Utility.debug(6, "Setting LogFile to:" + wavelog);

        loadThirdPartyLicenses();

        String versionInfo = Identity.getVersion();
        String javaInfo =
            "java.version:" + System.getProperty("java.version") + "\n" +
            "java.vendor:" + System.getProperty("java.vendor") + "\n" +
            "java.home:" + System.getProperty("java.home") + "\n" +
            "os.name:" + System.getProperty("os.name") + "\n" +
            "os.arch:" + System.getProperty("os.arch") + "\n" +
            "os.version:" + System.getProperty("os.version");


        // The same version and JVM summary goes to stderr, to the monitor output and to debug
        // level 0.
        System.err.println("System Information:\n" + versionInfo + "\n" + javaInfo);
        Utility.monitor(0, "System Information:\n" + versionInfo + "\n" + javaInfo);
        Utility.debug(0, "System Information:\n" + versionInfo + "\n" + javaInfo);

        _loopRegister = LoopRegister.getInstance();
        DCILogManager.getInstance("webtop");
        
   		// Asks the admin command framework for NodeDefaultTrustStore and publishes its path and
   		// type as webtop.default.ssl.trustStore and webtop.default.ssl.trustStoreType. Each caught
   		// exception only prints a stack trace, so init continues without these properties.
   		try{
  			  //get default trust store location
	        AttributeList keyStore = null;
    		CommandMgr cmdMgr = CommandMgr.getCommandMgr();
			AdminCommand cmd = cmdMgr.createCommand("getKeyStoreInfo");
			cmd.setParameter("keyStoreName", "NodeDefaultTrustStore");
			cmd.getCommandMetadata();
			cmd.execute();
			CommandResult result = cmd.getCommandResult();
			if (result.isSuccessful())
			{
				keyStore = (AttributeList) result.getResult();
			}
			// If the command did not succeed, keyStore is still null and nothing is published.
			if (keyStore != null)
			{
				String location = (String)ConfigServiceHelper.getAttributeValue(keyStore,"location");
				String WASConfigRoot = System.getProperty("was.repository.root");
				int index = location.indexOf("/");
				// Keeps everything from the first '/' on and appends it to was.repository.root. With
				// no '/', nothing is published.
				if (index >= 0)
				{
					location = location.substring(index);
					// For a location "prefix/cells/trust.p12" and a repository root
					// "/root/config", the published path is "/root/config/cells/trust.p12".
					String defaultTrustStoreLocation = WASConfigRoot + location;
					String type = (String)ConfigServiceHelper.getAttributeValue(keyStore,"type");
					System.setProperty("webtop.default.ssl.trustStore",defaultTrustStoreLocation);
					System.setProperty("webtop.default.ssl.trustStoreType",type);
				}
			}
    	}catch(InvalidParameterValueException ipv){
    		Utility.printStackTrace(ipv);
    	}catch(InvalidParameterNameException ip){
    		Utility.printStackTrace(ip);
    	}catch(CommandNotFoundException cnf){
			Utility.printStackTrace(cnf);
		}catch(CommandException ce){
			Utility.printStackTrace(ce);
		}catch(AttributeNotFoundException ane){
			Utility.printStackTrace(ane);
		}catch(ConnectorException ex){
			Utility.printStackTrace(ex);
		
		}


        // Only EntityEngine and UserMonitor are started explicitly; the rest are created through
        // getInstance in this fixed order. The tool and prompt handlers are registered with
        // WAAPIHandler between the menu and RPC configuration singletons.
        EntityEngine.getInstance().start();
        UserMonitor.getInstance().start();
        ACLManager.getInstance();
		UserBox.getInstance();
		
		ViewBox.getInstance();
		MapBox.getInstance();
		ResourceBox.getInstance();
		FileManager.getInstance();
		MenuBox.getInstance();

        WAAPIHandler.registerHandler(new ToolWAAPIHandler());
        WAAPIHandler.registerHandler(new PromptWAAPIHandler());
        
		NCWRPCOSConfigHandler.getInstance();

        WebtopProbe.getInstance();
        CGIManager.getInstance();
        ChartBox.getInstance();

        WebtopCommandDispatcher.getInstance();
        NCWDataSourceFactory.getInstance();

        XMLDAO.getInstance();
        TimerControl.getInstance();
    }

    /**
     * Without an nchome property the default is three levels above homedir, so /srv/a/b/c/webtop
     * gives /srv/a/b/c/webtop/../../../ without normalising. A given value gets a trailing
     * separator unless it already ends in / or \.
     */
    private void setupNchome(String homedir)
    {
        String nchome = System.getProperty("nchome");
        if(nchome == null)
        {
            nchome = homedir + "/../../../";
        }
        else if(!(nchome.endsWith("/") || nchome.endsWith("\\")))
        {
            nchome = nchome + File.separator;
        }
        System.setProperty("nchome", nchome);
    }

    /**
     * Overridable hook; in this class it only registers the chart library keys.
     */
    protected void loadThirdPartyLicenses()
    {
        loadIlogLicenses();
    }

    protected void loadIlogLicenses()
    {
        IlvUtil.registerKey("<jviews-graphics-framework-license-key>");
        IlvUtil.registerKey("<jviews-charts-license-key>");
        IlvUtil.registerKey("<jviews-sdm-license-key>");
        IlvUtil.registerKey("<jviews-graphics-framework-license-key-2>");
        IlvUtil.registerKey("<jviews-charts-license-key>");
        IlvUtil.registerKey("<jviews-sdm-license-key>");
    }

    /**
     * Answers GET with plain text naming the NCW_HOME init parameter, which prints as "null" when
     * that parameter is absent.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        PrintWriter out = res.getWriter();
        ServletConfig config = getServletConfig();
        out.println("Hello World " + config.getInitParameter("NCW_HOME"));
        out.close();
    }

    /**
     * Builds a -home argument pair from the NCW_HOME init parameter; the value is null when the
     * parameter is absent.
     */
    protected String[] createCommand(ServletConfig config)
    {
        String[] commandLine =
            {
            "-home",
            config.getInitParameter("NCW_HOME")
        };
        return commandLine;
    }

	/**
	 * Returns true on every call; no licence check is made.
	 */
	public static boolean	isLicensed()
	{
		return true;
	}
    // destroy() shuts down the application.
    public void destroy()
    {
        LogFile.println("Shutting down Webtop...");
        // Stops every loop registered with the LoopRegister obtained in init.
        _loopRegister.stopAll();
    }

}
