/*
 * Passes when the key is absent or maps to null, or the reverse when negated; nested and indexed
 * keys resolve through fEventRule.getObject.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

final public class fEventNullRule extends fEventRule {
	private String myKey;
	private boolean doNegate;
	
	public fEventNullRule(String key, boolean doNegate){
		myKey = key;
		this.doNegate = doNegate;
	}
	
	public boolean isMatch(String eid, fEventDictionary dict, byte[] eventBytes) {
		boolean result = (dict == null || fEventRule.getString(dict,myKey) == null);
		if (doNegate) return !result;
		return result;
	}
	
	public String toString(int indent){
		String out = "";
		if (doNegate) {
		    out+="<Key="+myKey+"> is NOT NULL\n";
		} else {
		    out+="<Key="+myKey+"> is NULL\n";
		}
		return out;
	}
}
