/*
 * Watches a weakly referenced object get collected. main starts a thread that runs test and then
 * fills memory on the main thread to drive garbage collection. test keeps only a WeakReference to
 * an X in a map, waits ten seconds and prints the reference and its referent. The referent prints
 * as null once X has been collected, and X's finalize prints when that happens.
 */
package com.galtaren.jmsx.proxy.test;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TestWeakReference
{
    private class X
    {
        public X() {}

        @Override
        public void finalize()
        {
            System.out.println("Finalize this --> " + this);
        }
    }

    public void test()
    {
        HashMap map = new HashMap();

        // HashMap finds entries by equals, so the later get works with this same key object.
        String key = new String("key1");
        Object value = new X();

        System.out.println(value);

        map.put(key, new java.lang.ref.WeakReference(value));

        // Drops the only strong reference, leaving X reachable just through the WeakReference.
        value = null;

        try
        {
            Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        java.lang.ref.WeakReference wr = (WeakReference)map.get(key);
        System.out.println(wr);
        System.out.println(wr.get());

    }

    public static void main(String[] args)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                TestWeakReference twr = new TestWeakReference();
                twr.test();
            }
        }.start();

        // The same literal is added each time, so memory grows through the list's backing array
        // until the heap runs out.
        ArrayList l = new ArrayList();
        // Run out of memory to kick off GC
        for(;;)
        {
            l.add("12345678901234567890");
        }
    }
}
