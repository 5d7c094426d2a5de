package com.galtaren.jmsx.proxy;

/**
 * JMS Proxy Debug information 
 */
public interface OldJmsProxyDebug
{
    /** Returns the enable/disable information for the proxy debugging */
    public boolean isOldJMSProxyDebuggingEnabled();
}
