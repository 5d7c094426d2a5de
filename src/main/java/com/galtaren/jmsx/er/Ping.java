/*
 * Command-line round-trip tester: it registers itself as the listener on a destination, sends
 * count text messages stamped with their send time, and prints each message's latency as it comes
 * back. Statistics are printed and the process exits when count replies have arrived or when the
 * watchdog thread's timeout runs out, whichever comes first. The counters are shared between the
 * sending main thread and the listener callback.
 */
package com.galtaren.jmsx.er;

import com.galtaren.jmsx.hp.HiPerfJMSManager;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class Ping implements MessageListener, Runnable {
   String destination = null;
   int count = 5;
   int size = 256;
   long delay = 1000;
   long timeout = 30000;
   long ttl = 1000;
   int messagesSent = 0;
   int messagesRcvd = 0;
   long totalTime = 0;
   /**
    * The watchdog that runs run(). It is created with the object but started only after the
    * listener is registered and the ignored message has been sent.
    */
   Thread myThread = new Thread(this);
   boolean exit = false;

   public void onMessage(Message message) {
      try {
         String ignore = message.getStringProperty("ignore");
         if (ignore != null && ignore.equals("true")) {
            return;
         }
         
         String pingTimeStr = null;
         pingTimeStr = message.getStringProperty("pingTime");
         
         
         long pingTime = new Long(pingTimeStr).longValue();
         long now = System.currentTimeMillis();
         // For example, a message stamped 1000 and received at 1042 gives a round trip of 42 ms.
         long diff = now-pingTime;

         System.out.println("Ping from " + destination + " time="+diff+" bytes=" + ((TextMessage)message).getText().length());
         
         messagesRcvd++;
         totalTime += diff;
         
         // A received count equal to the requested count ends the run at once, without waiting for
         // the watchdog.
         if ( messagesRcvd == count) {
            printStatistics();
            System.exit(0);
         }
      } catch (JMSException e) {
         e.printStackTrace();
         System.exit(-1);
      }
   }

   void printStatistics() {
      // This flag lets the statistics print at most once, whether the listener or the watchdog
      // gets there first.
      if (exit) return;
      exit = true;
      System.out.println("");
      System.out.println("Ping statistics for " + destination);
      System.out.println("Messages: sent = " + messagesSent
            +", Received = " + messagesRcvd
            +", Lost=" + (messagesSent==0?0:((messagesSent-messagesRcvd)*100/messagesSent))+'%');
      // Integer average, for example a total of 130 ms over 3 replies prints 43.
      System.out.println("Approximate average round trip in milli-seconds: " + (messagesRcvd==0?0:(totalTime/messagesRcvd)));
   }

   public void run() {
      // A timeout of -1 turns the watchdog off, so the run ends only once every reply has arrived.
      if (timeout == -1) return;

      try {
         // After the timeout, statistics are printed and the process exits whether or not replies
         // are still outstanding.
         Thread.sleep(timeout);
      } catch (InterruptedException e) {
      }
      printStatistics();
      System.exit(0);
   }

   public static void main(String args[]) {
      StringBuilder buff = new StringBuilder(16);

      Ping ping = new Ping();

      if (args.length<=0) {
         System.err.println("Usage is: Ping [-n count] [-l size] [-d delay] [-w timeout] [-i TTL] ping_destination");
         System.err.println("-n count \t Number of messages to send. (default=5)");
         System.err.println("-l size \t Send message size. (default=256)");
         System.err.println("-d delay \t Delay in ms between messages. (default=1000ms)");
         System.err.println("-w timeout \t Timeout in ms to wait for reply to the last message. (default=30000ms)");
         System.err.println("-i TTL  \t Time to Live in ms. (default=1000ms)");
         System.exit(-1);
      }

      // Stops before the last argument, so the destination is never read as an option. Each option
      // takes the next token through ++i, and unknown tokens are skipped.
      for (int i=0; i<args.length-1; i++) {
         if (args[i].equals("-n")) {
            ping.count = Integer.parseInt(args[++i]);
         }
         else
            if (args[i].equals("-l")) {
               ping.size = Integer.parseInt(args[++i]);
            }
            else
               if (args[i].equals("-d")) {
                  ping.delay = Long.parseLong(args[++i]);
               }
               else
                  if (args[i].equals("-w")) {
                     ping.timeout = Long.parseLong(args[++i]);
                  }
                  else
                     if (args[i].equals("-i")) {
                        ping.ttl = Long.parseLong(args[++i]);
                     }
      }

      // The payload is size 'X' characters, and this is the byte count that onMessage reports.
      for (int i=0; i<ping.size; i++)
         buff.append('X');

      ping.destination = args[args.length-1];

      System.out.println("count=" + ping.count
            +", size=" + ping.size
            +", delay=" + ping.delay
            +", timeout=" + ping.timeout
            +", ttl=" + ping.ttl
            +", destination=" + ping.destination);

      HiPerfJMSManager jmsMgr = (HiPerfJMSManager) HiPerfJMSManager.getInstance();
      HashMap<String,String> properties = new HashMap<String,String>();
      HashMap<String,String> ignoreProperties = new HashMap<String,String>();
      ignoreProperties.put("ignore", "true");
      String msg = buff.toString();
      try {
         // an initial message marked "ignore" is skipped by onMessage
         jmsMgr.setMessageListenerForDestination(ping.destination, ping, null);
         jmsMgr.sendMessage(ping.destination, msg, ignoreProperties, -1, -1, -1);

         ping.myThread.start();

         // start sending the ping messages.
         for (int i=0; i<ping.count; i++) {
            // The same map is reused, so count and pingTime are overwritten for each message.
            properties.put("count", Integer.toString(i+1));
            properties.put("pingTime", Long.toString(System.currentTimeMillis()));
            // Counted before sending, since the reply may arrive before the send returns.
            ping.messagesSent++;
            jmsMgr.sendMessage(ping.destination, msg, properties, -1, -1, ping.ttl);
            // There is no delay after the last message, so the wait for its reply is bounded only
            // by the timeout.
            if (i+1!=ping.count)
               Thread.sleep(ping.delay);
         }
      }
      catch (Exception e) {
         // After a failure main just returns. If the watchdog was started, it still prints the
         // statistics and exits when its timeout ends.
         e.printStackTrace();
      }
   }
}
