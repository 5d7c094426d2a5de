/*
 * Prints what commons-beanutils sees on a Bean1. It lists every readable property name and value,
 * then reads the nested path bean2.name and the type of intValue, and finally calls the getter
 * directly.
 */
package com.galtaren.jmsx.proxy.test;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

public class TestProopertyUtils
{

    public static void main(String[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        Bean1 b1 = new Bean1();
        // describe also includes the "class" property, taken from getClass.
        Map props = PropertyUtils.describe(b1);
        Set keySet = props.keySet();
        Iterator it = keySet.iterator();
        while(it.hasNext())
        {
            String s = (String)it.next();
            System.out.println(s + '=' + props.get(s).toString());
        }
        // Resolves getBean2() and then getName() on the result, so this prints "bean2".
        System.out.println(PropertyUtils.getProperty(b1, "bean2.name"));
        // getIntValue returns a primitive, so the reported type is int.
        System.out.println(PropertyUtils.getPropertyType(b1, "intValue"));
        // Prints 9, since setIntValue was never called.
        System.out.println(b1.getIntValue());
    }
}
