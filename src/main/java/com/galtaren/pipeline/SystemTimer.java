/*
 * Declares a public class with no fields or methods.
 */
package com.galtaren.pipeline;

public class SystemTimer {
}
