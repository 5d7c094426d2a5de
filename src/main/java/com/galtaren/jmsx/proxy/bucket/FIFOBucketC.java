package com.galtaren.jmsx.proxy.bucket;

import com.galtaren.cache.bucket.BucketC;
import com.galtaren.jmsx.proxy.FIFO;
import com.galtaren.jmsx.proxy.FIFOMessage;

/**
 * This class is an implementation of the Bucket abstract class type and is used to control fine grain
 * parallelism on a element by element basis.
 *
 * It is best to specify a sub-type on an actual class to just add a fast and clean instanceof check
 * at the cost of sub-classing one more class.
 *
 */
public class FIFOBucketC extends BucketC
{

	/**
	 * Constructs a FIFOBucketC object.
	 */
	public FIFOBucketC(Object index)
	{
		super(index);
	}

	/**
	 * Add FIFO messages to the matching FIFO.
	 *
	 * @param element
	 *            The element to be notified with the object which is the received object to be added to
	 *            it.
	 * @param event
	 *            The event to be added to the corresponding FIFO.
	 *
	 */
	@Override
	public void notifyElement(Object element, Object event)
	{
		// Failures are logged and not rethrown, so a bad element or event never propagates out of
		// notifyElement.
		try
		{
			// The element must be a FIFO; anything else fails this cast and is only logged.
			FIFO fifo = (FIFO)element;
			FIFOMessage fifoMsg = createFIFOMessage(event);
			fifo.add(fifoMsg);
		} catch (Exception e)
		{
			log.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * This method will create the FIFO message object used to store the message inside the FIFO. It will
	 * be subject to re-ordering by the FIFO through the priority integer values.
	 */
	public FIFOMessage createFIFOMessage(Object event)
	{
        // No subscription info and no key. The message expires one day (86,400,000 ms) from now.
        // Priority is 4.
        return new FIFOMessage(null, null, event, System.currentTimeMillis() + (24L * 3600L * 1000L), false, 4);
	}

}
