package com.velvedex.ncw.datasource.config;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.NCWConnectionEvent;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.definition.NCWConfigCacheConfigurationProperties;
import com.velvedex.ncw.utility.LoopCmdListener;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.text.MessageFormat;

/**
 * The NCWOSConfig class contains all configuration information specific to the Object Server. Configuration is pulled from the connected data source whenever it connects or every set interval while it is connected, and config change events are fired before and after each resynchronization
 * 
 */
public class NCWOSConfig extends NCWDataSourceConfig implements Runnable, LoopCmdListener {
  //
  // NCWOSConfig logically contains the following objects
  //
  protected NCWGroups                             _groups = new NCWGroups(); 
  protected NCWOSUsers                            _users = new NCWOSUsers(); 
  protected NCWColors                             _colors = new NCWColors();
  protected NCWConversions                        _conversions = new NCWConversions();
  protected NCWColumnVisuals                      _columnVisuals = new NCWColumnVisuals();
  protected NCWOSProperties                       _osProperties = new NCWOSProperties();

  
  protected long _lastResyncTime = 0L;
  public static final long MINIMUM_RESYNC_TIME = 60;
  public static final long DEFAULT_RESYNC_TIME = 3600;
  protected long _resyncTime = NCWOSConfig.DEFAULT_RESYNC_TIME;
  protected boolean _resyncEnabled = true;
  protected Thread _resyncThread = null;

  protected NCWConfigCacheConfigurationProperties _configCacheProperties = new NCWConfigCacheConfigurationProperties();

  /**
   * public no_arg contructor
   */
  public NCWOSConfig() {
    // Registering before initialise() lets the loop register stop the resync thread that
    // initialise() may start.
    LoopRegister.getInstance().addLoopCmdListener(this);
    
    // Subclasses overriding initialise() must call super, or the groups lose their users link and
    // no resync thread starts.
    initialise();
  }
  
  /**
   * Run any initialisation that needs to occur.
   *
   * Override to provide custom initialisation. Remember to call
   * super.initialise()!
   */
  protected void initialise() {
    //
    // Set dependencies as necessary
    //
    _groups.setUsers(_users);

    // Runs from the constructor, so the thread can start before any data source is set; run() then
    // just sleeps until one is available.
    maybeStartResyncThread();
  }

  /**
   * Set the properties used for the configuration cache.
   */
  public void setConfigCacheProperties(NCWConfigCacheConfigurationProperties cacheProperties) throws NullPointerException {
    if(cacheProperties == null) {
      throw new NullPointerException();
    }
    _configCacheProperties = cacheProperties;
    setResyncTime(_configCacheProperties.getResyncTime());
  }
  
  /**
   * Returns the properties used for the configuration cache.
   */
  public NCWConfigCacheConfigurationProperties getConfigCacheProperties() {
    return _configCacheProperties;
  }

  /**
   * Set the frequency between resync cycles in seconds. If the cached configuration is older than this value the configuration cache will be resynchronized.
   * 
   * @param resyncTime The time in seconds that must elapse before a configuration resynchronization occurs
   */
  protected void setResyncTime(long resyncTime) {
    // Values at or below the minimum are clamped to 60 seconds, so zero or negative input still
    // gives a 60 second cycle.
    if(resyncTime <= NCWOSConfig.MINIMUM_RESYNC_TIME) {
      _resyncTime = NCWOSConfig.MINIMUM_RESYNC_TIME;
    } else {
      _resyncTime = resyncTime;
    }
    // Interrupting cuts the current sleep short so the loop picks up the new interval at once,
    // resyncing first if the data source is available.
    if(_resyncThread != null) {
      _resyncThread.interrupt();
    }
  }
  
  /**
   * Returns the frequency between resync cycles in seconds.
   */
   protected long getResyncTime() {
    return _resyncTime;
  }
  
  /**
   * Enable/disable resynchronization
   */
  public void setResyncEnabled(boolean enabled) {
    _resyncEnabled = enabled;
    maybeStartResyncThread();
  }
  
  /**
   * Return whether resynchronization has been enabled
   */
  public boolean getResyncEnabled() {
    return _resyncEnabled;
  }
  
  /**
   * Start the resync thread if it is not running and resynchronization is enabled.
   */
  synchronized protected void maybeStartResyncThread() {
    // Synchronized so two callers cannot both see a null thread and start two loops.
    if(_resyncThread == null && getResyncEnabled()) {
        _resyncThread = new Thread(this, "NCWOSConfig");
        _resyncThread.start();
    }
  }
  
  /**
   * The resync run routine. This resyncs the configuration cache with the current data source, then sleeps a specified interval (in seconds).
   */
  public void run() {
    NCWDataSource dataSource;
    
    // Each pass resyncs only when a data source is set and available, then sleeps one full cycle.
    while(_resyncEnabled) {
      dataSource = getDataSource();
      if(dataSource != null && dataSource.isInAvailable()) {
        try {
          resync();
        } catch(Exception e) {
          //
          // Any failure during resync is only logged; the loop keeps running
          //
          Utility.printStackTrace(e);
        }
      }
      
      try {
        // The cycle is in seconds; for example 3600 gives a sleep of 3,600,000 ms.
        Thread.sleep(_resyncTime * 1000);
      } catch(InterruptedException e) {
        // An interrupt while still enabled only wakes the loop early; an interrupt after disabling
        // ends it.
        if(_resyncEnabled) {
          Utility.debug(1, "NCWOSConfig.resync() caught Interrupted Exception: " + _dataSourceName);
        } else {
          LogFile.println("WARNING NCWOSConfig.run(): Caught InterruptedException. Stopping thread...");
          break;
        }
      }
    }
    // Clearing the reference lets maybeStartResyncThread() start a fresh thread later.
    _resyncThread = null;
  }

  /**
   * Interface method implementation for com.velvedex.ncw.utility.LoopCmdListener This method is called by the LoopRegister to stop looping
   */
  public void stopLoop() {
    Utility.debug(2, "Stopping NCWOSConfig...");
    // Clear the flag before interrupting so the woken thread sees it and exits rather than looping
    // again.
    _resyncEnabled = false;

    if(_resyncThread != null) {
      _resyncThread.interrupt();
    }
  }

  /**
   * Return the NCWGroups
   * 
   * @return The NCWGroups
   */
  public NCWGroups getGroups() {
    return _groups;
  }

  /**
   * Return the NCWOSUsers
   * 
   * @return The NCWOSUsers
   */
  public NCWOSUsers getUsers() {
    return _users;
  }

  /**
   * Return the NCWConversions
   * 
   * @return The NCWConversions
   */
  public NCWConversions getConversions() {
    return _conversions;
  }

  /**
   * Return the NCWColors
   * 
   * @return The NCWColors
   */
  public NCWColors getColors() {
    return _colors;
  }
  
  /**
   * Return the NCWColumnVisuals
   * 
   * @return The NCWColumnVisuals
   */
  public NCWColumnVisuals getColumnVisuals() {
    return _columnVisuals;
  }
  
  /**
   * @return The NCWOSProperties
   */
  public NCWOSProperties getProperties() {
    return _osProperties;
  }
  
  /**
   * Set the data source for all configuration objects contained in the OS config.
   * 
   * @param dataSource The new data source
   */
  @Override
  public void setDataSource(NCWDataSource dataSource) throws NullPointerException {
    if(dataSource ==null) {
      throw new NullPointerException();
    }
    //
    // Preserve data source and name on this object
    //
    _dataSource = dataSource;
    // The name is cached so it can be read without going back to the data source.
    _dataSourceName = dataSource.getName();

    //
    // Set data source on all children
    //
    _osProperties.setDataSource(dataSource);
    _users.setDataSource(dataSource);
    _groups.setDataSource(dataSource);
    _colors.setDataSource(dataSource);
    _conversions.setDataSource(dataSource);
    _columnVisuals.setDataSource(dataSource);
  }
  
  /**
   * Resynchronize Object Server configuration.
   * <p>
   * Notify local configuration change listeners that the config is about to update, update, then notify config change listeners that the config has been updated.
   */
  @Override
  public synchronized void resync() throws NCWDataSourceException {
    NCWDataSource dataSource = getDataSource();
    // Resync throws rather than returning quietly, so the run loop and connectionEvent() both log
    // the failure.
    if(dataSource == null || !dataSource.isInAvailable()) {
      Utility.monitor(1, "Aborting Resynchronizing OS config. No available datasource assigned.");
      throw new NCWDataSourceException("No available datasource.");
    }
    Utility.monitor(1, "Resynchronizing OS config for " + dataSource.getName());
    //
    // Fire event prior to resync
    //
    NCWConfigChangeEvent event = new NCWConfigChangeEvent(getDataSource(), 2);
    fireEvent(event);

    //
    // Now resync
    //
    _osProperties.resync();
    _users.resync();
    _groups.resync();
    _colors.resync();
    _conversions.resync();
    _columnVisuals.resync();

    // User resync should occur before group resycn

    //
    // Notify other objects
    //
    notifyResyncables();
    
    // Recorded only after every child succeeds; an exception leaves the previous time and skips
    // the after-update event.
    setLastResyncTime(NCWTimeProvider.getInstance().getCurrentTime());

    //
    // Fire event now config has been updated
    //
    event = new NCWConfigChangeEvent(getDataSource(), 1);
    fireEvent(event);
    
    Utility.monitor(1, "Resynchronized OS config for " + dataSource.getName());
  }

  /**
   * Notification from the data source that it's connection status has changed. 
   * For either of the two handled connection event types the config is resynchronized.
   */
  @Override
  public void connectionEvent(NCWConnectionEvent connectionEvent) {  
    Object source = connectionEvent.getSource();
    // Events from any other data source are ignored by identity.
    if(source != _dataSource) {
      Utility.debug(1, "NCWOSConfig.connectionEvent() received from unknown source:" + source.toString());
      return;
    }
    
    Object[] args = {new Integer(connectionEvent.getType()), getDataSource().getName()};
    String msg = MessageFormat.format(
      " NCWOSConfig.connectionEvent() {0}, from datasource {1}", 
      args
    );
    Utility.debug(1, msg);

    // Both connection event types trigger a resync; failures are only logged.
    if(connectionEvent.getType() == -101) {
      try {
        resync();
      } catch(NCWDataSourceException e) {
        Utility.printStackTrace(e);
      }
    } else 
    if(connectionEvent.getType() == -102) {
      try {
        resync();
      } catch(NCWDataSourceException e) {
        Utility.printStackTrace(e);
      }
    }
  }

  protected void setLastResyncTime(long time) {
    _lastResyncTime = time;
  }
  
  public long getLastResyncTime() {
    return _lastResyncTime;
  }

  @Override
  public NCWReport getReport(NCWReportRequest reportRequest) {
    NCWSimpleReport report = new NCWSimpleReport();
    
    Nova content = new Nova("Configuration");
    // A zero time means no resync has completed yet, so no age is shown.
    if(getLastResyncTime() > 0) {
      content.setProperty("Last Resynchronized", (NCWTimeProvider.getInstance().getCurrentTime() - getLastResyncTime()) / 1000 + " seconds ago");
    }
    // Times are in milliseconds and the cycle in seconds, so the elapsed time is divided by 1000;
    // for example a 3600 second cycle resynced 600 seconds ago shows 3000 seconds.
    content.setProperty("Next Resynchronization", getResyncTime() - ((NCWTimeProvider.getInstance().getCurrentTime() - getLastResyncTime())/1000) + " seconds");
    content.setProperty("Resynchronization Cycle", getResyncTime() + " seconds");
    
    NCWReport propsReport = _osProperties.getReport(reportRequest);
    content.addNova(propsReport.getContent());
    
    report.setContent(content);
    return report;
  }
  
}
