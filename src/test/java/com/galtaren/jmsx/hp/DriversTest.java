/*
 * Builds one suite from six JUnit 3 driver classes and runs it with junit's text runner against an
 * embedded broker. It expects exactly 13 tests, all passing. It then stops the broker and expects
 * the temporary destination driver, run alone, to fail. The finally block stops the broker whether
 * or not an assertion threw first.
 */
package com.galtaren.jmsx.hp;

import com.galtaren.jmsx.EmbeddedBroker;
import com.galtaren.jmsx.hp.test.CompareJMS;
import com.galtaren.jmsx.hp.test.TestHiPerfJMSManager;
import com.galtaren.jmsx.hp.test.TestTemporaryDestination;
import com.galtaren.jmsx.hp.test.TestTemporaryQueueClient;
import com.galtaren.jmsx.test.TestDiscardableValue;
import com.galtaren.jmsx.test.TestMessageDescriptor;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.activemq.broker.BrokerService;

/** The first commit's JUnit 3 drivers, run against a broker as junit's runner runs them. */
public class DriversTest extends TestCase
{
    public void testDriversPass() throws Exception
    {
        BrokerService broker = EmbeddedBroker.start("false");
        try
        {
            TestSuite suite = new TestSuite();
            for (Class c : new Class[] {TestHiPerfJMSManager.class, TestTemporaryDestination.class, TestTemporaryQueueClient.class,
                    CompareJMS.class, TestDiscardableValue.class, TestMessageDescriptor.class})
            {
                suite.addTestSuite(c);
            }
            TestResult result = junit.textui.TestRunner.run(suite);
            // The count is the total of test methods across all six classes, so adding or removing
            // one in any of them changes this number.
            assertEquals(13, result.runCount());
            assertTrue(result.wasSuccessful());

            // with the broker gone, the temporary destination driver fails instead of passing
            broker.stop();
            // A fresh suite of the one class, run after the stop, shows that its tests depend on a
            // live broker.
            assertFalse(junit.textui.TestRunner.run(new TestSuite(TestTemporaryDestination.class)).wasSuccessful());
        }
        finally
        {
            // On the passing path this is the second stop call on the same broker.
            broker.stop();
        }
    }
}
