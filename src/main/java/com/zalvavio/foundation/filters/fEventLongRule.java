/*
 * Tests a numeric dictionary field against a fixed long using an operation code, with optional
 * negation. isMatch reads the field by key, and an array field passes if any element passes.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

final public class fEventLongRule extends fEventRule {
	private String myKey;
	private long myValue;
	private int myOperation;
	private boolean doNegate;
	
	public fEventLongRule(String key, long value, int operation, boolean doNegate){
		myKey = key;
		myValue = value;
		myOperation = operation;
		this.doNegate = doNegate;
	}
	
	public boolean isMatch(String eid, fEventDictionary dict, byte[] eventBytes){
		// No dictionary passes without negation; a missing field fails even when negated.
		if(dict == null) return true;
		Object value = fEventRule.getObject(dict,myKey);
		if(value == null) return false;
		
		boolean result = false;
		if (value instanceof Object[]) {
			int i=0;
			Object[] objs = (Object[])value;
			while(i<objs.length && !result) {
				result = fEventNumericFilters.compare(fEventNumericFilters.convertToLong(objs[i]),myValue,myOperation);
				i++;
			}
		} else if (value instanceof long[]) {
		    result = findMyValueInArray( (long[]) value);			
		} else if (value instanceof int[]) {
		    result = findMyValueInArray( (int[]) value); 
		} else {
			// Values that are not numbers become Long.MIN_VALUE, or -1 for an unparsable string
			// when extended support is on.
			result = fEventNumericFilters.compare(fEventNumericFilters.convertToLong(value),myValue,myOperation);
		}
		
		if (doNegate) return !result;
		return result;
	} 
	
	private boolean findMyValueInArray(long[] list) {
	    for( long item: list ){
	        if(fEventNumericFilters.compare(item,myValue,myOperation)) return true;
	    }
	    return false;
	}
	
	private boolean findMyValueInArray(int[] list) {
        for( int item: list ){
            if(fEventNumericFilters.compare(item,myValue,myOperation)) return true;
        }
        return false;
    }
	
	/**
	 * indent is unused, and an unknown operation code prints no operator.
	 */
	public String toString(int indent){
		String out = "";
		out += "<Key="+myKey+">";
		switch(myOperation){
		case 10 			:out+=" == ";break;
		case 14	:out+=" >= ";break;
		case 13		:out+=" > ";break;
		case 12		:out+=" <= ";break;
		case 11			:out+=" < ";break;
		case 15		:out+=" != ";break;
		}
		out+=Long.toString(myValue);
		out+="\n";
		return out;
	}
	
}
