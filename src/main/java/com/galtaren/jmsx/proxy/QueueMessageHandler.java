package com.galtaren.jmsx.proxy;

import java.util.ArrayList;

/**
 *
 *     This interface must be implemented by message handlers that  implement
 * receive() to support getting messages on demand.
 */

public interface QueueMessageHandler
{

    /**
     * Called on demand. The returned list holds whatever the handler fetched.
     */
    ArrayList receive();

}
