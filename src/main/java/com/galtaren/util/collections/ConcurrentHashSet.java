/*
 * Keeps each element as a key of a concurrent map, so add reports true only when the element was
 * new.
 */
package com.galtaren.util.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set backed by a ConcurrentHashMap.
 */
public class ConcurrentHashSet extends AbstractSet
{
    private final ConcurrentHashMap map = new ConcurrentHashMap();

    public boolean add(Object o)
    {
        // The map refuses null, so adding, removing or testing for null throws
        // NullPointerException.
        return map.put(o, Boolean.TRUE) == null;
    }

    public boolean remove(Object o)
    {
        return map.remove(o) != null;
    }

    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    public void clear()
    {
        map.clear();
    }

    public int size()
    {
        return map.size();
    }

    public Iterator iterator()
    {
        return map.keySet().iterator();
    }
}
