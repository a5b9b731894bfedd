/*
 * Tests a metadata string holding comma-separated items against a fixed value, and passes when any
 * item satisfies the operation. Case-insensitive rules upper-case the stored value once at
 * construction and each metadata string at match time, so both sides meet in upper case. Negation
 * is applied to the combined result, after the items are examined.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.StringTokenizer;

/**
 * @exclude
 * Rule to test a key/value pair of type Comma Separated String
 * 
 */
final class fEventCSVRule extends fEventRule
{
	private String myKey;
	private String myValue;
	/**
	 * Operation code 10 to 18, as listed in isMatch; any other code leaves every item unmatched.
	 */
	private int myOperation;
	private boolean canIgnoreCase;
	private boolean doNegate;
	
	public fEventCSVRule(String key, String value, int op, boolean ignoreCase, boolean doNegate)
	{
		myKey = key;
		myValue = value;
		myOperation = op;
		this.doNegate = doNegate;
		this.canIgnoreCase = ignoreCase;
		
		if (canIgnoreCase)
                {
		    // Done once here, so isMatch only needs to upper-case the metadata side.
		    myValue = myValue.toUpperCase();
                }
	}
	
	public boolean isMatch(String aChannelName,fEventDictionary aMetaData, byte[] payload)
	{	
    	//return immediately if there is no metadata
    	if(aMetaData == null)
    	{				
    		return true;
    	}
    
    	boolean match = false;    	
    	String payloadValue = null;    
    	// A missing key leaves match false, so a negated rule then passes.
    	payloadValue = aMetaData.getString(myKey);
    	if(payloadValue != null)
        {		
    		if (canIgnoreCase)
                {
    		    payloadValue=payloadValue.toUpperCase();		
                }
    		// Items are split on commas and trimmed, and the loop stops at the first item that
    		// matches. For example, metadata "red, Green" with ignore case and value "green" under
    		// op 10 gives RED, then GREEN, matching on the second.
    		StringTokenizer st = new StringTokenizer(payloadValue, ",");		
    		while(st.hasMoreElements() &&!match)
            {			
    			String s = (String)st.nextElement();
    			s = s.trim();
    			
    			switch (myOperation)
                        {				
    				case 10: // equal
    					match = s.equals(myValue);
    					break;				
                            case 11: // less than
                                // Ordering uses String.compareTo, which is lexicographic, so "10"
                                // is less than "9".
                                match = s.compareTo(myValue) < 0;
                                break;				
                            case 12: // less or equal
                                match = s.compareTo(myValue) <= 0;
                                break;				
                            case 13: // greater than
                                match = s.compareTo(myValue) > 0;
                                break;				
                            case 14: // greater or equal
                                match = s.compareTo(myValue) >= 0;
                                break;				
                            case 15: // not equal
                                // Not equal is tested item by item, so "a,b" against "a" matches
                                // because b differs.
                                match = !s.equals(myValue);
                                break;
                            case 16: // starts with
                                match = s.startsWith(myValue);
                                break;			
                            case 17: // contains
                                match = (s.indexOf(myValue) != -1) ? true : false;
                                break;			
                            case 18: // ends with
                                match = s.endsWith(myValue);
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
    
    /**
     * @see fEventRule#toString(int)
     */
     public String toString(int indentLevel)
     {
         // Builds, for example, <Key=colour> == GREEN[ignore case] followed by a newline. The
         // value shown is the upper-cased copy when case is ignored, and an unknown operation adds
         // no operator.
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
             
         case 16:
             rule+=" StartsWith ";
             break;
             
         case 17:
             rule+=" Contains ";
             break;
             
         case 18:
             rule+=" EndsWith ";
             break;
         }
         
         //adding the value
         rule+=myValue;
         
         if (canIgnoreCase)
                 rule+="[ignore case]";        
     
             rule+="\n";
             return rule;
         }    
}
