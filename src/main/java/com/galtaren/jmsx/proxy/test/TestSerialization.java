/*
 * Fills a HashMap with ABean values under both String keys and ABean keys. main builds one and
 * runs it, prints the stack trace of any exception and then exits.
 */
package com.galtaren.jmsx.proxy.test;

import java.util.HashMap;

public class TestSerialization
{
    HashMap _map = new HashMap();
    public void test()
    {
        _map.put("1",new ABean(1));
        _map.put("2",new ABean(2));
        _map.put("3",new ABean(3));
        _map.put("4",new ABean(4));
        ABean b5 = new ABean(5);
        // ABean keys compare by identity, so b5 and b6 are separate entries and the map ends with
        // six. The b6 entry maps to b5.
        _map.put(b5,b5);
        ABean b6 = new ABean(6);
        _map.put(b6,b5);
    }

    public static void main(String[] args)
    {
        try
        {
            TestSerialization test = new TestSerialization();
            test.test();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
