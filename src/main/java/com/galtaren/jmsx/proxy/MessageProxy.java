package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.Monitorable;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Document;
import electric.xml.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A proxy that buffers and caches messages consumer by MessageHandlers. 
 *
 */
public class MessageProxy implements HttpSessionBindingListener, Monitorable {

  public final static int INITIALIZED = 0;
  public final static int CREATED     = 1;
  public final static int DESTROYED   = 2;

  public final static String JMS_MESSAGES_TAG = "JMSMessages";
  public final static String MESSAGE_PROXY_NAME = MessageProxy.class.getName();

  protected   transient Log          log               = null;
  protected             FIFO         _fifo             = null;
  protected   transient Hashtable    _msgHandlersCache = null;
  protected   transient int          _state            = INITIALIZED;
  protected   transient HttpSession  _session = null;

  // Keyed by subscription id
  protected             HashMap      _subscriberInfoCache = new HashMap();
  public static final String FIFO_SIZE_TAG  = "FIFOSize";
  public static final String ACK_TAG        = "ack";

  protected transient String _userLogPrefix = "";

  protected transient long currIn = 0;
  protected transient long currOut = 0;
  protected transient long prevIn = 0;
  protected transient long prevOut = 0;
  
  protected String userName = "";
  protected String sessionId = null;
  
  public MessageProxy(HttpSession session){
    // setSession may need to log before initTransient runs
    log = LogFactory.getLog(getClass());
    // setSession runs before initTransient so the FIFO is created with the user name.
    setSession(session);
    initTransient();
  }

  protected void initTransient(){
    log = LogFactory.getLog(getClass());
    _fifo = new FIFO(getUserName());
    _msgHandlersCache = new Hashtable();
    _state = INITIALIZED;
  }

  /**
   * Unsubscribe from all message handlers and nullify references.
   *  1a) Clear all subscriptions
   *  1b) Clear any messages in FIFO
   *  2) Remove self from MessageProxyManager
   *  3) Set session to null
   *  4) Set mark as destroyed
   */
  public void destroy(){

    // The state is set to DESTROYED before cleanup, so a second call returns here.
    if(_state == DESTROYED) {
      if(log.isDebugEnabled())log.debug("MessageProxy.destroy: MessageProxy is already destroyed - NOOP - " + this.toString());
      return;
    }
    else _state = DESTROYED;

    try{
      MessageHandler messageHandler = null;
      Iterator it = new ArrayList(_msgHandlersCache.values()).iterator();
      while(it.hasNext()){
        messageHandler = (MessageHandler)it.next();
        try{
          messageHandler.unsubscribe();
        }
        catch(JMSException ex){
          log.error("Exception: ", ex);
        }
      }
      _msgHandlersCache.clear();
      _fifo.clear();
    }
    catch(Exception ex){
      log.error("Exception: ", ex);
    }
    finally{
      MessageProxyManager.getInstance().removeMessageProxy(this);
      _session = null;
      _state = DESTROYED;
    }
  }

  /**
   * Returns a cached MessageHandler.<br><br>
   * 1. If the MessageHandler exists in the cache, then share that instance, i.e. cache the message handlers, but...<br>
   * (*** this the whole point to the caching of the MessageHandler, i.e. if there are multiple MessageHandlers with the same <br>
   * selector, then why create multiple MessageHandlers? That is, a client interested in shares the same MessageHandler as a <br>
   * servlet that wants to log JMS_MessageType='fisl'; however the messages are filtered for the client at the FIFO.)***<br>
   * 2. If the MessageHandler doesn't exist in the cache, then have the MessageProxyManager create one.<br>
   */
  public synchronized MessageHandler getMessageHandler(SubscriptionInfo info, String clientId) throws JMSException{
    // Handlers are cached by subscription id; only the first request for an id creates and
    // subscribes one, and later requests only add a client.
    String key = info.getId();
    MessageHandler handler = (MessageHandler) _msgHandlersCache.get(key);
    if(_state == DESTROYED)
      throw new JMSException("MessageProxy has already been destroyed for sessionId: " + getSessionId() +" - Failed request: " + key);
    if(handler == null) {
      MessageProxyManager proxyManager = MessageProxyManager.getInstance();
      handler = proxyManager.createMessageHandler(this, info.getHandlerId());
      if(handler == null){
        throw new JMSException("A MessageHandler couldnot be created for: " + key);
      }
      handler.subscribe(info);
      _msgHandlersCache.put(key, handler);
      if(log.isDebugEnabled()){
        log.debug("MessageProxy.getMessageHandler: " + handler.getSubscriptionInfo().hashCode() + " : " + handler.getSubscriptionInfo().toString());
      }
    }
    //increment reference count - # of users referencing this message handler
    handler.getSubscriptionInfo().addClient(clientId);
    _subscriberInfoCache.put(key, handler.getSubscriptionInfo());
    return handler;
  }

  public synchronized MessageHandler findMessageHandler(SubscriptionInfo info){
    return (MessageHandler) _msgHandlersCache.get(info.getId());
  }

  public synchronized void unsubscribe(SubscriptionInfo info, String clientId) throws JMSException{
    MessageHandler handler = findMessageHandler(info);

    if(handler != null){
      handler.getSubscriptionInfo().removeClient(clientId);
      if(handler.getSubscriptionInfo().getNumClients() == 0){
        if(log.isDebugEnabled())log.debug("MessageProxy.unsubscribe: Removed: " + _subscriberInfoCache.remove(handler.getSubscriptionInfo()));
        destroyMessageHandler(handler);
      }
    }
  }

  public synchronized void suspend(SubscriptionInfo info, String clientId) throws JMSException{
    MessageHandler handler = findMessageHandler(info);
    if(handler != null){
      handler.getSubscriptionInfo().setClientState(clientId, MessageHandler.SUSPENDED);
      // The handler itself is suspended only when no client has the state value 10 left.
      if(handler.getSubscriptionInfo().getNumClients(MessageHandler.SUBSCRIBED) == 0)
        handler.suspend();
    }
  }

  public synchronized void restart(SubscriptionInfo info, String clientId) throws JMSException{
    MessageHandler handler = findMessageHandler(info);
    if(handler != null) {
      handler.getSubscriptionInfo().setClientState(clientId, MessageHandler.SUBSCRIBED);
      // The handler is restarted only if its status is not already 10.
      if(handler.getStatus() != MessageHandler.SUBSCRIBED)
        handler.restart();
    }
  }

  /**
   * Order: forget the subscription info, unsubscribe, drop that subscription's buffered messages,
   * then remove the handler from the cache. If unsubscribe throws, the handler stays cached.
   */
  protected synchronized void destroyMessageHandler(MessageHandler handler) throws JMSException{
    SubscriptionInfo info = handler.getSubscriptionInfo();
    String key =  handler.getSubscriptionInfo().getId();

    if(log.isDebugEnabled()) log.debug("MessageProxy.unsubscribeMessageHandler: Unsubscribing and removing the message handler. Reference count is 0.");
    //remove handler from subscriber cache
    Object o = _subscriberInfoCache.remove(key);
    if(log.isDebugEnabled())log.debug("MessageProxy.destroyMessageHandler: " + o);
    handler.unsubscribe();
    _fifo.removeMessagesForSubscription(info);
    if(log.isDebugEnabled()) log.debug("MessageProxy.unsubscribeMessageHandler: " + key);
    if(key != null) _msgHandlersCache.remove(key);
  }

  public String getKeyForMessageHandler(MessageHandler handler){
    return handler.getSubscriptionInfo().getId();
  }

  public FIFO getFIFO(){ return _fifo; }


  long prevUpdateTime = -1;

  /**
   * Gets messages occuring later in time than &lt;code&gt;timeStamp&lt;/code&gt;
   * and returns them as an XML document.
   * 
   * @param timeStamp - The time stamp of the last message already received.
   * @param waitMs - The number of milliseconds to delay on an empty FIFO.
   * @param priority - Minimum message priority.
   * @param out - The PrintWriter stream where the XML should be dumped.
   */
  public int getMessagesDocument(long timeStamp, long waitMs, int priority, PrintWriter out){
    ArrayList fifoMessages;
    FIFOMessage fmsg;

    // currIn marks the start of this request and currOut the end of its response; the previous
    // values are kept so getTimeliness can measure the gap between responses.
    prevIn = currIn;
    currIn = System.currentTimeMillis();

    out.print("<"+JMS_MESSAGES_TAG+">");

    // Acknowledged id's are appended for each handler. Save on CPU - don't use Document class.
    StringBuilder ackIdList = new StringBuilder(32);

    // Only the FIFO read is held under the lock; sorting and writing to the stream run unlocked on
    // the returned list.
    synchronized(this){
      if(timeStamp > 0)
        fifoMessages = _fifo.get(timeStamp, waitMs, priority);
      else
        fifoMessages = _fifo.getAll(waitMs, priority);
    }

    // Sorting by handler id makes each handler's messages contiguous, so each handler gets one
    // open and one close tag without building a Document.
    Collections.sort(fifoMessages, new CompareByHandlerId());

    // Empty means no handler element is open yet.
    String currHandlerId = "";
    for(int i=0; i < fifoMessages.size(); ++i){
      fmsg = (FIFOMessage) fifoMessages.get(i);
      if(!currHandlerId.equals(fmsg.getSubscriptionInfo().getHandlerId())){
        if(!currHandlerId.equals("")) out.print("</"+currHandlerId+'>');
        out.print('<'+fmsg.getSubscriptionInfo().getHandlerId()+'>');
        currHandlerId = fmsg.getSubscriptionInfo().getHandlerId();
      }
      fmsg.toXmlString(out);
      //if ack=true, add message id to 'ack' tag, which is crude - saves 'later' on CPU
      if(fmsg.getAck()) {
        // Ids are comma separated, e.g. "12,15"; the ack element is always written, even when
        // empty.
        if(ackIdList.length() > 0) ackIdList.append(',');
        ackIdList.append(fmsg.getId());
        log.warn("ACK: SND: " + fmsg.getSubscriptionInfo().toString() + ": " + fmsg.getId() + ": user="+userName);
      }
    }
    if(!currHandlerId.equals("")) out.print("</"+currHandlerId+'>');

    out.print("<"+ACK_TAG+">");
    out.print(ackIdList.toString());
    out.print("</"+ACK_TAG+">");
    
    out.print("</"+JMS_MESSAGES_TAG+">");

    prevOut = currOut;
    currOut = System.currentTimeMillis();

    return fifoMessages.size();
  }

  public void getTimeliness(long csp, PrintWriter out){
    // No result until one full response has completed and a request has started.
    if(prevOut==0 || currIn==0) return;
    // Gap between the end of the previous response and the start of this request, e.g.
    // prevOut=1000 and currIn=1500 give 500 ms.
    long latency = currIn - prevOut;
    // The failure limit is checked first, so at most one status element is printed, F taking
    // precedence over W.
    if(latency > MessageProxyManager.getInstance().getTimelinessFailureInterval()){
      String u = getUserName();
      out.print("<S>F</S>");
      if(log.isInfoEnabled()){
        StringBuilder buf = new StringBuilder("TimelinessFailure for: ")
          .append(u)
          .append(", prevOut=").append(prevOut)
          .append(", currIn=").append(currIn)
          .append(", Latency=").append(latency)
          .append(", CSP=").append(csp);
        log.info(buf.toString());
      }
    }
    else if(latency > MessageProxyManager.getInstance().getTimelinessWarningInterval()){
      String u = getUserName();
      out.print("<S>W</S>");
      if(log.isInfoEnabled()){
        StringBuilder buf = new StringBuilder("TimelinessWarning for: ")
          .append(u)
          .append(", prevOut=").append(prevOut)
          .append(", currIn=").append(currIn)
          .append(", Latency=").append(latency)
          .append(", CSP=").append(csp);
        log.info(buf.toString());
      }
    }
  }

  /**
   * Gets messages occuring later in time than &lt;code&gt;timeStamp&lt;/code&gt;.
   * 
   * @param timeStamp - The time stamp of the last message already received.
   * @param waitMs - The number of milliseconds to delay on an empty FIFO.
   * @param priority - Minimum message priority.
   */
  public Document getMessagesDocument(long timeStamp, long waitMs, int priority){
    ArrayList fifoMessages;
    FIFOMessage fmsg;
    Document msgDoc;
    String ackIdList = "";

    Document doc = new Document();
    Element root = doc.setRoot(JMS_MESSAGES_TAG);
    Element handlerEl;

    if(timeStamp > 0)
      fifoMessages = _fifo.get(timeStamp, waitMs, priority);
    else
      fifoMessages = _fifo.getAll(waitMs, priority);
    for(int i=0; i < fifoMessages.size(); ++i){
      fmsg = (FIFOMessage) fifoMessages.get(i);

      // Handler elements are looked up per message, so grouping does not depend on FIFO order.
      handlerEl = root.getElement(fmsg.getSubscriptionInfo().getHandlerId());
      msgDoc = fmsg.toXmlDocument();

      //if ack=true, add message id to 'ack' tag
      if(fmsg.getAck()) {
        if(ackIdList.length() > 0) ackIdList += ",";
        ackIdList += fmsg.getId();
      }

      if(handlerEl == null) handlerEl = root.addElement(fmsg.getSubscriptionInfo().getHandlerId());
      if(msgDoc != null) handlerEl.addElement(msgDoc.getRoot());
    }
    // Unlike the stream version, the ack and FIFOSize elements are added only when they are
    // non-empty.
    if(!ackIdList.equals("")) {
      Element ackIdEl = root.addElement(ACK_TAG);
      ackIdEl.setText(ackIdList);
    }
    if(_fifo.size() > 0) root.addElement(FIFO_SIZE_TAG).setInt(_fifo.size());
    return doc;
  }

  public String getSessionId(){
    // The id of the first session seen is kept; later sessions do not replace it.
    if(sessionId==null) sessionId = _session.getId();
    return sessionId;
  }

  public synchronized void setSession(HttpSession session){
    _session = session;
    getSessionId();
    //need to store user name, instead of session id, for logging
    try {
      Object user = session.getAttribute ("user");
      // Without a "user" attribute userName keeps its previous value; errors are logged and not
      // thrown to the caller.
      if(user != null) {
        //'user' is expected to expose a 'fullName' property
        userName = (String)PropertyUtils.getProperty(user, "fullName");
      }
    }
    catch(Exception e) {
      log.error("MessageProxy: error when retrieving user name from http session", e);
    }
  }
  
  /**
   * Gets the user associated with this MessageProxy (for logging purposes)
   */
  public String getUserName() {
    return userName;
  }
  

  public void monitor() {
  }

  /**
   * Adds a monitoring XML snippet to the given root element.
   */
  public void monitor(Element root, int level){
    synchronized(this){
      root.addElement("numHandlers").setInt(_msgHandlersCache.size());
      root.addElement("sessionId").setText(this.getSessionId());
      Element el = root.addElement("MessageHandlerKeys");
      // Levels count down: handler details are added only while the remaining level is above zero,
      // and the FIFO is added outside the lock.
      level--;
      Set keys = _msgHandlersCache.keySet();
      Iterator it = keys.iterator();
      while(it.hasNext()){
        String key = (String) it.next();
        MessageHandler handler = (MessageHandler) _msgHandlersCache.get(key);
        el.addElement("key").setText(key);
        Element msgHandlerEl = el.addElement("MessageHandler");
        if(level > 0) {
          handler.monitor(msgHandlerEl, level);
        }
      }
    }
    if(level <= 0) return;
    Element fifoEl = root.addElement("FIFO");
    _fifo.monitor(fifoEl, level);
  }


  public HttpSession getSession(){
    return _session;
  }

  public synchronized void valueBound(HttpSessionBindingEvent event){
    if(log.isDebugEnabled())log.debug("MessageProxy.valueBound: Session activated!!!!" + event.getSession().toString());
    _session = event.getSession();
  }

  public void valueUnbound(HttpSessionBindingEvent event){
    if(log.isDebugEnabled())log.debug("MessageProxy.valueUnbound: Session passivated!!!!" + event.getSession().toString());
    if(_state == DESTROYED) {
      if(log.isDebugEnabled())log.debug("MessageProxy.valueUnbound: MessageProxy is already destroyed - NOOP - " + this.toString());
      return;
    }
    //unbound/de-activate/passivate event
    MessageProxyManager.getInstance().queueForCleanup(this);
  }

  public synchronized void sessionDidActivate(HttpSessionEvent event){
    _session = event.getSession();
    MessageProxyManager.getInstance().setMessageProxyForSession(_session, this);
    HashMap _infoMap = _subscriberInfoCache;
    // getMessageHandler writes into _subscriberInfoCache, so the saved map is detached and
    // iterated while a fresh one is refilled.
    _subscriberInfoCache = new HashMap();
    Iterator it = _infoMap.values().iterator();
    while(it.hasNext()){
      SubscriptionInfo info = (SubscriptionInfo)it.next();
      HashMap clients = info.getAllClients();
      Iterator itc = clients.values().iterator();
      while(itc.hasNext()){
        SubscriptionInfo.ClientId clientId = (SubscriptionInfo.ClientId)itc.next();
        try{
          // Re-registers every saved client, then re-applies the state it had when saved: the
          // value suspend writes is suspended again, and the value 20 is unsubscribed.
          getMessageHandler(info, clientId._clientId);
          if(clientId._state == MessageHandler.SUSPENDED) suspend(info, clientId._clientId);
          else if(clientId._state == MessageHandler.UNSUBSCRIBED) unsubscribe(info, clientId._clientId);
        }
        catch(JMSException ex){
          log.error("Exception: ", ex);
        }
      }
    }
  }

  public synchronized void sessionWillPassivate(HttpSessionEvent event){
  }

  /**
   * _subscriberInfoCache, _fifo, userName and sessionId are restored here; initTransient then
   * replaces _fifo with a new FIFO, so buffered messages do not survive, and the new FIFO gets the
   * restored userName.
   */
  private void readObject(ObjectInputStream s) throws IOException {
    try{
      s.defaultReadObject();
    }
    catch(IOException ex){
      System.err.println("Error while deserializing MessageHandler.");
      ex.printStackTrace();
      throw ex;
    }
    catch(ClassNotFoundException cnf){
      System.err.println("Error while deserializing MessageHandler.");
      cnf.printStackTrace();
    }
    initTransient();
  }

  public void acknowledgeMessages(ArrayList l) {
    _fifo.acknowledge(l);
  }

  private class CompareByHandlerId implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((FIFOMessage)o1).getSubscriptionInfo().getHandlerId().compareTo(((FIFOMessage)o2).getSubscriptionInfo().getHandlerId());
    }
  }
  
  public Collection getMessageHandlers(){
    // Returns a snapshot copy; changes to the cache after this call are not reflected.
    return new ArrayList(_msgHandlersCache.values());
  }
  
}
