/*
 * Keeps prebuilt objects in an ArrayList used as a stack, with poolPtr at the top free slot.
 * borrowObject pops the top object, or asks the factory for a new one when the pool is empty.
 * returnObject pushes the object back, growing the list if needed, then calls factory.recycle. The
 * sync variants lock on the pool, while the plain ones take no lock.
 */
package com.galtaren.pool;

import java.util.ArrayList;

public class ArrayListObjectPool<T>
{
    ArrayList<T> pool;

    /**
     * The value -1 means empty, and getSize is poolPtr + 1, so a pool built with size 3 starts at
     * 2 and reports 3.
     */
    int poolPtr = -1;

    PoolFactory<T> factory;

    public ArrayListObjectPool(final PoolFactory<T> factory, final int size)
    {
        this.factory = factory;
        pool = new ArrayList<T>(size);

        for (int i = 0; i < size; i++)
        {
            pool.add(factory.make());
            poolPtr++;
        }
    }

    public T borrowObject()
    {
        T context = null;

        if (poolPtr != -1)
        {
            context = pool.get(poolPtr);
            pool.set(poolPtr, null);
            poolPtr--;
        }

        if (context == null)
        {
            context = factory.make();
        }

        return context;
    }

    public void returnObject(final T obj)
    {
        // Pushes into the slot above the top, reusing the slot a borrow nulled; after one borrow
        // from a pool of 3, the object goes back into index 2.
        poolPtr++;
        if (poolPtr < pool.size())
        {
            pool.set(poolPtr, obj);
        }
        else
        {
            pool.add(obj);
        }

        factory.recycle(obj);
    }

    public synchronized T syncBorrowObject()
    {
        return borrowObject();
    }

    public synchronized void syncReturnObject(final T obj)
    {
        returnObject(obj);
    }

    public void destroy()
    {
        poolPtr = -1;
        pool.clear();
    }

    public synchronized void syncDestroy()
    {
        destroy();
    }

    public int getSize()
    {
        return poolPtr + 1;
    }

    public synchronized int syncGetSize()
    {
        return getSize();
    }
}
