package com.galtaren.crypto;

/**
 * Crypt is an interface for encryption and decryption.
 *
 */
public interface Crypt
{
	/**
	 * encrypt the text message String.
	 * 
	 * @param message
	 * @return encrypted byte[] of the <code>message</code> String.
	 * @throws Exception
	 */
	public  byte[] encrypt(String message) throws Exception;
	
	/**
	 * encrypt the message in the byte[] array.
	 * 
	 * @param byteMessage
	 * @return encrypted byte[]
	 * @throws Exception
	 */
	public  byte[] encrypt(byte[] byteMessage) throws Exception;
	
	
	/**
	 * Encrypt message and copy it in the ouput buffer.
	 * 
	 * @param message
	 * @param output Copy the encrypted byte[] here.
	 * @throws Exception
	 */
	public  void encrypt(String message, byte[] output) throws Exception;
	
	/**
	 * decrypt the message.
	 * 
	 * @param byteMessage
	 * @return decrypted text String
	 * @throws Exception
	 */
	public  String decrypt(byte[] byteMessage) throws Exception;	
}
