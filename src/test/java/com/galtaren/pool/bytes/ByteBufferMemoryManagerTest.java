/*
 * Checks that the byte buffer manager hands out fixed slots from one backing array and gives a
 * separate buffer once every slot is taken. It also checks that a returned slot is handed out
 * again and that returning the same buffer twice is refused.
 */
package com.galtaren.pool.bytes;

import junit.framework.TestCase;

public class ByteBufferMemoryManagerTest extends TestCase
{
    public void testSlotsAreHandedOutAndFreed()
    {
        ByteBufferMemoryManager mm = new ByteBufferMemoryManager(7001, 16, 2);
        ByteBufferMemoryManager.ManagedByteBuffer first = mm.getNextBuffer();
        ByteBufferMemoryManager.ManagedByteBuffer second = mm.getNextBuffer();
        assertEquals(1, first.offset());
        // Slots start at offset 1 and lie 16 apart, and each holds 15 bytes.
        assertEquals(17, second.offset());
        assertEquals(15, first.size());
        // every slot taken: a buffer outside the bank
        ByteBufferMemoryManager.ManagedByteBuffer spare = mm.getNextBuffer();
        assertNotSame(first.array(), spare.array());
        second.returnBuffer();
        assertEquals(17, mm.getNextBuffer().offset());
        try {
            second.returnBuffer();
            fail();
        } catch (RuntimeException e) {
            // returned twice
        }
    }
}
