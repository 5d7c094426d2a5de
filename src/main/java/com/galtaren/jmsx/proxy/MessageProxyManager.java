/*
 * Keeps one process-wide manager that maps HTTP session ids to MessageProxy objects, builds
 * message handlers on demand from XML definitions, and holds broadcast listener instances created
 * up front. Setup happens in _init, reached either through getInstance or the public constructor:
 * it reads handler and listener definitions from the MBean's configuration, then starts a monitor
 * thread that logs an XML snapshot of the handler configs and cached proxies, and a cleaner thread
 * that destroys proxies handed to queueForCleanup. The proxy-cache methods lock the manager
 * itself, while the cleaner queue uses its own lock on the Vector.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.MonitorThread;
import com.galtaren.jmsx.Monitorable;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Main class for the Proxy. This class is a singleton.
 */
public class MessageProxyManager implements Monitorable {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    public static final long DEFAULT_MONITOR_INTERVAL = 3000000L;

    public static final String JMSPROXYWEB_SESSION_ID_COOKIE_NAME = "__JPW_SID__";

    // Singleton
    private static MessageProxyManager _singleton = null;

    /**
     * Source of all configuration and of the custom class loader; stays null after the private
     * constructor until _init creates a default one.
     */
    MessageProxyManagerMBean _mbean = null;

    /**
     * Handler id to its <MessageHandler> element, filled once by _initMessageHandlers and read by
     * createMessageHandler and monitor.
     */
    Hashtable _msgHandlerConfigCache = new Hashtable();
    /**
     * Handler id to a BroadcastListener already instantiated and initialised by
     * _initBroadcastListeners.
     */
    Hashtable _broadcastListenerCache = new Hashtable();

    /**
     * Session id to MessageProxy; read and written under the manager's lock by the proxy-cache
     * methods.
     */
    Hashtable _messageProxyCache = new Hashtable();

    /**
     * Created with the object but not started until _init, because field initialisers run before
     * any constructor body.
     */
    MonitorThread _monitor = new MonitorThread(this, DEFAULT_MONITOR_INTERVAL);

    /**
     * Lazy creation under the class lock: a concurrent caller waits until _init has filled the
     * caches and started both threads.
     */
    public static synchronized MessageProxyManager getInstance()
    {
        if (_singleton == null)
        {
            _singleton = new MessageProxyManager();
            // The private constructor leaves _mbean null, so _init falls back to an MBean built
            // with this class's own loader.
            _singleton._init();
        }

        return _singleton;
    }


    /**
     * Replaces the singleton instance.
     */
    public static synchronized void setInstance(MessageProxyManager instance)
    {
        // getInstance returns this object from now on and never calls _init on it. Pass an
        // instance built with the public constructor, which has already run _init. The replaced
        // instance's monitor and cleaner threads are stopped.
        if (_singleton != null && _singleton != instance)
        {
            // stopMonitor is followed by interrupt(), which breaks the thread out of any sleep or
            // wait it is blocked in.
            _singleton._monitor.stopMonitor();
            _singleton._monitor.interrupt();
            // Sets the cleaner's stop flag and wakes its queue so a waiting run loop can exit.
            _singleton._proxyCleaner.stop();
        }
        _singleton = instance;
    }

    /**
     * Lookup only; yields null for a session that was never registered.
     */
    public synchronized MessageProxy getMessageProxy(String sessionId)
    {
        return (MessageProxy) _messageProxyCache.get(sessionId);
    }

    /**
     * First call for a session id creates and caches the proxy; later calls with the same session
     * return that same proxy whatever user is passed.
     */
    public synchronized MessageProxy getMessageProxy(Object user, HttpSession session)
    {
        MessageProxy proxy = (MessageProxy) _messageProxyCache.get(session.getId());
        if (proxy == null)
        {
            proxy = new MessageProxy(session);
            proxy.setSession(session);
            _messageProxyCache.put(session.getId(), proxy);
        }
        return proxy;
    }

    /**
     * Overwrites any existing mapping for the session id; the displaced proxy is neither queued
     * for cleanup nor destroyed here.
     */
    public synchronized void setMessageProxyForSession(HttpSession session, MessageProxy proxy)
    {
        _messageProxyCache.put(session.getId(), proxy);
    }

    /**
     * Drops the cache entry keyed by the proxy's own session id; the proxy is not destroyed here,
     * that is done by queueForCleanup. Any exception is logged, not thrown.
     */
    public synchronized void removeMessageProxy(MessageProxy proxy)
    {
        try
        {
            String sessionId = proxy.getSessionId();
            if (sessionId != null)
            {
                // Hashtable.remove returns null when the key is absent, so removing an already
                // removed proxy only logs the cache size.
                Object o = _messageProxyCache.remove(proxy.getSessionId());
                if (log.isDebugEnabled())
                {
                    if (o != null)
                    {
                        log.debug("MessageProxyManager: removeMessageProxy: Removed from cache - " + proxy.toString() + ':' + proxy.getSessionId());
                    }
                    log.debug("MessageProxyManager: removeMessageProxy: Size of proxy cache is: " + _messageProxyCache.size());
                }
            } else
            {
                log.warn("MessageProxyManager.removeMessageProxy: Cannot remove MessageProxy with null sessionId: " + proxy.toString());
            }
        }
        catch (Exception e)
        {
            log.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Unknown handler id returns null; for a known id the class is loaded, instantiated, given its
     * id, proxy and <config> element, then returned. Any failure after the lookup is logged and
     * rethrown as a RuntimeException whose message joins the cause message, the handler id and the
     * class name.
     */
    public MessageHandler createMessageHandler(MessageProxy proxy, String handlerId)
    {
        Element handlerEl = (Element) _msgHandlerConfigCache.get(handlerId);
        if (handlerEl == null)
        {
            log.warn("MessageProxyManager: createMessageHandler: MessageHandler not found for _handlerId: " + handlerId);
            return null;
        }
        String className = handlerEl.getString("className");
        MessageHandler handler = null;

        try
        {
            // The MBean's loader is null when it was built from a Document, in which case only
            // Class.forName below is tried.
            ClassLoader cl = _mbean.getClassLoader();

            Class msgHndlrClass = null;

            try
            {
                if (cl != null)
                {
                    msgHndlrClass = cl.loadClass(className);
                    if (msgHndlrClass != null && log.isDebugEnabled())
                    {
                        log.debug("MessageProxyManager: createMessageHandler: Loaded class " + className + " with customer classloader: " + cl.toString());
                    }
                }
            }
            catch (ClassNotFoundException e)
            {
                log.info("MessageProxyManager: couldn't load class using custom classloader." + className);
            }
            catch (NullPointerException ex)
            {
                log.info("MessageProxyManager: couldn't load class using custom classloader. Hence loading using Class.forName()." + className);
            }

            // Reached when there is no custom loader or it could not find the class; Class.forName
            // uses the loader of this class.
            if (msgHndlrClass == null)
            {
                msgHndlrClass = Class.forName(className);
            }

            // Class.newInstance needs an accessible no-argument constructor on the handler class.
            handler = (MessageHandler) msgHndlrClass.newInstance();

            Element config = handlerEl.getElement("config");

            // Id and proxy are assigned first, so both are already set when init(config) runs.
            handler.setHandlerId(handlerId);
            handler.setMessageProxy(proxy);
            handler.init(config);

            // The factory holds null until an instance is set at run time; when one is set and
            // enabled, each creation logs a warning and prints the current stack to standard error
            // to show the caller.
            OldJmsProxyDebug mBean = OldJmsProxyDebugFactory.getInstance().getOldJmsProxyDebugInstance();

            if (mBean != null && mBean.isOldJMSProxyDebuggingEnabled())
            {
                log.warn("OLD-PROXY Message handler created From thread:: ->");
                new Exception().printStackTrace();
            }
            return handler;
        }
        catch (Exception e)
        {
            log.error("MessageProxyManager: exception when creating message handler: ", e);
            // Only the cause's message is carried into the new exception; the full cause is in the
            // error logged just above.
            throw new RuntimeException(e.getMessage() + " : " + handlerId + " : " + className);
        }

    } // createMessageHandler

    //
    // Broadcast Listeners
    //

    public BroadcastListener getBroadcastListener(String handlerId)
    {
        // All listeners are created during _init, so this only looks up and returns null for an
        // unknown id.
        return (BroadcastListener) _broadcastListenerCache.get(handlerId);
    } // getBroadcastListener

    /**
     * Used only by getInstance, which calls _init itself.
     */
    private MessageProxyManager()
    {
    }

    /**
     * Runs _init at once, so every instance built this way loads its own configuration and starts
     * its own monitor and cleaner threads.
     */
    public MessageProxyManager(MessageProxyManagerMBean mbean)
    {
        _mbean = mbean;
        _init();
    }

    //
    // Authentication
    //

    private String _authClassName = "com.galtaren.jmsx.proxy.DefaultAuthenticator";
    private Element _authConfig = null;

    //
    // Monitor
    //

    // Monitorable implementation..

    public void monitor()
    {
        // Each call builds a fresh document rooted at "Monitor" and asks for a depth of 100.
        Document monitorDoc = new Document();
        Element root = monitorDoc.setRoot("Monitor");
        this.monitor(root, 100);
        if (log.isInfoEnabled())
        {
            log.info("MessageProxyManager: monitor: \n" + monitorDoc.toString());
        }
    }

    /**
     * Handler configs are always written; level is then decremented and, if it reaches zero, the
     * proxies are skipped, otherwise each proxy gets the remaining level. For example, level 1
     * writes only configs, while level 100 passes 99 to every proxy.
     */
    public void monitor(Element root, int level)
    {
        Element handlerConfigEl = root.addElement("MessageHandlerConfig");

        Iterator it = _msgHandlerConfigCache.values().iterator();
        while (it.hasNext())
        {
            Object o = it.next();
            handlerConfigEl.addElement("msgHandler").addElement((Element)o);
        }
        //
        if (--level == 0)
        {
            return;
        }

        //
        // Monitor cached Message Proxies
        //

        Element proxyCacheEl = root.addElement("MessageProxyCache");

        it = _messageProxyCache.values().iterator();
        while (it.hasNext())
        {
            MessageProxy proxy = (MessageProxy) it.next();
            proxy.monitor(proxyCacheEl, level);
        }
    } /* monitor */

    /**
     * Created with the manager, run on its own thread once _init starts it.
     */
    ProxyCleaner _proxyCleaner = new ProxyCleaner();
    Thread _proxyCleanerThread = null;

    /**
     * The MBean must exist first because both init methods read from it, and the caches are filled
     * before the threads start so the first monitor pass sees them.
     */
    private synchronized void _init()
    {
        if (_mbean == null)
        {
            _mbean = new MessageProxyManagerMBean(this.getClass().getClassLoader());
        }

        //
        _initMessageHandlers();
        _initBroadcastListeners();
        //
        _monitor.start();
        //
        _proxyCleanerThread = new Thread(_proxyCleaner);
        _proxyCleanerThread.start();
    } /* _init */

    //
    // ProxyCleaner inner class. Proxies are set to die, queued on a fifo
    // and removed (and reclaimed) here.
    //

    public void queueForCleanup(MessageProxy proxy)
    {
        // Destruction happens later on the cleaner thread; the proxy's entry in _messageProxyCache
        // is left untouched here.
        _proxyCleaner.add(proxy);
    }

    /**
     * Single consumer of a FIFO of proxies: add appends and wakes it, run takes the oldest entry
     * and calls destroy.
     */
    private class ProxyCleaner implements Runnable
    {

        /**
         * Written by stop and read by the run loop before each pass.
         */
        public boolean stopped = false;

        protected Vector fifo = new Vector();

        ProxyCleaner()
        {
        }

        /**
         * Setting the flag alone would leave run blocked in wait, so the queue is notified to let
         * it re-check stopped.
         */
        public void stop()
        {
            stopped = true;
            synchronized (fifo)
            {
                fifo.notifyAll();
            }
        }

        public void add(MessageProxy proxy)
        {
            if (log.isDebugEnabled())
            {
                log.debug("MessageProxyManager$ProxyCleaner.add: " + proxy.toString());
            }
            // Appending and notifying under the same lock the consumer waits on means a proxy
            // added while run is about to wait still wakes it.
            synchronized (fifo)
            {
                fifo.add(proxy);
                fifo.notifyAll();
            }
        }

        /**
         * Waits while the queue is empty; the second size check covers wake-ups from stop or an
         * interrupt with nothing queued, and continue returns to the stopped test. destroy runs
         * outside the queue lock so add is not held up meanwhile, and an exception from one proxy
         * is logged without ending the loop.
         */
        public void run()
        {

            while (!stopped)
            {
                try
                {
                    synchronized (fifo)
                    {
                        if (fifo.size() == 0)
                        {
                            try
                            {
                                fifo.wait();
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        if (fifo.size() == 0)
                        {
                            continue;
                        }
                    }
                    MessageProxy proxy = (MessageProxy) fifo.remove(0);
                    if (log.isDebugEnabled())
                    {
                        log.debug("MessageProxyManager$ProxyCleaner.run: Cleanup: " + proxy.toString());
                    }
                    proxy.destroy();
                }
                catch (Exception e)
                {
                    log.error("Exception: " + e.getMessage(), e);
                }
            } // while
        }
    } /* ProxyCleaner*/

    /**
     * Definitions lacking a className value or an id attribute are logged and skipped; a repeated
     * id replaces the earlier element because Hashtable.put overwrites.
     */
    private void _initMessageHandlers()
    {
        Elements msgHandlers = _mbean.getMessageHandlers();
        while (msgHandlers.hasMoreElements())
        {
            Element handler = msgHandlers.next();
            String className = handler.getString("className");
            String msgHandlerId = handler.getAttribute("id");
            if (className == null || msgHandlerId == null)
            {
                log.error("MessageProxyManager: 'handlerId' and 'className' are mandatory attributes of MessageHandler.");
                continue;
            }

            _msgHandlerConfigCache.put(msgHandlerId, handler);
        }
        if (_msgHandlerConfigCache.size() == 0)
        {
            log.info("MessageProxyManager: _initMessageHandlers: NO MESAGE HANDLERS DEFINED.");
        }
    } // _initMessageHandlers


    /**
     * Listeners are loaded with Class.forName only, not with the MBean's loader. A missing
     * className is warned about and then fails in Class.forName, so that entry is skipped; a
     * listener whose init throws is still cached.
     */
    private void _initBroadcastListeners()
    {
        Elements broadcastListeners = _mbean.getBroadcastListeners();
        while (broadcastListeners.hasMoreElements())
        {
            Element handler = broadcastListeners.next();
            String className = handler.getString("className");
            Element configEl = handler.getElement("config");
            String id = handler.getAttribute("id");
            if (className == null)
            {
                log.warn("MessageProxyManager: _initBroadcastListeners: No className specified for handler with id: " + id);
            }
            BroadcastListener broadcastListener = null;
            try
            {
                broadcastListener = (BroadcastListener) Class.forName(className).newInstance();
                broadcastListener.setId(id);

            }
            catch (Exception e)
            {
                log.error("MessageProxyManager: exception when initializing listeners", e);
                continue;
            }
            try
            {
                broadcastListener.init(configEl);
            }
            catch (Exception e)
            {
                log.error("MessageProxyManager: exception when initializing listeners", e);
            }
            // Reached even when init failed above, so such a listener is still returned by
            // getBroadcastListener.
            _broadcastListenerCache.put(id, broadcastListener);
        }

        if (_broadcastListenerCache.size() == 0)
        {
            log.warn("MessageProxyManager: _initBroadcastListeners: NO BROADCAST LISTENERS DEFINED.");
        }

    } // _initBroadcastListeners

    /**
     * Delegates to the MBean, which reads the value once and caches it.
     */
    public long getTimelinessWarningInterval()
    {
        return _mbean.getTimelinessWarning();
    }

    public long getTimelinessFailureInterval()
    {
        return _mbean.getTimelinessFailure();
    }

    public boolean isJMSProxyServiceDeployed() {
        return _mbean.isJMSProxyServiceDeployed();
    }

} // MessageProxyManager
