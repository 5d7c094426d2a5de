package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Map2Xml {

    static Log log = LogFactory.getLog(Map2Xml.class);

    /**
     * convert a Map to an XML Element And add the resulting XML Document to the 'parent' element.
     */

    public static void toXml(Map map, Element parent, boolean doEscape) {
        toXml(map, parent, true, doEscape);
    }

    /**
     * Keys are cast to String and used as tag names. The "class" key and null values are skipped.
     * Strings and Numbers go into a val attribute, escaped when doEscape is set; doEscape is also
     * passed on to nested values. A failure is logged and may leave partial output.
     */
    public static void toXml(Map map, PrintWriter out, boolean doEscape) {
        try {
            Set keySet = map.keySet();
            Iterator it = keySet.iterator();
            out.print("<data type=\"Map\">");
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.equals(FIFOMessage.CLASS_TAG))
                    continue;
                Object value = map.get(key);
                if (value == null)
                    continue;
                if ((value instanceof String) || (value instanceof Number)) {
                    out.print("<");
                    out.print(key);
                    out.print(" " + FIFOMessage.VALUE_TAG + "=\"");
                    out.print(doEscape ? XmlBindingFactory.escape(value.toString()) : value);
                    out.print("\" />");
                } else {
                    out.print("<");
                    out.print(key);
                    out.print(">");
                    XmlBindingFactory.toXml(value, out, doEscape);
                    out.print("</");
                    out.print(key);
                    out.print(">");
                }
            }
            out.println("</data>");
        } catch (Exception e) {
            log.error("Exception: ", e);
        }
    }

    /**
     * With suppressNulls false, a null value still gets an element and is passed on to toXml.
     */
    public static void toXml(Map map, Element parent, boolean suppressNulls, boolean doEscape) {
        try {
            Set keySet = map.keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                if (s.equals(FIFOMessage.CLASS_TAG))
                    continue;
                Object value = map.get(s);
                if ((value == null) && suppressNulls)
                    continue;
                Element el = parent.addElement(s);
                XmlBindingFactory.toXml(value, el, suppressNulls, doEscape);
            }
            // type="Map" is set only when the parent is the data element, compared without case.
            if (parent.getName().equalsIgnoreCase(FIFOMessage.DATA_TAG))
                parent.setAttribute(FIFOMessage.TYPE_TAG, "Map");
        } catch (Exception e) {
            log.error("Exception: ", e);
        }
    }
}
