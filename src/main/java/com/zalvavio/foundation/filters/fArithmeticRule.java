/*
 * Evaluates a comparison between two operands, each of which may be a literal, a string resolved
 * against the event, or an fOperation computed for each event. isMatch delegates to local and
 * inverts the outcome when negation was requested. local first resolves both operands, then picks
 * a numeric or string comparison from fEventNumericFilters by their runtime types. When either
 * operand resolves to null, the outcome depends only on whether metadata was supplied.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * 
 * Implements the arithmetic rule support of the fEventFilter rule syntax  
 *
 */
public class fArithmeticRule extends fEventRule
{
	/**
	 * Operands as given at construction; they are never replaced, so every call to local resolves
	 * them afresh.
	 */
	private Object myLHS;
        
        private Object myRHS;
        
        /**
         * Operation code handed unchanged to fEventNumericFilters.compare.
         */
        private int myOperation;
        
        private boolean myNegate = false;
        
        
	/**
	 * Create a new Arithmetic rule
	 * @param aLHSVal
	 * @param anOperation
	 * @param aRHSVal
	 * @param doNegate
	 */
	public fArithmeticRule(Object aLHSVal, int anOperation, Object aRHSVal, boolean doNegate)
	{
		myOperation = anOperation;
		myRHS = aRHSVal;
		myLHS = aLHSVal;
		myNegate = doNegate;
	}
	
	
	/**
	 * @see fEventRule#isMatch(String, fEventDictionary, byte[])
	 */
	public boolean isMatch(String aChannelName, fEventDictionary aMetaData, byte[] payload) 
	{
		boolean match =  local(aChannelName, aMetaData, payload);
		if (myNegate == true)
		{
			return (!match);
		}
		return match;
	}
	
	
	public boolean local(String aChannelName, fEventDictionary aMetaData, byte[] payload) 
	{
		Object val1 = myLHS;
		Object val2 = myRHS;
	
		//If it is a string convert it
		if (val1 instanceof String )
		{
		    String sVal1 = (String) val1;
		    
		    // A string wrapped in single quotes is taken literally with the quotes stripped, so
		    // 'abc' becomes abc; any other string goes to fEventNumericFilters.convert along with
		    // the channel name, metadata and payload.
		    if (sVal1.charAt(0) == '\'' && sVal1.charAt(sVal1.length()-1) == '\'')
		    {
	    		val1 = sVal1.substring(1,sVal1.length()-1);
		    }
		    else
		    { 
			    val1 = fEventNumericFilters.convert(val1, aChannelName, aMetaData, payload);
		    }
		}
		
		if (val2 instanceof String )
		{
		    String sVal2 = (String) val2;
		    
		    if (sVal2.charAt(0) == '\'' && sVal2.charAt(sVal2.length()-1) == '\'')
		    {
	    		val2 = sVal2.substring(1,sVal2.length()-1);
		    }
		    else
		    {
			    val2 = fEventNumericFilters.convert(val2, aChannelName, aMetaData, payload);
		    }
		}
		
		//If it is a fOperation sub then calculate it 
		if (myLHS instanceof fOperation)
                {
		    // An fOperation operand is evaluated against this event, and its result is used as the
		    // value.
		    val1 = ((fOperation)myLHS).getValue(aChannelName, aMetaData, payload);
                }
                
		if (myRHS instanceof fOperation)
                {
		    val2 = ((fOperation)myRHS).getValue(aChannelName, aMetaData, payload);
                }

		if (val2 != null && val1 != null)
		{
			// Double and Long pairs use the matching numeric compare overload, and if either side
			// is a String both are compared as strings, so Long 5 against '5' compares "5" with
			// "5". Any other pairing of types returns false.
			if (val1 instanceof Double)
			{
				if (val2 instanceof Double)
				{
					return fEventNumericFilters.compare(((Double)val1).doubleValue(), ((Double)val2).doubleValue(), myOperation);
				}
				else if (val2 instanceof Long)
				{
					return fEventNumericFilters.compare(((Double)val1).doubleValue(), ((Long)val2).longValue(), myOperation);
				}
				else if (val2 instanceof String)
				{
					return fEventNumericFilters.compare(val1.toString(), val2.toString(), myOperation);
				}
			}
			else if (val1 instanceof Long)
			{
				if (val2 instanceof Double)
				{
					return fEventNumericFilters.compare(((Long)val1).longValue(), ((Double)val2).doubleValue(), myOperation);
				}
				else if (val2 instanceof Long)
				{
					return fEventNumericFilters.compare(((Long)val1).longValue(), ((Long)val2).longValue(), myOperation);
				}
				else if (val2 instanceof String)
				{
					return fEventNumericFilters.compare(val1.toString(), val2.toString(), myOperation);
				}
			}
			else if (val1 instanceof String)
			{
				//if it is a string then compare the strings
				return fEventNumericFilters.compare(val1.toString(), val2.toString(), myOperation);
			}
		    //Couldn't compare the two types - fail
		    return false;
		}
		else
		{
			//If the metaData is present the rule fails - otherwise pass the filter as
			//we have no metadata to filter by 
			if (aMetaData != null)
			{
			    return false;
			}

			return true;
		}
	}
	
	
	/**
	 * @see fEventRule#toString(int)
	 */
	public String toString(int prefix) 
	{		
		return myLHS.toString() + " " + myOperation + " " + myRHS.toString();
	}
	
	/**
	 * Returns the operand as stored, not as resolved by local.
	 */
	public Object getLHS()
	{
	    return myLHS;
	}
	
	public Object getRHS()
	{
	    return myRHS;
	}
}
