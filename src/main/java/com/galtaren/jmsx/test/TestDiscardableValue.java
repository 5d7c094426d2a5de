/*
 * Checks that the vendor DeliveryMode.DISCARDABLE constant still equals 104.
 */
package com.galtaren.jmsx.test;

import junit.framework.TestCase;

import progress.message.jclient.DeliveryMode;

public class TestDiscardableValue extends TestCase
 {
	public void testDiscardableValue()
	 {
		int result = DeliveryMode.DISCARDABLE;
		assertEquals(104, result);
	 }
 }
