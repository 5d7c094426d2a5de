package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.proxy.BasicMessageHandler;

import java.util.ArrayList;

import javax.jms.Message;

/**
 * A message handler used for testing.
 *
 */
public class TestKeyMessageHandler
    extends BasicMessageHandler
{

    /**
     * Wraps the received message into a single FIFO message with priority 9.
     *
     * @return A list holding the created FIFO message, empty if creation failed.
     */
    @Override
    protected ArrayList preProcess(Message msg)
    {
        // On failure the exception is logged and an empty list is returned, so the caller gets no
        // message instead of an exception. The key is null and the priority is 9.
        ArrayList l = new ArrayList();
        try
        {
            l.add(super.createFIFOMessage(null, msg, 9));
        }
        catch (Exception e)
        {
            log.error("Exception: ", e);
        }
        return l;
    }
}
