/*
 * Sends object messages to TestTopic in a loop with no pause between sends. Each message carries a
 * new StringBuilder holding "X", and its value and hash code are printed before and after the
 * send.
 */
package com.galtaren.jmsx.test;

import com.galtaren.jmsx.JMSManager;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class BinaryPublisher
 {
    public static void main(String args[])
     {
        runTest();
     }
    
    public static void runTest()
     {
        try
         {
            // Ends only when a JMSException escapes to the outer catch, which prints it and
            // returns.
            while (true)
             {
		StringBuilder buff = new StringBuilder();
		buff.append('X');
          
                ObjectMessage msg = JMSManager.getInstance().createObjectMessage("TestTopic");
                
                System.out.println("PUB: Serializing StringBuilder with value="+buff.toString()+" hashcode= "+buff.hashCode());
                msg.setObject(buff);
                
                JMSManager.getInstance().sendMessage("TestTopic", msg);
                System.out.println("PUB: buff is: "+buff.toString());
                
             }
         }
        catch (JMSException e1)
         {
            e1.printStackTrace();
         }
     }
 }
