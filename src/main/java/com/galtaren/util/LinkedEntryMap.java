package com.galtaren.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Modeling a hash map with a linked list of key-value pairs, ordered by insertion.
 * Lookups go through java.util.HashMap; the list allows the first or last inserted
 * entry to be removed directly, e.g. to limit the map's size.
 * 
 * LinkedEntryMap is much like LinkedHashMap except that this implementation allows the user to iterate over the map in
 * reverse order, meaning: if the entries are added to the map, as follows:  
 * 1. put 'a'
 * 2. put 'b'
 * 3. put 'c'
 * iterating forward and in reverse yields the keys as follows:
 * Reverse: c,b,a
 * Forward: a,b,c
 *
 * This implementation does not have the ability to remove by index location, since a LinkedEntryMap is
 * not a List, and not implementing a list index.
 * 
 */
public class LinkedEntryMap<K,V> {

    Map<K, Entry<K,V>> map = null;
    /**
     * header and tail are sentinels and are never stored in map. Real entries always lie between
     * them, so links never need null checks.
     */
    Entry<K,V> header = new Entry<K,V>(null, null);
    Entry<K,V> tail = new Entry<K,V>(null, null);

    public LinkedEntryMap() {
        map = new HashMap<K, Entry<K, V>>();
        _init();
    }

    public LinkedEntryMap(int capacity) {
        map = new HashMap<K, Entry<K, V>>(capacity);
        _init();
    }

    private void _init() {
        header.before = null;
        header.after = tail;
        tail.before = header;
        tail.after = null;
    }

    public void clear() {
        _init();
        map.clear();
    }

    /**
     * Replacing an existing key keeps that key's place in the order. The previous value is
     * returned, or null if the key is new, which is the same as when its old value was null.
     */
    public V put(K key, V value) {
        Entry<K,V> entry = new Entry<K,V>(key, value);
        Entry<K,V> old = map.put(key, entry);
        V oldValue = null;

        //replace the old entry w/new entry in the double linked list (however - if there is no old entry, just append)
        if (old != null) {
            // The new entry copies the old entry's links. The old entry still points at its former
            // neighbours.
            old.replace(entry);
            oldValue = old.value;
        } else {
            entry.addBefore(tail);
        }

        return oldValue;
    }

    public V remove(K key) {
        Entry<K,V> entry = map.remove(key);

        if (entry != null) {
            entry.remove();
            return entry.value;
        }

        return null;
    }

    public V get(K key) {
        Entry<K,V> entry = map.get(key);

        if (entry != null) {
            return entry.value;
        }

        return null;
    }

    public Entry<K,V> getEntry(K key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    /**
     * Removes the newest entry. Returns null when the map is empty.
     */
    public Entry<K,V> removeLastEntry() {
        Entry<K,V> removedEntry = null;

        //remove the last formed entry
        if (tail.before != header) {
            removedEntry = tail.before;
            // The key is taken from tail.before before unlinking, because unlinking makes
            // tail.before the previous entry.
            map.remove(tail.before.key);
            tail.before.remove();
        }

        return removedEntry;
    }

    public Entry<K,V> removeFirstEntry() {
        Entry<K,V> removedEntry = null;

        //remove the first formed entry
        if (header.after != tail) {
            // As in removeLastEntry, the map removal reads header.after before the unlink changes
            // it. The map's entry is the same object as header.after.
            removedEntry = map.remove(header.after.key);
            header.after.remove();
        }

        return removedEntry;
    }

    /**
     * Changing key through the public field does not rehash the entry in map.
     */
    public static class Entry<K,V> {
        Entry<K,V> before, after;
        public K key;
        public V value;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        private Entry<K,V> before() {
            return before;
        }

        private Entry<K,V> after() {
            return after;
        }

        /**
         * The given entry takes this entry's place in the list.
         */
        private void replace(Entry<K,V> entry) {
            entry.before = this.before;
            entry.after = this.after;
            this.before.after = entry;
            this.after.before = entry;
        }

        /**
         * Only the neighbours are relinked. This entry keeps its own links, so an iterator can
         * still step from it.
         */
        private void remove() {
            before.after = after;
            after.before = before;
        }

        private void addAfter(Entry<K,V> entry) {
            before = entry;
            after = entry.after;
            before.after = this;
            after.before = this;
        }

        private void addBefore(Entry<K,V> entry) {
            after = entry;
            before = entry.before;
            after.before = this;
            before.after = this;
        }
    }

    public KeyIterator keyIterator() {
        return new KeyIterator();
    }

    public ValueIterator valueIterator() {
        return new ValueIterator();
    }

    public ReverseKeyIterator reverseKeyIterator() {
        return new ReverseKeyIterator();
    }

    public ReverseValueIterator reverseValueIterator() {
        return new ReverseValueIterator();
    }

    // I: class definitions
    //    ================
    public abstract class LinkedEntryMapIterator<T> implements Iterator {
        /**
         * Starts on the header sentinel with index -1, so the first nextEntry returns index 0.
         */
        Entry<K,V> current = header;
        int index = -1;

        public boolean hasNext() {
            return current.after != tail;
        }

        public Entry<K,V> nextEntry() {
            if (current.after != tail) {
                index++;
                current = current.after();
                return current;
            }

            throw new NoSuchElementException();
        }

        public void insert(K key, V value) {
            insertBefore(key, value);
        }

        /**
         * Nothing can go before the header, so the entry goes after it. The new entry takes
         * current's position, so index does not change.
         */
        public void insertBefore(K key, V value) {
            if (current == header) {
                insertAfter(key, value);
            } else {
                Entry<K,V> entry = new Entry<K,V>(key, value);
                entry.addBefore(current);
                Entry<K,V> old = map.put(key, entry);
                if (old != null) old.remove();

                current = entry;
            }
        }

        /**
         * The new entry follows current and becomes current, so index moves up by one.
         */
        public void insertAfter(K key, V value) {
            if (current == tail) {
                insertBefore(key, value);
            } else {
                Entry<K,V> entry = new Entry<K,V>(key, value);
                entry.addAfter(current);
                Entry<K,V> old = map.put(key, entry);
                if (old != null) old.remove();

                index++;
                current = entry;
            }
        }

        /**
         * This does nothing on a sentinel. After removal, current steps back to the entry before
         * the removed one, so the next call returns the entry that followed it.
         */
        public void remove() {
            if (current != header && current != tail) {
                map.remove(current.key);
                Entry<K,V> entry = current.before();
                current.remove();
                current = entry;
                index--;
            }
        }

        public int index() {
            return index;
        }

    }

    /**
     * This mirrors the forward iterator from the tail. "Before" means earlier in reverse order,
     * which places the entry toward the tail of the list.
     */
    public abstract class ReverseLinkedEntryMapIterator<T> implements Iterator {
        Entry<K,V> current = tail;
        int index = -1;

        public boolean hasNext() {
            return current.before != header;
        }

        public Entry<K,V> nextEntry() {
            if (current.before != header) {
                index++;
                current = current.before();
                return current;
            }

            throw new NoSuchElementException();
        }

        public void insert(K key, V value) {
            insertBefore(key, value);
        }

        /**
         * Uses addAfter because, in list order, the tail side is visited first when going
         * backwards.
         */
        public void insertBefore(K key, V value) {
            if (current == tail) {
                insertAfter(key, value);
            } else {
                Entry<K,V> entry = new Entry<K,V>(key, value);
                entry.addAfter(current);
                Entry<K,V> old = map.put(key, entry);
                if (old != null) old.remove();

                current = entry;
            }
        }

        public void insertAfter(K key, V value) {
            if (current == header) {
                insertBefore(key, value);
            } else {
                Entry<K,V> entry = new Entry<K,V>(key, value);
                entry.addBefore(current);
                Entry<K,V> old = map.put(key, entry);
                if (old != null) old.remove();

                index++;
                current = entry;
            }
        }

        public void remove() {
            if (current != header && current != tail) {
                map.remove(current.key);
                Entry<K,V> entry = current.after();
                current.remove();
                current = entry;
                index--;
            }
        }

        public int index() {
            return index;
        }

    }

    public class KeyIterator extends LinkedEntryMapIterator<K> {
        public K next() {
            return nextEntry().key;
        }
    }

    public class ValueIterator extends LinkedEntryMapIterator<V> {
        public V next() {
            return nextEntry().value;
        }
    }

    public class EntryIterator extends LinkedEntryMapIterator<Entry<K,V>> {
        public Entry<K,V> next() {
            return nextEntry();
        }
    }

    public class ReverseKeyIterator extends ReverseLinkedEntryMapIterator<K> {
        public K next() {
            return nextEntry().key;
        }
    }

    public class ReverseValueIterator extends ReverseLinkedEntryMapIterator<V> {
        public V next() {
            return nextEntry().value;
        }
    }

    public class ReverseEntryIterator extends ReverseLinkedEntryMapIterator<Entry<K,V>> {
        public Entry<K,V> next() {
            return nextEntry();
        }
    }
}
