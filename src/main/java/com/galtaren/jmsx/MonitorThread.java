/*
 * Runs a Monitorable's monitor() over and over on its own thread, sleeping the given interval
 * between passes, until stopMonitor is called.
 */
package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 * Periodically invokes Monitorable.monitor() until stopped.
 */
public class MonitorThread extends Thread {
   protected Log log = LogFactory.getLog(this.getClass());
   private long _monitorInterval = 5000;
   /**
    * Volatile so that a stop set by another thread is seen by the loop. A pass and sleep already
    * under way still finish before run returns.
    */
   private volatile boolean _stopped = false;
   Monitorable _monitorable = null;
   public MonitorThread(Monitorable monitorable, long interval){
      super();
      _monitorInterval = interval;
      _monitorable = monitorable;
   }

   public void stopMonitor(){
      _stopped = true;
   }

   @Override
   public void run(){
      while(!_stopped){
         log.info("MonitorThread.run: ----------Start-----------");
         _monitorable.monitor();
         log.info("MonitorThread.run: ----------Done-----------");
         try{
            // An interrupt only cuts this sleep short; the loop carries on.
            sleep(_monitorInterval);
         }
         catch(InterruptedException ie){
         }
      }
   }
}
