package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * ConnectionPool offers some basic functionality for
 * pooling JMS connections.
 *
 */
public class ConnectionPool implements Monitorable
{
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Holds every added connection. get() rotates through it but never shrinks it; only remove and
	 * closeAllConnections do.
	 */
	private LinkedList _pool = new LinkedList();

	public synchronized void monitor()
	{
		log.info("ConnectionPool.monitor: " + toString());
		log.info("ConnectionPool.monitor: # of open connections --> " + _pool.size());

		// call monitor on all connections that support the interface
    Iterator it = _pool.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      // Only pooled objects that also implement Monitorable are asked to report.
      if ( o instanceof Monitorable )
        ((Monitorable)o).monitor();
    }
	}

	public void monitor(Element root, int level)
	{
	}

  /**
   * add the connection
   * @param c Connection
   */
	public synchronized void add(Connection c)
	{
		_pool.addLast(c);
	}

  /**
   *  close the connection and remove it from the pool
   */
  public synchronized void remove(Connection connection)
  {
    try
    {
      connection.close();
    }
    catch( Exception e )
    {
      log.error("ConnectionPool.remove: " + e.getMessage());
    }
    finally
    {
      // The connection leaves the pool even when close fails.
      _pool.remove(connection);
    }
  }

  /**
   * close all connections
   */
	public synchronized void closeAllConnections()
	{
		Iterator it = _pool.iterator();

		while(it.hasNext())
		{
			Connection c = (Connection)it.next();
			try
			{
				c.close();
			}
			catch(JMSException e)
			{
				log.error("Exception: ", e);
			}
		}
		// The pool is emptied even if some closes failed; those failures are only logged.
		_pool.clear();
	}

  /**
   * Retrieve a connection. Connections are essentially
   * rotated between consumers.
   * @return Connection
   */
  public synchronized Connection get()
  {
    Object c = null;
    try
    {
      // Round robin: the head is taken and moved to the tail, so successive calls hand out each
      // connection in turn. An empty pool logs an error and returns null.
      c = _pool.removeFirst();
    }
    catch(NoSuchElementException e)
    {
      log.error("Exception: " + e.getMessage());
    }

    if( c != null )
      _pool.addLast(c);

    return (Connection)c;
  }

  /**
   * returns the size of the ConnectionPool
   * @return int
   */
  public int size()
  {
    return _pool.size();
  }

  /**
   * @return a List containing the all Connections
   */
  public synchronized List getAll()
  {
    return _pool;
  }
}
