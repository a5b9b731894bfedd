/*
 * Base class for event filter rules: it picks the dictionary to test from an event or dictionary
 * and hands it to the subclass isMatch. getObject resolves keys that reach into nested
 * dictionaries with '.' and into array elements with '[n]' or '[]'. The rules use getObject to
 * read their field.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.reflect.Array;

/**
  *
  * The base class of all event rules
  *
  */

abstract class fEventRule implements fRule {
    
    /**
     * Indicates whether an fBaseEvent or fEventDictionary object matches this fRule object
     *
     * @param object The fBaseEvent or fEventDictionary object to match
     * @return true for a match and false for no match
     */

    public final boolean isMatch(Object object) {
        // A bare dictionary has no event id or payload, so those are passed as null. For an event,
        // a filterable dictionary comes first, then the event dictionary, then the header
        // dictionary; any other object matches.
        if (object instanceof fEventDictionary) return isMatch(null,(fEventDictionary) object,null);
        if( object instanceof fBaseEvent){
            fBaseEvent bObject = (fBaseEvent)object;
            fEventDictionary dict = null;
            if(object instanceof fFilterable)
                dict = ((fFilterable)object).getFilterableDictionary();
            else
                dict = bObject.getDictionary();
            if(dict==null)dict=bObject.getHeaderDictionary();
            return isMatch(bObject.getIndentifier(),dict,bObject.getData());
        }
        
        return true;
    }    
    
    abstract public boolean isMatch(String eid,fEventDictionary dict, byte[] eventBytes);
    
    public final String toString(){
        return toString(0);
    }
    
    public String toString(int indent) {
        return "Base Event";
    }   
   
    public static String getString(fEventDictionary dict, String key) {
        Object o = getObject(dict,key);
        if (o!=null) return o.toString();
        return null;
    }
    
    public static Object getObject(fEventDictionary dict, String key) {
        // An exact key, even one containing '.' or '[', takes precedence over path parsing.
        Object o = dict.getNullable(key);
        if (o!=null) return o;
               
        boolean arrayFlag = false;
        boolean dictFlag = true;
        String innerKey = null;
        
        int pointer = key.indexOf(".");
        int arrayStart = key.indexOf("[");
        int arrayEnd = key.indexOf("]");
        
        if (arrayStart!=-1 && arrayEnd!=-1 && arrayStart < arrayEnd) arrayFlag = true;
        
        // The bracket is handled first only when there is no dot or the dot follows '['. With
        // "a.b[0]" the dot comes first, so "b[0]" is resolved inside "a".
        dictFlag = (pointer==-1 || pointer>arrayStart);
        
        if (arrayFlag && dictFlag) {
            o = dict.get(key.substring(0,arrayStart));
        } else if (pointer!=-1) {
            // A non-dictionary value under the first segment is returned as is, ignoring the rest
            // of the path; a trailing dot falls through to null.
            innerKey = key.substring(0,pointer);
            String tmpKey = key.substring(pointer+1).trim();
            if(tmpKey.length()>0) {
                o = dict.get(innerKey);
                if (o==null) return null;
                if (o instanceof fEventDictionary) return getObject((fEventDictionary)o,tmpKey);
                return o;
            }
            
        }
        if (o!=null && arrayFlag && dictFlag) {
            // Example: "items[1].price" reads "items", index 1 and nextKey "price", and returns
            // dicts[1]'s price. Bracket text must be digits or parseInt throws, and empty brackets
            // give index -1.
            innerKey = key.substring(arrayStart+1,arrayEnd);
            String nextKey = "";
            pointer = key.indexOf(".",arrayEnd);
            if (pointer!=-1 && key.length()>pointer+1) nextKey = key.substring(pointer+1);
            
            int index = -1;
            if (innerKey.length()>0) index = Integer.parseInt(innerKey);
            if (o instanceof fEventDictionary[]) {         
                fEventDictionary[] dicts = (fEventDictionary[])o;
                if (index>=0) {
                    // An index past the end returns the whole array, not null.
                    if (index>=dicts.length) return o;
                    return nextKey.length()>0 ? getObject(dicts[index],nextKey) : dicts[index];
                } else {
                    // Empty brackets collect nextKey from every element into an Object[], which
                    // the rules test element by element.
                    Object[] objs = new Object[dicts.length];
                    for(int i=0;i<objs.length;i++) {
                        objs[i] = nextKey.length()>0 ? getObject(dicts[i],nextKey) : dicts[i];
                    }
                    return objs;
                }
            } else {
                if (index==-1) return o;
                // For other arrays an out-of-range index gives null, and a value that is not an
                // array is returned whole.
                if (o.getClass().isArray()) {
                    return index>=Array.getLength(o) ? null : Array.get(o,index);
                } else {
                    return o;
                }
            }
        }
        return o;
    }
}
