/*
 * Clears every dynamic map held by the MapBox singleton, once after each pause of sleepTime
 * milliseconds, and logs how many were removed at debug level 9. The constructor registers the
 * thread with LoopRegister so that stopLoop can interrupt the sleep, which ends run. A sleepTime
 * of zero or less makes run return at once.
 */
package com.velvedex.wave.map;

import com.velvedex.ncw.utility.LoopCmdListener;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Date;

class DynamicMapCleanerThread extends Thread implements LoopCmdListener {

  private long sleepTime;

  DynamicMapCleanerThread(long sleepTime) {
    super();
    this.sleepTime = sleepTime;
    setName("DynamicMapCleanerThread");
    LoopRegister.getInstance().addLoopCmdListener(this);
  }


  public void run() {
    if (sleepTime > 0) {
      try {

        while (true) {
          sleep(sleepTime);
          MapBox mapBox = MapBox.getInstance();
          ParsedMapPage[] removedMaps = mapBox.deleteAllDynamicMaps();
          Utility.debug(9, (new Date()) + ": DynamicMapCleanerThread cleaned " + removedMaps.length + " maps");
        }
      } catch (InterruptedException ie) {
        LogFile.println("WARNING DynamicMapCleanerThread.run(): Caught InterruptedException. Stopping thread...");
      }
    }
  }

  public void stopLoop() {
    Utility.debug(2, "Stopping DynamicMapCleanerThread...");
    this.interrupt();
  }
}
