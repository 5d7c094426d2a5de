/*
 * Registers itself with the JMS manager at construction, either for a named destination or for a
 * topic on a broker. Each incoming message goes into a first-in, first-out list. onMessage appends
 * to the list and wakes waiters, while execute returns the oldest buffered message or blocks until
 * one arrives or the wait ends. Every access to the list happens while holding this object's
 * monitor.
 */
package com.galtaren.test.functor;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class ListenJMSMessage implements MessageListener, Functor {
    protected Log log = LogFactory.getLog(getClass());
    String _destination;
    String _topic;
    String _brokerId;
    String _selector;

    public ListenJMSMessage(String destination, String selector) throws JMSException {

        _destination = destination;
        _selector = selector;

        _setupSubscription();
    }

    public ListenJMSMessage(String topic, String brokerId, String selector) throws JMSException {

        _topic = topic;
        _brokerId = brokerId;
        _selector = selector;

        _setupSubscription();
    }

    protected void finalize() {
        try {
            if (_subscribed)
                this.unsubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so the list and the false flag are
     * already set when the constructors call _setupSubscription.
     */
    ArrayList _messages = new ArrayList();
    boolean _subscribed = false;

    /**
     * Builds a selector on the __GUID__ property that SendJMSMessage sets; for guid abc it yields
     * __GUID__='abc'.
     */
    public static String createSelectorForGuid(String guid) {
        return "__GUID__" + "='" + guid + '\'';
    }

    /**
     * Waits once, with no loop, so after a notify or an interrupt it returns whatever is queued,
     * which may be null.
     */
    public synchronized Message execute() throws JMSException {
        Message msg = _getNextMessage();
        if (msg != null)
            return msg;

        try {
            wait();
        } catch (InterruptedException ignore) {
        }

        return _getNextMessage();
    }

    public synchronized Message execute(long waitMs) throws JMSException {
        Message msg = _getNextMessage();
        if (msg != null)
            return msg;

        try {
            // Returns null if nothing arrived within waitMs; a waitMs of 0 waits with no time
            // limit, as Object.wait defines.
            wait(waitMs);
        } catch (InterruptedException ignore) {
        }

        return _getNextMessage();
    }

    private Message _getNextMessage() {
        if (_messages == null) {
            _messages = new ArrayList();
        }

        if (_messages.size() > 0) {
            // Removing index 0 gives first-in, first-out order.
            return (Message) _messages.remove(0);
        }

        return null;
    }

    public synchronized void onMessage(Message message) {
        if (log.isDebugEnabled()) {
            log.debug("ListenJMSMessage.onMessage: " + message.toString());
        }

        _messages.add(message);
        // Wakes every thread blocked in either execute method.
        this.notifyAll();
    }

    public void unsubscribe() {
        try {
            JMSManager.getInstance().unsubscribe(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is cleared even when unsubscribing threw, since that exception is only printed.
        _subscribed = false;
    }

    private void _setupSubscription() throws JMSException {
        if (_subscribed) {
            return;
        }

        if (_destination != null) {
            if (log.isDebugEnabled()) {
                log.debug("ListenJMSMessage._setupSubscription: " + _destination + ':' + _selector);
            }

            JMSManager.getInstance().setMessageListenerForDestination(_destination, this, _selector);
        } else if (_topic != null) {
            if (log.isDebugEnabled()) {
                log.debug("ListenJMSMessage._setupSubscription: " + _brokerId + ':' + _topic + ':' + _selector);
            }

            JMSManager.getInstance().setMessageListenerForTopic(_brokerId, _topic, this, _selector);
        }

        // Marked subscribed even when both destination and topic are null and no listener was
        // registered.
        _subscribed = true;
    }
}
