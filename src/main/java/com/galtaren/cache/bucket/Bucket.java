/*
 * Contract for a keyed container of elements that is handed events to pass on to those elements.
 */
package com.galtaren.cache.bucket;

import java.util.List;

public interface Bucket
{   
    public Object getKey();
    public void addElement(Object obj);
    public boolean removeElement(Object obj);
    
    public void notifyElements(Object obj);
    
    public List getAllElements();
    public Object[] getAllElementsArray();

    public int size();
}
