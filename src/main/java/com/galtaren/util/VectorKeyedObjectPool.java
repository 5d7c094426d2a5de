package com.galtaren.util;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.BaseKeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * A keyed object pool that keeps the idle instances of each key in a {@link Vector}.
 */
public class VectorKeyedObjectPool extends BaseKeyedObjectPool implements KeyedObjectPool {

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * The cap on the number of sleeping instances in the pool.
     */
    protected final static int DEFAULT_MAX_SLEEPING = 8;

    /**
     * The default initial capacity of the pool.
     */
    protected final static int DEFAULT_INIT_SLEEPING_CAPACITY = 4;

    /**
     * Create a new pool using no factory.
     */
    public VectorKeyedObjectPool() {
        this((KeyedPoolableObjectFactory) null, DEFAULT_MAX_SLEEPING, DEFAULT_INIT_SLEEPING_CAPACITY);
    }

    /**
     * Create a new pool using no factory.
     * 
     * @param maxSleeping The cap on the number of "sleeping" instances in the pool.
     */
    public VectorKeyedObjectPool(final int maxSleeping) {
        this((KeyedPoolableObjectFactory) null, maxSleeping, DEFAULT_INIT_SLEEPING_CAPACITY);
    }

    /**
     * Create a new pool using no factory.
     * 
     * @param maxSleeping The cap on the number of "sleeping" instances in the pool.
     * @param initialCapacity The initial capacity of each keyed pool.
     */
    public VectorKeyedObjectPool(final int maxSleeping, final int initialCapacity) {
        this((KeyedPoolableObjectFactory) null, maxSleeping, initialCapacity);
    }

    /**
     * Create a new pool using the specified factory.
     * 
     * @param factory the KeyedPoolableObjectFactory to use to create new keyed pools as needed.
     */
    public VectorKeyedObjectPool(final KeyedPoolableObjectFactory factory) {
        this(factory, DEFAULT_MAX_SLEEPING);
    }

    /**
     * Create a new pool using the specified factory.
     * 
     * @param factory the KeyedPoolableObjectFactory to use to create new keyed pools as needed.
     * @param maxSleeping The cap on the number of "sleeping" instances in the pool.
     */
    public VectorKeyedObjectPool(final KeyedPoolableObjectFactory factory, final int maxSleeping) {
        this(factory, maxSleeping, DEFAULT_INIT_SLEEPING_CAPACITY);
    }

    /**
     * Create a new pool using the specified factory.
     * 
     * @param factory the KeyedPoolableObjectFactory to use to create new keyed pools as needed.
     * @param maxSleeping The cap on the number of "sleeping" instances in the pool.
     * @param initSleeping The initial capacity of each keyed pool.
     */
    public VectorKeyedObjectPool(final KeyedPoolableObjectFactory factory, final int maxSleeping, final int initSleeping) {
        _factory = factory;
        // A negative cap falls back to 8, but zero is kept; with a zero cap no returned instance
        // is ever kept idle.
        _maxSleeping = maxSleeping < 0 ? DEFAULT_MAX_SLEEPING : maxSleeping;
        // A capacity below 1 falls back to 4.
        _initSleepingCapacity = initSleeping < 1 ? DEFAULT_INIT_SLEEPING_CAPACITY : initSleeping;
        // Both maps are concurrent so the unlocked fast paths in _getVector and the count methods
        // can read them without holding this pool's lock.
        _pools = new ConcurrentHashMap();
        _activeCount = new ConcurrentHashMap();
    }

    /**
     * Obtain a instance from my pool. <br>
     * By contract, clients <strong>must</strong> return the borrowed instance using {@link #returnObject}, {@link #invalidateObject}, or a related method defined in an implementation or sub-interface.
     * <p>
     * When no idle instance is available a new one is made by the factory; without a factory a {@link NoSuchElementException} is thrown.
     * 
     * @param key the key used to obtain the object
     * @return the instance from my pool.
     */
    public Object borrowObject(Object key) throws Exception {
        // The idle vector is created on the first use of a key, so borrowing under a new key goes
        // straight to the factory path.
        Vector list = _getVector(key);
        Object obj = null;
        try {
            // Vector.remove(0) throws ArrayIndexOutOfBoundsException when empty; the catch below
            // treats that as "no idle instance". Returns append at the end, so the oldest idle
            // instance is handed out first.
            obj = list.remove(0);
            // The idle total drops only when an instance was actually taken from the vector.
            _totIdle.decrementAndGet();
        }
        catch (Exception e) {
            if (null == _factory) {
                throw new NoSuchElementException();
            }
            makeObjectCount.incrementAndGet();
            // Warns on every tenth made object (10, 20, 30, ...); the counter is shared with
            // addObject.
            if (makeObjectCount.get() % 10 == 0) {
                log.warn(new StringBuilder(100).append("VectorKeyedObjectPool : Make Object Count : ").append(makeObjectCount.get()).append(" Object : ").append(this).append(" Key : ")
                        .append(key).toString());
            }
            obj = _factory.makeObject(key);
        }

        // Without a factory nothing is activated or counted, so active counts stay zero for a
        // factory-less pool.
        if (null != obj && null != _factory) {
            _factory.activateObject(key, obj);
            incrementActiveCount(key);
        }
        return obj;
    }

    /**
     * Return an instance to my pool. <br>
     * By contract, <code>obj</code> <strong>should</strong> have been obtained using {@link #borrowObject} or {@link #addObject} using the same <code>key</code>.
     * 
     * @param key the key used to obtain the object
     * @param obj a {@link #borrowObject borrowed} instance to be returned.
     */
    public void returnObject(final Object key, final Object obj) throws Exception {
        // Decremented before any check, so a null, invalid or unpoolable return still lowers the
        // active count.
        decrementActiveCount(key);
        if (obj == null) {
            log.warn(key + " Pool Comtains null object. Removed null object from the pool.");
            return;
        }
        // An instance that fails validation is destroyed and never reaches the idle vector.
        if (null != _factory && !_factory.validateObject(key, obj)) {
            if (null != _factory) {
                _factory.destroyObject(key, obj);
            }
        }
        else {
            Vector list = _getVector(key);
            if (null != _factory) {
                try {
                    // If passivation fails, the instance is destroyed rather than pooled; an
                    // exception from destroyObject itself propagates.
                    _factory.passivateObject(key, obj);
                }
                catch (Exception e) {
                    _factory.destroyObject(key, obj);
                    return;
                }
            }
            // The cap is per key: with _maxSleeping 8, the ninth instance returned to a full
            // vector is destroyed, or simply dropped when there is no factory.
            if (list.size() < _maxSleeping) {
                list.add(obj);
                _totIdle.incrementAndGet();
            }
            else {

                if (null != _factory) {
                    _factory.destroyObject(key, obj);
                }
            }
        }

    }

    /**
     * Get the Vector of idle instances from the pool for the given key, creating it if needed.
     * 
     * @param key the key to look up the vector.
     * @return a Vector from the pool.
     */
    protected Vector _getVector(final Object key) {
        // The lookup is unlocked; the lock is held only while creating the vector, and the
        // re-check inside it keeps two threads from installing separate vectors for the same key.
        Vector list = (Vector) _pools.get(key);
        if (null == list) {
            synchronized (this) {
                list = (Vector) _pools.get(key);
                if (null == list) {
                    list = new Vector();
                    // Initial capacity is clamped to the cap, e.g. initSleeping 4 with maxSleeping
                    // 2 gives 2.
                    list.ensureCapacity(_initSleepingCapacity > _maxSleeping ? _maxSleeping : _initSleepingCapacity);
                    _pools.put(key, list);
                }
            }
        }
        return list;
    }

    /**
     * Invalidates an object from the pool. <br>
     * By contract, <code>obj</code> <strong>should</strong> have been obtained using {@link #borrowObject} using the same <code>key</code>.
     * <p>
     * This method should be used when an object that has been borrowed is determined (due to an exception or other problem) to be invalid.
     * 
     * @param key the key used to obtain the object
     * @param obj a {@link #borrowObject borrowed} instance to be disposed.
     */
    public void invalidateObject(final Object key, final Object obj) throws Exception {
        decrementActiveCount(key);
        if (null != _factory) {
            synchronized (this) {
                this._factory.destroyObject(key, obj);
            }
        }
        synchronized (this) {
            // Wakes any thread waiting on this pool's monitor.
            this.notifyAll();
        }
    }

    /**
     * Create an object using the {@link KeyedPoolableObjectFactory factory} or other implementation dependent mechanism, passivate it, and then place it in the idle object pool. <code>addObject</code> is useful for "pre-loading" a pool with idle
     * objects.
     * 
     * @param key the key a new instance should be added to
     * @exception Exception when the {@link KeyedPoolableObjectFactory#makeObject} fails.
     */
    public void addObject(final Object key) throws Exception {
        // Shares the counter with borrowObject, so the every-tenth warning counts both paths
        // together.
        makeObjectCount.incrementAndGet();
        if (makeObjectCount.get() % 10 == 0) {
            log.warn(new StringBuilder(100).append("VectorKeyedObjectPool : Add Object Count : ").append(makeObjectCount.get()).append(" Object : ").append(this).append(" Key : ").append(key).toString());
        }
        Object obj = _factory.makeObject(key);
        synchronized (this) {
            // Counted as active first so the decrement in returnObject cancels it; the new
            // instance ends up idle with the active count unchanged. If the vector is full, it is
            // destroyed instead.
            incrementActiveCount(key);
            returnObject(key, obj);
        }
    }

    /**
     * Returns the total number of instances current available for borrowing.
     * 
     * @return the total number of instances currently available for borrowing.
     */
    public int getNumIdle() {
        return _totIdle.intValue();
    }

    /**
     * Returns the total number of instances currently borrowed from this pool but not yet returned.
     * 
     * @return the total number of instances currently borrowed from this pool but not yet returned.
     */
    public int getNumActive() {
        return _totActive.intValue();
    }

    /**
     * Returns the total number of instances currently borrowed from this pool but not yet returned.
     * 
     * @param key the key to return the number of numActive.
     * @return the total number of instances currently borrowed from this pool but not yet returned.
     */
    public int getNumActive(final Object key) {
        return getActiveCount(key);
    }

    /**
     * Returns the number of instances currently idle in this pool.
     * 
     * @param key the key to return the number of numIdle.
     * @return the number of instances currently idle in this pool.
     */
    public int getNumIdle(final Object key) {
        try {
            // An unknown key yields null, and the resulting NullPointerException is turned into 0.
            return ((Vector) this._pools.get(key)).size();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Clears the pool, removing all pooled instances, not counting those currently {@link #borrowObject borrowed}.
     */
    public synchronized void clear() {
        final Iterator it = _pools.keySet().iterator();
        while (it.hasNext()) {
            final Object key = it.next();
            final Vector list = (Vector) _pools.get(key);
            if (log.isDebugEnabled()) {
                log.debug("VectorKeyedObjectPool.clear: Pool: " + key + " size=" + list.size());
            }
            destroyStack(key, list);
        }
        // The idle total is forced to 0 after the per-key subtractions in destroyStack.
        _totIdle.set(0);
        _pools.clear();
        _activeCount.clear();
    }

    public void clear(final Object key) {
        // The key is removed before its instances are destroyed, so a later borrow under it
        // creates a fresh vector.
        final Vector list = (Vector) _pools.remove(key);
        destroyStack(key, list);
    }

    /**
     * Destroys all objects of a sub pool.
     * 
     * @param key - the key
     * @param list the idle objects to be destroyed
     * 
     */
    protected void destroyStack(final Object key, final Vector list) {
        if (null == list) {
            return;
        }
        synchronized (this) {
            if (null != _factory) {
                final Iterator it = list.iterator();
                while (it.hasNext()) {
                    final Object obj = it.next();
                    try {
                        // A failing destroy is ignored so the remaining instances are still
                        // destroyed.
                        _factory.destroyObject(key, obj);
                    }
                    catch (Exception e) {
                    }
                }
            }
            // remove the idle instances
            _totIdle.getAndAdd(-list.size());
            // remove the key from the active map
            _activeCount.remove(key);
            list.clear();
        }
    }

    /**
     * Returns a string representation listing the number of idle instances in each pool.
     * 
     * @return a string representation listing the number of idle instances in each pool.
     */
    @Override
    public synchronized String toString() {
        final StringBuilder buf = new StringBuilder(64);
        buf.append(getClass().getName());
        buf.append(" contains ").append(_pools.size()).append(" distinct pools: ");
        final Iterator it = _pools.keySet().iterator();
        while (it.hasNext()) {
            final Object key = it.next();
            buf.append(" |").append(key).append("|=");
            final Vector s = (Vector) _pools.get(key);
            buf.append(s.size());
        }
        return buf.toString();
    }

    /**
     * Close this pool, and free any resources associated with it.
     * <p>
     * Calls {@link #clear()} to destroy and remove all pooled instances.
     * 
     * @throws Exception Implementation defined.
     */
    public synchronized void close() throws Exception {
        clear();
        // After close, calls that use the maps throw NullPointerException, except getNumIdle(key)
        // and getActiveCount, which return 0.
        _pools = null;
        _factory = null;
        _activeCount = null;
    }

    /**
     * Sets the <code>KeyedPoolableObjectFactory</code> associated with this pool.
     * <p>
     * If new factory is non-null, this pool will use the new factory to create, validate, activate, passivate and destroy objects. Calling this method with a non-null factory argument is equivalent to calling <code>clear</code> then setting the factory
     * property from null to non-null.
     * 
     * @param factory the KeyedPoolableObjectFactory to associate with this pool.
     * @exception IllegalStateException when there are currently active objects.
     */
    public synchronized void setFactory(final KeyedPoolableObjectFactory factory) throws IllegalStateException {
        // Only the total is checked; a factory-less pool always reports zero active instances.
        if (0 < getNumActive()) {
            throw new IllegalStateException("Objects are already active");
        }
        clear();
        _factory = factory;
    }

    /** My pool of idle object. */
    protected Map _pools = null;
    /** My KeyedPoolableObjectFactory. */
    protected KeyedPoolableObjectFactory _factory = null;
    /** The cap on the number of "sleeping" instances in the pool. */
    protected int _maxSleeping = DEFAULT_MAX_SLEEPING;
    /** The default initial capacity of the pool. */
    protected int _initSleepingCapacity = DEFAULT_INIT_SLEEPING_CAPACITY;
    /** The total number of active instances. */
    protected AtomicInteger _totActive = new AtomicInteger(0);
    /** The total number of idle instances. */
    protected AtomicInteger _totIdle = new AtomicInteger(0);
    /** The number of active instances keyed by pool key. */
    protected Map<Object, AtomicInteger> _activeCount = null;

    /**
     * The number of active instances in a single pool keyed by pool key.
     * 
     * @param key the key
     * @return int the value
     */
    protected int getActiveCount(final Object key) {
        try {
            // A missing key or a closed pool gives a NullPointerException here, which is reported
            // as 0.
            return _activeCount.get(key).intValue();
        }
        catch (NoSuchElementException e) {
            return 0;
        }
        catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Increment the number of active objects in the pool, keyed by key.
     * 
     * @param key the key
     */
    protected void incrementActiveCount(final Object key) {
        _totActive.getAndIncrement();
        AtomicInteger old = _activeCount.get(key);
        if (null == old) {
            // The first borrow under a key starts its count at 1.
            old = _activeCount.putIfAbsent(key, new AtomicInteger(1));
            if (null != old) old.incrementAndGet();
        }
        else {
            old.incrementAndGet();
        }
    }

    /**
     * Decrement the number of active objects in the pool, keyed by key.
     * 
     * @param key the key
     */
    protected void decrementActiveCount(final Object key) {
        _totActive.getAndDecrement();
        final AtomicInteger active = _activeCount.get(key);

        if (null != active) {
            // The entry is removed instead of being decremented to zero, so an absent key always
            // means zero active instances.
            if (active.intValue() <= 1) {
                _activeCount.remove(key);
            }
            else {
                active.decrementAndGet();
            }
        }
    }

    /** Number of objects made by the factory (borrow or add). */
    private AtomicInteger makeObjectCount = new AtomicInteger(0);

}
