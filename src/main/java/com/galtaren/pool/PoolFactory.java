/*
 * Creates pooled objects and resets each one when it is returned.
 */
package com.galtaren.pool;

public interface PoolFactory<T>
{
    public T make();

    public void recycle(final T obj);
}
