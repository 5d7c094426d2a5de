/*
 * Bean with fixed values that TestProopertyUtils inspects through property introspection. Only its
 * public no-argument getters, and setIntValue, form bean properties.
 */
package com.galtaren.jmsx.proxy.test;

import java.util.ArrayList;
import java.util.List;

public class Bean1
{
    int _x = 9;

    public String getName() { return "bean1"; }

    public String getValue() { return "bean1.value"; }
    
    public String getValue2() { return "bean1.value2"; }

    /**
     * intValue is the only property that can be both read and written. It starts at 9 until
     * setIntValue is called.
     */
    public int getIntValue() { return _x; }

    public Long getLongValue() { return new Long(999999L); }

    public void setIntValue(int x) { _x = x; }

    /**
     * A new Bean2 is returned on every call, which lets the nested path bean2.name resolve.
     */
    public Bean2 getBean2() { return new Bean2(); }

    List getListValues()
    {
        return new ArrayList();
    }

    String getSomeValue(String key) { return "some.value"; }

    /**
     * These package-private methods are not public, so bean introspection does not list them as
     * properties.
     */
    List getSomeList()
    {
        ArrayList l = new ArrayList();
        l.add(TestProxyPublisher.map);
        return l;
    }
}
