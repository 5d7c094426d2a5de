/*
 * Times two intervals with StopWatchC, one stopped right after starting and one spanning a
 * three-second sleep, each begun with a labelled start and ended by stopAndLog.
 */
package com.galtaren.util.test;

import com.galtaren.util.StopWatchC;

import junit.framework.TestCase;

public class StopWatchTestC extends TestCase{
    public void testShortPeriod(){
        try{
            StopWatchC watch = new StopWatchC();                     
            watch.start("test start short period");            
            watch.stopAndLog();            
        }catch(Exception e){
            
        }
    }
    public void testLongPeriod(){
        try{
            StopWatchC watch = new StopWatchC();                     
            watch.start("test start long period");  
            // This pause makes the measured interval about three seconds, unlike the near-zero
            // interval in testShortPeriod.
            Thread.sleep(3000);
            watch.stopAndLog();  
        }catch(Exception e){
            
        }
    }
}
