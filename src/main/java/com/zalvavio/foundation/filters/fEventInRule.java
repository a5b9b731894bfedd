/*
 * Tests whether the metadata value under a key is one of a set of listed values. The constructor
 * splits the list in two. Values that fEventStringRule.convertString changes become keys of a map
 * for direct lookup, and unchanged values become equality fEventStringRule checks. isMatch first
 * looks up the value, or each element of an array value, in the map, and runs the string rules in
 * turn only if none is found.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

public class fEventInRule extends fEventRule 
{
	/**
	 * Keys and values are the same converted string; only the keys are read, and duplicate values
	 * collapse into one entry.
	 */
	private LinkedHashMap<String, String> myList = new LinkedHashMap<String, String>();
	private List<fEventStringRule> myLookupRules;
	private String myKey;
	private boolean doNegate;
        
        private boolean canIgnoreCase;
	
	public fEventInRule(String key, Stack list, boolean canIgnoreCase, boolean doNegate) throws ParseException
	{
		myKey = key;
		this.canIgnoreCase = canIgnoreCase;
		this.doNegate = doNegate; 
		// Popping empties the caller's stack, and values are taken from the top down.
		while (list.size() != 0)
		{
			String val = (String)list.pop();
		
			// Values are lower-cased when case is ignored or when
			// fEventRuleConstants.isCaseSenstive is false; isMatch applies the same condition to
			// metadata, so both sides agree.
			if (this.canIgnoreCase ||
                               !fEventRuleConstants.isCaseSenstive)
                        {
                            val = val.toLowerCase();
                        }
                        
			String testConvert = fEventStringRule.convertString(val);
		
			//If the value is unchanged after converting it is matched through a string rule,
			//otherwise the converted value goes into our list
			if (testConvert.equals(val))
			{
			    if (myLookupRules == null)
			    {
			    	myLookupRules = new ArrayList<fEventStringRule>();
			    }
			    myLookupRules.add(new fEventStringRule(key, val, 10, canIgnoreCase, false));
			}
			else 
			{
				myList.put(testConvert, testConvert);
			}
		}
	}
        
	
	public boolean isMatch(String aChannelName, fEventDictionary aMetaData, byte[] payload) 
	{
		//If there is no metadata to process then just return - 
		//It intersects the filter and we have no metadata to filter by
		if(aMetaData == null)
    	{
    		return true;
    	}
    		
    	boolean match = false;
    	
		Object obj = getObject(aMetaData,myKey);
    	if (obj == null)
    	{
    		return false;
    	}
    	//If payloadValue is object[]
    	if(obj instanceof Object[])
    	{
    		int i = 0;
    		Object[] objArr = (Object[])obj;
    		while(i < objArr.length && !match)
    		{
    			String stringValue = objArr[i].toString();
    			if (this.canIgnoreCase ||
                                    !fEventRuleConstants.isCaseSenstive)
                        {
                            stringValue = stringValue.toLowerCase();
                        }
                        
    			match = myList.containsKey(stringValue);
    			i++;
    		}
    	}
    	//Else convert the object to a string and compare that
    	else
    	{
    		if (this.canIgnoreCase ||
                            !fEventRuleConstants.isCaseSenstive)
                {
                    obj = obj.toString().toLowerCase();
                }
                
    		match = myList.containsKey(obj.toString());
    	}
	
    	//If we haven't got a match then run the lookup cases
		if (!match && myLookupRules != null)
		{
			// Each lookup rule reads the key from the metadata itself, and the loop stops at the
			// first rule that matches.
			for (int i=0;i<myLookupRules.size();i++)
			{
				match = myLookupRules.get(i).isMatch(aChannelName, aMetaData, payload);
				if (match)
				{
					break;
				}
			}
		}
		
		if (doNegate)
                {
                    return !match;
                }
		return match;
	}
}
