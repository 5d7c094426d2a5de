/*
 * Turns a value into XML, either by printing markup to a PrintWriter or by filling an electric.xml
 * Element tree. Strings, numbers, booleans and characters are written directly. Lists, maps and
 * any other object go to List2Xml, Map2Xml or Bean2Xml. In the Element form each of those gets a
 * new "data" child element to write into. Both forms write nothing for a null value, and the
 * escape helper serves the Element form's attribute output.
 */
package com.galtaren.jmsx.proxy;

import electric.xml.CData;
import electric.xml.Element;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * This class is a factory for the XML bindings of values, lists, maps and beans.
 *
 */
public class XmlBindingFactory
{
    /**
     * Name of the attribute that holds a simple value when the parent element is not named "data".
     */
    public final static String VALUE_TAG = "val";

    /**
     * Same as the four-argument form, with attribute escaping turned on.
     */
    public static void toXml(Object value, Element parent, boolean suppressNulls)
    {
        toXml(value, parent, suppressNulls, true);
    }

    /**
     * Streaming form. Strings go inside CDATA as they are. Number, Boolean and Character values
     * are tagged with their full class name, so an Integer 5 prints as <data
     * type="java.lang.Integer">5</data>. doEscape is only passed on to the list, map and bean
     * writers.
     */
    public static void toXml(Object value, PrintWriter out, boolean doEscape)
    {
        if (value == null) return;

        if (value instanceof String)
        {
            out.print("<data type=\"Text\">");
            out.print("<![CDATA[");
            out.print(value.toString());
            out.print("]]></data>");
        }
        else if (value instanceof Number || value instanceof Boolean || value instanceof Character)
        {
            out.print("<data type=\"" + value.getClass().getName() + "\">");
            out.print(value.toString());
            out.print("</data>");
        }
        else if (value instanceof List)
        {
            List2Xml.toXml((List)value, out, doEscape);
        }
        else if (value instanceof Map)
        {
            Map2Xml.toXml((Map)value, out, doEscape);
        }
        else
        {
            Bean2Xml.toXml(value, null, out, doEscape);
        }
    }

    /**
     * Element form. A null value adds nothing, whether or not suppressNulls is set, because the
     * simple-value branch also returns on null.
     */
    public static void toXml(Object value, Element parent, boolean suppressNulls, boolean doEscape)
    {
        if (value == null && suppressNulls) return;

        if (value == null || value instanceof String || value instanceof Number ||
                value instanceof Boolean || value instanceof Character)
        {
            if (value == null) return;

            // The name is compared without regard to case, so "DATA" also takes this branch.
            // Characters are written like Strings, as CDATA with type "Text".
            if (parent.getName().equalsIgnoreCase("data"))
            {
                if (value instanceof String || value instanceof Character)
                {
                    parent.setAttribute("type", "Text");
                    // important line for CDATA, else will cause problems in XML, most notably &lt; anywhere
                    parent.setText(new CData(value.toString()));
                }
                else if (value instanceof Number)
                {
                    parent.setAttribute("type", "Number");
                    parent.setText(value.toString());
                }
                else if (value instanceof Boolean)
                {
                    parent.setAttribute("type", "Boolean");
                    parent.setText(value.toString());
                }
            }
            else
            {
                // Escape the val field if requested
                parent.setAttribute(VALUE_TAG, doEscape ? escape(value.toString()) : value.toString());
            }
        }
        else if (value instanceof List)
        {
            // Nested structures always get a fresh "data" child appended before the delegate runs,
            // so their output sits one level below the parent.
            Element dataEl = new Element("data");
            parent.addElement(dataEl);
            List2Xml.toXml((List)value, dataEl, doEscape);
        }
        else if (value instanceof Map)
        {
            Element dataEl = new Element("data");
            parent.addElement(dataEl);
            Map2Xml.toXml((Map)value, dataEl, suppressNulls, doEscape);
        }
        else
        {
            Element dataEl = new Element("data");
            parent.addElement(dataEl);
            Bean2Xml.toXml(value, null, dataEl, suppressNulls, true, doEscape);
        }
    }

    /**
     * Replaces the five XML predefined entity characters, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. All other characters pass through, and empty input gives an empty result.
     */
    static String escape(String source)
    {
        StringBuilder buff = new StringBuilder(32);
        char ch;

        for (int i = 0; i < source.length(); i++)
        {
            ch = source.charAt(i);

            // Each character is replaced on its own, so text that is already escaped is escaped
            // again: &lt; becomes &amp;lt;.
            switch (ch)
            {
                case '<' : buff.append("&lt;");
                    break;
                case '>' : buff.append("&gt;");
                    break;
                case '&' : buff.append("&amp;");
                    break;
                case '"' : buff.append("&quot;");
                    break;
                case '\'' : buff.append("&apos;");
                    break;
                default : 
                    buff.append(ch);
                    break;
            }
        }

        return buff.toString();
    }

}
