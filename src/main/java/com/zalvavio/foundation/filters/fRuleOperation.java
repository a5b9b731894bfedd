/*
 * Pairs a rule with the operation code fFilter uses to combine it with its running result, and
 * renders that pair as indented text.
 */
package com.zalvavio.foundation.filters;

import java.io.Serializable;

public final class fRuleOperation implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final int myOperation;
	private final fRule myRule;

	public fRuleOperation(int theOperation, fRule theRule)
	{
		myRule = theRule;
		myOperation = theOperation;
	}

	public int getOperation()
	{
		return myOperation;
	}

	public fRule getRule()
	{
		return myRule;
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int level)
	{
		level++;
		StringBuffer buffer = new StringBuffer();
		for (int j = 0; j < level; j++)
		{
			buffer.append(" ");
		}
		String space = buffer.toString();
		String value = null;
		// Codes other than OR and XOR print as AND, matching fFilter, whose default branch also
		// ANDs.
		switch (myOperation)
		{
			case fFilter.OR :
				value = space + "OR ";
				break;
			case fFilter.XOR :
				value = space + "XOR ";
				break;
			case fFilter.AND :
			default :
				value = space + "AND ";
				break;
		}
		// The nested rule gets the already incremented level, so it indents one step deeper.
		value += myRule.toString(level);
		return value;
	}
}
