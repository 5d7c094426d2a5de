/*
 * JUnit test of how FIFO handles messages that share one key. All six messages use key "Key1" and
 * priority 1, and expire 12 hours ahead. Each getAll(0, 0) call is expected to return a single
 * message for that key and to leave the FIFO empty. The test checks which of the messages added
 * under that key is the one returned.
 */
package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.proxy.FIFO;
import com.galtaren.jmsx.proxy.FIFOMessage;
import com.galtaren.jmsx.proxy.SubscriptionInfo;

import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * JUnit test case to test FIFO.
 *
 */
public class TestFIFO extends TestCase
{

    /**
     * Test method for 'FIFO.add(FIFOMessage)'.
     */
    public void testAddFIFOWithEffectiveTime()
    {
        SubscriptionInfo si = new SubscriptionInfo("jmsproxyhid", "testdest", "Sonic", null, null, null);
        // 12 * 60 * 60 * 1000 is 43,200,000 ms, which fits in an int, so the expiry is 12 hours
        // from now.
        FIFOMessage fmsg1 = new FIFOMessage(si, "Key1", "Value1", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFOMessage fmsg2 = new FIFOMessage(si, "Key1", "Value2", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFOMessage fmsg3 = new FIFOMessage(si, "Key1", "Value3", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFOMessage fmsg4 = new FIFOMessage(si, "Key1", "Value4", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFOMessage fmsg5 = new FIFOMessage(si, "Key1", "Value5", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFOMessage fmsg6 = new FIFOMessage(si, "Key1", "Value6", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        FIFO fifo = new FIFO("developer");
        fifo.add(fmsg1);
        fifo.add(fmsg2);
        ArrayList list = fifo.getAll(0, 0);
        // Two adds under the same key leave one message, and the later one, Value2, is the one
        // expected.
        assertEquals(1, list.size());
        assertEquals(((FIFOMessage)list.get(0)).getData().toString(), "Value2");
        list = fifo.getAll(0, 0);
        // A second getAll returns nothing, so the first call is expected to remove what it
        // returned.
        assertEquals(0, list.size());

        // Test orderings of effective times 1..6
        fmsg1.setEffectiveTime(1);
        // The same message objects are reused after being drained. Only their effective times
        // change, to 1 through 6.
        fmsg2.setEffectiveTime(2);
        fmsg3.setEffectiveTime(3);
        fmsg4.setEffectiveTime(4);
        fmsg5.setEffectiveTime(5);
        fmsg6.setEffectiveTime(6);
        fifo.add(fmsg1);
        fifo.add(fmsg2);
        fifo.add(fmsg3);
        fifo.add(fmsg4);
        fifo.add(fmsg5);
        fifo.add(fmsg6);
        list = fifo.getAll(0, 0);
        assertEquals(1, list.size());
        // With effective times 1 to 6, the message with the largest time, Value6, is expected to
        // be kept.
        assertEquals("Value6", ((FIFOMessage)list.get(0)).getData().toString());
        
        // Should not matter in which order we add since effective time will be used to order list
        fifo.add(fmsg6);
        fifo.add(fmsg5);
        fifo.add(fmsg4);
        fifo.add(fmsg3);
        fifo.add(fmsg2);
        fifo.add(fmsg1);
        list = fifo.getAll(0, 0);
        assertEquals(1, list.size());
        assertEquals("Value6", ((FIFOMessage)list.get(0)).getData().toString());

        // Re-set effective times to current
        fmsg1 = new FIFOMessage(si, "Key1", "Value1", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        fmsg2 = new FIFOMessage(si, "Key1", "Value2", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        fmsg3 = new FIFOMessage(si, "Key1", "Value3", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        fmsg4 = new FIFOMessage(si, "Key1", "Value4", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        fmsg5 = new FIFOMessage(si, "Key1", "Value5", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        fmsg6 = new FIFOMessage(si, "Key1", "Value6", System.currentTimeMillis() + (12 * 60 * 60 * 1000), false, 1);
        
        // Fresh messages are added newest-first. The test expects Value1, the last one added, to
        // be kept.
        fifo.add(fmsg6);
        fifo.add(fmsg5);
        fifo.add(fmsg4);
        fifo.add(fmsg3);
        fifo.add(fmsg2);
        fifo.add(fmsg1);
        list = fifo.getAll(0, 0);
        assertEquals(1, list.size());
        assertEquals("Value1", ((FIFOMessage)list.get(0)).getData().toString());
    }

}
