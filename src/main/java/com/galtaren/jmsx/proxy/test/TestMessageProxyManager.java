/*
 * Harness that only obtains the MessageProxyManager singleton, so running main exercises whatever
 * that first getInstance call sets up.
 */
package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.proxy.MessageProxyManager;

/**
 * Test harness for the MessageProxyManager
 *
 */
public class TestMessageProxyManager
{

    public void test()
    {
        MessageProxyManager.getInstance();
    }

    public static void main(String[] args)
    {
        TestMessageProxyManager test = new TestMessageProxyManager();

        test.test();
    }
}
