/*
 * Wraps a payload delivered for a subscription, together with its key, priority, acknowledgement
 * and trace flags and an absolute expiry time, and renders it as XML, either as text to a
 * PrintWriter or as an electric.xml Document. Both renderers follow the same path. They write the
 * handler id and expiry time and add extra details only when this class's log has debug enabled.
 * They unwrap JMS Text, Map and Object messages into their bodies and copy the message properties
 * into a JMSHeader element, then hand the body to XmlBindingFactory. A SubscriptionInfo must be
 * set before rendering, since both renderers read its handler id.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.Monitorable;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Document;
import electric.xml.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class FIFOMessage implements Monitorable {

    public static final String ROOT_TAG = "JMSMessage";

    public static final String ID_TAG = "id";

    public static final String EXPIRY_TIME_STR_TAG = "expiryTimeStr";

    public static final String EXPIRY_TIME_TAG = "expiryTime";

    public static final String CREATION_TIME_TAG = "creationTime";

    public static final String DATA_TAG = "data";

    public static final String TYPE_TAG = "type";

    public static final String CLASS_TAG = "class";

    public static final String KEY_TAG = "key";

    public static final String HANDLER_ID_TAG = "handlerId";

    public static final String SUBSCRIPTION_ID_TAG = "subscriptionId";

    public static final String JMS_HEADER_TAG = "JMSHeader";

    public static final String SUBSCRIPTION_INFO_TAG = "SubscriptionInfo";

    public static final String TIME_ZONE_TAG = "timeZone";

    public static final String PRIORITY_TAG = "priority";

    public static final int OBJECT_TYPE = 0;

    public static final int XML_TYPE = 1;

    /**
     * Transient, so it is not serialized; readObject recreates it after deserialization.
     */
    protected transient Log log = LogFactory.getLog(getClass());

    protected boolean _ack = false;

    protected int _priority = Message.DEFAULT_PRIORITY;

    protected boolean _trace = false;

    protected String user;

    /**
     * When true, XmlBindingFactory escapes the body; JMS property values in the header are escaped
     * regardless of this flag.
     */
    private boolean escapeMode = true;

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, twelve hours, which fits in the int arithmetic.
     */
    public static final long DEFAULT_EXPIRY_MS = (1000 * 60 * 60 * 12);

    protected Object _data = null;

    /**
     * Selects the toXmlDocument path: only OBJECT_TYPE yields a document, while XML_TYPE and any
     * other value yield null.
     */
    protected int dataType = OBJECT_TYPE;

    /**
     * Set from the clock at construction, so a message built with the no-arg constructor expires
     * twelve hours after creation; only the full constructor assigns another value.
     */
    protected long _expiryTime = System.currentTimeMillis() + DEFAULT_EXPIRY_MS;

    protected String _handlerDesc;

    protected Object _key;

    protected SubscriptionInfo _info;

    /**
     * Stays -1 until setEffectiveTime is called; this class only stores and returns it.
     */
    protected long effectiveTime = -1;

    public static final String CLIENTS_TAG = "Clients";

    public static final String ACK_TAG = "jmsack";

    public static final String VALUE_TAG = "val";

    public static final String TRACE_TAG = "trc";

    public FIFOMessage() {}

    /**
     * expiryTime is an absolute epoch-millisecond time compared with the clock in isExpired, not a
     * duration.
     */
    public FIFOMessage(SubscriptionInfo info, Object key, Object data, long expiryTime,
        boolean ack, int priority) {
        this();
        _info = info;
        _key = key;
        _expiryTime = expiryTime;
        _ack = ack;
        _priority = priority;
        // A null data leaves _data at null.
        if (data != null)
            this._data = data;
    }

    public void setDataType(int type) {
        this.dataType = type;
    }

    public void setEscapeMode(boolean flag) {
        this.escapeMode = flag;
    }

    public boolean isEscapeMode() {
        return this.escapeMode;
    }

    /**
     * Returns the raw payload, which may still be a JMS Message; unwrapping happens only while
     * rendering.
     */
    public Object getData() {
        return this._data;
    }

    public void setAck(boolean ack) {
        _ack = ack;
    }

    public boolean getAck() {
        return _ack;
    }

    /**
     * Strictly earlier: with an expiry of 1000, now = 1000 is not expired and now = 1001 is.
     */
    public boolean isExpired(long now) {
        return this._expiryTime < now;
    }

    public boolean isExpired() {
        return isExpired(new Date().getTime());
    }

    public long getExpiryTime() {
        return this._expiryTime;
    }

    /**
     * A PrintWriter over a StringWriter writes straight through, so the buffer holds the full text
     * without a flush.
     */
    public String toXmlString() {
        StringWriter swri = new StringWriter();
        PrintWriter out = new PrintWriter(swri);
        toXmlString(out);
        return swri.getBuffer().toString();
    }

    public void toXmlString(PrintWriter out) {

        // The id attribute is the hashCode, the same value getId returns.
        out.print("<" + ROOT_TAG + " ");
        out.print(ID_TAG + "=\"");
        out.print(Integer.toString(this.hashCode()));
        out.print("\">");

        out.print("<" + HANDLER_ID_TAG + ">");
        out.print(this._info.getHandlerId());
        out.print("</" + HANDLER_ID_TAG + ">");

        // Records the moment of rendering, not when the message was built, and only when the
        // timing log has debug enabled.
        if (LogFactory.getTimingLog().isDebugEnabled()) {
            try {
                // Built per call because SimpleDateFormat keeps mutable state and is not
                // thread-safe.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS zzz");
                String cd = format.format(new Date());
                out.print("<" + CREATION_TIME_TAG + ">");
                out.print(cd);
                out.print("</" + CREATION_TIME_TAG + ">");
            } catch (Exception e) {

                log.warn("FIFOMessage: error formatting creation time", e);
            }
        }

        // Everything in this block, including the subscription id and client ids, appears only
        // when this class's log has debug enabled.
        if (this.log.isDebugEnabled()) {
            out.print("<" + EXPIRY_TIME_STR_TAG + ">");
            // Human-readable form in the default time zone; the raw milliseconds follow in the
            // expiry time element.
            out.print(new Date(this._expiryTime).toString());
            out.print("</" + EXPIRY_TIME_STR_TAG + ">");

            if (_key != null) {
                out.print("<" + KEY_TAG + ">");
                out.print(_key.toString());
                out.print("</" + KEY_TAG + ">");
            }
            out.print("<" + PRIORITY_TAG + ">");
            out.print(this._priority);
            out.print("</" + PRIORITY_TAG + ">");
            // Unlike toXmlDocument, ack is written only when true, and the trace element carries
            // the hashCode rather than a boolean.
            if (this._ack) {
                out.print("<" + ACK_TAG + ">");
                out.print(this._ack);
                out.print("</" + ACK_TAG + ">");
            }
            if (this.getTrace()) {
                out.print("<" + TRACE_TAG + ">");
                out.print(this.hashCode());
                out.print("</" + TRACE_TAG + ">");
            }

            out.print("<" + SUBSCRIPTION_ID_TAG + ">");
            out.print(this._info.getId());
            out.print("</" + SUBSCRIPTION_ID_TAG + ">");

            out.print("<" + CLIENTS_TAG + ">");
            // Lists only clients in the SUBSCRIBED status; each entry is cast to String.
            ArrayList clients = this._info.getClients(MessageHandler.SUBSCRIBED);
            for (int i = 0; i < clients.size(); i++) {
                String s = (String) clients.get(i);
                out.print("<" + ID_TAG + ">");
                out.print(s);
                out.print("</" + ID_TAG + ">");
            }
            out.print("</" + CLIENTS_TAG + ">");
        }

        out.print("<" + EXPIRY_TIME_TAG + ">");
        out.print(Long.toString(this._expiryTime));
        out.print("</" + EXPIRY_TIME_TAG + ">");

        Object theData = null;
        // Any other Message subtype leaves theData null but still has its properties written.
        if (this._data instanceof Message) {

            try {
                if (this._data instanceof TextMessage)
                    theData = ((TextMessage) this._data).getText();
                else if (this._data instanceof MapMessage) {
                    // Copies the entries into a HashMap so XmlBindingFactory renders the body as
                    // an ordinary Map; the original name order is not kept.
                    MapMessage m = (MapMessage) this._data;
                    Enumeration mapNames = m.getMapNames();
                    HashMap map = new HashMap();
                    while (mapNames.hasMoreElements()) {
                        String name = (String) mapNames.nextElement();
                        Object value = m.getObject(name);
                        map.put(name, value);
                    }
                    theData = map;
                } else if (this._data instanceof ObjectMessage)
                    theData = ((ObjectMessage) this._data).getObject();

                Message m = (Message) this._data;
                Enumeration propertyNames = m.getPropertyNames();
                // Char plus String concatenates here, giving "<JMSHeader>".
                out.print('<' + JMS_HEADER_TAG + '>');
                while (propertyNames.hasMoreElements()) {
                    String key = (String) propertyNames.nextElement();
                    Object value = m.getObjectProperty(key);
                    // Each property name becomes a tag name as it stands, and its value goes into
                    // a val attribute: a property count=3 becomes <count val="3" />, and a null
                    // value gives val="".
                    out.print('<' + key);
                    out.print(" " + VALUE_TAG + "=\""
                        + (value != null ? XmlBindingFactory.escape(value.toString()) : "") + "\" " + "/>");
                }
                out.print("</" + JMS_HEADER_TAG + ">");
            } catch (JMSException e) {
                // The JMSException is logged and rendering goes on with whatever theData holds at
                // that point.
                log.error("Exception: " + e.getMessage(), e);
            }

        } else
            theData = this._data;

        // escapeMode is passed through, so turning it off writes the body text unescaped.
        XmlBindingFactory.toXml(theData, out, escapeMode);

        out.print("</" + ROOT_TAG + ">");
    }

    public Object getKey() {
        return this._key;
    }

    /**
     * Any exception while building is logged and rethrown as a RuntimeException that carries only
     * the message text.
     */
    public Document toXmlDocument() {
        if (this.dataType == OBJECT_TYPE) {
            Document doc = new Document();
            Element root;
            Object theData = null;
            try {
                root = doc.setRoot(ROOT_TAG);

                root.setAttribute(ID_TAG, Integer.toString(this.hashCode()));

                root.addElement(HANDLER_ID_TAG).setText(this._info.getHandlerId());

                if (LogFactory.getTimingLog().isDebugEnabled()) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS zzz");
                        String cd = format.format(new Date());
                        root.addElement(CREATION_TIME_TAG).setText(cd);
                    } catch (Exception e) {

                        log.warn("FIFOMessage: error formatting creation time", e);
                    }

                }

                if (this.log.isDebugEnabled()) {
                    root.addElement(EXPIRY_TIME_STR_TAG).setText(new Date(this._expiryTime).toString());

                    if (_key != null) {
                        root.addElement(KEY_TAG).setText(this._key.toString());
                    }

                    root.addElement(PRIORITY_TAG).setInt(this._priority);
                    // Here ack and trace are always written, as booleans.
                    root.addElement(ACK_TAG).setBoolean(this._ack);
                    root.addElement(TRACE_TAG).setBoolean(this._trace);
                    root.addElement(SUBSCRIPTION_ID_TAG).setText(this._info.getId());
                    Element clientsEl = root.addElement(CLIENTS_TAG);

                    ArrayList clients = this._info.getClients(MessageHandler.SUBSCRIBED);

                    for (int i = 0; i < clients.size(); i++) {
                        String s = (String) clients.get(i);
                        clientsEl.addElement(ID_TAG).setText(s);
                    }
                }
                root.addElement(EXPIRY_TIME_TAG).setText(Long.toString(this._expiryTime));

                // Added for every payload and left empty when the data is not a JMS Message.
                Element jmsHeaderEl = root.addElement(JMS_HEADER_TAG);

                if (this._data instanceof Message) {
                    {
                        if (this._data instanceof TextMessage)
                            theData = ((TextMessage) this._data).getText();
                        else if (this._data instanceof MapMessage) {
                            MapMessage m = (MapMessage) this._data;
                            Enumeration mapNames = m.getMapNames();
                            HashMap map = new HashMap();
                            while (mapNames.hasMoreElements()) {
                                String name = (String) mapNames.nextElement();
                                Object value = m.getObject(name);
                                map.put(name, value);
                            }
                            theData = map;
                        } else if (this._data instanceof ObjectMessage)
                            theData = ((ObjectMessage) this._data).getObject();
                        Message m = (Message) this._data;
                        Enumeration propertyNames = m.getPropertyNames();
                        while (propertyNames.hasMoreElements()) {
                            String key = (String) propertyNames.nextElement();
                            Object value = m.getObjectProperty(key);
                            // Header values are escaped here whatever escapeMode says; only the
                            // body follows that flag.
                            jmsHeaderEl.addElement(key).setAttribute(VALUE_TAG,
                                (value != null ? XmlBindingFactory.escape(value.toString()) : ""));
                        }
                    }
                } else {
                    theData = this._data;
                }

                // A String or Number body goes inside a data element marked type="Text"; any other
                // body is handed to XmlBindingFactory with root as its parent.
                if ((theData instanceof String) || (theData instanceof Number)) {
                    Element dataEl = root.addElement(DATA_TAG);
                    dataEl.setAttribute(TYPE_TAG, "Text");
                    XmlBindingFactory.toXml(theData, dataEl, true, this.escapeMode);
                } else {
                    XmlBindingFactory.toXml(theData, root, true, this.escapeMode);
                }

                return doc;
            } catch (Exception e) {
                log.error("Exception: ", e);
                throw new RuntimeException(e.getMessage());
            }
        } else if (this.dataType == XML_TYPE) {

            // No document is built for XML_TYPE, so monitor adds nothing for such messages.
            return null;

        }

        return null;

    }

    public String getId() {
        return Integer.toString(this.hashCode());
    }

    public void setData(Object data) {
        this._data = data;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return this._info;
    }

    /**
     * Does nothing; monitoring output comes from the two-argument overload.
     */
    public void monitor() {}

    /**
     * level is ignored; the whole rendered root is appended under root, when there is a document.
     */
    public void monitor(Element root, int level) {
        Document doc = toXmlDocument();
        if (doc != null)
            root.addElement(doc.getRoot());
    }

    public void setKey(Object key) {
        this._key = key;
    }

    public int getPriority() {
        return this._priority;
    }

    private class NullFIFOObject implements Serializable {

        public String getNoValue() {
            return "Internal Error - No Value was set on this FIFOMessage.";
        }

    }

    /**
     * An IOException is logged and rethrown. A ClassNotFoundException is only logged, so
     * deserialization continues without it. The transient log is recreated.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        // Recreated before the fields are read, so the logger exists even when defaultReadObject
        // fails.
        log = LogFactory.getLog(getClass());
        try {
            stream.defaultReadObject();
        } catch (IOException e) {
            System.err.println("Error while deserializing MessageHandler.");
            e.printStackTrace();
            throw e;
        } catch (ClassNotFoundException e) {
            System.err.println("Error while deserializing MessageHandler.");
            e.printStackTrace();
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String aUser) {
        this.user = aUser;
    }

    public void setTrace(boolean trace) {
        this._trace = trace;
    }

    public boolean getTrace() {
        return this._trace;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }
}
