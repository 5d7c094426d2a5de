/*
 * Marker interface with no methods, implemented by the JMS send and listen helpers.
 */
package com.galtaren.test.functor;

public interface Functor {
}
