/*
 * Bean with two constant getters, reached from Bean1.getBean2 so that nested property paths such
 * as bean2.name resolve to "bean2".
 */
package com.galtaren.jmsx.proxy.test;

public class Bean2
{
    public String getName() { return "bean2"; }

    public String getValue() { return "bean2.value"; }
}
