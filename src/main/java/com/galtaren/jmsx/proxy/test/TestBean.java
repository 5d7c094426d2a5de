/*
 * Serializable bean with constant getters that TestProxyPublisher sends as an ObjectMessage
 * payload. Public getters give name, value1, value2, integerValue and intValue.
 */
package com.galtaren.jmsx.proxy.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Just a bean to test Bean -> XML conversion.
 *
 */
public class TestBean implements Serializable
{

    public String getName()
    {
        return "This is TestBean";
    }

    public String getValue1()
    {
        return "bean1-value1";
    }

    public String getValue2()
    {
        return "bean1-value2";
    }

    public Integer getIntegerValue()
    {
        // The string is parsed, so this always returns the value 12345.
        return new Integer("12345");
    }

    public int getIntValue()
    {
        return 5;
    }

    /**
     * Takes an argument and is not public, so it is not a bean property.
     */
    String getSomeValue(String key)
    {
        return "some-value";
    }

    List getSomeList()
    {
        // Holds the shared static map from TestProxyPublisher, not a copy of it.
        ArrayList l = new ArrayList();
        l.add(TestProxyPublisher.map);
        return l;
    }

}
