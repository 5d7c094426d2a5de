package com.galtaren.crypto;

import electric.xml.XPath;

import junit.framework.TestCase;

public class CryptoFactoryTest extends TestCase
{
    static void set(String path, String value)
    {
        CryptoFactory.getInstance().getMBean().getDocument().getElement(new XPath(path)).setString(value);
    }

    public void testSymmetricAndAsymmetricRoundTrips() throws Exception
    {
        CryptoFactory cf = CryptoFactory.getInstance();
        String text = "<quote><rate>1.2404</rate></quote>";
        // the shipped configuration is in symmetric mode
        assertEquals(text, cf.getCrypt().decrypt(cf.getCrypt().encrypt(text)));
        try {
            cf.getCrypt().encrypt(text, new byte[text.length()]);   // shorter than the padded ciphertext
            fail();
        } catch (IndexOutOfBoundsException e) {
        }

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 20; i++) longText.append(text);   // several RSA blocks
        // the sender encrypts with the public key, the receiver decrypts with the private key
        set(CryptoMBeanC.IDC_SECURITY_ASYM_KEYTYPE, "Public");
        Crypt rsa = cf.getCrypt(CryptoFactory.ASYM_ENC_TYPE);
        byte[] sent = rsa.encrypt(longText.toString());
        try {
            rsa.decrypt(sent);   // the sender's own key cannot read it
            fail();
        } catch (javax.crypto.BadPaddingException e) {
        }
        // into a caller's buffer, block after block
        byte[] buffer = new byte[sent.length];
        rsa.encrypt(longText.toString(), buffer);
        set(CryptoMBeanC.IDC_SECURITY_ASYM_KEYTYPE, "Private");
        assertEquals(longText.toString(), rsa.decrypt(sent));
        assertEquals(longText.toString(), rsa.decrypt(buffer));

        set(CryptoMBeanC.IDC_SECURITY_ENABLED, "false");
        try {
            cf.getCrypt();
            fail();
        } catch (Exception e) {
            assertEquals("CryptoFactory: Security is not enabled", e.getMessage());
        }
    }
}
