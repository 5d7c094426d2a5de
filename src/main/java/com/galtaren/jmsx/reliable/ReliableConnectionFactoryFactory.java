/*
 * Rebuilds a reliable JMS connection factory from a JNDI reference made by GetReferenceFunctor. It
 * reads the provider's class and factory class names from two marker addresses, creates that
 * provider factory by reflection, and passes it a new reference carrying every original address.
 * The provider's result is wrapped as a reliable queue or topic factory; anything else gives null.
 */
package com.galtaren.jmsx.reliable;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The Class ReliableConnectionFactoryFactory.
 */
public class ReliableConnectionFactoryFactory implements ObjectFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object,
	 *      javax.naming.Name, javax.naming.Context, java.util.Hashtable)
	 */
	@SuppressWarnings("unchecked")
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws Exception {

		try {
			// Returning null tells the naming system this factory cannot handle the object.
			if ((obj instanceof Reference) == false)
				return null;

			Reference reference = (Reference) obj;
			// A reference lacking either marker address makes get return null and fails here.
			RefAddr refaddr = reference.get("_CLASS_NAME_");
			String className = (String) refaddr.getContent();
			refaddr = reference.get("_FACTORY_CLASS_NAME_");
			String factoryClassName = (String) refaddr.getContent();
			// The provider factory class needs a public no-argument constructor for newInstance.
			ObjectFactory theFactory = (ObjectFactory)Class.forName(factoryClassName).newInstance();
			Reference ref = new Reference(className, factoryClassName, null);

			// The two marker addresses are copied too, alongside the provider's own.
			Enumeration addrs = reference.getAll();

			while (addrs.hasMoreElements()) {
				RefAddr refAddr = (RefAddr) addrs.nextElement();
				ref.add(refAddr);
			}

			Object connFactory = theFactory.getObjectInstance(ref, name, nameCtx,
					environment);

			// Only queue and topic factories are wrapped, and anything else yields null. A factory
			// implementing both interfaces gets the wrapper that the reference names.
			if (connFactory instanceof QueueConnectionFactory
					&& !ReliableTopicConnectionFactory.class.getName().equals(reference.getClassName())) {
				return new ReliableQueueConnectionFactory(
						(QueueConnectionFactory) connFactory);
			} else if (connFactory instanceof TopicConnectionFactory) {
				return new ReliableTopicConnectionFactory(
						(TopicConnectionFactory) connFactory);
			} else {
				// not interested.
				return null;
			}
		} catch (Throwable e) {
			throw e;
		}
	}

}
