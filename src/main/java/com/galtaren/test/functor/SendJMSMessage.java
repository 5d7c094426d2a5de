/*
 * Sends a text or serializable payload through the JMS manager to one target fixed at
 * construction: a destination, else a topic on a broker, else a queue on a broker. Each send tags
 * the message with a fresh ID in the __GUID__ property and returns that ID, so a listener can
 * filter for it with createSelectorForGuid.
 */
package com.galtaren.test.functor;

import com.galtaren.jmsx.IJMSManager;
import com.galtaren.jmsx.JMSManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class SendJMSMessage implements Functor {
    String _destination;
    String _topic;
    String _queue;
    String _brokerId;

    public SendJMSMessage(String destination) {
        _destination = destination;
    }

    /**
     * When both topic and queue are given, execute sends only to the topic, because it checks
     * topic first.
     */
    public SendJMSMessage(String topic, String queue, String brokerId) {
        _topic = topic;
        _queue = queue;
        _brokerId = brokerId;
    }

    public String execute(String textMessage, Map properties) throws JMSException {
        IJMSManager jmsMgr = JMSManager.getInstance();
        String guid = (new NewGUID()).execute();

        // A null property map is treated as empty, so only the ID property gets set.
        if (properties == null) {
            properties = new HashMap();
        }

        if (_destination != null) {
            TextMessage txtMsg = jmsMgr.createTextMessage(_destination);
            txtMsg.setText(textMessage);
            _setJMSHeader(txtMsg, properties, guid);
            jmsMgr.sendMessage(_destination, txtMsg);
        } else if (_topic != null) {
            TextMessage txtMsg = jmsMgr.createTextMessageForTopic(_brokerId, _topic);
            txtMsg.setText(textMessage);
            _setJMSHeader(txtMsg, properties, guid);
            jmsMgr.sendMessageToTopic(_brokerId, _topic, txtMsg);
        } else if (_queue != null) {
            TextMessage txtMsg = jmsMgr.createTextMessageForQueue(_brokerId, _queue);
            txtMsg.setText(textMessage);
            _setJMSHeader(txtMsg, properties, guid);
            jmsMgr.sendMessageToQueue(_brokerId, _queue, txtMsg);
        }

        // If destination, topic and queue are all null, nothing is sent, but a fresh ID is still
        // returned.
        return guid;
    }

    /**
     * Same branching as the text variant, but the payload is wrapped in an ObjectMessage.
     */
    public String execute(Serializable object, Map properties) throws JMSException {
        IJMSManager jmsMgr = JMSManager.getInstance();
        String guid = (new NewGUID()).execute();

        if (properties == null) {
            properties = new HashMap();
        }

        if (_destination != null) {
            ObjectMessage msg = jmsMgr.createObjectMessage(_destination);
            msg.setObject(object);
            _setJMSHeader(msg, properties, guid);
            jmsMgr.sendMessage(_destination, msg);
        } else if (_topic != null) {
            ObjectMessage msg = jmsMgr.createObjectMessageForTopic(_brokerId, _topic);
            msg.setObject(object);
            _setJMSHeader(msg, properties, guid);
            jmsMgr.sendMessageToTopic(_brokerId, _topic, msg);
        } else if (_queue != null) {
            ObjectMessage msg = jmsMgr.createObjectMessageForQueue(_brokerId, _queue);
            msg.setObject(object);
            _setJMSHeader(msg, properties, guid);
            jmsMgr.sendMessageToQueue(_brokerId, _queue, msg);
        }

        return guid;
    }

    private void _setJMSHeader(Message msg, Map properties, String guid) throws JMSException {
        Set keys = properties.keySet();
        Iterator it = keys.iterator();
        String key, value;

        while (it.hasNext()) {
            key = (String) it.next();
            // Every key and value must be a String, because any other type makes this cast throw
            // ClassCastException.
            value = (String) properties.get(key);
            msg.setStringProperty(key, value);
        }

        // Set after the caller's properties, so a caller-supplied __GUID__ entry is overwritten by
        // the generated ID.
        msg.setStringProperty("__GUID__", guid);
    }
}
