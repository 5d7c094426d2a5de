/*
 * Runs one round trip as a standalone program: it encrypts a sample XML quote message with the
 * Crypt that configuration selects, decrypts the result with a second instance from the same
 * factory, and prints the recovered text.
 */
package com.galtaren.crypto;

public class TestCrypto
{
	/**
	 * Sample payload; it is passed as a String, so its bytes come from the platform default
	 * charset.
	 */
	String quoteString = "<workflowMessage><messageId>1092204937963</messageId><referenceId>1</referenceId>"
						+ "<event>CREATE</event><topic>QUOTE</topic><status>SUCCESS</status><quote referenceId='G479694c1bfe4c7cc2eb8a85' "
						+ "createdDateTime='August 11, 2004 6:15:37 AM GMT'><quoteClassification>TRADEABLE</quoteClassification>"
						+ "<organization><shortName>BNK1</shortName><namespace>BNK1</namespace></organization><legalEntity><shortName>BNK1-le1</shortName>"
						+ "<namespace>BNK1</namespace></legalEntity><fxLegPrice nameId='BID' referenceId='G479694c1bfe4c7cc2eb8a86'>"
						+ "<name>BID</name><bidOffer>BID</bidOffer><groupIndex>1</groupIndex><fxPriceElement><name>FinalPrice</name><fxPrice><bidFXRate><baseCurrency>EUR</baseCurrency>"
						+ "<variableCurrency>USD</variableCurrency><rate>1.2404</rate><spotRate>1.2404</spotRate><fxRateConvention>STDQOTCNV</fxRateConvention>"
						+ "</bidFXRate></fxPrice></fxPriceElement><tenor>SPOT</tenor><valueDate>August 11, 2004 12:00:00 AM GMT</valueDate>"
						+ "<dealtCurrency>USD</dealtCurrency><dealtAmount>10000000.0000</dealtAmount></fxLegPrice>"
						+ "<fxLegPrice nameId='OFFER' referenceId='G479694c1bfe4c7cc2eb8a88'><name>OFFER</name><bidOffer>OFFER</bidOffer>"
						+ "<groupIndex>1</groupIndex><fxPriceElement><name>FinalPrice</name><fxPrice><offerFXRate><baseCurrency>EUR</baseCurrency>"
						+ "<variableCurrency>USD</variableCurrency><rate>1.2406</rate><spotRate>1.2406</spotRate><fxRateConvention>STDQOTCNV</fxRateConvention>"
						+ "</offerFXRate></fxPrice></fxPriceElement><tenor>SPOT</tenor><valueDate>August 11, 2004 12:00:00 AM GMT</valueDate><dealtCurrency>USD</dealtCurrency><dealtAmount>10000000.0000</dealtAmount>"
						+ "</fxLegPrice></quote></workflowMessage>";
	public TestCrypto()
	{
		try
		{
			CryptoFactory cf = CryptoFactory.getInstance();
			
			// getCrypt throws when security is disabled; that exception is caught below and its
			// stack trace printed.
			byte[] encbytes = cf.getCrypt().encrypt(quoteString);
			// A second instance can decrypt the first one's output because keys and IV live in
			// static fields that are loaded once.
			String decrypted = cf.getCrypt().decrypt(encbytes);
			
			System.out.println(decrypted);
			
			
		}
		catch(Exception ex)
		{
			// Any failure from configuration, key loading or the cipher ends the run here after
			// printing the stack trace.
			ex.printStackTrace();
		}
	}
	
	/**
	 * All work happens in the constructor, so creating the object is the whole test.
	 */
	public static void main(String[] args)
	{
		new TestCrypto();
	}
}
