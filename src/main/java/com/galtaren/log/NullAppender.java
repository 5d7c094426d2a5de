package com.galtaren.log;

import ch.qos.logback.core.OutputStreamAppender;

import java.io.IOException;

/**
 * A Null appender which does not log.
 *
 * @param <E>
 */
public class NullAppender<E> extends OutputStreamAppender<E>
{
    protected boolean append = true;
    protected String fileName = null;

    public void setFile ( String file )
    {
    }

    public String getFile ()
    {
        return null;
    }

    @Override
    protected void writeOut ( E event ) throws IOException
    {
        super.writeOut ( event );
    }

    /**
     * Starts the appender with an output stream that discards everything written to it.
     */
    public void start ()
    {
        // The stream must be set before super.start(), which refuses to start without one. Events
        // are still encoded, but the bytes are dropped.
        setOutputStream ( new NullOutputStream () );

        super.start ();
    }
}
