package com.galtaren.exception;

import com.galtaren.system.message.Message;

import java.util.List;

/**
 * Classes which implement this interface provide methods to deal with the notion of a user message.
 * In this extension of the Throwable interface we expose these methods to allow
 * intermediate classes to work with the notion of a user message.
 *
 * @see Throwable
 * @see Message
 */
public interface IdcThrowable
{
  /**
   * Returns the name of the ResourceBundle associated with
   * this class. The ResourceBundle defines mapping between text messages and
   * messageKeys.
   *
   * @return <CODE>String</CODE>
   * @see Message
   */
  String getResourceBundleName();

  /**
   * Returns this exception's brief message.
   *
   * @return - The brief message of this exception
   */
  String getBriefMessage();

  /**
   * Returns this exception's detail message.
   *
   * @return - The detail message of this exception
   */
  String getDetailMessage();

  /**
   * Returns the MessageKey for this exception.  The MessageKey is used
   * as an index into the ResourceBundle.
   *
   * @return <CODE>String</CODE> The ResourceBundle message key
   */
  String getMessageKey();

  /**
   * <CODE>getMessageParameters</CODE> returns an array of objects which can
   * be used to provide parameter information to a MessageFormat object.
   *
   * @return <CODE>Object[]</CODE> The list of complex message parameters
   */
  Object[] getMessageParameters();

  /**
   * <CODE>getNestedException</CODE> returns the exception which was the
   * original cause of this Throwable, one level deep.
   *
   * @return <CODE>Exception</CODE> reference to the nested exception
   */
  Exception getNestedException();

  /**
   * <CODE>getUserMessage</CODE> returns a Message object which describes
   * the exception.
   *
   * @return <CODE>Message</CODE> object describing the exception
   */
  Message getUserMessage();

  /**
   * <CODE>getSeverity</CODE> returns an <CODE>int</CODE> which represents
   * the severity of the error.
   *
   * @return <CODE>int</CODE> The severity level of the exception
   */
  int getSeverity();

  /**
   * <CODE>setSeverity</CODE> allows you to change the severity level of
   * the IdcThrowable after it has already been created.
   */
  void setSeverity(int severityLevel);

  /**
   * <CODE>getNestedExceptions</CODE> returns a List of Throwable objects which
   * represents all of the throwables nested one level deep.
   *
   * @see IdcThrowable#getNestedException
   * @return <CODE>List</CODE> of nested Throwable objects.
   */
  List getNestedExceptions();

  /**
   * <CODE>getAllNestedExceptionsDepthFirst</CODE> returns a List of all
   * nested Throwable objects in depth-first order.
   *
   * @see IdcThrowable#getNestedException
   * @return <CODE>List</CODE> of nested Throwables
   */
  List getAllNestedExceptionsDepthFirst();

  /**
   * Logs the exception at the DEBUG level.
   */
  void logDebug();

  /**
   * Logs the exception at the ERROR level.
   */
  void logError();

  /**
   * Logs the exception at the INFO level.
   */
  void logInfo();

  /**
   * Logs the exception at the SECURITY level.
   */
  void logSecurity();

  /**
   * Logs the exception at the WARNING level.
   */
  void logWarning();

  /**
   * Sets the message parameter for this exception.
   *
   * @param messageParameter Object to add to the list of message parameters
   */
  void setMessageParameter (Object messageParameter);

  /**
   * Sets the message parameters for this exception.
   *
   * @param messageParameterList List of objects to add to message parameters
   */
  void setMessageParameters (Object [] messageParameterList);

  /**
   * Sets the message parameters for this exception.
   *
   * @param messageParameter0 - The first message parameter
   * @param messageParameter1 - The second message parameter
   */
  void setMessageParameters (Object messageParameter0, Object messageParameter1);

  /**
   * Sets the message parameters for this exception.
   *
   * @param messageParameter0 - The first message parameter
   * @param messageParameter1 - The second message parameter
   * @param messageParameter2 - The third message parameter
   */
  void setMessageParameters (Object messageParameter0, Object messageParameter1,
      Object messageParameter2);
}
