/*
 * Inverts a wrapped rule by negating its result on the dictionary, ignoring the event id and raw
 * bytes.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fNotRule extends fEventRule {
	private fRule myRule;

	
	fNotRule(fRule rule)
	{
		myRule=rule;
	}
	
	
	@Override
	public boolean isMatch(String eid, fEventDictionary dic, byte[] rawData) {
		return !myRule.isMatch(dic);
	}

}
