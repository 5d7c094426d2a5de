package com.galtaren.log;

/**
 * A log threshold: messages at or above it are written. Levels are trace 5000, debug 10000,
 * info 20000, warn 30000, error and fatal 40000.
 */
public class LogLevel
{
    private final int level;

    public LogLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }
}
