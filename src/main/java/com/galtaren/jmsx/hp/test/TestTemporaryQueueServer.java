/*
 * Declares an empty class with no fields or methods.
 */
package com.galtaren.jmsx.hp.test;

public class TestTemporaryQueueServer
{
}
