package com.galtaren.jmsx;

import electric.xml.Element;

/**
 * Something that can be monitored periodically.
 */
public interface Monitorable {
   public void monitor();
   /**
    * MonitorThread only calls the no-argument form.
    */
   public void monitor(Element elem, int iter);
}
