/*
 * Runs a console client that obtains the shared MessageProxyManager and gets a proxy for a fixed
 * session id. It registers a BasicHandler subscription on TestTopic and then prints each messages
 * document the proxy returns, without end.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.lang.reflect.Proxy;

import javax.jms.JMSException;
import javax.servlet.http.HttpSession;

public class JavaPoller {

    protected Log log = LogFactory.getLog(getClass());

    MessageProxyManager _msgProxyManager = null;

    public static final String TEST_TOPIC = "TestTopic";

    public JavaPoller() {
    }

    public void startPolling() throws JMSException {
        _msgProxyManager = MessageProxyManager.getInstance();
        // A stand-in for the servlet container's session: only its id is asked for.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getId") ? "JavaPoller" : null);
        // The handler is registered on this proxy before polling, so the documents printed below
        // come from that subscription.
        MessageProxy proxy = _msgProxyManager.getMessageProxy(null, session);
        proxy.getMessageHandler(new SubscriptionInfo("BasicHandler", TEST_TOPIC, null, null, null, null), "JavaPoller");
        // The loop has no exit, so startPolling ends only by throwing.
        while (true) {
            System.out.println(proxy.getMessagesDocument(0, 5000, 0));
        }
    }

    /**
     * startPolling polls until the process is stopped. The status is 0 even if startPolling
     * throws.
     */
    public static void main(String[] args) {

        JavaPoller poller = new JavaPoller();
        try {
            poller.startPolling();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(0);

    }

}
