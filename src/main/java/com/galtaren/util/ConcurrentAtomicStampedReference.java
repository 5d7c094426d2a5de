package com.galtaren.util;

/**
 * A reference paired with an integer stamp, both held in volatile fields.
 * Setting the reference without an explicit counter advances the stamp,
 * wrapping it back to zero before it reaches the integer limit.
 */
public class ConcurrentAtomicStampedReference<T> {

    private volatile T stampedReferenceObject;
    private volatile int stampedReferenceCount;

    public ConcurrentAtomicStampedReference(T initVal, int startCtr) {
        this.stampedReferenceObject = initVal;
        this.stampedReferenceCount = startCtr;
    }

    public T getStampedReferenceObject() {
        return stampedReferenceObject;
    }

    public int getStampedReferenceCount() {
        return stampedReferenceCount;
    }

    /**
     * The stamp goes up by one per call. Where it would reach Integer.MAX_VALUE - 1 it becomes 0
     * instead, so from MAX_VALUE - 2 the next stamp is 0.
     */
    public synchronized void setStampedReferenceObject(T stampedReferenceObject) {
        this.stampedReferenceObject = stampedReferenceObject;

        int tempCtr = stampedReferenceCount;
        tempCtr++;

        if (tempCtr == Integer.MAX_VALUE - 1) {
            tempCtr = 0;
        }

        stampedReferenceCount = tempCtr;
    }

    /**
     * Both fields are set as given, with no wrap check on counter.
     */
    public synchronized void setStampedReferenceObject(T stampedReferenceObject, int counter) {
        this.stampedReferenceObject = stampedReferenceObject;
        this.stampedReferenceCount = counter;
    }

}
