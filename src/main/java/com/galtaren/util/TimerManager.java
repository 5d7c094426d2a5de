/*
 * Spreads scheduled tasks across a fixed pool of java.util.Timer threads, handing each new task to
 * the next timer in turn and wrapping back to the first. With two timers, tasks go to timers 0, 1,
 * 0, 1.
 */
package com.galtaren.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pool of timers; tasks are assigned to them round-robin.
 */
public class TimerManager
{
    Timer[] timerPool = null;
    int timerPtr = 0;
    
    /**
     * numTimers must be at least 1, since scheduling indexes into the pool.
     */
    public TimerManager(String name, int numTimers)
    {
        timerPool = new Timer[numTimers];
        for (int i=0; i<numTimers; i++)
            timerPool[i] = new Timer(name);
    }
    
    public TimerManager(int numTimers)
    {
        this("jmsproxy.timer", numTimers);
    }
    
    /**
     * Synchronized so the pointer advances once per task when several threads schedule; the period
     * form repeats with fixed delay.
     */
    public synchronized void scheduleTask(TimerTask task, long delay, 
                                            long period)
    {
        Timer timer = timerPool[timerPtr];
        timer.schedule(task, delay, period);
        
        timerPtr++;
        if (timerPtr == timerPool.length)
            timerPtr = 0;
    }
    
    public synchronized void scheduleTask(TimerTask task, long delay)
    {
        Timer timer = timerPool[timerPtr];
        timer.schedule(task, delay);
        
        timerPtr++;
        if (timerPtr == timerPool.length)
            timerPtr = 0;
    }
}
