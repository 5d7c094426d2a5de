/*
 * Lets an object take a parent path and report its qualified name.
 */
package com.galtaren.pipeline;

public interface FqCapable
{
	void setParentPath(String path);
	String fqname();
}
