/*
 * Tests the boolean metadata value stored under one key against a fixed boolean, and passes when
 * there is no metadata at all. getBoolean narrows whatever getObject returns to a Boolean or an
 * array. isMatch then searches an array for the value or compares a single Boolean directly.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * @exclude
 * Rule to test a key/value pair of type boolean
 * 
 */
public final class fEventBooleanRule extends fEventRule
{
	private String myKey;
	private boolean myValue;
        private boolean doNegate;
	
	public fEventBooleanRule(String key, boolean value, boolean doNegate)
	{
		myKey = key;
		myValue = value;
                this.doNegate = doNegate;
	}
	
	public boolean isMatch(String aChannelName, fEventDictionary aMetaData, byte[] payload)
	{	
    
    	//return immediately if there is no metadata
    	if(aMetaData == null)
    	{
    	    return true;
    	}
    	
    	boolean retVal = false;
    	Object obj = getBoolean(aMetaData, myKey);
    	
    	//If the object keyed by this rule is null
        //we can exit now
        if(obj == null)
        {
            return false;
        }
    	      
        //If the object keyed is an array then iterate the elements in that array if we find our value then break
        if(obj instanceof Object[])
        {
            // Elements are compared with equals against the boxed value, so only Boolean elements
            // can match; the search stops at the first hit.
            Object[] objArr = (Object[])obj;
            int i = 0;
            while(retVal == false && i < objArr.length)
            {
            	retVal = objArr[i].equals(myValue);
            	i++;
            }
        }
        else if (obj instanceof boolean[])
        {	
        	retVal = findMyValueInArray((boolean[])obj);
        }
        //else simply compare the value from the metadata to this value
        else if (obj instanceof Boolean)
        {
        	retVal = obj.equals(myValue);
        }

        if (doNegate == true)
        {
        	retVal = (!retVal);
        }
        return retVal;
	}
    
	Object getBoolean(fEventDictionary aMetaData, String key)
	{
		Object obj = getObject(aMetaData, key);
		if (obj instanceof Boolean)
		{
			return obj;
		}
		else if (obj instanceof Object[] || obj instanceof boolean[]) //we got an array back so return the object
		{                  		
    		return obj;
		}
		
		// Any other type, such as a string, yields null, which isMatch treats as no match.
		return null;
	}
	
	private boolean findMyValueInArray(boolean[] array)
	{
		for (boolean d:array)
		{
			if (d == myValue)
			{
				return true;
			}
		}
		return false;
	}
	
    /**
     * @see fEventRule#toString(int)
     * 
     */
    public String toString(int indentLevel)
    {
    	// Renders, for example, fEventBooleanRule{flag=true}, with <> in place of = when negated.
    	return getClass().getSimpleName() + '{' + myKey + ((doNegate)? "<>" : "=") + myValue + '}';
    }
}
