package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import javax.jms.JMSException;

public class JavaPoller {

    protected Log log = LogFactory.getLog(getClass());

    MessageProxyManager _msgProxyManager = null;

    public static final String TEST_TOPIC = "TestTopic";

    public JavaPoller() {
    }

    public void startPolling() throws JMSException {

    }

    /**
     * startPolling does nothing, so this exits at once. The status is 0 even if startPolling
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
