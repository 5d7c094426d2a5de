/*
 * Wraps a plain TopicConnectionFactory and hands out either its raw connections or ones wrapped in
 * ReliableTopicConnection. Credentials given to a two-argument call are kept on the factory, so
 * later no-argument calls and reconnects that go through createTopicConnectionImpl reuse them.
 * Each connection made there gets a fresh id: a per-factory prefix built once from host, name, VM
 * and hash code, plus the time and a counter. That id is offered to the delegate factory as a
 * connectID property and set as the connection's client ID.
 */
package com.galtaren.jmsx.reliable;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.dgc.VMID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import org.apache.commons.beanutils.PropertyUtils;

/**
 *   Description: Factory for topic connections.  The createReliableTopicConnection
 *   methods create self healing TopicConnections.
 */
public class ReliableTopicConnectionFactory
	implements TopicConnectionFactory, Serializable, Referenceable {
		
	/**
	 * Static, so every factory in this JVM shares it; it keeps prefixes from different JVMs on the
	 * same host apart.
	 */
	private static String SOURCEVM = new VMID().toString();
	
    /** Log object */
	protected Log log = LogFactory.getLog(getClass());

    /**
     *  Delegate TopicConnectionFactory
     */
    private final TopicConnectionFactory _delegate;

    /**
     *  Username credential 
     */
    private String _userName;

    /**
     *  Password credential 
     */
    private String _password;

    /** 
     * Construct a ReliableConnectionFactory with delegate.
     * @param connFactory fragile connection factory we append reliablity to.
     */
    public ReliableTopicConnectionFactory(TopicConnectionFactory connFactory) {
        super();
        _delegate = connFactory;
    }

    public TopicConnectionFactory getDelegate() { return _delegate; }
    /**
     *  @return a TopicConnection from the delegate factory
     */
    public synchronized TopicConnection createTopicConnection() throws JMSException {
    	// Both fields stay null until a two-argument call stores credentials; after that, this
    	// path forwards them again.
    	if( _userName == null && _password == null ) {
    		return createTopicConnectionImpl();
    	}
        return createTopicConnection(_userName, _password);
    }
    
    public synchronized TopicConnection createReliableTopicConnection() throws JMSException {
    	if( _userName == null && _password == null ) {
    		TopicConnection tc = createTopicConnectionImpl();
    	    return new ReliableTopicConnection(tc, this);
    	}
        return createReliableTopicConnection(_userName, _password);
    }
    
    /**
     *  @return a TopicConnection from the delegate factory
     */
    public synchronized TopicConnection createTopicConnection(String userName, String password)
        throws JMSException {
	    // Storing replaces the credentials for every later connection from this factory,
	    // reconnects included, not just this one.
	    _userName = userName;
	    _password = password;
	    return createTopicConnectionImpl();
    }

    public synchronized TopicConnection createReliableTopicConnection(String userName, String password)
        throws JMSException {
	    _userName = userName;
	    _password = password;
    	TopicConnection tc = createTopicConnectionImpl();
    	
	    return new ReliableTopicConnection(tc, this);
    }
    
	/**
	 * Only changed inside the synchronized createTopicConnectionImpl, so two ids made in the same
	 * millisecond still differ.
	 */
	long counter = 0;
	public synchronized TopicConnection createTopicConnectionImpl() throws JMSException {
		initPrefix();
		// The prefix already ends in '_', so the id reads like "<prefix>_<millis>_0", then "..._1"
		// on the next call.
		String id = new StringBuilder(prefix).append('_').append(System.currentTimeMillis()).append('_').append(counter++).toString();
		// Set the connectID property on the delegate, if it has one
		try {
			// This is set on the shared factory just before the connection is made, and the method
			// lock keeps another call from changing it in between. A delegate without that
			// property only causes a warning.
			PropertyUtils.setProperty(_delegate,"connectID", id);		        
		} catch(Exception e) {
			log.warn("ReliableQueueConnectionFactory.createTopicConnectionImpl().INFO : Unable to set connectID identifier on connection "+_delegate);
		}
		TopicConnection tc = null;
		// Credentials are used only when both are non-null; otherwise the no-argument create is
		// called.
		if (_userName != null && _password != null) {
			tc = _delegate.createTopicConnection(_userName, _password);
		} else {
			tc = _delegate.createTopicConnection();
		}
		// JMS requires the client ID to be set before the connection is used for anything else.
		tc.setClientID(id);		
		return tc;
	}
	

    public Reference getReference() throws NamingException {
        if (_delegate instanceof Referenceable) {
            GetReferenceFunctor functor = new GetReferenceFunctor(this, (Referenceable)_delegate);
            return functor.getReference();
        }
        // A delegate that is not Referenceable gives no JNDI reference.
        return null;
    }
    
    private String name = null;
    public void setName(String name) {
    	this.name = name;
    	initPrefix();
    }
    
    private void initPrefix() {
    	// Built once; a later setName does not change an existing prefix.
    	if( prefix == null ) {
    		try {
				String hostname = InetAddress.getLocalHost().getHostName();
				StringBuilder buff = new StringBuilder( 32 );
				for( int i = 0; i < hostname.length(); i++ ) {
					char c = hostname.charAt(i);
					// For example, "db1.lan" becomes "db1_lan".
					if( c == '.' || c == '*' || c == '#' || c == '/' || c == '$' ) {
						c = '_';				
					}
					buff.append(c);
				}
				// If setName was never called, the string "null" goes into the prefix.
				buff.append( "_tc_" ).append( name ).append('_').append(SOURCEVM).append('_').append(hashCode()).append('_');
				prefix = buff.toString();
    		} catch( Exception e ) {
    			log.error("Exception: "+e.getMessage(),e);
    		}    			
    	}    	
    }
    String prefix = null;
	public Connection createConnection() throws JMSException {
		return createTopicConnection();
	}

	public Connection createConnection(String user, String pass)	throws JMSException {
		return createTopicConnection(user,pass);
	}

}
