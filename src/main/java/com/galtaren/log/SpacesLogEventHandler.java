/*
 * Consumer side of the ring buffer: each event is dispatched to the logger for its category, found
 * through LogFactory, which writes it through handleLogEvent. A category with no logger is
 * reported on System.err.
 */
package com.galtaren.log;

import com.lmax.disruptor.EventHandler;

public class SpacesLogEventHandler<T extends SpacesLogEvent> implements EventHandler
{
   
    public void onEvent(SpacesLogEvent event, long sequence, boolean endOfBatch) throws Exception
    {    	 	    
    	// The cast requires LogFactory to return a SpacesLogC for the category; any other Log type
    	// throws ClassCastException.
    	SpacesLogC logger = (SpacesLogC) LogFactory.getLog(event.cat);
		
		if(logger==null){
			System.err.println("Logger not found for category: "+event.cat+" SpacesLogEvent:"+event);
		} else {
			logger.handleLogEvent(event);			
		}
    }

    /**
     * The raw EventHandler interface declares onEvent with Object, so this forwards to the typed
     * overload.
     */
    public void onEvent(Object event, long sequence, boolean endOfBatch) throws Exception
    {
    	onEvent((SpacesLogEvent) event, sequence, endOfBatch);
    }
}
