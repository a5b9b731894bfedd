/*
 * Matches a dictionary field against an SQL LIKE style pattern, where '%' spans any run of
 * characters and an unescaped '_' stands for exactly one. The constructor strips the quotes and
 * may lowercase the pattern. parseValue then splits the pattern into an ordered list of
 * SearchRules. doCompare applies those steps left to right, and starts-with and contains steps
 * pass the unconsumed remainder of the value on to the next step.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.Vector;

final public class fEventLikeRule extends fEventRule {
	private Object myKey;
	private String myValue;
	private boolean canIgnoreCase;
	private Vector<SearchRules> myWildcardRules;
	private boolean doNegate;
	/**
	 * Must be set before parseValue runs, because each SearchRules reads it to find escaped
	 * underscores.
	 */
	private final char myEscapeChar;
	
	public fEventLikeRule(String key, String value, boolean canIgnoreCase, boolean doNegate){
		this(key,value,"'\\'",canIgnoreCase,doNegate);
	}
	
	/**
	 * Both value and escapeChar arrive quoted: the first and last characters of value are dropped,
	 * and the escape character is the second character, so the default "'\\'" gives a backslash.
	 */
	public fEventLikeRule(String key, String value, String escapeChar, boolean canIgnoreCase, boolean doNegate){
		myKey = key;
		myValue = value.substring(1,value.length()-1);
		myEscapeChar = escapeChar.charAt(1);
		this.canIgnoreCase = canIgnoreCase;
		this.doNegate = doNegate;
		myWildcardRules = new Vector<SearchRules>();
		// The pattern is lowercased here and each tested value is lowercased in doCompare, so case
		// folding applies to both sides.
		if( canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
		    myValue = myValue.toLowerCase();
		
		parseValue(myValue);
	}
	
	public fEventLikeRule(Object key, String value, boolean canIgnoreCase, boolean doNegate){
		this(key,value,"'\\'",canIgnoreCase,doNegate);
	}
	
	public fEventLikeRule(Object key, String value, String escapeChar,boolean canIgnoreCase, boolean doNegate){
		myKey = key;
		myValue = value.substring(1,value.length()-1);
		myEscapeChar = escapeChar.charAt(1);
		this.canIgnoreCase = canIgnoreCase;
		this.doNegate = doNegate;
		myWildcardRules = new Vector<SearchRules>();
		if( canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
		    myValue = myValue.toLowerCase();
		parseValue(myValue);
	}
	
	public boolean isMatch(String eid, fEventDictionary dict, byte[] eventBytes) {
		Object value = null;	
		// With no dictionary every event passes and doNegate is not applied; a missing field fails
		// even when the rule is negated.
		if(dict == null) return true;

		if (myKey instanceof fOperation ){
			value = ((fOperation)myKey).getValue(eid, dict, eventBytes);
		} else {
			value = fEventRule.getObject(dict,(String)myKey);
		}
		if(value == null) return false;
		
		boolean result = false;
		// An array field passes if any element passes doCompare. Because doCompare already
		// negates, a negated rule stops at the first element that does not fit the pattern.
		if (value instanceof Object[]) {
			Object[] objs =(Object[]) value;
			int i=0;
			while(!result && i<objs.length) {
				result = doCompare(objs[i] == null ? null : objs[i].toString());
				i++;
			}
		} else { 
		    result = doCompare(value.toString());
		}
		return result;
	}
	
	/**
	 * The steps are ANDed: startsWith and contains return what is left after their match, or null,
	 * and later steps search only that remainder. Action 19 falls to default and keeps result
	 * true. Example: starts "ab", contains "cd", ends "ef" on "abxcdyef" leaves "xcdyef", then
	 * "yef", which ends with "ef".
	 */
	private boolean doCompare(String value){
		boolean result = false;
		if(value != null){
			if(canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
				value = value.toLowerCase();
			result = true;
			for(int i=0;result && i<myWildcardRules.size();i++){
				SearchRules rule = myWildcardRules.elementAt(i);
				switch(rule.getAction()){
				case 16				: 
					value = startsWith(value,rule);
					if(value == null) result =false;
					break;
				case 18				: 
					result = endsWith(value,rule);
					break;
				case 17			: 
					value = contains(value,rule);
					if(value == null) result =false;
					break;					
				case 10				: 
					result = equals(value,rule);
					break;
				default :
				}
			}
		}
		
		// Negation also turns a null value into a match.
		if (doNegate) return !result;
		return result;
	}
	
	public String toString(int indent) {
		StringBuilder sb = new StringBuilder("");
		if (doNegate) sb.append("<NOT>");
		sb.append("<Key=").append(myKey).append("> Like ").append(myValue);
		if (canIgnoreCase) sb.append("[ignore case]");
		sb.append("\n");
		for(int i=0;i<myWildcardRules.size();i++){
			SearchRules rule = myWildcardRules.elementAt(i);
			switch(rule.getAction()){
			case 16				: sb.append("Starts ").append(rule.getString());break;
			case 18				: sb.append("Ends ").append(rule.getString());break;
			case 17			: sb.append("Contains ").append(rule.getString());break;					
			case 10				: sb.append("Equals ")		.append(rule.getString());break;
			case 19			: sb.append("MatchAll");break;
			default : break;
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Inner rather than static so that it can read the enclosing rule's myEscapeChar.
	 */
	public final class SearchRules{
		private final int myAction;
		private String myString;
		private final boolean[] escCharIndexList;	//escape character index list
        public SearchRules(int action, String value){
            
            //initialize the index list as False
            int arLen = value.lastIndexOf("_"); 
            if(arLen != -1)
                escCharIndexList = new boolean[arLen + 1];
            else
                escCharIndexList = new boolean[0];

            // Only an escape directly before '_' is handled. Deleting the escape shifts the '_'
            // into tempIndex, so the literal underscore is flagged there, and the next search
            // cannot find the same pair. Example: "a\_b" becomes "a_b" with index 1 flagged.
            int tempIndex = value.indexOf(myEscapeChar + "_");
            if(tempIndex != -1)
            {
                StringBuilder tempStr = new StringBuilder(value);
                while(tempIndex >= 0)
                {
                    //set true at escape char index
                    escCharIndexList[tempIndex] = true;
                    //remove the escape character 
                    tempStr.deleteCharAt(tempIndex);
                    tempIndex = tempStr.indexOf(myEscapeChar + "_",tempIndex);
                }
                myString = tempStr.toString();
            }
            else
            {
		        myString = value;
		    }
            myAction = action;
        }
		
		public final int getAction(){return myAction;};
		public final String getString(){return myString;};
       	
		/**
         * @return the escape character index list
         */
        public final boolean[] getEscCharIndexesList()
        {
            return escCharIndexList;
        }
	}
	
	/**
	 * Returns src after the prefix, or null when src is too short or differs; '_' in the prefix
	 * matches any one character, so "a_" on "axyz" returns "yz".
	 */
	private String startsWith(String src, SearchRules rule){
		try{
			String findMe = rule.getString();
			if(findMe.length() > src.length()) return null;
			if(compareStrings(findMe, src.substring(0,findMe.length()), rule.getEscCharIndexesList()))
				return src.substring(findMe.length());
		}catch(Exception e){
		}
		return null;
	}
	
	private boolean endsWith(String src, SearchRules rule){
       try{
    		String findMe = rule.getString();
    		if(findMe.length() > src.length()) return false;
    		return compareStrings(findMe,src.substring(src.length() - findMe.length()),rule.getEscCharIndexesList());
       }catch(Exception e){
           
       }
       return false;
	}
	
	private String contains(String src, SearchRules rule){
		try {
            String findMe = rule.getString();
            //if its written like such,"abc_def%gijk%_mnop" then the only use for
            //'_' after abc is to reserve one character length,
            //therefore if src = abc&def93872igijkidj_mnop、then this String will
            //be eligible for search where as it shouldn't be eligible for the same
            //so we have to find the string till the first occurrence of '_'
            int i = findMe.indexOf("_");
            // Only the text before the first '_' is searched for. The full rule string is then
            // checked against the same-length stretch at that index, and a stretch running past
            // the end throws, which gives null.
            if(i != -1)
                findMe = findMe.substring(0,i);
            int index = src.indexOf(findMe);
            boolean contains = index != -1;
            if( !contains )//return null as there is no occurrence
                return null;
            else if( !compareStrings(rule.getString(), src.substring(index,
                                        index + rule.getString().length()),
                                        rule.getEscCharIndexesList()) )
            {
                // A failed check retries on src cut one character past index, so the same
                // string is not searched again. Example: "b_d" in "abxbyd" finds "b" at 1 and
                // fails on "bxb". It then retries on "xbyd", matches "byd" and returns "".
                int nextIndex = index+1;
                if (nextIndex==0) nextIndex++;
                return contains(src.substring(nextIndex),rule);
            }

            index += rule.getString().length();
            if( index > src.length() )
                return "";	//return "" as there is no string after
            
            return src.substring(index);
        }
        catch (Exception e) {
        }
		return null;
	}
		
	private boolean equals(String src, SearchRules rule){
		return compareStrings(rule.getString(), src, rule.getEscCharIndexesList());
	}
	
	/*
     * This method compare original string and source string, if they are equal
     * it will call itself recursively to find the next occurrence of non-escaped 
     * character which occurs after the current position
     */
    private boolean compareStrings(String orignlStr, String comprsnStr, boolean[] listOfEscCharIndex)
    {
        return compareStrings(orignlStr, comprsnStr, listOfEscCharIndex, 0);
    }

    /*
     * This method compare original string with comparison string from the current
     * position
     */
    private boolean compareStrings(String orignlStr, String comprsnStr, 
					boolean[] listOfEscCharIndex, int currentPos)
    {

        // Lengths must match because each unescaped '_' takes exactly one character. The text
        // between currentPos and the next unescaped '_' must match exactly, and that '_' position
        // is skipped. Example: "a_c" against "abc" compares "a", skips index 1, then compares "c".
        try {
            //compare length of both strings, if they are not equal return false
            if( orignlStr.length() != comprsnStr.length())
                return false;

            //find the next occurrence of non escaped character
            int nextIndex = getNextUnescapedIndex(orignlStr, listOfEscCharIndex, currentPos);

            if(nextIndex != -1)
            {	//if less than length str2 then compare the str1 till the index when
			    //non escape character comes
                if(orignlStr.regionMatches(currentPos, comprsnStr, currentPos, 
										nextIndex - currentPos))
                {
                    //if its equal then increase the nextIndex by 1 will call itself
				    //recursively again
                    return compareStrings(orignlStr, comprsnStr, listOfEscCharIndex, nextIndex + 1);
                }
                else //if both are not equal
                    return false;
            }
            else
            {   //Compare the current position
                return orignlStr.regionMatches(currentPos, comprsnStr, currentPos, 
					orignlStr.length() - currentPos);
            }
        }
        catch (Exception e) {
        }

        return false;
    }

    /*
     * This method will return an index of the first character in str1 after
     * the current position upto string's length, which is not escaped
     */
    private int getNextUnescapedIndex(String str1, boolean[] escCharIndexList, int currentPos)
    {
        // Returns -1 when no unescaped '_' lies at or after currentPos.
        int index = currentPos;

        while (index > -1)
        {
            index = str1.indexOf("_",index);

            //break only if index is not -1 && corresponding to that index
            //element in escCharIndexList is false
            if(index != -1 && !escCharIndexList[index])
                break;

            //increment index only if it wasn't -1 initially
            if( index != -1 )
                index++;
        }

        return index;
    }
	
	/**
	 * Builds steps from the left: text before the first '%' becomes a starts step, a segment
	 * between two '%' becomes a contains step, text after the last '%' becomes an ends step, and a
	 * pattern without '%' becomes an equals step. The recursive call keeps the leading '%', so
	 * "ab%cd%ef" gives starts "ab", contains "cd", ends "ef".
	 */
	private void parseValue(String value){
		int size = value.length();
		// A lone '%' as the whole pattern becomes a match-all step. Reached by recursion it
		// adds nothing, so "abc%" yields only starts "abc".
		if (size==1 && value.compareTo("%")==0) {
			if ((myWildcardRules.size()==0)) {
				myWildcardRules.addElement(new SearchRules(19,""));
				return;
			} else {
				return;
			}
		}
		int occr = value.indexOf("%");
		if (occr == -1){
			myWildcardRules.addElement(new SearchRules(10,value));
			return;
		}
		
		if (occr == size) {
			myWildcardRules.addElement(new SearchRules(16,value.substring(0,occr)));
			return;
		} else if (occr ==0) {
			int next = value.indexOf("%",occr+1);
			if (next!=-1) {
				myWildcardRules.addElement(new SearchRules(17,value.substring(occr+1,next)));
				parseValue(value.substring(next));
				return;
			} else {
                myWildcardRules.addElement(new SearchRules(18,value.substring(occr+1)));
                return;
			}
		} else {
			myWildcardRules.addElement(new SearchRules(16,value.substring(0,occr)));
			parseValue(value.substring(occr));
			return;
		}
	}
}
