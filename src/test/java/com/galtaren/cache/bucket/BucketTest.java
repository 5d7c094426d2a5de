/*
 * Checks that buckets hand every event to each element in order, using three managers: a plain
 * BucketManagerC, a thread-pool manager started and stopped around the test, and one with
 * QueueBucketC buckets whose delivering thread must end after destroy. Each anonymous manager
 * overrides createBucket to build its kind of bucket and register it with putBucket, since
 * notifyEvent is given only a key.
 */
package com.galtaren.cache.bucket;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class BucketTest extends TestCase
{
    public void testEveryElementGetsEachEventInOrder() throws Exception
    {
        deliver(new BucketManagerC() {
            public Bucket createBucket(Object key) {
                Bucket bucket = new BucketC(key) {
                    // Appending the event to the element's StringBuffer records the order in which
                    // events arrive.
                    public void notifyElement(Object element, Object event) { ((StringBuffer) element).append(event); }
                };
                putBucket(bucket);
                return bucket;
            }
        });

        ThreadPoolBasedBucketManagerC pooled = new ThreadPoolBasedBucketManagerC() {
            public Bucket createBucket(Object key) {
                Bucket bucket = new ThreadPoolBasedBucketC(key, this) {
                    public void notifyElement(Object element, Object event) { ((StringBuffer) element).append(event); }
                };
                putBucket(bucket);
                return bucket;
            }
        };
        StringBuffer early = new StringBuffer();
        pooled.createBucket("early").addElement(early);
        pooled.notifyEvent("early", "a");   // no pool yet: the event waits for the next one
        pooled.startService();
        deliver(pooled);
        pooled.notifyEvent("early", "b");
        // Polls up to 100 times, 50 ms apart, because delivery may run on pool threads.
        for (int i = 0; i < 100 && early.length() < 2; i++)
            Thread.sleep(50);
        assertEquals("ab", early.toString());
        pooled.stopService();
        // stopService must leave the pool fully terminated, not just shut down.
        assertTrue(pooled.threadPool.isTerminated());

        final Thread[] notifier = new Thread[1];

        BucketManager queued = new BucketManagerC() {
            public Bucket createBucket(Object key) {
                Bucket bucket = new QueueBucketC(key) {
                    // The element storage is replaced by a plain list, and this notifyElement
                    // takes only the event and appends it to each element itself.
                    List elements = new ArrayList();
                    public void addElement(Object element) { elements.add(element); }
                    public boolean removeElement(Object element) { return elements.remove(element); }
                    public List getAllElements() { return elements; }
                    public Object[] getAllElementsArray() { return elements.toArray(); }
                    public int size() { return elements.size(); }
                    public void notifyElement(Object event) {
                        // Remembers the delivering thread so the test can wait for it to end after
                        // destroy.
                        notifier[0] = Thread.currentThread();
                        for (int i = 0; i < elements.size(); i++) ((StringBuffer) elements.get(i)).append(event);
                    }
                };
                putBucket(bucket);
                return bucket;
            }
        };
        deliver(queued);
        ((QueueBucketC) queued.getBucket("key")).destroy();   // while its thread waits for events
        notifier[0].join(5000);
        // join gives up after 5 seconds, so a thread still alive here means destroy did not stop
        // it.
        assertFalse(notifier[0].isAlive());
    }

    private void deliver(BucketManager manager) throws InterruptedException
    {
        StringBuffer one = new StringBuffer();
        StringBuffer two = new StringBuffer();
        Bucket bucket = manager.createBucket("key");
        bucket.addElement(one);
        bucket.addElement(two);
        for (int i = 0; i < 3; i++)
            manager.notifyEvent("key", "e" + i);
        // Six characters are three events of two characters each; the loop waits up to 5 seconds
        // for both elements.
        for (int i = 0; i < 100 && (one.length() < 6 || two.length() < 6); i++)
            Thread.sleep(50);
        assertEquals("e0e1e2", one.toString());
        assertEquals("e0e1e2", two.toString());
    }
}
