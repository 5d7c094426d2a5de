package com.galtaren.jmsx.reliable;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.dgc.VMID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The Class ReliableQueueConnectionFactory.
 */
public class ReliableQueueConnectionFactory implements QueueConnectionFactory,
		Serializable, Referenceable {

	/** The source vm. */
	private static String SOURCEVM = new VMID().toString();

	/** The log. */
	protected Log log = LogFactory.getLog(getClass());

	/** The _delegate. */
	QueueConnectionFactory _delegate = null;

	/** The _user name. */
	String _userName = null;

	/** The _password. */
	String _password = null;

	/** The prefix. */
	String prefix = null;

	/**
	 * Instantiates a new reliable queue connection factory.
	 * 
	 * @param connFactory
	 *            the conn factory
	 */
	public ReliableQueueConnectionFactory(QueueConnectionFactory connFactory) {
		_delegate = connFactory;
	}

	/**
	 * Gets the delegate.
	 * 
	 * @return the delegate
	 */
	public QueueConnectionFactory getDelegate() {
		return _delegate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.ConnectionFactory#createQueueConnection()
	 */
	@Override
	public synchronized QueueConnection createQueueConnection() throws JMSException {

		// Without stored credentials this returns the provider's bare connection, not a
		// ReliableQueueConnection. Once a two-argument call has stored credentials, this call
		// reuses them.
		if (_userName == null && _password == null) {
			log.debug("Invoked - ReliableQueueConnectionFactory.createQueueConnection.");
			return createQueueConnectionImpl();
		} else
			return createQueueConnection(_userName, _password);

	}

	/**
	 * Create a QueueConnection wrapped in a ReliableQueueConnection, which
	 * re-connects after the connection is lost.
	 * @return QueueConnection
	 * @throws JMSException
	 * @see #createQueueConnection()
	 */
	public synchronized QueueConnection createReliableQueueConnection() throws JMSException {

        if (_userName == null && _password == null) {
            log.debug("Invoked - ReliableQueueConnectionFactory.createQueueConnection.");
            QueueConnection conn = createQueueConnectionImpl();
            return new ReliableQueueConnection(conn, this);
        } else
            return createReliableQueueConnection(_userName, _password);
    }


    /*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.jms.ConnectionFactory#createQueueConnection(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public synchronized QueueConnection createQueueConnection(String userName,
			String password) throws JMSException {
		// The credentials stay on the factory and are reused by later no-argument calls and by
		// every reconnect. If only one of them is null, createQueueConnectionImpl uses the
		// no-argument provider call.
		_userName = userName;
		_password = password;

		log.debug("Invoked - ReliableQueueConnectionFactory.createQueueConnection with userName: "
				+ userName);
		return createQueueConnectionImpl();
	}
    /**
	 * Create a QueueConnection with the given credentials, wrapped in a
	 * ReliableQueueConnection, which re-connects after the connection is lost.
	 * 
	 * @param userName
	 * @param password
	 * @return QueueConnection
	 * @throws JMSException
	 * @see #createQueueConnection()
	 */
	public synchronized QueueConnection createReliableQueueConnection(String userName,
			String password) throws JMSException {
		_userName = userName;
		_password = password;

		log.debug("Invoked - ReliableQueueConnectionFactory.createQueueConnection with userName: "
				+ userName);
		QueueConnection conn = createQueueConnectionImpl();
		return new ReliableQueueConnection(conn, this);
	}
	
	/** The counter. */
	private long counter = 0;

	/**
	 * Creates the queue connection impl.
	 * 
	 * @return the queue connection
	 * @throws JMSException
	 *             the JMS exception
	 */
	public synchronized QueueConnection createQueueConnectionImpl()
			throws JMSException {
		// synchronized keeps counter and the connectID set on the shared delegate consistent with
		// the connection created right after.
		initPrefix();
		// The prefix already ends in '_', so the ID has a double underscore. Example: prefix
		// "h_qc_n_V_7_", millis 1000 and counter 0 give "h_qc_n_V_7__1000_0". If initPrefix
		// failed, prefix is null and this throws NullPointerException.
		String id = new StringBuilder(prefix).append('_')
				.append(System.currentTimeMillis()).append('_').append(counter++)
				.toString();
		try {
			// Set by bean property reflection. If the delegate has no connectID property, only a
			// warning is logged and the connection is still created.
			PropertyUtils.setProperty(_delegate, "connectID", id);
		} catch (Exception e) {
			log.warn("ReliableQueueConnectionFactory.createQueueConnectionImpl().INFO : Unable to set connectID identifier on connection "
					+ _delegate);
		}
		QueueConnection qc = null;
		if (_userName != null && _password != null)
			qc = _delegate.createQueueConnection(_userName, _password);
		else
			qc = _delegate.createQueueConnection();
		// The same ID becomes the client ID. The counter keeps IDs distinct when two are made in
		// the same millisecond.
		qc.setClientID(id);
		return qc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.naming.Referenceable#getReference()
	 */
	public Reference getReference() throws NamingException {
		// A delegate that is not Referenceable yields a null reference.
		if (_delegate instanceof Referenceable) {
			GetReferenceFunctor functor = new GetReferenceFunctor(this,
					(Referenceable) _delegate);
			return functor.getReference();
		} else {
			return null;
		}
	}

	/** The name. */
	private String name = null;

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
		// The prefix is built only once, so setName after the first connection or a previous
		// setName leaves it unchanged. Before any setName, the name part reads "null".
		initPrefix();

	}

	/**
	 * Inits the prefix.
	 */
	private void initPrefix() {
		if (prefix == null) {
			try {
				String hostname = InetAddress.getLocalHost().getHostName();
				StringBuilder buff = new StringBuilder(32);
				for (int i = 0; i < hostname.length(); i++) {
					char c = hostname.charAt(i);
					// These characters become '_', for example "a.b.c" gives "a_b_c".
					if (c == '.' || c == '*' || c == '#' || c == '/' || c == '$'){
						c = '_';
					} 
					buff.append(c);

				}
				buff.append("_qc_").append(name).append('_')
						.append(SOURCEVM).append('_').append(hashCode())
						.append('_');
				prefix = buff.toString();
			} catch (Exception e) {
				// On failure prefix stays null and is rebuilt on the next call.
				log.error("Exception: " + e.getMessage(), e);
			}
		}
	}

    @Override
    public Connection createConnection() throws JMSException {
        // Like createQueueConnection, this returns an unwrapped connection.
        return createQueueConnection();
    }

    @Override
    public Connection createConnection(String user, String pass) throws JMSException {
        return createQueueConnection(user, pass);
    }
}
