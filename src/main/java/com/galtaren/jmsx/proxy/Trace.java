/*
 * Static helper that writes trace text at info level to a logger named after this class; the
 * private constructor prevents instances.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 * Writes trace messages to the log.
 */

public class Trace
{

    protected static Log log = LogFactory.getLog(Trace.class.getName());

    public static Log getLog()
    {
        return log;
    }

    public static void trace(String message)
    {
        log.info(message);
    }

    private Trace()
    {

    }
}
