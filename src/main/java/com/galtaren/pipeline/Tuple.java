/*
 * Holds two values of any two types in public fields that callers may reassign.
 */
package com.galtaren.pipeline;

/**
 * A pair of values.
 */
public class Tuple<A, B>
{
    public A first;
    public B second;

    public Tuple(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
}
