/*
 * Exercises several utilities: one-shot and repeating timers, PropertyMap parsing of a
 * semicolon-separated list, a strict date format that rejects trailing text, stamp wrap-around in
 * ConcurrentAtomicStampedReference, and LinkedEntryMap iterators. The map checks cover removal
 * during iteration and re-inserting a key that is already present.
 */
package com.galtaren.util;

import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class UtilitiesTest extends TestCase
{
    public void testTimersAndUtilities() throws Exception
    {
        final CountDownLatch once = new CountDownLatch(1), repeated = new CountDownLatch(2);
        new TimerManager("test.timer", 2).scheduleTask(new TimerTask() {
            // The repeating task cancels itself after its second run, once the latch reaches zero.
            public void run() { repeated.countDown(); if (repeated.getCount() == 0) cancel(); }
        }, 1, 5);
        SystemTimer.instance().scheduleTask(new TimerTask() { public void run() { once.countDown(); } }, 1);
        // Because of &&, the repeating latch is awaited only after the one-shot latch has
        // succeeded.
        assertTrue(once.await(5, TimeUnit.SECONDS) && repeated.await(5, TimeUnit.SECONDS));

        // Only a=1 and b=x=y are expected to survive; the entry with an empty key and the one
        // without = are dropped, and only the first = splits b.
        PropertyMap props = new PropertyMap("a=1;b=x=y;=bad;novalue");
        assertEquals(2, props.size());
        // Keys are looked up in the form property(name).
        assertEquals("x=y", props.get("property(b)"));

        StrictDateFormatC format = new StrictDateFormatC("yyyyMMdd");
        // 2024 is a leap year, so the 29th of February is valid.
        assertNotNull(format.parse("20240229"));
        try {
            format.parse("20240229XYZ");
            fail();
        } catch (java.text.ParseException e) {
        }

        ConcurrentAtomicStampedReference<String> ref = new ConcurrentAtomicStampedReference<String>("a", Integer.MAX_VALUE - 3);
        ref.setStampedReferenceObject("b");
        // Each set advances the stamp: MAX_VALUE - 3 becomes MAX_VALUE - 2, and the next set is
        // expected to wrap to 0.
        assertEquals(Integer.MAX_VALUE - 2, ref.getStampedReferenceCount());
        ref.setStampedReferenceObject("c");
        assertEquals(0, ref.getStampedReferenceCount());
    }

    public void testLinkedEntryMapIterationAndRemoval()
    {
        LinkedEntryMap<String, Integer> map = new LinkedEntryMap<String, Integer>();
        for (String k : new String[] {"a", "b", "c"}) map.put(k, 0);
        assertEquals("cba", keys(map.reverseKeyIterator(), null));
        // removing while iterating skips nothing
        assertEquals("abc", keys(map.keyIterator(), "b"));
        assertEquals("ac", keys(map.keyIterator(), null));
        // Removing c while walking backward still reaches a, which is then the only key left.
        assertEquals("ca", keys(map.reverseKeyIterator(), "c"));
        assertEquals(1, map.size());
        LinkedEntryMap<String, Integer>.KeyIterator it = map.keyIterator();
        it.next();
        it.insertAfter("a", 1);   // a key already there: its old entry leaves the list
        assertEquals("a", keys(map.keyIterator(), null));
        assertEquals(Integer.valueOf(1), map.get("a"));
    }

    /**
     * Joins the keys in iterator order and removes the one equal to remove; a null remove removes
     * nothing, because equals(null) is false.
     */
    static String keys(Iterator it, String remove)
    {
        StringBuilder b = new StringBuilder();
        while (it.hasNext()) {
            Object k = it.next();
            b.append(k);
            if (k.equals(remove)) it.remove();
        }
        return b.toString();
    }
}
