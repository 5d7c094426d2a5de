/*
 * Holds string-keyed properties in a HashMap and parses and renders them as "key=value;" text.
 * setProperties, which the String constructor also uses, splits on ";" and stores each entry at
 * its first "=". toString writes the entries back in the same form, in the map's iteration order.
 * get and set also accept a key wrapped as "property(key)".
 */
package com.galtaren.util;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;

public class PropertyMap extends HashMap<String, Object> 
{
    public static Log log = LogFactory.getLog(PropertyMap.class);

    public static final String       keyValSeparator = "=";
    public static final String       propertiesSeparator = ";";
    
    public PropertyMap()
    {
    }
    
    public PropertyMap(String properties)
    {
        setProperties( properties );
    }
    
    public Object getProperty(String key)
    {
        return super.get(key);
    }

    public void setProperty(String key, Object object)
    {
        super.put(key, object);
    }
    
    public void removeProperty(String key)
    {
        super.remove(key);
    }

    /**
     * Accepts either a plain key or one wrapped as "property(key)".
     */
    @Override
    public Object get(Object keyObj)
    {
        String key = (String)keyObj;
        if ( key != null && key.startsWith("property(") && key.endsWith(")") )
        {
            // Strips the 9-character "property(" prefix and the closing parenthesis, so
            // "property(host)" looks up "host".
            key = key.substring( 9, key.length()-1 );
            return super.get(key);
        }
        
        return super.get(key);
    }

    /**
     * Accepts either a plain key or one wrapped as "property(key)".
     */
    public void set(Object keyObj, Object object)
    {
        String key = (String)keyObj;
        if ( key != null && key.startsWith("property(") && key.endsWith(")") )
        {
            key = key.substring( 9, key.length()-1 );
            super.put(key, object);
        }
        else
            super.put( key, object);
    }
    
    @Override
    public String toString()
    {
        Iterator keysetItr = keySet().iterator();
        StringBuilder str = new StringBuilder(30);
        String tempKey;
        while ( keysetItr.hasNext() )
        {
            tempKey = (String)keysetItr.next();
            // Each entry gets a trailing separator, so a map holding a=1 renders as "a=1;".
            str.append(tempKey).append(keyValSeparator).append(getProperty(tempKey)).append(propertiesSeparator);
        }
        return str.toString();
    }
    
    public void setProperties( String properties )
    {
        if ( properties != null && properties.length() > 0 )
        {
            String[] tempArray = properties.split(propertiesSeparator);
            int indexOfSeparator;
            for (int i=0; i<tempArray.length ; i++)
            {
                // Entries without "=", or with it first (an empty key), are skipped. The value is
                // everything after the first "=", so "a=b=c" stores key a with value "b=c"; values
                // are stored as strings.
                if ( tempArray[i].length() > 0 &&  tempArray[i].indexOf(keyValSeparator) > 0 )
                {
                    indexOfSeparator = tempArray[i].indexOf(keyValSeparator) ;
                    super.put(tempArray[i].substring(0, indexOfSeparator),tempArray[i].substring( indexOfSeparator+1 ));
                }
            }
        }
    }
}
