/*
 * Matches one field of an event's dictionary against a value, using a comparison chosen by an
 * operation code. The constructor uses convertString to decide whether the key and the value are
 * quoted literals or unquoted names to resolve at match time, and records that in two flags.
 * isMatch resolves both sides, expands array fields through checkArray and passes each pair to
 * doCompare. doCompare dispatches on runtime types to fEventNumericFilters.compare, and negation
 * is applied last.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public final class fEventStringRule extends fEventRule
{
	private String myKey;
	private Object myValue;
	private int myOperation;
	/**
	 * True when the value was unquoted; myValue then holds a dictionary name whose entry supplies
	 * the comparison value at match time.
	 */
	private boolean requireLookup = false;
	/**
	 * True when the key was unquoted and is resolved through getObject; the constructor always
	 * overwrites this default.
	 */
	private boolean doDictionaryLookup = true;
	private boolean doNegate = false;
	private boolean canIgnoreCase;

	/**
	 * Quoting decides literal versus name. For 'abc' convertString changes the text, so ABC
	 * (uppercased when case is ignored) becomes the literal. For abc nothing changes, so the
	 * original, non-uppercased text is kept as a name.
	 */
	public fEventStringRule(String aKey, Object aValue, int operation, boolean ignoreCase, boolean negate) throws ParseException
	{
		myKey = aKey;
		myValue = aValue;
		myOperation = operation;
		doNegate=negate;
		canIgnoreCase = ignoreCase;
		if (myValue instanceof String)
		{
			String actualValue = myValue.toString();
			// Uppercasing comes before convertString so a quoted literal is stored uppercased; an
			// unquoted name is restored to its original case below.
			if (canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
			{
				myValue = actualValue.toUpperCase();
			}
			String processedValue = convertString(myValue.toString());
			if (processedValue.equals(myValue))
			{
				requireLookup = true;
				myValue = actualValue;
			}
			else
			{
				myValue = processedValue;
			}
		}
		// The key uses the same test with no case change: an unquoted key names a field, while a
		// quoted key is itself compared as the field value.
		String processedKey = convertString(myKey);
		if (processedKey.equals(myKey))
		{
			doDictionaryLookup = true;
		}
		else
		{
			doDictionaryLookup = false;
			myKey = processedKey;
		}
	}

	/**
	 * Strips one leading backtick or single quote and one trailing single quote, then collapses
	 * each doubled single quote, so 'it''s' becomes it's. The argument must be non-empty because
	 * its first character is read unconditionally.
	 */
	protected static String convertString(String str)
	{
		String actualValue = str;
		if (actualValue.charAt(0) == '`')
		{
			actualValue = actualValue.substring(1, actualValue.length());
		}
		else if (actualValue.charAt(0) == '\'')
		{
			actualValue = actualValue.substring(1, actualValue.length());
		}
		if (actualValue.charAt(actualValue.length() - 1) == '\'')
		{
			actualValue = actualValue.substring(0, actualValue.length() - 1);
		}
		int idx = 0;
		idx = actualValue.indexOf("''");
		while (idx != -1)
		{
			actualValue = actualValue.substring(0, idx) + actualValue.substring(idx + 1);
			// Searching resumes past the kept quote, so four quotes in a row collapse to two.
			idx = actualValue.indexOf("''", idx + 1);
		}
		return actualValue;
	}

	public boolean isMatch(String msg, fEventDictionary dictionary, byte[] rawData)
	{
		// A message without a dictionary always matches.
		if ( dictionary == null )
		{
			return true;
		}

		boolean res = false;
		Object conversionKey = myValue;
		// An unresolvable value name returns false before the negation step, so negated rules also
		// fail here.
		if (requireLookup && dictionary != null)
		{
			if (dictionary.containsKey(myValue.toString()) == false)
			{
				return false;
			}
			conversionKey = dictionary.get(myValue.toString());
		}
		Object key = myKey;
		if (doDictionaryLookup)
		{
			key = getObject(dictionary, myKey);
		}
		// Likewise a null field returns false without negation.
		if (key == null)
		{
			return false;
		}
		// An array field matches when any element, searched depth first, satisfies the comparison.
		if (key instanceof Object[])
		{
			res = checkArray(res, conversionKey, (Object[]) key);
		}
		else
		{
			res = doCompare(key, conversionKey);
		}
		if(doNegate){
			return !res;
		}
		return res;
	}

	/**
	 * The loop stops at the first true result and res is false on entry, so this returns whether
	 * any element matched. Nested arrays are descended unless the rule value is itself an array,
	 * in which case they go to doCompare whole.
	 */
	private boolean checkArray(boolean res, Object key, Object[] objects)
	{
		Object[] a = objects;
		for (int ii = 0; res == false && ii < a.length; ii++)
		{
			if (a[ii] instanceof Object[] && !(key instanceof Object[]))
			{
				res = checkArray(res, key, (Object[]) a[ii]);
			}
			else
			{
				res = doCompare(a[ii], key);
			}
		}
		return res;
	}

	/**
	 * obj is the event-side value and key the rule-side one; the outer branch follows obj's type,
	 * the inner key's. A String key against a number compares text, so Integer 5 against "5" calls
	 * compare("5", "5", op). Unlisted pairings, such as a Boolean field, return false.
	 */
	private boolean doCompare(Object obj, Object key)
	{
		boolean res =  false;
		// Only String and Character fields are uppercased, together with the rule value, when case
		// is ignored.
		if (canIgnoreCase && (obj instanceof String || obj instanceof Character))
		{
			obj = obj.toString().toUpperCase();
			key = key.toString().toUpperCase();
		}
		if (obj instanceof String)
		{
			res = fEventNumericFilters.compare((String) obj, key.toString(), myOperation);
		}
		else if (obj instanceof Character)
		{
			res = fEventNumericFilters.compare(String.valueOf(obj), String.valueOf(key), myOperation);
		}
		else if (obj instanceof Double)
		{
			if (key instanceof Double)
			{
				res = fEventNumericFilters.compare(((Double) obj).doubleValue(), ((Double) key).doubleValue(), myOperation);
			}
			else if (key instanceof Long)
			{
				res = fEventNumericFilters.compare(((Double) obj).doubleValue(), ((Long) key).longValue(), myOperation);
			}
			else if (key instanceof Float)
			{
				res = fEventNumericFilters.compare(((Double) obj).doubleValue(), ((Float) key).floatValue(), myOperation);
			}
			else if (key instanceof Integer)
			{
				res = fEventNumericFilters.compare(((Double) obj).doubleValue(), ((Integer) key).intValue(), myOperation);
			}
			else if (key instanceof Short)
			{
				res = fEventNumericFilters.compare(((Double) obj).doubleValue(), ((Short) key).shortValue(), myOperation);
			}
			else if (key instanceof String)
			{
				res = fEventNumericFilters.compare(obj.toString(), key.toString(), myOperation);
			}
		}
		else if (obj instanceof Long)
		{
			if (key instanceof Double)
			{
				res = fEventNumericFilters.compare(((Long) obj).longValue(), ((Double) key).doubleValue(), myOperation);
			}
			else if (key instanceof Long)
			{
				res = fEventNumericFilters.compare(((Long) obj).longValue(), ((Long) key).longValue(), myOperation);
			}
			else if (key instanceof Float)
			{
				res = fEventNumericFilters.compare(((Long) obj).longValue(), ((Float) key).floatValue(), myOperation);
			}
			else if (key instanceof Integer)
			{
				res = fEventNumericFilters.compare(((Long) obj).longValue(), ((Integer) key).intValue(), myOperation);
			}
			else if (key instanceof Short)
			{
				res = fEventNumericFilters.compare(((Long) obj).longValue(), ((Short) key).shortValue(), myOperation);
			}
			else if (key instanceof String)
			{
				res = fEventNumericFilters.compare(obj.toString(), key.toString(), myOperation);
			}
		}
		else if (obj instanceof Integer)
		{
			if (key instanceof Double)
			{
				res = fEventNumericFilters.compare(((Integer) obj).intValue(), ((Double) key).doubleValue(), myOperation);
			}
			else if (key instanceof Long)
			{
				res = fEventNumericFilters.compare(((Integer) obj).intValue(), ((Long) key).longValue(), myOperation);
			}
			else if (key instanceof Integer)
			{
				res = fEventNumericFilters.compare(((Integer) obj).intValue(), ((Integer) key).intValue(), myOperation);
			}
			else if (key instanceof Float)
			{
				res = fEventNumericFilters.compare(((Integer) obj).intValue(), ((Float) key).floatValue(), myOperation);
			}
			else if (key instanceof Short)
			{
				res = fEventNumericFilters.compare(((Integer) obj).intValue(), ((Short) key).shortValue(), myOperation);
			}
			else if (key instanceof String)
			{
				res = fEventNumericFilters.compare(obj.toString(), key.toString(), myOperation);
			}
		}
		else if (obj instanceof Short)
		{
			if (key instanceof Double)
			{
				res = fEventNumericFilters.compare(((Short) obj).shortValue(), ((Double) key).doubleValue(), myOperation);
			}
			else if (key instanceof Long)
			{
				res = fEventNumericFilters.compare(((Short) obj).shortValue(), ((Long) key).longValue(), myOperation);
			}
			else if (key instanceof Integer)
			{
				res = fEventNumericFilters.compare(((Short) obj).shortValue(), ((Integer) key).intValue(), myOperation);
			}
			else if (key instanceof Float)
			{
				res = fEventNumericFilters.compare(((Short) obj).shortValue(), ((Float) key).floatValue(), myOperation);
			}
			else if (key instanceof Short)
			{
				res = fEventNumericFilters.compare(((Short) obj).shortValue(), ((Short) key).shortValue(), myOperation);
			}
			else if (key instanceof String)
			{
				res = fEventNumericFilters.compare(obj.toString(), key.toString(), myOperation);
			}
		}
		else if (obj instanceof Float)
		{
			if (key instanceof Double)
			{
				res = fEventNumericFilters.compare(((Float) obj).floatValue(), ((Double) key).doubleValue(), myOperation);
			}
			else if (key instanceof Float)
			{
				res = fEventNumericFilters.compare(((Float) obj).floatValue(), ((Float) key).floatValue(), myOperation);
			}
			else if (key instanceof Long)
			{
				res = fEventNumericFilters.compare(((Float) obj).floatValue(), ((Long) key).longValue(), myOperation);
			}
			else if (key instanceof Integer)
			{
				res = fEventNumericFilters.compare(((Float) obj).floatValue(), ((Integer) key).intValue(), myOperation);
			}
			else if (key instanceof Short)
			{
				res = fEventNumericFilters.compare(((Float) obj).floatValue(), ((Short) key).shortValue(), myOperation);
			}
			else if (key instanceof String)
			{
				res = fEventNumericFilters.compare(obj.toString(), key.toString(), myOperation);
			}
		}
		return res;
	}

	/**
	 * The level argument is unused. Codes 10 through 18 print as the words below; any other code
	 * adds nothing between key and value, so code 13 gives <Key=price> > [100].
	 */
	public String toString(int level)
	{
		String val = "<" + ("Key=" + myKey) + ">";
		switch (myOperation)
		{
			case 10 :
				val += " == ";
				break;
			case 11 :
				val += " < ";
				break;
			case 12 :
				val += " <= ";
				break;
			case 13 :
				val += " > ";
				break;
			case 14 :
				val += " >= ";
				break;
			case 15 :
				val += " != ";
				break;
			case 16 :
				val += " StartsWith ";
				break;
			case 17 :
				val += " Contains ";
				break;
			case 18 :
				val += " EndsWith ";
				break;
		}
		val += "[" + myValue + "]";
		if(canIgnoreCase)
		{
			val+="[ignore case]";
		}
		val += "\n";
		return val;
	}
}
