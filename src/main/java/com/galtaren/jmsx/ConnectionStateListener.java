package com.galtaren.jmsx;

import javax.jms.ExceptionListener;

/**
 * Failures arrive through the inherited onException; this adds the matching recovery callback.
 */
public interface ConnectionStateListener extends ExceptionListener
{

  /**
   * This method is called whenever the underlying provider re-establishes
   * its broker connection.
   * @see javax.jms.Connection
   */
  public void connectionRestored();
}
