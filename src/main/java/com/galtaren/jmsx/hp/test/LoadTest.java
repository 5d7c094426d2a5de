/*
 * Drives load by starting a set number of sender threads that publish the same text to a topic in
 * a loop, sleeping the test thread for a set number of minutes, then setting each thread's stop
 * flag and logging its total time, send count and average. There are four variants: through
 * HiPerfJMSManager; through one static connection shared under a lock on LoadTest.class; through a
 * per-thread connection that also holds a durable subscription; and through a per-thread
 * connection with no lock. main reads the arguments, calls setUp to load the message text from a
 * resource bundle, then runs the variant chosen by the first argument. Counters are read in the
 * same pass that sets the stop flags.
 */
package com.galtaren.jmsx.hp.test;

import com.galtaren.jmsx.JMSMBeanC;
import com.galtaren.jmsx.hp.HiPerfJMSManager;
import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import junit.framework.TestCase;

import progress.message.jclient.TopicConnectionFactory;

/**
 * LoadTest class emulates load by creating a number of threads and sending
 * messages
 */
public class LoadTest extends TestCase
{
    protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Defaults. main always overrides thread count and minutes, and overrides sleep, bundle and
	 * destination only when enough arguments are given.
	 */
	private int _numThreads = 10;
	private int _sizeOfMsg = 512;
	private int _minutes = 2;
	private long _sleepMs = 0;

	private StringBuilder _msg = new StringBuilder();
	/**
	 * Used both as the bundle base name and as the key whose value becomes the message text.
	 */
	private String _rb = "spotoffer";
	private String _dest = "TestTopic";

	/**
	 * The driver
	 *
	 * @param args
	 */
	public static void main(String[] args)
	{
		LoadTest driver = new LoadTest();

		// Arguments are positional; args[0], args[1] and args[2] are read without a length check,
		// so fewer than three arguments throws ArrayIndexOutOfBoundsException.
		System.out.println("Usage (all params mandatory): [-h/-s/-d] [numThreads] [minutes] [sleep ms] [resource bundle] [destination]");
		StringBuilder b = new StringBuilder();
		for (int i=0; i< args.length; i++) b.append( args[i] + ' ');

		System.out.println("You passed: " + b.toString() );

		// A non-numeric count or minute value throws NumberFormatException before any thread
		// starts.
		driver._numThreads = Integer.parseInt( args[1] );
		driver._minutes = Integer.parseInt( args[2] );
		if ( args.length > 3 )
			driver._sleepMs = Long.parseLong( args[3] );
		if ( args.length > 4 ) driver._rb = args[4];
		if ( args.length > 5 ) driver._dest = args[5];
		// the message text comes from the bundle named above
		driver.setUp();

		// "-h" runs the HiPerf test and "-d" the durable one; any other value, "-s" included, runs
		// testMySonic, so testSonic is only reached as a JUnit test.
		if (args[0].equalsIgnoreCase("-h"))
			driver.testHiPerf();
		else if (args[0].equalsIgnoreCase("-d"))
			driver.testDurable();
		else
			driver.testMySonic();

		// Exiting ends any sender thread still alive.
		System.exit(0);
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	public void setUp() {
		_msg = new StringBuilder();
		String msgString = null;
		try {
			// getBundle looks the base name up on the classpath, for example spotoffer.properties
			// for the default name.
			ResourceBundle rb = PropertyResourceBundle.getBundle( _rb );
			msgString = rb.getString( _rb );
		} catch (Exception e) {
			log.error("Error reading file " + _rb + ".properties", e);
		}
		// When the lookup fails, the error is logged and msgString stays null, so this
		// StringBuilder constructor throws NullPointerException.
		_msg = new StringBuilder(msgString);
		System.out.println("msgString is "+_msg.toString());
	}

	/**
	 * Test for Hi Perf JMS Manager
	 */
	public void testHiPerf()
	{
		//start and get jms manager instance
		HiPerfJMSManager.getInstance();

		//create and store the threads
		ArrayList threads = new ArrayList();
		// Each HiPerfSender takes the manager from _getInstance when it is constructed, which is
		// after getInstance above has created it.
		for (int i=0; i< _numThreads; i++) { HiPerfSender s = new HiPerfSender(); threads.add( s ); }

		//start all threads
		Thread thread;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) { thread = (Thread) iterator.next(); thread.start(); }

		//Let them run - test-time
		try { Thread.sleep(1000*60*_minutes); } catch (InterruptedException e) { log.error("Exception: ", e); }

		//Collect stats
		HiPerfSender s;
		// absoluteTotal sums send counts, not times; ten threads with 500 sends each give 5000.
		long absoluteTotal = 0, total, num, average;
		int i = 1;
		//set flags to stop threads
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
			s = (HiPerfSender)iterator.next();
			// stopped is volatile, so the sender's loop sees this write; a send already in
			// progress still finishes, after the counters below have been read.
			s.stopped = true;
			total = s.totalTime;
			num = s.numTests;
			absoluteTotal += num;
			// Integer milliseconds per send; a thread that made no send has num 0, and this long
			// division throws ArithmeticException.
			average = total/num;
            if (log.isInfoEnabled())log.info("--> Thread(HP):" + (i++) + " total=" + total + " num=" + num + " average=" + average);
		}
        if (log.isInfoEnabled()) log.info("LoadTest.testHiPerf: HiPerf JMSMgrTest absolute total =" + absoluteTotal);

		//get rid of threads
		threads.clear();

		// Errors while stopping the manager are ignored so the test method still returns normally.
		try { HiPerfJMSManager.stopInstance(); } catch (Exception e1) { }
	}

	/**
	 * test for Vanilla Sonic
	 */
	public void testSonic()
	{
		//create and store the threads
		ArrayList threads = new ArrayList();
		SonicSender s;
		// Every constructor calls setConn, but only the first call that finds connect null creates
		// the shared connection.
		for (int i=0; i< _numThreads; i++) { s = new SonicSender(); threads.add( s ); }

		//start all threads
		Thread thread;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) { thread = (Thread) iterator.next(); thread.start(); }

		//Let them run - test-time
		try { Thread.sleep(1000*60*_minutes); } catch (InterruptedException e) { log.error("Exception: ", e); }

		//Collect stats
		long absoluteTotal = 0, total, num, average;
		int i = 1;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
			s = (SonicSender)iterator.next();
			s.stopped = true;
			total = s.totalTime;
			num = s.numTests;
			absoluteTotal += num;
			average = total/num;
            if (log.isInfoEnabled())log.info("--> Thread(SON):" + (i++) + " total=" + total + " num=" + num + " average=" + average);
		}
        if (log.isInfoEnabled()) log.info("LoadTest.testHiPerf: SonicTest absolute total =" + absoluteTotal);

		//get rid of threads
		threads.clear();
	}
	/**
	 * test for Sonic with a durable subscriber
	 */
	public void testDurable()
	{
		//create and store the threads
		ArrayList threads = new ArrayList();
		DurableSender s;
		// Unlike the other senders, DurableSender builds its connection inside run, on its own
		// thread.
		for (int i=0; i< _numThreads; i++) { s = new DurableSender(); threads.add( s ); }

		//start all threads
		Thread thread;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) { thread = (Thread) iterator.next(); thread.start(); }

		//Let them run - test-time
		try { Thread.sleep(1000*60*_minutes); } catch (InterruptedException e) { log.error("Exception: ", e); }

		//Collect stats
		long absoluteTotal = 0, total, num, average;
		int i = 1;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
			s = (DurableSender)iterator.next();
			s.stopped = true;
			total = s.totalTime;
			num = s.numTests;
			absoluteTotal += num;
			average = total/num;
            if (log.isInfoEnabled())log.info("--> Thread(DUR):" + (i++) + " total=" + total + " num=" + num + " average=" + average);
		}
        if (log.isInfoEnabled())log.info("LoadTest.testDurable: absolute total =" + absoluteTotal);

		//get rid of threads
		threads.clear();
	}

	/**
	 * test for idc Sonic
	 */
	public void testMySonic()
	{
		//create and store the threads
		ArrayList threads = new ArrayList();
		MySonicSender s;
		for (int i=0; i< _numThreads; i++) { s = new MySonicSender(); threads.add( s ); }

		//start all threads
		Thread thread;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) { thread = (Thread) iterator.next(); thread.start(); }

		//Let them run - test-time
		try { Thread.sleep(1000*60*_minutes); } catch (InterruptedException e) { log.error("Exception: ", e); }

		//Collect stats
		long absoluteTotal = 0, total, num, average;
		int i = 1;
		for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
			s = (MySonicSender)iterator.next();
			s.stopped = true;
			total = s.totalTime;
			num = s.numTests;
			absoluteTotal += num;
			average = total/num;
            if (log.isInfoEnabled())log.info("--> Thread(IDC_SON):" + (i++) + " total=" + total + " num=" + num + " average=" + average);
		}
        if (log.isInfoEnabled())log.info("LoadTest.testHiPerf: SonicTest absolute total =" + absoluteTotal);

		//get rid of threads
		threads.clear();
	}

	/**
	 * The URL of the configured default broker: the setting jms.broker.url of JMSMBean.xml.
	 */
	static String brokerURL()
	{
		// Reads the "brokerURL" property of the default broker from the JMSMBeanC singleton each
		// time it is called.
		return JMSMBeanC.getInstance().getDefaultBroker().getBeanProperty("brokerURL");
	}

	private class HiPerfSender extends Thread
	{
		/**
		 * Set once at construction and used for every send of this thread.
		 */
		HiPerfJMSManager _jmsMgr = HiPerfJMSManager._getInstance();
		long totalTime = 0;
		long numTests = 0;
		volatile boolean stopped = false;

		public void run()
		{
			while (!stopped)
			{
				// A JMSException from a send is dropped and the loop goes on; that send is not
				// counted because the counters are updated after sendMessage returns. The pause
				// happens only for a positive _sleepMs, and an interrupt during it is ignored.
				try { _send(); if (_sleepMs > 0) try { Thread.sleep(_sleepMs); } catch (InterruptedException e) {} } catch (JMSException e) {;}
			}
		}
		private void _send() throws JMSException
		{
            // The clock starts before the property map is built, so the timing includes that work.
            long start = System.currentTimeMillis();
			HashMap properties = new HashMap();
			properties.put("Key1", "Value1");
			properties.put("Key2", "Value2");
			properties.put("Key3", "Value3");
			properties.put("Key4", "Value4");
			// Sends to the configured destination with the four properties; the three -1 values
			// are passed as given.
			_jmsMgr.sendMessage( _dest, _msg.toString(), properties, -1, -1, -1L);
            long end = System.currentTimeMillis();
            // Only this thread writes these counters; the test thread reads them after setting
            // stopped.
            totalTime += (end-start); numTests += 1;
		}
	}

	/**
	 * Static fields shared by every SonicSender: all of those threads publish through one
	 * connection, session and publisher, one send at a time, as a JMS session takes one thread.
	 */
	private static TopicConnection connect = null;
	private static TopicSession pubSession = null;
	private static TopicPublisher publisher = null;
	private static Topic topic = null;

	private class SonicSender extends Thread
	{
		long totalTime = 0;
		long numTests = 0;
		volatile boolean stopped = false;

		public SonicSender()
		{
			setConn();
		}

		public void run()
		{
			while (!stopped)
			{
                try {
                	// The lock is the class object, so it is shared by every LoadTest instance
                	// too; the four null arguments are not read by sendSpotOffer2.
                	synchronized (LoadTest.class) { sendSpotOffer2(null, null, null, null); }
				} catch (Exception e) {
                    log.error("Exception: ", e);
				}
			}
		}

		private void setConn()
		{
			// If an earlier attempt failed before createTopicConnection returned, connect is still
			// null and this constructor tries again.
			if ( connect != null ) { return; }
			try
			{
				String broker = brokerURL();
				String username = "YOUR_USERNAME";
				String password = username;
				// Publishes to this fixed topic, not to _dest.
				String topicName = "integral.testing.TestTopic";

				TopicConnectionFactory factory = new TopicConnectionFactory();
       			factory.setBrokerURL( broker );
       			factory.setDefaultUser( "YOUR_USERNAME" );
       			factory.setDefaultPassword( "YOUR_PASSWORD" );

				connect = factory.createTopicConnection();
				// A non-transacted session with automatic acknowledgement.
				pubSession = connect.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
				topic = pubSession.createTopic( topicName );
				publisher = pubSession.createPublisher( topic );
				connect.start();

			} catch (Exception e) {
                log.error("Exception when creating a connection", e);
			}
		}

		public void sendSpotOffer2( String baseCcy, String termCcy, String pricingSource, String xml)
		{
			try
			{
				// The timed span covers message creation, the text, the four properties and the
				// publish.
				long start = System.currentTimeMillis();

				TextMessage msg = pubSession.createTextMessage();

				String gfiNetMsgType = "SpotOffer";

				msg.setText(_msg.toString());
				msg.setStringProperty("Key1", "Value1");
				msg.setStringProperty("Key2", "Value2");
				msg.setStringProperty("Key3", "Value3");
				msg.setStringProperty("Key4", "Value4");

				//DeliveryMode=2; Priority=4; Expiration=0
				publisher.publish(msg);

				long stop = System.currentTimeMillis();
                // These updates happen under the class lock, since run only calls this method
                // while holding it.
                totalTime += (stop-start); numTests += 1;

			} catch (Exception e) {
                // A failed send is logged and not counted, and the run loop calls again at once.
                log.error("sendSpotOffer- NOT using jmsmanager",e);
			}
		}
	}

	/**
	 * Publishes in a loop and, as its own MessageListener, prints each message its durable
	 * subscription receives.
	 */
	private class DurableSender extends Thread implements MessageListener
	{
		volatile boolean stopped = false;

		/**
		  * onMessage() is the TopicSubscriber's MessageListener method. It prints
		  * the text message to the screen.
		  *
		  */

		public void onMessage(Message message)
		{
			 // Only text messages are expected; any other type makes the cast throw
			 // ClassCastException inside the listener.
			 TextMessage txtMsg = (TextMessage) message;
			 try {
				System.out.println("onMessage: " + txtMsg.getText() );
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		private TopicConnection connection = null;
		/**
		 * This field hides the static LoadTest.pubSession of the same name inside this class.
		 */
		private TopicSession pubSession = null;
		private TopicSession subSession = null;
		public void _run( String broker, String username, String password )
		{
			TopicPublisher	 publisher = null;
			TopicSubscriber  subscriber = null;
			Topic  topic = null;

			/*
			 * Create a Connection.
			 */
			try {
				// The broker URL goes to the factory constructor, and the credentials go to
				// createTopicConnection.
				javax.jms.TopicConnectionFactory factory = new progress.message.jclient.TopicConnectionFactory( broker );
				connection = factory.createTopicConnection( username, password );
				// JMS requires the client ID to be set before the connection is otherwise used.
				// The durable subscription is identified by this ID together with the name
				// "SampleSubscription"; each thread has its own ID, as the broker takes an ID once.
				connection.setClientID("test_durable_client" + getId());
				// Separate sessions for publishing and receiving: the subscriber's session
				// delivers to onMessage on a provider thread, while this thread publishes on the
				// other session.
				pubSession = connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE);
				subSession = connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE);

			} catch (javax.jms.JMSException jmse) {
				System.err.println("Error: Cannot connect to Broker - " + broker);
				jmse.printStackTrace();
				// A connect failure exits the whole JVM, ending every other sender as well.
				System.exit(1);
			}

			/*
			 * Create a Publisher and a durable Subscriber for the topic.
			 * Register a MessageListener with the Subscriber.
			 */
			try
			{
				topic = pubSession.createTopic("integral.testing.TestTopic");
				// The durable subscription is keyed by this name together with the client ID set
				// above.
				subscriber = subSession.createDurableSubscriber(topic, "SampleSubscription");
				// The listener is registered before start, so every delivery goes to onMessage.
				subscriber.setMessageListener( this );
				publisher = pubSession.createPublisher(topic);

				/*
				* Call connection.start so that broker begins delivering messages.
				*/
				connection.start();
			} catch ( javax.jms.JMSException jmse) {
				System.out.println("Error: connection not started.");
				jmse.printStackTrace();
				System.exit(1);
			}

			/*
 			* Publish a fixed text message until stopped.
 			*/
			System.out.println("Enter text to send as message and press enter.");
			BufferedReader stdin = new BufferedReader( new InputStreamReader(System.in));

			// This loop never sleeps, so _sleepMs has no effect on this sender.
			while (!stopped) {
				String line = _msg.toString();

				TextMessage msg;
				long start = System.currentTimeMillis();
				try
				{

					msg = pubSession.createTextMessage();
					// The fixed text above is sent; the bundle text is not used here.
					msg.setText("Hello world from Durable publisher.");

					// Persistent delivery, priority 4 and a time-to-live of 2000 ms.
					publisher.publish( msg, DeliveryMode.PERSISTENT, 4, 2000L );
				} catch (JMSException jmse) { System.err.println("Error publishing message:" + jmse.getMessage()); }

				long stop = System.currentTimeMillis();
                // Counted even when publish threw, because the catch above falls through to this
                // line.
                totalTime += (stop-start); numTests += 1;

			}
		}

		long totalTime = 0;
		long numTests = 0;
		public void run()
		{
			// The broker URL is read on the sender thread when the thread starts.
			_run( brokerURL(), "YOUR_USERNAME", "YOUR_PASSWORD" );
		}
	}

	/**
	 * Each thread owns its connection, session and publisher, so sends run in parallel without a
	 * lock.
	 */
	private class MySonicSender extends Thread
	{
		long totalTime = 0;
		long numTests = 0;
		volatile boolean stopped = false;

		private TopicConnection _connect = null;
		private TopicSession _pubSession = null;
		private TopicPublisher _publisher = null;
		private Topic _topic = null;

		public MySonicSender()
		{
			// The connection is opened on the thread running testMySonic, before start, so the
			// open time is not counted in totalTime.
			setConn();
		}

		public void run()
		{
			while (!stopped)
			{
                try {
                	sendSpotOffer2(null, null, null, null);
				} catch (Exception e) { log.error("Exception: ", e); }
			}

			// After the loop ends, the publisher, session and connection are closed in that order;
			// close errors are ignored.
			try {
				_publisher.close();
				_pubSession.close();
				_connect.close();
			} catch (JMSException e) { ; }

		}

		private void setConn()
		{
			try
			{
				String broker = brokerURL();
				String username = "YOUR_USERNAME";
				String password = username;
				String topicName = "integral.testing.TestTopic";

				TopicConnectionFactory factory = new TopicConnectionFactory();
       			factory.setBrokerURL( broker );
       			factory.setDefaultUser( "YOUR_USERNAME" );
       			factory.setDefaultPassword( "YOUR_PASSWORD" );

				_connect = factory.createTopicConnection();
				_pubSession = _connect.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
				_topic = _pubSession.createTopic( topicName );
				_publisher = _pubSession.createPublisher( _topic );
				// start is called after the publisher exists.
				_connect.start();

			} catch (Exception e) { log.error("Exception when creating a connection", e); }
		}

		public void sendSpotOffer2( String baseCcy, String termCcy, String pricingSource, String xml)
		{
			try
			{
				// The timed span matches SonicSender's, but here there is no lock. Exceptions are
				// logged and not counted, and run then calls again.
				long start = System.currentTimeMillis();

				TextMessage msg = _pubSession.createTextMessage();

				String gfiNetMsgType = "SpotOffer";

				msg.setText(_msg.toString());
				msg.setStringProperty("Key1", "Value1");
				msg.setStringProperty("Key2", "Value2");
				msg.setStringProperty("Key3", "Value3");
				msg.setStringProperty("Key4", "Value4");

				//DeliveryMode=2; Priority=4; Expiration=0
				_publisher.publish(msg);

				long stop = System.currentTimeMillis();
                totalTime += (stop-start); numTests += 1;

			} catch (Exception e) { log.error("sendSpotOffer- NOT using jmsmanager",e); }
		}
	}
}
