/*
 * Contract for lending out objects and taking them back.
 */
package com.galtaren.pool;

public interface ObjectPool<T>
{
    public T borrowObject();

    public void returnObject(final T obj);
}
