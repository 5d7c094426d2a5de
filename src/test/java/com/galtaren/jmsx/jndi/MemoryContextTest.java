/*
 * Builds a JmsJndiInit through its private two-argument constructor, with an in-memory context
 * factory and provider URL "memtest". It checks that two contexts for the same URL share bindings,
 * that tryJBossHandling binds a nested name by creating the subcontexts on the way, that another
 * URL is a separate namespace, and that an unbind in one context is seen in the other.
 */
package com.galtaren.jmsx.jndi;

import java.lang.reflect.Constructor;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import junit.framework.TestCase;

public class MemoryContextTest extends TestCase
{
    private static final String MEMORY = "com.galtaren.naming.MemoryContextFactory";

    public void testBindsAndLooksUpAcrossContexts() throws Exception
    {
        // Reflection is needed because the constructor is not public; setAccessible lets
        // newInstance call it.
        Constructor<JmsJndiInit> ctor = JmsJndiInit.class.getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);
        JmsJndiInit init = ctor.newInstance(MEMORY, "memtest");

        Context first = init.getInitialContext(MEMORY, "memtest");
        Context second = init.getInitialContext(MEMORY, "memtest");
        first.bind("Rates", "r1");
        assertEquals("r1", second.lookup("Rates"));

        // the JBoss-style fallback makes the subcontexts on the way
        init.tryJBossHandling(second, "jms/topic/Rates", "r2");
        // The value bound through second is read through first, under the full slash-separated
        // name.
        assertEquals("r2", first.lookup("jms/topic/Rates"));
        second.rebind("jms/topic/Rates", "r3");
        // The nested name also resolves step by step: "jms" yields a Context whose "topic/Rates"
        // holds the rebound value "r3".
        assertEquals("r3", ((Context) first.lookup("jms")).lookup("topic/Rates"));

        // another provider URL is another namespace
        try
        {
            init.getInitialContext(MEMORY, "other").lookup("Rates");
            fail("found a name of another namespace");
        }
        catch (NameNotFoundException expected)
        {
        }
        first.unbind("Rates");
        try
        {
            second.lookup("Rates");
            fail("unbound name still found");
        }
        catch (NameNotFoundException expected)
        {
        }
    }
}
