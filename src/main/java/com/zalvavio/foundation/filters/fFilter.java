package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.collections.Vector;

/**
 * A named filter made up of rules, each combined with the result so far
 * using an OR, XOR or AND operation.
 */

public class fFilter implements fRule
{
	/**
	 * The constant for an OR operation
	 */
	public static final int OR = 1;
	/**
	 * The constant for an XOR operation
	 */
	public static final int XOR = 2;
	/**
	 * The constant for an AND operation
	 */
	public static final int AND = 3;

	private final Vector<fRuleOperation> myRules;
	private final String myName;

	/**
	 * Construct a new fFilter
	 */
	public fFilter()
	{
		this("Unknown");
	}

	/**
	 * Construct a new fFilter
	 *
	 * @param name	the name of the filter, for information purposes.
	 */
	public fFilter(String name)
	{
		myRules = new Vector<fRuleOperation>();
		myName = name;
	}

	/**
	 * Returns the name of the filter
	 *
	 * @return the name of the filter
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * Adds a rule to the filter.
	 *
	 * @param aRule 		the rule to be added to the filter
	 *
	 */
	public void addRule(fRule aRule)
	{
		myRules.addElement(new fRuleOperation(AND, aRule));
	}


	/**
	 * Adds a rule to the filter using the given operation Type.
	 *
	 * @param aRule 		the rule to be added to the filter
	 * @param anOperation	the operation type to apply to the rule
	 *
	 */
	public void addRule(fRule aRule, int anOperation)
	{
		myRules.addElement(new fRuleOperation(anOperation, aRule));
	}

	/**
	 * Returns the vector of fRuleOperations the filter is made up of
	 *
	 * @return 	the vector of fRuleOperations
	 */
	public Vector<fRuleOperation> getRules()
	{
		return myRules;
	}

	/**
	 * Applies the filter's rules to the given object.
	 *
	 * @param obj 	the object to be passed to the filter
	 *
	 */
	public boolean isMatch(Object obj)
	{
		boolean result = true;
		for(int i = 0; i < myRules.size(); i++)
		{
			fRuleOperation ruleOp = myRules.elementAt(i);
			int type = ruleOp.getOperation();
			fRule rule = ruleOp.getRule();
			switch(type)
			{
				case OR :
				{
					if(!result)
					{
						result = rule.isMatch(obj);
					}
					break;
				}
				case XOR :
				{
					result = result ^ rule.isMatch(obj);
					break;
				}
				case AND :
				{
					if(result)
					{
						result = rule.isMatch(obj);
					}
					break;
				}
				default :
				{
					result = result && rule.isMatch(obj);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a displayable string.
	 *
	 * @return 		a displayable string of the filter
	 */
	public String toString()
	{
		return toString(0);
	}

	/**
	 * Returns the String repesentation of the filder at the given indention.
	 *
	 * @param level 	the indetation level
	 * @return 		the string representation
	 */
	public String toString(int level)
	{
		level++;
		StringBuilder buffer = new StringBuilder();
		for(int j = 0; j < level * 2; j++)
		{
			buffer.append(" ");
		}
		buffer.append("<fFilter Name> = ").append(myName).append("\n");
		if(myRules.size() == 0)
		{
			return buffer.toString();
		}
		for(int i = 0; i < myRules.size(); i++)
		{
			fRuleOperation ruleOp = myRules.elementAt(i);
			buffer.append("<class = ").append(ruleOp.getRule().getClass().toString()).append(">");
			buffer.append(ruleOp.toString(level));
		}
		return buffer.toString();
	}
}
