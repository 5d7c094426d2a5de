package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.system.configuration.XMLConfigLoader;
import com.galtaren.util.PropertyMap;

import electric.xml.Element;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Set JavaBean properties via "reflection"
 */
public class BeanProperties
{
  /**
   * Shared by both static overloads below; the class holds no per-call state.
   */
  protected static Log log = LogFactory.getLog(BeanProperties.class);
  /**
   * Given an Element with "bean properties", apply them to an object
   * @param o the object to apply the bean properties to
   * @param beanProperties the Element which contains bean property settings
   */
  public static void applyBeanProperties(Object o, Element beanProperties)
  {
    // A null Element is a no-op. The target o must not be null, since its class is read below.
    if(beanProperties == null)
    {
      if( log.isDebugEnabled() )
        log.debug("BeanProperties.applyBeanProperties: Bean Properties is " +
        "NULL.");
      return;
    }
    beanProperties.getElements();
    //get list of methods setter methods
    Method method = null;
    // getMethods lists only public methods, inherited ones included, in no particular order, so
    // setters are applied in no fixed sequence.
    Method[] methodArray = o.getClass().getMethods();
    for(int i=0; i < methodArray.length; i++)
    {
      method = methodArray [i];
      // Only public one-argument methods whose name starts with set count as property setters.
      if( !(method.getName().startsWith("set")) )
        continue;
      // if we don't have exactly one parameter, continue
      if( method.getParameterTypes().length != 1 )
        continue;
      // get parameter list
      Class [] paramTypes = method.getParameterTypes();
      // get property name
      String propName = method.getName().substring("set".length());
      // Only the first letter after set is lower-cased: setPoolSize looks up poolSize, setURL
      // looks up uRL, setTopic_className looks up topic_className.
      String str1 = propName.substring(0, 1).toLowerCase();
      String str2 = propName.substring(1);
      propName = str1 + str2;
      // look up the property value
      String val = beanProperties.getString(propName);
      // With no entry for this name the setter is not called, so the object keeps its current
      // value.
      if( val == null ) //Property not found
        continue;
      //Handle data types
      //Put parsed data into an ArrayList for passing to invoke method.
      ArrayList args = new ArrayList();
      // Types are matched by class name. A wrapper and its primitive share a branch because invoke
      // unboxes the wrapper for a primitive parameter.
      if( paramTypes[0].getName().equals("java.lang.String") )
      {
        args.add(val);
      }
      else if(paramTypes[0].getName().equals("java.lang.Integer") || paramTypes[0].getName().equals("int"))
      {//Handle integer data
        try
        {
          // A value that does not parse skips only this setter; the loop still applies the others.
          int j = Integer.parseInt(val);
          args.add(new Integer(j));
        }
        catch( NumberFormatException e)
        {
          log.error("Exception: Error while parsing: " + val +  " into an "
            + "Integer for bean property: " + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else if(paramTypes[0].getName().equals("java.lang.Long") || paramTypes[0].getName().equals("long"))
      {//Handle long data
        try
        {
          long j = Long.parseLong(val);
          args.add(new Long(j));
          if(log.isDebugEnabled())
            log.debug("BeanProperties.applyBeanProperties: " + propName + '=' + new Long(j));
        }
        catch( NumberFormatException e)
        {
          log.error("Exception: Error while parsing: " + val +  " into a "
            + "Long for bean property: " + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else if(paramTypes[0].getName().equals("java.lang.Boolean") || paramTypes[0].getName().equals("boolean"))
      {//Handle Boolean data
        try
        {
          // Boolean.valueOf gives true only for "true" in any letter case; any other text, empty
          // included, sets false.
          Boolean b = Boolean.valueOf(val);
          args.add(b);
        }
        catch( Exception e)
        {
          log.error
            ("Exception: Error while parsing: " + val
            +  " into a Boolean for bean property: "
            + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else
      {//Handle Unknown data types
        log.error("JmsJndiInit.applyBeanProperties: Unhandled Param type: " +
          paramTypes[0].getName());
      }
      //Apply the bean property
      try
      {
        // Any failure here is logged and the remaining setters still run, including an exception
        // thrown by the setter itself.
        method.invoke(o, args.toArray());
        log.debug("JmsJndiInit.applyBeanProperties: Applied property: " +
          propName);
      }
      catch(Exception e)
      {
        log.error("Exception: " + method + e.getMessage());
      }
    }  //end cycling through each setter method
  }

  /**
   * Given a Property Map, apply them to an object
   * @param o the target object to apply the bean properties to
   * @param beanProperties the PropertyMap to apply to
   */
  public static void applyBeanProperties(Object o, PropertyMap beanProperties)
  {
    // Nothing is applied when the map is null or empty or the target is null. Unlike the Element
    // overload, values here go through reference resolution before use.
    if(beanProperties == null || o == null || beanProperties.size() ==0)
    {
      return;
    }
    //get list of methods setter methods
    Method method = null;
    Method[] methodArray = o.getClass().getMethods();
    for(int i=0; i < methodArray.length; i++)
    {
      method = methodArray [i];
      if( !(method.getName().startsWith("set")) )
        continue;
      // if we don't have exactly one parameter, continue
      if( method.getParameterTypes().length != 1 )
        continue;
      // get parameter list
      Class [] paramTypes = method.getParameterTypes();
      // get property name
      String propName = method.getName().substring("set".length());
      String str1 = propName.substring(0, 1).toLowerCase();
      String str2 = propName.substring(1);
      propName = str1 + str2;
      // look up the property value
      String val = (String) beanProperties.getProperty(propName);
      if( val == null ) //Property not found
        continue;
      //Handle data types
      //Put parsed data into an ArrayList for passing to invoke method.
      ArrayList args = new ArrayList();
      //dereference any values here
      val = XMLConfigLoader.getInstance().resolveReferences(val);

      // val was resolved just above, so both the parsers and String setters receive the resolved
      // text.
      if (paramTypes[0].getName().equals("java.lang.String")) {
        args.add(val);
      }
      else
      if (paramTypes[0].getName().equals("java.lang.Integer") || paramTypes[0].getName().equals("int")) {
        //Handle integer data
        try {
          int j = Integer.parseInt(val);
          args.add(new Integer(j));
        }
        catch (NumberFormatException e) {
          log.error("Exception: Error while parsing: " + val +  " into an "
                    + "Integer for bean property: " + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else
      if (paramTypes[0].getName().equals("java.lang.Long") || paramTypes[0].getName().equals("long")) {
        //Handle long data
        try {
          long j = Long.parseLong(val);
          args.add(new Long(j));
        }
        catch (NumberFormatException e) {
          log.error("Exception: Error while parsing: " + val +  " into a "
                    + "Long for bean property: " + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else
      if (paramTypes[0].getName().equals("java.lang.Boolean") || paramTypes[0].getName().equals("boolean")) {
        //Handle Boolean data
        try {
          Boolean b = Boolean.valueOf(val);
          args.add(b);
        }
        catch (Exception e) {
          log.error(
                  "Exception: Error while parsing: " + val
                  + " into a Boolean for bean property: "
                  + propName + '\n' + e.getMessage());
          continue; // next iteration
        }
      }
      else
      {//Handle Unknown data types
        log.error("JmsJndiInit.applyBeanProperties: Unhandled Param type: " +
          paramTypes[0].getName());
      }
      //Apply the bean property
      try
      {
        method.invoke(o, args.toArray());
        log.debug("JmsJndiInit.applyBeanProperties: Applied property: " +
          propName);
      }
      catch(Exception e)
      {
        log.error("Exception: " + method + e.getMessage());
      }
    }  //end cycling through each setter method
  }
}
