package com.galtaren.crypto;

import com.galtaren.system.configuration.IdcXMLMBean;

import electric.xml.XPath;

/**
 * The CryptoMBeanC extends the IdcXMLMBean for demarshalling the XML configuration parameters. These
 * parameters are used by the CryptoFactory for creating Crypt instances.
 *
 */
public class CryptoMBeanC extends IdcXMLMBean
{	
	/** XPath location of the security enabled parameter. */
	public static final String IDC_SECURITY_ENABLED 					= "/CryptoConfiguration/Security/Enabled";
	/** XPath location of the security mode parameter. */
	public static final String IDC_SECURITY_MODE						= "/CryptoConfiguration/Security/Mode";
	/** XPath location of the asymmetric encryption provider parameter. */
	public static final String IDC_SECURITY_ASYM_PROVIDER 				= "/CryptoConfiguration/Security/Asymmetric/Provider";
	/** XPath location of the asymmetric encryption private key parameter. */
	public static final String IDC_SECURITY_ASYM_PRIVATE_KEY 			= "/CryptoConfiguration/Security/Asymmetric/PrivateKey";
	/** XPath location of the asymmetric encryption private key password parameter. */
	public static final String IDC_SECURITY_ASYM_PRIVATE_KEY_PASSWORD 	= "/CryptoConfiguration/Security/Asymmetric/PrivateKeyPassword";
	/** XPath location of the asymmetric encryption private key alias parameter. */
	public static final String IDC_SECURITY_ASYM_PRIVATE_KEY_ALIAS 		= "/CryptoConfiguration/Security/Asymmetric/PrivateKeyAlias";
	/** XPath location of the asymmetric encryption transformation parameter. */
	public static final String IDC_SECURITY_ASYM_TRANSFORMATION 		= "/CryptoConfiguration/Security/Asymmetric/Transformation";
	/** XPath location of the asymmetric encryption public key parameter. */
	public static final String IDC_SECURITY_ASYM_PUBLIC_KEY 			= "/CryptoConfiguration/Security/Asymmetric/PublicKey";
	/** XPath location of the asymmetric encryption private/public key parameter. */
	public static final String IDC_SECURITY_ASYM_KEYTYPE 				= "/CryptoConfiguration/Security/Asymmetric/Keytype";
	/** XPath location of the symmetric encryption provider parameter. */
	public static final String IDC_SECURITY_SYM_PROVIDER 				= "/CryptoConfiguration/Security/Symmetric/Provider";
	/** XPath location of the symmetric encryption transformation parameter. */
	public static final String IDC_SECURITY_SYM_TRANSFORMATION 			= "/CryptoConfiguration/Security/Symmetric/Transformation";
	/** XPath location of the symmetric encryption algorithm parameter. */
	public static final String IDC_SECURITY_SYM_ALGORITHM 				= "/CryptoConfiguration/Security/Symmetric/Algorithm";
	/** XPath location of the symmetric encryption key parameter. */
	public static final String IDC_SECURITY_SYM_KEY 					= "/CryptoConfiguration/Security/Symmetric/Key";
	/** XPath location of the symmetric encryption key size parameter. */
	public static final String IDC_SECURITY_SYM_KEY_SIZE 				= "/CryptoConfiguration/Security/Symmetric/KeySize";
	/** XPath location of the symmetric encryption initialization vector parameter. */
	public static final String IDC_SECURITY_SYM_INIT_VECTOR 			= "/CryptoConfiguration/Security/Symmetric/InitVector";
	
	/**
	 * Creates the bean for the crypto configuration.
	 */
	protected CryptoMBeanC()
	{
		super(null, "com/galtaren/security/CryptoMBean");
	}
	
	
	/**
	 * @return a boolean indicating whether the Security is enabled.
	 */
	public boolean isSecurityEnabled()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ENABLED)).getBoolean();
	}
	
	/**
	 * @return security mode string.
	 */
	public String getSecurityMode()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_MODE)).getString(); 
	}
	
	/**
	 * @return whether the mode is symmetric.
	 */
	public boolean isSymmetricMode()
	{
		String mode = super.getDocument().getElement(new XPath(IDC_SECURITY_MODE)).getString(); 
		if(mode.equalsIgnoreCase(CryptoFactory.SYM_ENC_TYPE))
			return true;
		else
			return false;
	}
	
	/**
	 * @return the asymmetric encyrption security provider.
	 */
	public String getAsymSecurityProvider()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_PROVIDER)).getString();
	}
	
	/**
	 * @return the asymmetric encryption private key.
	 */
	public String getAsymPrivateKey()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_PRIVATE_KEY)).getString();
	}
	
	/**
	 * @return the asymmetric encryption password for the key.
	 */
	public String getAsymPrivateKeyPassword()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_PRIVATE_KEY_PASSWORD)).getString();
	}
	
	/**
	 * @return the asymmetric encryption key alias.
	 */
	public String getAsymPrivateKeyAlias()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_PRIVATE_KEY_ALIAS)).getString();
	}
	
	/**
	 * @return the asymmetric encryption transformation.  
	 */
	public String getAsymTransformation()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_TRANSFORMATION)).getString();
	}
	
	/**
	 * @return the asymmetric encryption public key. 
	 */
	public String getPublicKey()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_PUBLIC_KEY)).getString();
	}
	
	/**
	 * @return the asymmetric encryption whether private or public key.
	 */
	public String getAsymKeyType()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_ASYM_KEYTYPE)).getString();
	}	

	
	/**
	 * @return the symmetric encyrption security provider.
	 */
	public String getSymSecurityProvider()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_PROVIDER)).getString();
	}
	
	/**
	 * @return the symmetric encryption key.
	 */
	public String getSymKey()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_KEY)).getString();
	}
	
	/**
	 * @return the symmetric encryption key size.
	 */
	public int getSymKeySize()
	{
		return(super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_KEY_SIZE)).getInt());
	}
	
	/**
	 * @return the symmetric encryption transformation.  
	 */
	public String getSymTransformation()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_TRANSFORMATION)).getString();
	}
	
	/**
	 * @return the symmetric encryption algorithm.  
	 */
	public String getSymAlgorithm()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_ALGORITHM)).getString();
	}
	
	/**
	 * @return the symmetric encryption init vector.  
	 */
	public String getSymInitVector()
	{
		return super.getDocument().getElement(new XPath(IDC_SECURITY_SYM_INIT_VECTOR)).getString();
	}		
}
