package com.galtaren.log;

/**
 * Hands out logs by name or by class.
 */
public interface AbstractLogFactory
{
    public Log getLogger(String className);

    public Log getLogger(Class theClass);
}
