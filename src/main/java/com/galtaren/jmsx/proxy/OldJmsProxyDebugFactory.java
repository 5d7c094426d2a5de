package com.galtaren.jmsx.proxy;

/**
 * Singleton holder for the old JMS proxy debug MBean instance, set at run time.
 */
public class OldJmsProxyDebugFactory
{
    /**
     * Holds the debug MBean; null until setJmsProxyMBeanInstanceAtRunTime is called.
     */
    private OldJmsProxyDebug proxyMBeanInstance = null;

    private OldJmsProxyDebugFactory()
    {
    }


    protected static OldJmsProxyDebugFactory current = new OldJmsProxyDebugFactory();

    static public OldJmsProxyDebugFactory getInstance()
    {
        return current;
    }

    /**
     * Both accessors go through the static current instance, which is the only instance ever
     * created.
     */
    public OldJmsProxyDebug getOldJmsProxyDebugInstance()
    {
        return current.proxyMBeanInstance;
    }

    public void setJmsProxyMBeanInstanceAtRunTime(OldJmsProxyDebug jmsproxyMbeanInstance)
    {
        current.proxyMBeanInstance = jmsproxyMbeanInstance;
    }
}
