/*
 * Describes one JMS subscription by handler, destination, broker, topic, queue and selector, and
 * records which client ids share it and each client's subscription state. getId renders the six
 * fields as a comma-separated key=value list with ',', '\\' and '=' escaped, and newInstance
 * parses such a string back into a new object without any clients. Client methods lock the
 * instance and fold null or empty client ids into "undefined". A null broker id is replaced by the
 * JMSManager default broker at construction.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.jmsx.JMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SubscriptionInfo
{

    protected static Log log = LogFactory.getLog(SubscriptionInfo.class);

    String _handlerId;
    String _destination;
    String _brokerId;
    String _topic;
    String _queue;
    String _msgSelector;

    /**
     * Client id string to its ClientId holder, which carries that client's state.
     */
    HashMap _clientIdMap = new HashMap();

    public static final String NULL_CLIENT_ID = "undefined";

    public SubscriptionInfo(String handlerId, String destination, String brokerId, String topic, String queue, String msgSelector)
    {
        _handlerId = handlerId;
        _destination = destination;
        _brokerId = brokerId;
        _topic = topic;
        _queue = queue;
        _msgSelector = msgSelector;
        // Because newInstance constructs with a null broker, this default is applied there too and
        // is replaced only if the parsed string has a b= entry.
        if (_brokerId == null)
        {
            _brokerId = JMSManager.getInstance().getDefaultBrokerId();
        }
    } // SubscriptionInfo

    public String getHandlerId()
    {
        return _handlerId;
    }

    public String getDestination()
    {
        return _destination;
    }

    public String getBrokerId()
    {
        return _brokerId;
    }

    public String getTopic()
    {
        return _topic;
    }

    public String getQueue()
    {
        return _queue;
    }

    public String getMsgSelector()
    {
        return _msgSelector;
    }

    /**
     * A null, empty or case-insensitive "undefined" id is stored under NULL_CLIENT_ID. Adding an
     * id already present keeps its existing entry and state.
     */
    public synchronized void addClient(String clientId)
    {
        if ((clientId == null) || clientId.length() == 0 || clientId.equalsIgnoreCase(NULL_CLIENT_ID))
        {
            clientId = NULL_CLIENT_ID;
        }
        ClientId cid = null;
        if ((_clientIdMap.get(clientId)) != null)
        {
            cid = (ClientId) (_clientIdMap.get(clientId));
        }
        if (cid == null)
        {
            cid = new ClientId(clientId);
            _clientIdMap.put(clientId, cid);
        }
    }

    /**
     * Only null and empty ids are folded here, so an id added as "Undefined" is removed by passing
     * null, "" or "undefined".
     */
    public synchronized void removeClient(String clientId)
    {
        if (clientId == null || clientId.length() == 0)
        {
            clientId = NULL_CLIENT_ID;
        }
        _clientIdMap.remove(clientId);
    }

    public int getNumClients()
    {
        return _clientIdMap.size();
    }

    /**
     * Counts entries whose state equals the given value, under the same lock as the mutators.
     */
    public synchronized int getNumClients(int state)
    {
        Iterator it = _clientIdMap.values().iterator();
        int n = 0;
        while (it.hasNext())
        {
            ClientId clientId = (ClientId) it.next();
            if (clientId._state == state)
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns a new list of client id strings in that state; changes to it do not affect the map.
     */
    public synchronized ArrayList getClients(int state)
    {
        ArrayList clients = new ArrayList();
        Iterator it = _clientIdMap.values().iterator();
        while (it.hasNext())
        {
            ClientId clientId = (ClientId) it.next();
            if (clientId._state == state)
            {
                clients.add(clientId._clientId);
            }
        }
        return clients;
    }


    /**
     * Per-client record: the id plus a state that starts as SUBSCRIBED and is changed by
     * setClientState.
     */
    public class ClientId
    {

        String _clientId;
        int _state = MessageHandler.SUBSCRIBED;

        public ClientId(String clientId)
        {
            if (clientId == null || clientId.length() == 0)
            {
                clientId = NULL_CLIENT_ID;
            }
            _clientId = clientId;
        }
    }

    /**
     * Unknown ids are only logged at debug level. Setting UNSUBSCRIBED removes the entry;
     * removeClient locks the same object, so the nested call re-enters the lock.
     */
    public synchronized void setClientState(String clientId, int state)
    {
        if (clientId == null || clientId.length() == 0)
        {
            clientId = NULL_CLIENT_ID;
        }
        ClientId cid = (ClientId) _clientIdMap.get(clientId);
        if (cid != null)
        {
            cid._state = state;
            if (state == MessageHandler.UNSUBSCRIBED)
            {
                removeClient(clientId);
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("SubscriptionInfo.setClientState: " + clientId + " not found in " + getId() + '.');
            }
        }
    } // setClientState

    /**
     * A null field is rendered as the text "null" by string concatenation, e.g. "h=a, d=null, b=x,
     * ...", which newInstance reads back as null for every field but h.
     */
    public String getId()
    {
        return
                "h=" + escape(_handlerId) +
                        ", d=" + escape(_destination) +
                        ", b=" + escape(_brokerId) +
                        ", t=" + escape(_topic) +
                        ", q=" + escape(_queue) +
                        ", s=" + escape(_msgSelector)
                ;
    } // getId


    private static final int NOOP = 0,
            PARSING_KEY = 1,
            PARSING_VALUE = 2;

    /**
     * Scans the id character by character: NOOP skips spaces before a key, PARSING_KEY collects up
     * to '=', and PARSING_VALUE collects until an unescaped ',', where one backslash makes the
     * next character literal. For example "h=a, d=x\\,y" sets handler a and destination "x,y". The
     * id must hold at least one key, since key is only created once a non-space character is seen.
     */
    public static SubscriptionInfo newInstance(String subscriptionId)
    {
        SubscriptionInfo info = new SubscriptionInfo(null, null, null, null, null, null);

        int state = NOOP;
        StringBuilder key = null;
        StringBuilder value = null;

        int l = subscriptionId.length();
        boolean esc = false;

        for (int i = 0; i < l; i++)
        {
            char ch = subscriptionId.charAt(i);
            switch (state)
            {
                case NOOP:
                    if (ch == ' ')
                    {
                        continue;
                    }
                    // There is no break after this case: the first key character falls through
                    // into PARSING_KEY and is appended there.
                    key = new StringBuilder(8);
                    value = new StringBuilder(8);
                    state = PARSING_KEY;

                case PARSING_KEY:
                    if (ch == '=')
                    {
                        esc = false;
                        state = PARSING_VALUE;
                    }
                    else
                    {
                        key.append(ch);
                    }
                    break;
                case PARSING_VALUE:
                    if (esc)
                    {
                        esc = false;
                        value.append(ch);
                        continue;
                    }
                    // not esc
                    if (ch == '\\')
                    {
                        esc = true;
                    }
                    else if (ch == ',')
                    {
                        _setValue(key, value, info);
                        state = NOOP;
                    }
                    else
                    {
                        value.append(ch);
                    }
                    break;
            }
        }
        // Stores the last pair, which has no trailing comma; after a trailing comma it stores the
        // previous pair again.
        _setValue(key, value, info);
        return info;
    } // newInstance

    /**
     * getId followed by ", id=<client>:<state>" for each client, in the map's iteration order.
     */
    public synchronized String toString()
    {
        String s = getId();
        Iterator it = _clientIdMap.values().iterator();
        StringBuilder buffer = new StringBuilder(32);
        buffer.append(s);
        while (it.hasNext())
        {
            ClientId cid = (ClientId) it.next();
            buffer.append(", id=").append(cid._clientId).append(':').append(cid._state);
        }
        return buffer.toString();
    } // toString

    /**
     * Returns the map itself, so callers see later additions and removals.
     */
    public HashMap getAllClients()
    {
        return _clientIdMap;
    }

    /**
     * Prefixes ',', '\\' and '=' with a backslash so newInstance can tell them from separators;
     * e.g. "a=b" becomes "a\\=b".
     */
    private String escape(String s)
    {
        if (s == null)
        {
            return null;
        }

        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == ',' || ch == '\\' || ch == '=')
            {
                b.append('\\');
            }
            b.append(ch);
        }
        return b.toString();
    } // escape

    /**
     * Only the key's first character selects the field, so "handler=x" acts like "h=x", and an
     * unrecognised letter is ignored. A value of "null" in any case gives null for every field
     * except the handler id, which keeps the raw text.
     */
    private static void _setValue(StringBuilder key, StringBuilder value, SubscriptionInfo info)
    {
        String s = null;
        if (!value.toString().equalsIgnoreCase("null"))
        {
            s = value.toString();
        }
        else
        {
            log.error("Assigning null to:" + key.toString());
        }

        switch (key.charAt(0))
        {
            case 'h':    // handlerId = value
                info._handlerId = value.toString();
                break;
            case 'd':    // destination = value
                info._destination = s;
                break;
            case 'b':    // brokerId = value
                info._brokerId = s;
                break;
            case 't':    // topic = value
                info._topic = s;
                break;
            case 'q':    // queue = value
                info._queue = s;
                break;
            case 's':    // msgSelector = value
                info._msgSelector = s;
                break;
        }

    } // _setValue
} // SubscriptionInfo
