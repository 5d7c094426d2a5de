/*
 * Renders a List as XML by giving each element a positional tag n0, n1, and so on, with the
 * content written by XmlBindingFactory. For a two-item list that gives <n0>…</n0><n1>…</n1>. The
 * text form wraps the items in <data type="List">. The Element form adds them to the given parent.
 * Any exception is logged and swallowed, so the output can stop partway through.
 */
package com.galtaren.jmsx.proxy;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import electric.xml.Element;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class List2Xml {

    static Log log = LogFactory.getLog(List2Xml.class);

    public static void toXml(List list, PrintWriter out, boolean doEscape) {
        try {
            Iterator it = list.iterator();
            int i = 0;
            out.println("<data type=\"List\">");
            while (it.hasNext()) {
                Object o = it.next();
                // The post-increment makes the first tag n0.
                String s = "n" + i++;
                out.print('<' + s + '>');
                XmlBindingFactory.toXml(o, out, doEscape);
                out.print("</" + s + '>');
            }
            out.println("</data>");
        } catch (Exception e) {
            log.error("Exception: ", e);
        }
    }

    public static void toXml(List list, Element parent, boolean doEscape) {
        try {
            Iterator it = list.iterator();
            int i = 0;
            while (it.hasNext()) {
                Object o = it.next();
                String s = "n" + i++;
                Element el = parent.addElement(s);
                XmlBindingFactory.toXml(o, el, true, doEscape);
            }
            // The type attribute is set only when the parent's name is "data", compared ignoring
            // case.
            if (parent.getName().equalsIgnoreCase(FIFOMessage.DATA_TAG))
                parent.setAttribute(FIFOMessage.TYPE_TAG, "List");
        } catch (Exception e) {
            log.error("Exception: ", e);
        }
    }
}
