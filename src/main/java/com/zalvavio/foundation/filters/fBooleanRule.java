/*
 * Holds either a constant boolean or an equality test of two booleans, with op 10 for equal and 15
 * for not equal.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fBooleanRule extends fEventRule
{
	private boolean myVal;
	private boolean myLHS;
	private int myOp = -1;
        private boolean myNegate = false;
	
	public fBooleanRule(boolean value)
	{
		myVal = value;
	}
	
	public fBooleanRule(fBooleanRule lhs, boolean rhsVal, int op, boolean doNegate)
	{
		myVal = rhsVal;
		// Only the constant of lhs is kept, read once here.
		myLHS = lhs.myVal;
		myOp = op;
		myNegate = doNegate;
	}
	
	public boolean isMatch(String aChannel, fEventDictionary aMetaData, byte[] payload) 
	{	
		boolean retVal = true;
		
		// A constant rule returns myVal directly and ignores negation; an unknown op leaves retVal
		// true before negation is applied.
		if (myOp == -1)
		{
			return myVal;
		}
		
		switch (myOp)
		{
			case 10: // equal
				retVal = myVal == myLHS;
				break;
			case 15: // not equal
				retVal = myVal != myLHS;
				break;
		}
                if (myNegate == true)
                {
                    return (!retVal);
                }
		return retVal;
	}
	public boolean getValue()
	{
		return this.myVal;
	}
}
