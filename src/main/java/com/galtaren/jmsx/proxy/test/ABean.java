/*
 * Minimal holder of one int, set only through its package-private constructor. It does not
 * override equals or hashCode, so map keys made from it compare by identity.
 */
package com.galtaren.jmsx.proxy.test;

public class ABean
{
    int i = 0;
    ABean(int i)
    {
        this.i = i;
    }
}
