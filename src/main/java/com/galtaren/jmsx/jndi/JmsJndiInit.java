/*
 * Builds JMS connection factories and destinations from the broker and destination lists of the
 * shared JMSMBeanC configuration, and binds them into a JNDI context. A constructor opens the
 * context. registerWithJNDI then runs handleBroker for each broker. That step creates each
 * configured factory by reflection, applies setter properties, optionally wraps it in a reliable
 * factory, caches it under the broker short name and rebinds it. Destinations are handled
 * afterwards, because the queue and topic handlers bind nothing unless the matching factory is
 * already cached. A failed destination bind falls back to binding through the subcontexts of its
 * name.
 */
package com.galtaren.jmsx.jndi;

import com.galtaren.jmsx.JMSBroker;
import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.JMSXMLMBeanC;
import com.galtaren.jmsx.JNDIEntry;
import com.galtaren.jmsx.reliable.ReliableQueueConnectionFactory;
import com.galtaren.jmsx.reliable.ReliableTopicConnectionFactory;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.naming.MemoryContextFactory;
import com.galtaren.system.configuration.XMLConfigLoader;
import com.galtaren.util.PropertyMap;

import electric.xml.Element;
import electric.xml.Elements;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Class <code>JmsJndiInit</code> reads the information from the MBean config file, configures the
 * TopicQueueConnectionFactories and the Destinations (Queues/Topics) for the specified brokers and binds them to
 * the JNDI tree so that they can be retrieved later by clients for publishing and subscribing.
 */
public class JmsJndiInit implements JMSJNDILoader {

    /**
     * Stays null when a constructor cannot build the context, because the NamingException is only
     * logged. Every bind and unbind in this class goes through this field.
     */
    private Context jndiContext = null;
    protected Log log = LogFactory.getLog(getClass());
    /**
     * Instance initializers run before either constructor body, so the configuration singleton is
     * ready when the no-argument constructor reads the factory class and provider URL from it.
     */
    JMSMBeanC _mbean = JMSMBeanC.getInstance();
    /**
     * Holds the short names of brokers passed to handleBroker; removeBroker takes them out again.
     */
    HashSet<String> _brokerIds = new HashSet<String>();
    /**
     * Keyed by broker short name. It holds the factory as bound, which is the reliable wrapper
     * when one was requested. handleTopicDestination checks this map before binding.
     */
    HashMap<String, TopicConnectionFactory> _tcFactories = new HashMap<String, TopicConnectionFactory>();
    /**
     * Keyed the same way as the topic map; handleQueueDestination needs an entry here for the
     * destination's broker.
     */
    HashMap<String, QueueConnectionFactory> _qcFactories = new HashMap<String, QueueConnectionFactory>();
    /**
     * Static and set only by main before construction, so only the command-line path with
     * arguments prints the configuration document.
     */
    static boolean _printConfig = false;

    /**
     * Created lazily by getInstance with the no-argument constructor; main and initStandalone
     * build their own instances instead.
     */
    private static JmsJndiInit instance = null;

    /**
     * Expects args[0] to be the initial context factory class and args[1] the provider URL. With
     * no arguments, both come from the configuration.
     */
    public static void main(String[] args) {
        JmsJndiInit jndiInit = null;
        if (args.length != 0) {
            String initialCtxFactory = args[0];
            String providerUrl = args[1];
            // Must be set before the constructor runs, because the constructor is where the
            // document is printed.
            _printConfig = true;
            jndiInit = new JmsJndiInit(initialCtxFactory, providerUrl);
        } else {
            jndiInit = new JmsJndiInit();
        }

        jndiInit.registerWithJNDI();
    }

    public static void initStandalone() {
        // Uses the in-memory naming provider with provider URL "root", which getInitialContext
        // creates directly rather than through InitialContext.
        JmsJndiInit jndiInit = new JmsJndiInit("com.galtaren.naming.MemoryContextFactory", "root");

        // Bindings are made before the XML MBean's standalone initialization runs.
        jndiInit.registerWithJNDI();

        JMSXMLMBeanC.initStandalone();
    }

    // Returns the shared instance of this class.
    public static synchronized JmsJndiInit getInstance() {
        // The method is synchronized, so concurrent first callers still create only one instance.
        if (instance == null) {
            instance = new JmsJndiInit();
        }
        return instance;
    }

    private JmsJndiInit() {
        try {
            // Both values come from the configuration and go unchanged into the JNDI environment
            // built by getInitialContext.
            String initialCtxFactory = _mbean.getInitialContextFactory();
            String providerUrl = _mbean.getProviderURL();
            jndiContext = getInitialContext(initialCtxFactory, providerUrl);
            if (_printConfig) {
                System.out.println(_mbean.getDocument().toString());
            }
        } catch (NamingException e) {
            // Construction still completes here; the instance is kept with a null context.
            log.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Used when the caller supplies the JNDI settings, as main with arguments and initStandalone
     * do.
     */
    private JmsJndiInit(String initialCtxFactory, String providerUrl) {
        try {
            jndiContext = getInitialContext(initialCtxFactory, providerUrl);
            if (_printConfig) {
                System.out.println(_mbean.getDocument().toString());
            }
        } catch (NamingException e) {
            log.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * This method reads MBean and binds the topicConnectionFactories and the destinations to the jndi context
     */
    @Override
    public synchronized void registerWithJNDI() {
        // Brokers come first so their factories are in the caches before any destination handler
        // looks them up.
        Collection<JMSBroker> brokers = _mbean.getBrokerList();
        for (JMSBroker broker : brokers) {
            handleBroker(broker);
        }

        Collection<JNDIEntry> destinations = _mbean.getDestinationList();
        for (JNDIEntry destination : destinations) {
            // Every entry that is not a queue entry is treated as a topic.
            if (destination.isQueueEntry()) {
                handleQueueDestination(destination);
            } else {
                handleTopicDestination(destination);
            }

        }
        if (log.isDebugEnabled()) {
            log.debug("JmsJndiInit.registerWithJNDI: DONE...");
        }
    }

    /**
     * This method returns an initial context for the name lookup of factories
     */
    Context getInitialContext(String initialCtxFactory, String providerUrl) throws NamingException {
        // The environment carries only the factory class and the provider URL.
        Properties prop = new Properties();
        prop.put(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
        prop.put(Context.PROVIDER_URL, providerUrl);
        // The in-memory factory is created and asked for a context directly, bypassing
        // InitialContext. Any failure, including a class that cannot be loaded or cast, is
        // rethrown as a NamingException that carries only the message.
        if (initialCtxFactory.equals("com.galtaren.naming.MemoryContextFactory")) {
            try {
                MemoryContextFactory factory = (MemoryContextFactory) Class.forName(initialCtxFactory).newInstance();
                return factory.getInitialContext(prop);
            } catch (Exception e) {
                log.error("Exception: ", e);
                throw new NamingException(e.getMessage());
            }
        } else {
            // For any other factory name, standard JNDI resolves the factory class from the
            // environment.
            return new InitialContext(prop);
        }
    }

    /**
     * This method returns the topicConnectionFactory for the specified broker
     */
    @Override
    public TopicConnectionFactory getTopicConnectionFactoryForBroker(String brokerId) {
        // Returns null for a broker that was never handled or whose topic factory failed to build.
        return _tcFactories.get(brokerId);
    }

    /**
     * This method returns the queueConnectionFactory for the specified broker
     */
    @Override
    public QueueConnectionFactory getQueueConnectionFactoryForBroker(String brokerId) {
        // Returns null when the broker has no queue factory class configured or its creation
        // failed.
        return _qcFactories.get(brokerId);
    }

    void removeBroker(JMSBroker broker) {
        // The short name is the key for all three caches.
        String brokerId = broker.getShortName();

        _brokerIds.remove(brokerId);
        _tcFactories.remove(brokerId);
        _qcFactories.remove(brokerId);
        try {
            // The topic factory name is unbound without a null check. If this throws, the queue
            // factory unbind below is skipped and only a log entry records it.
            jndiContext.unbind(broker.getTopicConnectionFactory_jndiName());
            if (broker.getQueueConnectionFactory_jndiName() != null) jndiContext.unbind(broker.getQueueConnectionFactory_jndiName());
        } catch (Exception e) {
            log.error("JmsJndiInit.removeBroker: Error while removing ConnectionFactory binding. ", e);
        }
    }

    /**
     * This method binds the topic and queue connection factories for the specified broker
     */
    public void handleBroker(JMSBroker broker) {
        String tcfClass, qcfClass, brokerId;
        brokerId = broker.getShortName();
        // The broker is recorded before any factory is attempted, so it stays in the set even when
        // creation fails.
        _brokerIds.add(brokerId);

        // These broker-wide setter values are applied to both factories, before the
        // factory-specific ones.
        PropertyMap beanProperties = broker.getBeanPropertiesMap();

        // Creating TopicConnectionFactory
        if (broker.getTopicConnectionFactory_className() != null) {
            tcfClass = broker.getTopicConnectionFactory_className();
            PropertyMap tcfBeanProperties = broker.getTopicConnectionFactoryMap();
            PropertyMap initEl = broker.getTopicConnectionFactory_initPropsMap();

            try {
                TopicConnectionFactory tcf = null;

                // With init properties, the factory is built through a public constructor; without
                // them, the public no-argument constructor is used.
                if (initEl != null) { // Trying to invoke a ctor
                    Class cls = Class.forName(tcfClass);
                    Constructor[] ctors = cls.getConstructors();
                    Object[] args = null;

                    // If no constructor has the required parameter count, tcf stays null and
                    // applyBeanProperties ignores it.
                    for (Constructor ctor : ctors) {
                        Class[] types = ctor.getParameterTypes();
                        int l = types.length;
                        // Only the parameter count is compared, not the types, and the first
                        // public constructor with as many parameters as init entries wins. An
                        // empty map therefore picks a no-argument constructor.
                        if (l == initEl.size()) { // Looking for a matching ctor. Checking if the sizes match
                            args = new Object[l];
                            // Keys have the form "<index>~<type>"
                            for (String key : initEl.keySet()) {
                                String val = (String) initEl.getProperty(key);
                                // Example: key "0~String" with value "host1" puts "host1" in
                                // args[0], and "1~Integer" with "7676" puts Integer 7676 in
                                // args[1]. An unrecognised type name leaves its slot null.
                                String[] type = key.split("~");
                                // A key without "~", a non-numeric index, an index outside
                                // 0..size-1 or an unparsable number throws here. The catch below
                                // logs it and abandons this broker.
                                if (type[1].equals("String")) {
                                    args[new Integer(type[0]).intValue()] = val;
                                } else if (type[1].equals("Integer")) {
                                    args[new Integer(type[0]).intValue()] = new Integer(val);
                                } else if (type[1].equals("Long")) {
                                    args[new Integer(type[0]).intValue()] = new Long(val);
                                }
                            }
                            tcf = (TopicConnectionFactory) ctor.newInstance(args);
                            break;
                        }
                    }
                } else {
                    tcf = (TopicConnectionFactory) Class.forName(tcfClass).newInstance();
                }
                // Broker-wide values are set first and factory-specific ones second, so a property
                // present in both ends up with the factory-specific value.
                applyBeanProperties(tcf, beanProperties);
                applyBeanProperties(tcf, tcfBeanProperties); // useful in case of ctor methods
                String jndiName =
                        broker.getTopicConnectionFactory_jndiName();
                // The wrapper is applied after the properties, so the setters reach the underlying
                // factory while the cache and JNDI hold the wrapper.
                if (broker.isTopicConnectionFactory_reliable()) {
                    log.info("Creating ReliableTopicConnectionFactory for broker: " + brokerId + ':' + jndiName);
                    tcf = new ReliableTopicConnectionFactory(tcf);
                }
                // Cached before binding, so the factory stays reachable through the getter even if
                // the rebind below throws.
                _tcFactories.put(brokerId, tcf);
                // rebind replaces any object already bound under the name, so running registration
                // again overwrites earlier bindings.
                jndiContext.rebind(jndiName, tcf);
                if (log.isDebugEnabled()) {
                    log.debug("JmsJndiInit.handleBroker: Bound: "
                            + jndiName + " to TopicConnectionFactory: " + tcfClass);
                }
            } catch (Exception e) {
                log.error("Exception...", e);
                log.error("JmsJndiInit.handleBroker: Error while binding TopicQueueConnectionFactory: "
                        + tcfClass + ". Aborting - Please retry.\n" + e.getMessage());
                // Returning here also skips the queue factory, so a broker whose topic factory
                // fails gets neither factory.
                return;
            }
        }

        // Creating QueueConnectionFactory
        if (broker.getQueueConnectionFactory_className() != null) {
            qcfClass = broker.getQueueConnectionFactory_className();
            PropertyMap qcfBeanProperties = broker.getQueueConnectionFactoryMap();
            PropertyMap initEl = broker.getQueueConnectionFactory_initPropsMap();
            try {
                QueueConnectionFactory qcf = null;
                if (initEl != null) {
                    Class cls = Class.forName(qcfClass);

                    Constructor[] ctors = cls.getConstructors();
                    Object[] args = null;
                    for (Constructor ctor : ctors) {
                        int l = ctor.getParameterTypes().length;
                        // Uses the same arity-only constructor match and the same "<index>~<type>"
                        // key format as the topic factory.
                        if (l == initEl.size()) {
                            args = new Object[l];
                            for (String key : initEl.keySet()) {
                                String val = (String) initEl.getProperty(key);
                                String[] type = key.split("~");
                                if (type[1].equals("String")) {
                                    args[new Integer(type[0]).intValue()] = val;
                                } else if (type[1].equals("Integer")) {
                                    args[new Integer(type[0]).intValue()] = new Integer(val);
                                } else if (type[1].equals("Long")) {
                                    args[new Integer(type[0]).intValue()] = new Long(val);
                                }
                            }
                            qcf = (QueueConnectionFactory) ctor.newInstance(args);
                            break;
                        }
                    }
                } else {
                    qcf = (QueueConnectionFactory) Class.forName(qcfClass).newInstance();
                }
                applyBeanProperties(qcf, beanProperties);
                applyBeanProperties(qcf, qcfBeanProperties);
                String jndiName =
                        broker.getQueueConnectionFactory_jndiName();
                if (broker.isQueueConnectionFactory_reliable()) {
                    log.info("Creating ReliableQueueConnectionFactory for broker: "
                            + brokerId + ':' + jndiName);
                    qcf = new ReliableQueueConnectionFactory(qcf);
                }
                // Cached before binding, so handleQueueDestination can find it even if the rebind
                // below throws.
                _qcFactories.put(brokerId, qcf);
                jndiContext.rebind(jndiName, qcf);
                log.debug("JmsJndiInit.handleBroker: Bound: "
                        + jndiName + " to TopicConnectionFactory: " + qcfClass);

            } catch (Exception e) {
                log.error("Exception...", e);
                log.error("JmsJndiInit.handleBroker: Error while binding QueueConnectionFactory: "
                        + qcfClass + ". Aborting - Please retry." + "\n" + e.getMessage());
            }
        }
    }

    /**
     * This method binds the queue for the specified broker
     */
    public void handleQueueDestination(JNDIEntry destination) {
        // Each destination names its own broker; without one, nothing is created.
        JMSBroker broker = destination.getJmsBroker();
        if (broker == null) {
            log.error("Broker not found for Destination JNDI-> '" + destination.getJndiName()
                    + "' Check JMSMbean file / DB entries");
            return;
        }

        String brokerId = broker.getShortName();
        // The factory itself is not used below; its presence decides whether this broker's queues
        // are bound.
        QueueConnectionFactory qcf = _qcFactories.get(broker.getShortName());

        if (qcf == null) {
            log.error("JmsJndiInit.handleQueueDestination: "
                    + "QueueConnectionFactory for broker: " + brokerId + " has not been configured.");
            return;
        }

        String className = broker.getQueue_className();
        // Only this map's size matters here, because it selects the constructor's parameter count.
        PropertyMap initEl = broker.getQueueInitPropertiesMap();
        String jndiName = destination.getJndiName();
        Queue queue = null;

        try {
            // Creating a new queue
            Class cls = Class.forName(className);
            Constructor[] ctors = cls.getConstructors();
            for (Constructor ctor : ctors) {
                int l = ctor.getParameterTypes().length;
                if (l == initEl.size()) {
                    // The chosen constructor is always called with exactly one argument, the
                    // destination's JMS name with references resolved. A constructor with any
                    // other parameter count throws here, and the catch logs it.
                    queue = (Queue) ctor.newInstance(XMLConfigLoader.getInstance().resolveReferences(destination.getJmsName()));
                    break;
                }
            }// for (Constructor ctor : ctors) {
            // Applying configuration properties
            applyBeanProperties(queue, destination.getPropMap());
        } catch (Exception e) {
            // Construction errors are only logged, and the binding step below still runs with
            // whatever queue holds.
            log.error("Exception: handleQueueDestination " + e.getCause());
            log.error("Exception: ", e);
        }

        // Binding has its own try, so a rebind failure, or a failure while building the debug
        // message, leads to the subcontext fallback.
        try {
            jndiContext.rebind(jndiName, queue);
            log.debug("JmsJndiInit.handleQueueDestination: " + jndiName + " Queue details : " +
                    queue.getQueueName() + " ToString : " + queue.toString());
        } catch (Exception e) {
            // Fall back to binding through the subcontexts of the name
            try {
                tryJBossHandling(jndiContext, jndiName, queue);
            } catch (Exception e1) {
                log.error("Exception: " + e1.getMessage());
            }
        }
    }

    // Binds the object by walking the components of the name, creating missing subcontexts on the way.
    void tryJBossHandling(Context jndiContext, String jndiName, Object jndiObject) throws NamingException {
        // A NamingException from the parser, lookup, createSubcontext or rebind propagates, and
        // both callers only log it.
        Object compositeObject = null;
        try {
            // The string is parsed as a composite name first. If the name is invalid, only a log
            // entry is made and compositeObject stays null.
            compositeObject = new CompositeName(jndiName);
        } catch (InvalidNameException invalidName) {
            log.error("Exception: " + invalidName.getMessage());
        }
        Context context = jndiContext;
        // The context's own parser turns the composite string into a name in that context's
        // syntax, so components split the way that naming system expects.
        Name name = jndiContext.getNameParser((Name) compositeObject).parse(compositeObject.toString());

        // Every component but the last names a subcontext, and the last is the binding name.
        // Example: "jms/queue/Orders" finds or creates "jms", then "queue" inside it, and binds
        // "Orders" there.
        int i = name.size() - 1;
        String subName = name.get(i);
        for (int j = 0; j < i; j++) {
            String subSubName = name.get(j);
            Context subContext = null;

            try { // look for the subcontext... will throw NameNotFoundException if not there.
                // The result is cast to Context, so a component already bound to a non-context
                // object throws ClassCastException to the caller.
                subContext = ((Context) context.lookup(subSubName));
            } catch (NameNotFoundException notFound) { // not there, so create it.
                subContext = context.createSubcontext(subSubName);
            }
            // Each step descends one level, so the next component is resolved relative to the
            // previous one.
            context = subContext;
        }
        try { // case where never been bound
            context.bind(subName, jndiObject);
        } catch (NameAlreadyBoundException alreadyBound) { // is already bound so replace.
            context.rebind(subName, jndiObject);
        }
    }

    /**
     * This method binds the topic for the specified broker
     */
    public void handleTopicDestination(JNDIEntry destination) {
        JMSBroker broker = destination.getJmsBroker();
        if (broker == null) {
            log.error("Broker not found for Destination JNDI-> '" +
                    destination.getJndiName() + "' Check JMSMbean file / DB entries");
            return;
        }

        String brokerId = broker.getShortName();
        // The topic factory is only checked for presence, which decides whether this broker's
        // topics are bound.
        TopicConnectionFactory tcf = _tcFactories.get(brokerId);

        if (tcf == null) {
            log.error("JmsJndiInit.handleTopicDestination:"
                    + " TopicConnectionFactory for broker: " + brokerId + " has not been configured.");
            return;
        }

        String className = broker.getTopic_className();
        // As for queues, only this map's size is used, to choose the constructor's parameter
        // count.
        PropertyMap initEl = broker.getTopicInitPropertiesMap();
        String jndiName = destination.getJndiName();
        Topic topic = null;

        // Construction, properties and rebind share one try, so an exception in any of them, not
        // only in binding, sends the topic to the subcontext fallback.
        try {
            Class cls = Class.forName(className);
            Constructor[] ctors = cls.getConstructors();
            for (Constructor ctor : ctors) {
                int l = ctor.getParameterTypes().length;
                if (l == initEl.size()) {
                    // Always called with the single resolved JMS name, whatever the constructor's
                    // parameter count.
                    topic = (Topic) ctor.newInstance(XMLConfigLoader.getInstance().resolveReferences(destination.getJmsName()));
                    break;
                }
            } // for (Constructor ctor : ctors) {

            // Applying configuration properties
            applyBeanProperties(topic, destination.getPropMap());

            jndiContext.rebind(jndiName, topic);

            log.debug("JmsJndiInit.handleTopicDestination: " + jndiName + " Topic details : " +
                    topic.getTopicName() + " ToString : " + topic.toString());

        } catch (Exception e) {
            log.error("Exception: handleTopicDestination " + e.getCause());
            // Fall back to binding through the subcontexts of the name
            try {
                // The fallback receives topic as it stands, which is null if construction itself
                // failed.
                tryJBossHandling(jndiContext, jndiName, topic);
            } catch (Exception e1) {
                log.error("Exception: " + e1.getMessage());
            }
        }
    }

    /**
     * This method constructs an object of the specified type by invoking the constructor
     */
    Object constructObject(Element element, Constructor ctor, Elements argElements)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // The order of argElements fixes the argument order, and every argument is a String with
        // no conversion.
        ArrayList list = new ArrayList();

        while (argElements.hasMoreElements()) {
            // Each arg element's text names a child of element, and that child's text becomes the
            // argument. Example: arg text "host" with child <host>h1</host> yields argument "h1".
            String argName = argElements.next().getString();
            Element el = element.getElement(argName);
            String value = el.getString();
            list.add(value);
        }
        Object[] args = list.toArray();
        log.debug("JmsJndiInit.constructObject: Constructing Object with ctor: " + ctor
                + " and arg values: " + args);
        // Every constructor parameter must accept a String, since no conversion is done.
        return ctor.newInstance(args);
    }

    /**
     * This method applies the bean properties on the object
     */
    void applyBeanProperties(Object o, PropertyMap beanProperties) {
        // A null or empty map, or a null target, makes the call a no-op.
        if (beanProperties == null)
            return;
        if (o == null || beanProperties.size() == 0) {
            return;
        }
        // Get properties list....
        Method[] methods = o.getClass().getMethods();
        for (Method method : methods) {
            // Every public one-argument method whose name starts with "set" is a candidate.
            // Overloads sharing a setter name are each tried.
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
                Class[] paramTypes = method.getParameterTypes();
                // Remove the "set" before converting to property
                String propName = method.getName().substring("set".length());
                // Change the first letter of property name to lowercase
                String s1 = propName.substring(0, 1).toLowerCase();
                String s2 = propName.substring(1);
                // Example: setBrokerHostName yields the property name "brokerHostName", which is
                // the key looked up in the map.
                propName = s1 + s2;

                String val = (String) beanProperties.getProperty(propName);
                if (val != null) {

                    ArrayList args = new ArrayList();
                    // Resolve references in the configured value
                    val = XMLConfigLoader.getInstance().resolveReferences(val);
                    // Matching uses the exact class name of the single parameter; the primitive
                    // and boxed forms of int, long and boolean are handled alike.
                    if (paramTypes[0].getName().equals("java.lang.String")) {
                        args.add(val);
                    } else if (paramTypes[0].getName().equals("java.lang.Integer")
                            || paramTypes[0].getName().equals("int")) {
                        try {
                            // A value outside the int range, such as "3000000000", also raises
                            // NumberFormatException, and this setter is then skipped with
                            // continue.
                            int j = Integer.parseInt(val);
                            args.add(new Integer(j));
                        } catch (NumberFormatException e) {
                            log.error("Exception: Error while parsing: " + val
                                    + " into an Integer for bean property: " + propName + "\n"
                                    + e.getMessage());
                            continue;
                        }
                    } else if (paramTypes[0].getName().equals("java.lang.Long")
                            || paramTypes[0].getName().equals("long")) {
                        try {
                            // A value that is not a whole number, such as "12.5", fails here and
                            // only this setter is skipped.
                            long j = Long.parseLong(val);
                            args.add(new Long(j));
                        } catch (NumberFormatException e) {
                            log.error("Exception: Error while parsing: " + val
                                    + " into a Long for bean property: " + propName + "\n"
                                    + e.getMessage());
                            continue;
                        }
                    } else if (paramTypes[0].getName().equals("java.lang.Boolean")
                            || paramTypes[0].getName().equals("boolean")) {
                        try {
                            // new Boolean returns true only for "true" in any letter case and
                            // false for every other string, so ordinary text never reaches the
                            // catch.
                            Boolean b = new Boolean(val);
                            args.add(b);
                        } catch (Exception e) {
                            log.error("Exception: Error while parsing: " + val
                                    + " into a Boolean for bean property: " + propName + "\n" + e.getMessage());
                            continue;
                        }
                    } else {
                        // Any other parameter type leaves args empty. The invoke below then throws
                        // for the wrong argument count, and that error is logged.
                        log.error("JmsJndiInit.applyBeanProperties: "
                                + "Unhandled Param type: " + paramTypes[0].getName());
                    }
                    try {
                        // Invoking setter method with proper argument
                        method.invoke(o, args.toArray());
                        log.debug("JmsJndiInit.applyBeanProperties: "
                                + "Applied property: " + propName);
                    } catch (Exception e) {
                        // A setter that throws is logged, and the loop goes on with the remaining
                        // methods.
                        log.error("Exception: " + method + e.getMessage());
                    }
                } // if(val != null)
            } // if(method.getName()...
        } // for(Method method : methods)
    }
}
