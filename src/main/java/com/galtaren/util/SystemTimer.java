package com.galtaren.util;

/**
 * Singleton timer manager shared by the whole system.
 */
public class SystemTimer extends TimerManager
{
    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static SystemTimer timer = new SystemTimer();

    /**
     * Returns the same system timer for all the classes.
     */
    public static SystemTimer instance()
    {
        return timer;
    }

    private SystemTimer()
    {
        // Starting with 2 timers in the pool.
        super("system.timer", 2);
    }
}
