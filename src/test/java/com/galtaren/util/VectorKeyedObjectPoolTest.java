/*
 * Checks VectorKeyedObjectPool against a factory that names objects by key and creation count and
 * records what it destroys. It covers borrowing per key, the idle cap of one per key, reuse of an
 * idle object, and the failure of a factoryless pool with nothing idle.
 */
package com.galtaren.util;

import java.util.NoSuchElementException;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

import junit.framework.TestCase;

public class VectorKeyedObjectPoolTest extends TestCase
{
    public void testKeyedBorrowReturnAndCap() throws Exception
    {
        final StringBuilder destroyed = new StringBuilder();
        VectorKeyedObjectPool pool = new VectorKeyedObjectPool(new BaseKeyedPoolableObjectFactory() {
            int n;
            // n is shared across keys, so borrows yield A#1, A#2, B#3.
            public Object makeObject(Object key) { return key + "#" + (++n); }
            public void destroyObject(Object key, Object obj) { destroyed.append(obj); }
        }, 1);
        Object a1 = pool.borrowObject("A"), a2 = pool.borrowObject("A"), b1 = pool.borrowObject("B");
        assertEquals(2, pool.getNumActive("A"));
        pool.returnObject("A", a1);
        pool.returnObject("A", a2);   // over the cap of one idle per key: destroyed
        pool.returnObject("B", b1);
        // One idle A and one idle B.
        assertEquals(2, pool.getNumIdle());
        assertEquals("A#2", destroyed.toString());
        // The idle A#1 is handed back instead of a new object being made.
        assertEquals("A#1", pool.borrowObject("A"));
        try {
            new VectorKeyedObjectPool().borrowObject("k");
            fail();
        } catch (NoSuchElementException e) {
            // no factory and nothing idle
        }
    }
}
