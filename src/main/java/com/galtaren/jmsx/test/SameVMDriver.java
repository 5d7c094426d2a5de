/*
 * Runs the listener test and then the publisher test on separate threads in one JVM, giving the
 * listeners a two second head start, and idles the main thread forever.
 */
package com.galtaren.jmsx.test;

public class SameVMDriver
 {
	public static void main(String[] args)
	 {
		new Thread()
		 {
			public void run()
			 {
				BinaryListener.runTest();
			 }
		 }.start();

		try
		{
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
		}

		new Thread()
		 {
			public void run()
			 {
				BinaryPublisher.runTest();
			 }
		 }.start();
		
		while (true)
		 {
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
		 }
	 }
 }
