package com.galtaren.crypto;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoFactory is used to create a crypt objects, MBean representations for the Cyrpt configurations and
 * create the required keys for encryption.
 * 
 */
public class CryptoFactory
{
	private static CryptoFactory _instance = new CryptoFactory(); 
	
	private static CryptoMBeanC _mbean = new CryptoMBeanC();
	
	/** Key value for Asymmetric encryption in crypto config file.*/
	public static final String ASYM_ENC_TYPE = "Asymmetric";
	/** Key value for Symmetric encryption in crypto config file.*/ 
	public static final String SYM_ENC_TYPE = "Symmetric";
	
	protected CryptoFactory()
	{		
	}
	
	/**
	 * Obtain the singleton instance for this factory.
	 * 
	 * @return the singleton intance for this factory.
	 */
	public static CryptoFactory getInstance()
	{
		return _instance;
	}
	
	/**
	 * Returns the configured <code>Crypt</code>
	 * @return a symmetric or asymmetric Crypt depending on the configured mode.
	 * @throws Exception if security is not enabled.
	 */
	public Crypt getCrypt()
		throws Exception
	{
		if(_mbean.isSecurityEnabled())
		{
			if(_mbean.isSymmetricMode())
				return new SymmetricCryptC();
			else
				return new CryptC();
		}
		else
		{
			throw new Exception("CryptoFactory: Security is not enabled");
		}
	}
	
	/**
	 * @param type the type of the Crypt required.
	 * One of <code>ASYM_ENC_TYPE</code> or <code>SYM_ENC_TYPE</code>
	 * @return the type of instance requested.
	 * @throws Exception
	 */
	public Crypt getCrypt(String type) 
		throws Exception
	{
		if(type.equalsIgnoreCase(ASYM_ENC_TYPE))
			return new CryptC();
		else
			return new SymmetricCryptC();
	}
	
	/**
	 * @return the bean representing the <code>CryptoMBean</code> 
	 */
	public CryptoMBeanC getMBean()
	{
		return _mbean;
	}
	
	/**
	 * @return the symmetric key to be used in encryption and decryption.
	 * @throws Exception
	 */
	public Key getSymKey()
		throws Exception
	{
		String keyFileName =  _mbean.getSymKey();
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream(keyFileName);
		byte[] key = new byte[_mbean.getSymKeySize()];
		fis.read(key);
		fis.close();		
		return new SecretKeySpec(key, _mbean.getSymAlgorithm());
	}
	
	/**
	 * @return an initialization vector.
	 * @throws Exception
	 */
	public IvParameterSpec getInitVector()
		throws Exception
	{
		String cipherIVFileName =  _mbean.getSymInitVector();
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream(cipherIVFileName);
		byte[] iv = new byte[8];
		fis.read(iv);
		fis.close();
		return new IvParameterSpec(iv);
	}
	
	/**
	 * @return the private key .
	 * @throws Exception
	 */
	protected Key getAsymPrivateKey()
		throws Exception
	{		
		String keystorefileName = _mbean.getAsymPrivateKey();
		char[] passphrase  = _mbean.getAsymPrivateKeyPassword().toCharArray();
		String type = KeyStore.getDefaultType();
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(this.getClass().getClassLoader().getResourceAsStream(keystorefileName), passphrase);		
		return ks.getKey(_mbean.getAsymPrivateKeyAlias(), passphrase);
	}
	
	/**
	 * @return the public key, used in the asymmetric encryption.
	 * @throws Exception
	 */
	protected Key getAsymPublicKey()
		throws Exception
	{
		String fileName =  _mbean.getPublicKey();
		CertificateFactory cf =  CertificateFactory.getInstance("X.509");
		Certificate serverCert = cf.generateCertificate(this.getClass().getClassLoader().getResourceAsStream(fileName) );
		return serverCert.getPublicKey();
	}	
}
