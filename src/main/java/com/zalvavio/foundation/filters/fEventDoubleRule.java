/*
 * Tests a numeric metadata value under one key against a fixed double using an operation code.
 * Scalars and Object arrays are converted with fEventNumericFilters.convertToDouble and compared
 * through fEventNumericFilters.compare. Float and double arrays are compared element by element the
 * same way. Negation is applied last, to every case.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * @exclude
 * Rule to test a key/value pair of type Double.
 * 
 */
public final class fEventDoubleRule extends fEventRule
{
	private String myKey;
	private double myValue;
	/**
	 * Operation code passed to fEventNumericFilters.compare; codes 10 to 15 are the ones toString
	 * can name.
	 */
	private int myOperation;
	private boolean doNegate;
	
	public fEventDoubleRule(String key, double value, int op, boolean doNegate)
	{
		myKey = key;
		myValue = value;
		myOperation = op;
		this.doNegate = doNegate;
	}
	
	public boolean isMatch(String aChannelName, fEventDictionary aMetaData, byte[] payload)
	{	
    
    	//return immediately if there is no metadata
    	if(aMetaData == null)
    	{
    	    return true;
    	}
    	
    	Object obj = getObject(aMetaData, myKey);
        if(obj == null)
        {
            // A missing key fails the rule even when negated, because this return comes before
            // negation.
            return false;
        }
        boolean retVal = false;
        
        if(obj instanceof Object[])
        {
            Object[] objArr = (Object[])obj;
            int i = 0;
            // Each element is converted and compared in order, stopping at the first true result,
            // so one matching element is enough.
            while(retVal == false && i < objArr.length)
            {
            	retVal = fEventNumericFilters.compare(fEventNumericFilters.convertToDouble(objArr[i]), myValue, myOperation);
            	i++;
            }
        }
        else if (obj instanceof float[])
        {	
        	// Primitive arrays are compared element by element with myValue using the operation
        	// code; one matching element is enough.
        	retVal = findMyValueInArray((float[])obj);
        }
        else if (obj instanceof double[])
        {	
        	retVal = findMyValueInArray((double[])obj);
        }
        else
        {
        	retVal =  fEventNumericFilters.compare(fEventNumericFilters.convertToDouble(obj), myValue, myOperation);
        }
        
    	if (doNegate == true)
    	{
    		return (!retVal);
    	}
    	return retVal;
 
	}   
		
		private boolean findMyValueInArray(float[] array)
		{
			for (float d:array)
			{
				// The float is widened to double first, so 0.1f does not equal a myValue of 0.1.
				if (fEventNumericFilters.compare((double)d, myValue, myOperation))
				{
					return true;
				}
			}
			return false;
		}
		
		private boolean findMyValueInArray(double[] array)
		{
			for (double d:array)
			{
				if (fEventNumericFilters.compare(d, myValue, myOperation))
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
	        // Produces, for example, <Key=price> >= 2.5 and a newline; negation is not shown.
	        String rule = "";
	        
	        //adding the key
	        rule+="<Key="+myKey+">";
	        
	        //adding the operator
	        switch (myOperation)
	        {
	        case 10:
	            rule+=" == ";
	            break;
	            
	        case 11:
	            rule+=" < ";
	            break;
	            
	        case 12:
	            rule+=" <= ";
	            break;
	            
	        case 13:
	            rule+=" > ";
	            break;
	            
	        case 14:
	            rule+=" >= ";
	            break;
	            
	        case 15:
	            rule+=" != ";
	            break;           
	        }
	        
	        //adding the value
	        rule+=Double.toString(myValue);
	                    
	        rule+="\n";
	        return rule;
	    }
}
