package com.galtaren.jmsx.reliable;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * The Class GetReferenceFunctor.
 */
public class GetReferenceFunctor {

	/** The log. */
	protected Log log = LogFactory.getLog(getClass());

	/** The referenceable. */
	Referenceable _referenceable;

	/** The wrapper. */
	Object _wrapper;

	/**
	 * Instantiates a new gets the reference functor.
	 * 
	 * @param wrapper
	 *            the wrapper the reference is created for
	 * @param referenceable
	 *            the delegate providing the original reference
	 */
	public GetReferenceFunctor(Object wrapper, Referenceable referenceable) {
		_referenceable = referenceable;
		_wrapper = wrapper;
	}

	/**
	 * Gets a reference to the wrapper that is resolved by
	 * ReliableConnectionFactoryFactory and keeps the delegate's class name,
	 * factory class name and addresses.
	 * 
	 * @return the reference
	 * @throws NamingException
	 *             the naming exception
	 */
	@SuppressWarnings("unchecked")
    public Reference getReference() throws NamingException {
		Reference reference = _referenceable.getReference();
		if (log.isDebugEnabled()) 
			log.debug("GetReferenceFunctor.getReference: " + _wrapper.getClass().getName());
		
		// The new reference names the wrapper's class and sends lookups to
		// ReliableConnectionFactoryFactory, so resolving it yields a reliable wrapper rather than
		// the bare delegate.
		Reference myRef = new Reference(_wrapper.getClass().getName(),
				ReliableConnectionFactoryFactory.class.getName(), null);

		// The delegate's class name and factory class name are kept as string addresses.
		// ReliableConnectionFactoryFactory reads them back to rebuild the delegate's own
		// reference.
		myRef.add(new StringRefAddr("_CLASS_NAME_", reference.getClassName()));
		myRef.add(new StringRefAddr("_FACTORY_CLASS_NAME_",
				reference.getFactoryClassName()));

		// The delegate's addresses are added after the two name entries, keeping their original
		// order.
		Enumeration addrs = reference.getAll();
		while (addrs.hasMoreElements()) {
			RefAddr refAddr = (RefAddr) addrs.nextElement();
			myRef.add(refAddr);
		}

		return myRef;
	}
}
