package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

public class Bean2Xml
{
   	static Log log = LogFactory.getLog(Bean2Xml.class);
   	private static final String TEXT_TAG = "Text";

	public static void toXml(Object bean, String prefix, Element parent, boolean suppressNulls)
	{
   	    // Uses flat values (nested false) with escaping on.
   	    toXml(bean, prefix, parent, suppressNulls, false, true);
   	}

   	public static void toXml(Object bean, String prefix, PrintWriter out, boolean doEscape)
   	{
   	    try
   	    {
   	        // Each non-null property becomes <name val="..."/>, built from toString() output and
   	        // escaped when doEscape is set; nulls are always skipped here.
   	        out.print("<data type=\"Bean\" class=\"" + bean.getClass().getName() +"\">");
   	        Map dataPropsMap = PropertyUtils.describe(bean);
   	        Set keySet = dataPropsMap.keySet();
           Iterator it = keySet.iterator();
           
           while(it.hasNext())
           {
               String s = (String)it.next();
               // PropertyUtils.describe includes the "class" property from getClass(), so it is
               // excluded.
               if(s.equals("class")) continue;
               // A null prefix keeps every property.
               if(prefix!=null) if(!s.startsWith(prefix)) continue;
  
               Object value = dataPropsMap.get(s);               
               if(value==null) continue;
               
               out.print("<");
   			   out.print(s);
   			   out.print(" val=\"" + (doEscape ? XmlBindingFactory.escape(value.toString()) : value.toString()) + "\"/>");
           }
           out.print("</data>");
   	    }
   	    catch(Exception e){ log.error("Exception: ",e);}
   	}
    
   	/**
   	 * Converts the bean into xml by using the reflection APIs.
   	 * If the parent tag is named 'data', the type and class attributes are added to it.
   	 * Fields starting with 'prefix' are inserted as sub elements into the parent.
   	 * When 'nested' is set, values are converted recursively; otherwise their
   	 * string form is used.
   	 * 
   	 * @param bean
   	 * @param prefix
   	 * @param parent
   	 * @param suppressNulls
   	 */
   	public static void toXml(Object bean, String prefix, Element parent, boolean suppressNulls, boolean nested, boolean doEscape)
   	{
   	    try
   	    {
           String type = "Bean";
   	        Map dataPropsMap = PropertyUtils.describe(bean);
   	        Set keySet = dataPropsMap.keySet();
           Iterator it = keySet.iterator();
           
           while(it.hasNext())
           {
               String s = (String)it.next();
               if(s.equals("class")) continue;
               if(prefix!=null) if(!s.startsWith(prefix)) continue;
  
               Object value = dataPropsMap.get(s);               
               if(value==null && suppressNulls) continue;

               Element el = parent.addElement(s);
               // Flat mode uses the value's string form, with null turned into an empty string.
               if(!nested)
            	   XmlBindingFactory.toXml(value!=null?value.toString():"", el, suppressNulls, doEscape);
               else
            	   XmlBindingFactory.toXml(value, el, suppressNulls, doEscape);
           }
           
           // The type and class attributes are added only when the parent is a "data" element,
           // compared without regard to case.
           if(parent.getName().equalsIgnoreCase("data"))
           {
               parent.setAttribute("type", type);
               parent.setAttribute("class", bean.getClass().getName());
           }
   	    }
   	    catch(Exception e){ log.error("Exception: ",e);}
   	}
   	
   	/**
   	 * Converts the bean into xml using reflection APIs.
   	 * @param bean
   	 * @param parent
   	 */
	public static void toXml(Object bean, Element parent)
	{
   		// No prefix filter, and null properties are left out.
   		toXml(bean, null, parent, true);
   	}   	
}
