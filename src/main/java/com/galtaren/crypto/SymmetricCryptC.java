/*
 * Symmetric counterpart of the key-pair crypt. The constructor runs init, which registers the
 * configured provider and loads the secret key and IV into static fields. Each call then builds a
 * fresh Cipher from the configured transformation with that key and IV, and processes the whole
 * message in a single doFinal. Text is converted to bytes and back with the platform default
 * charset. Init errors are only logged, and isInit stays false so a later construction retries.
 */
package com.galtaren.crypto;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.StopWatchC;

import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * SymmetricCryptC is a concrete class for symmetric encryption and decryption.
 * 
 */
public class SymmetricCryptC implements Crypt
{	
	/**
	 * Static, so every instance uses the key and IV from the first successful init.
	 */
	private static Key key = null;
	
	private static boolean isInit = false;
	
	private static CryptoMBeanC mbean = CryptoFactory.getInstance().getMBean();
	
	private Log log = LogFactory.getLog(getClass());
	
	private static IvParameterSpec initVector = null;
	
	public SymmetricCryptC()
	{
		init();
	}
	

	/* (non-Javadoc)
	 * @see com.galtaren.crypto.Crypt#encrypt(java.lang.String)
	 */
	public byte[] encrypt(String message) throws Exception
	{
		return encrypt(message.getBytes());
	}
	
	/* (non-Javadoc)
	 * @see com.galtaren.crypto.Crypt#encrypt(byte[])
	 */
	public byte[] encrypt(byte[] byteMessage) throws Exception
	{
		StopWatchC watch = null;
		if(LogFactory.isTimingEnabled(getClass()))
			watch = LogFactory.getStopWatch(getClass());
		
		if(watch != null) watch.start("SymmetricCryptC : message encryption");

		Cipher cipher = Cipher.getInstance(mbean.getSymTransformation());
		
				// Decryption succeeds only with the same key and IV that encrypted the data, and
				// both are taken from the shared static fields.
				cipher.init(Cipher.ENCRYPT_MODE, getKey(), initVector);			
		byte[] result = cipher.doFinal(byteMessage);
		
		if(log.isDebugEnabled()) log.debug("SymmetricCryptC encrypt: encrypted message");
		
		if(watch != null) watch.stopAndLog();

		return result;
	}

	/* (non-Javadoc)
	 * @see com.galtaren.crypto.Crypt#encrypt(java.lang.String, byte[])
	 */
	public void encrypt(String message, byte[] output) throws Exception
	{
		StopWatchC watch = null;		
		if(LogFactory.isTimingEnabled(getClass()))
			watch = LogFactory.getStopWatch(getClass());

		if(watch != null) watch.start("SymmetricCryptC : message encryption");

		Cipher cipher = Cipher.getInstance(mbean.getSymTransformation());
		
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), initVector);
		
		byte[] byteMessage = message.getBytes();

		// The caller's array must hold at least result.length bytes, or arraycopy throws; with a
		// null output, the encrypted bytes are dropped.
		byte[] result = cipher.doFinal(byteMessage);
		
		// Copy the encrypted bytes into the caller's buffer.
		if(output != null)
			System.arraycopy(result, 0, output, 0, result.length);
	
		if(log.isDebugEnabled()) log.debug("SymmetricCryptC encrypt: encrypted message");
		
		if(watch != null) watch.stopAndLog();
	}

	/* (non-Javadoc)
	 * @see com.galtaren.crypto.Crypt#decrypt(byte[])
	 */
	public String decrypt(byte[] byteMessage) throws Exception
	{
		StopWatchC watch = null;		
		if(LogFactory.isTimingEnabled(getClass()))
			watch = LogFactory.getStopWatch(getClass());

		if(watch != null) watch.start("SymmetricCryptC : message decryption");

		Cipher cipher = Cipher.getInstance(mbean.getSymTransformation());
		
		cipher.init(Cipher.DECRYPT_MODE, getKey(), initVector);
		
		byte[] result = cipher.doFinal(byteMessage);

		if(log.isDebugEnabled()) log.debug("SymmetricCryptC decrypt: decrypted message");
		
		if(watch != null) watch.stopAndLog();

		// Decodes with the platform default charset, matching getBytes on the encrypt side.
		return new String(result);		
		
	}
	
	/**
	 * Initializes the Cryptography variables.
	 * 
	 */
	protected void init()
	{
		try
		{
			if(!isInit)
			{
				// The provider class name is configured; it is instantiated reflectively and added
				// to the JVM-wide provider list.
				Class cls = Class.forName(mbean.getSymSecurityProvider());
				Security.addProvider((Provider) cls.newInstance());
				// The key is loaded before the IV. If either load throws, isInit is not set and
				// both loads run again on the next construction.
				loadKey();				
				loadIV();
				isInit = true;
				if(log.isDebugEnabled()) log.debug("SymmetricCryptC init: Addede Security provider");
			}
		}
		catch(Exception ex)
		{
			log.error("SymmetricCryptC init: Error in initialization " + ex);
		}
	}
	
	/**
	 * Load the symmetric key.
	 * 
	 * @throws Exception
	 */
	protected void loadKey()
		throws Exception
	{
		key = CryptoFactory.getInstance().getSymKey();
	}
	
	/**
	 * Load the IV.
	 * 
	 * @throws Exception
	 */
	protected void loadIV()
		throws Exception
	{		
		initVector =  CryptoFactory.getInstance().getInitVector();
	}
	
	/**
	 * Key to be used.
	 * 
	 * @return the symmetric key.
	 */
	protected Key getKey()
	{
		return key;
	}
	
	/**
	 * Decrypts the given bytes with the shared key and IV and prints the text to standard output.
	 */
	private void checkByDecrypting(byte[] byteMessage) throws Exception
	{
		System.out.println(decrypt(byteMessage));
		
	}
}
