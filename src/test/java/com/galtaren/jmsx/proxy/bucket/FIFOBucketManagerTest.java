/*
 * Checks that an event sent to a named bucket through the manager reaches every FIFO held in that
 * bucket, in the order sent. The test fills the bucket with two FIFOs and sends three events. It
 * then polls until both FIFOs hold three messages and reads each one back as a list of data
 * strings.
 */
package com.galtaren.jmsx.proxy.bucket;

import com.galtaren.cache.bucket.Bucket;
import com.galtaren.jmsx.proxy.FIFO;
import com.galtaren.jmsx.proxy.FIFOMessage;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class FIFOBucketManagerTest extends TestCase
{
    public void testEveryFIFOOfABucketGetsEachEventInOrder() throws Exception
    {
        FIFOBucketManagerC manager = new FIFOBucketManagerC();
        Bucket bucket = manager.createBucket("rates");
        // A second create with the same name must return the same bucket, so the FIFOs added below
        // are the ones the events reach.
        assertSame(bucket, manager.createBucket("rates"));
        FIFO one = new FIFO("one");
        FIFO two = new FIFO("two");
        bucket.addElement(one);
        bucket.addElement(two);
        for (int i = 0; i < 3; i++)
            manager.notifyEvent("rates", "e" + i);
        // Delivery happens later, so this polls every 50 ms, up to 100 times (about five seconds),
        // until both FIFOs hold three messages.
        for (int i = 0; i < 100 && (one.size() < 3 || two.size() < 3); i++)
            Thread.sleep(50);

        // the messages are live, not born expired, so a get hands them all out
        assertEquals("[e0, e1, e2]", data(one.get(0, 0, 0)));
        assertEquals("[e0, e1, e2]", data(two.get(0, 0, 0)));
    }

    private static String data(List messages)
    {
        ArrayList data = new ArrayList();
        for (int i = 0; i < messages.size(); i++)
            data.add(((FIFOMessage) messages.get(i)).getData());
        return data.toString();
    }
}
