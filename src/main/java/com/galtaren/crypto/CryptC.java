/*
 * Encrypts and decrypts with a key pair held in static fields. The constructor runs init, which
 * registers the configured security provider and loads both keys once. Each call then builds a
 * fresh Cipher from the configured transformation and the key that getKey selects. Input is cut
 * into block-size chunks, each chunk goes through its own doFinal, and the outputs are joined in
 * order. A failed init is logged rather than thrown, so isInit stays false and the next
 * construction tries again.
 */
package com.galtaren.crypto;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.util.StopWatchC;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * CryptC is a concrete class for asymmetric encryption and decryption.
 *
 */
public class CryptC implements Crypt
{
	/**
	 * Shared by every instance; set by loadPrivateKey during the first successful init.
	 */
	private static Key privateKey = null;
	
	private static Key publicKey = null;
	
	/**
	 * Guards init so the provider is added and both keys are loaded only until one run succeeds.
	 */
	private static boolean isInit = false;
	
	private static CryptoMBeanC mbean = CryptoFactory.getInstance().getMBean();
	
	private Log log = LogFactory.getLog(getClass());
	
	public CryptC()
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
		
		if(watch != null) watch.start("CryptC : message encryption");

		// A new Cipher per call, so no cipher state carries over between calls.
		Cipher cipher = Cipher.getInstance(mbean.getAsymTransformation());
		
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		int blockSize = cipher.getBlockSize();
		
		int offset = 0;
		
		int length = 0;
		
		// For a 250-byte message with a block size of 100, the loop runs at offsets 0, 100 and 200
		// with lengths 100, 100 and 50. An empty message skips the loop and returns an empty
		// array.
		for(; offset < byteMessage.length ; offset += blockSize)
		{
			if(byteMessage.length - offset <= blockSize)
				length = byteMessage.length - offset;
			else
				length = blockSize;
			
			// Each chunk is finished separately, so the result is the chunk outputs concatenated,
			// and decrypt splits its input on block-size boundaries in the same way.
			out.write(cipher.doFinal(byteMessage, offset, length));
		}
		
		out.flush();
		
		out.close();

		if(log.isDebugEnabled()) log.debug("CryptC encrypt: encrypted message");
		
		if(watch != null) watch.stopAndLog();

		return out.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.galtaren.crypto.Crypt#encrypt(java.lang.String, byte[])
	 */
	public void encrypt(String message, byte[] output) throws Exception
	{
		StopWatchC watch = null;		
		if(LogFactory.isTimingEnabled(getClass()))
			watch = LogFactory.getStopWatch(getClass());

		if(watch != null) watch.start("CryptC : message encryption");

		Cipher cipher = Cipher.getInstance(mbean.getAsymTransformation());
		
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		
		// Uses the platform default charset, the same one decrypt uses to rebuild the String.
		byte[] byteMessage = message.getBytes();

		int blockSize = cipher.getBlockSize();
				
		int offset = 0;
		
		int length = 0;
		
		// where the next block goes in output
		int outputOffset = 0;
		
		for(; offset < byteMessage.length ; offset += blockSize)
		{
			if(byteMessage.length - offset <= blockSize)
				length = byteMessage.length - offset;
			else 
				length = blockSize;
			
			// doFinal returns the number of bytes it stored, so outputOffset moves past each
			// chunk. The output array must have room for all chunks, or the cipher throws.
			outputOffset += cipher.doFinal(byteMessage, offset, length, output, outputOffset);
		}
	
		if(log.isDebugEnabled()) log.debug("CryptC encrypt: encrypted message");
		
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

		if(watch != null) watch.start("CryptC : message decryption");

		Cipher cipher = Cipher.getInstance(mbean.getAsymTransformation());
		
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		int blockSize = cipher.getBlockSize();
		
		int offset = 0;
		
		int length = 0;
		
		for(; offset < byteMessage.length ; offset += blockSize)
		{
			if(byteMessage.length - offset <= blockSize)
				length = byteMessage.length - offset;
			else
				length = blockSize;
			
			out.write(cipher.doFinal(byteMessage, offset, length));
		}
		
		out.flush();
		
		out.close();

		if(log.isDebugEnabled()) log.debug("CryptC decrypt: decrypted message");
		
		if(watch != null) watch.stopAndLog();

		// Decodes with the platform default charset, matching getBytes in encrypt.
		return new String(out.toByteArray());		
		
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
				// The provider class name comes from configuration and is instantiated
				// reflectively, so it needs a public no-argument constructor.
				Class cls = Class.forName(mbean.getAsymSecurityProvider());
				Security.addProvider((Provider) cls.newInstance());
				loadPrivateKey();
				loadPublicKey();
				isInit = true;
				if(log.isDebugEnabled()) log.debug("CryptC init: Addede Security provider");
			}
		}
		catch(Exception ex)
		{
			// Only logged: isInit stays false, so the next constructor call repeats the provider
			// registration and both key loads.
			log.error("CryptC init: Error in initialization " + ex);
		}
	}
	
	/**
	 * Load the key store and get the private key from the store.
	 * 
	 * @throws Exception
	 */
	protected void loadPrivateKey() 
		throws Exception
	{
		privateKey = CryptoFactory.getInstance().getAsymPrivateKey();
	}
	
	
	/**
	 * Load the public key from the configured certificate.
	 * 
	 * @throws Exception
	 */
	protected void loadPublicKey() 
		throws Exception
	{
		publicKey = CryptoFactory.getInstance().getAsymPublicKey();
	}
	
	/**
	 * Key to be used.
	 * 
	 * @return the public key if the configured key type is "Public", otherwise the private key.
	 */
	protected Key getKey()
	{
		// Any value other than Public, compared case-insensitively, selects the private key.
		// Encrypt and decrypt both use this same choice.
		if(mbean.getAsymKeyType().equalsIgnoreCase("Public"))
			return publicKey;
		else
			return privateKey;		
	}
}
