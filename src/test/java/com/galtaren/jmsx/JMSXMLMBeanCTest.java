/*
 * Registers three brokers in the static broker cache, two on host h1 and one on h2, all on port
 * 2506, and checks that the brokers similar to A are A itself and B.
 */
package com.galtaren.jmsx;

import com.galtaren.jmsx.xml.JMSXMLBrokerC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

public class JMSXMLMBeanCTest extends TestCase
{
    public void testSimilarBrokersShareTheHostAndPortOfTheTopicFactory()
    {
        JMSMBeanC mbean = JMSMBeanC.getInstance();
        for (String[] b : new String[][] {{"A", "h1"}, {"B", "h1"}, {"C", "h2"}})
        {
            JMSXMLBrokerC broker = new JMSXMLBrokerC();
            broker.setShortName(b[0]);
            broker.setTopicConnectionFactory_initProperty("hostname", b[1]);
            broker.setTopicConnectionFactory_initProperty("port", "2506");
            JMSMBeanC.brokerCache.put(b[0], broker);
        }
        ArrayList<String> similar = mbean.getSimilarBrokerList("A");
        // Sorted because the order of the result is not part of the check.
        Collections.sort(similar);
        assertEquals(Arrays.asList("A", "B"), similar);
    }
}
