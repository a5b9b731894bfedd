/*
 * Tests how far an event lies from a fixed point, reading its position from the latitude and
 * longitude metadata keys. fEventNumericFilters.distance computes the distance in the unit given
 * at construction. The result is then compared with a fixed threshold using the operation code.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fEventDistanceRule extends fEventRule
{
	/**
	 * Shared by all instances and never set by the constructor, so every distance rule reads the
	 * same two keys.
	 */
	private static String myLatKey = "latitude";
	private static String myLongKey = "longitude";
	
	private double myDistance;
	private double myLat;
	private double myLong;
	
	private char myUnit;
        
	private int myOperation;
        
	private final boolean doNegate;
	
	public fEventDistanceRule(double lat, double lon, char unit, double distance, int op, boolean doNegate)
	{
		myDistance = distance;
		myLat = lat;
		myLong = lon;
		myUnit = unit;
		myOperation = op;
                this.doNegate = doNegate;
	}
	
	public boolean isMatch(String aChannelName, fEventDictionary aMetaData, byte[] payload) 
	{
		//If there is no metadata to process then just return - 
		//It intersects the filter and we have no metadata to filter by
		if(aMetaData == null)
    	{
    		return true;
    	}
		
    	//get the objects at the latitude and longitude keys to test against
    	Object latObj = getObject(aMetaData, myLatKey);
    	Object longObj = getObject(aMetaData, myLongKey);
    	
    	boolean match = false;
    	
    	//If either of them are null pass unless negated
    	if(latObj == null || longObj == null)
        {
            // With negation, a missing coordinate makes the rule fail rather than pass.
            match = !doNegate;
        }
    	else
    	{
    	    //Convert both objects to doubles
    	    double lat = fEventNumericFilters.convertToDouble(latObj);
    	    double lang = fEventNumericFilters.convertToDouble(longObj);
    	
    	    //calculate the distance and compare the two using the operator passed to this class
    	    match = fEventNumericFilters.compare(fEventNumericFilters.distance(myLat, myLong, lat, lang, myUnit), myDistance, myOperation);
    	    if (doNegate)
                {
                    match = !match;
                }
    	}
    	return match;
    }

	
    /**
     * @see fEventRule#toString(int)
     * 
     */
    public String toString(int indentLevel)
    {
        // The text shows only the operator and the threshold, for example " <= 5.0" and a newline.
        // The key names, centre point and unit are left out, and codes other than 10 to 15 add no
        // operator.
        String rule = "";
        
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
        rule+=""+myDistance;
                    
        rule+="\n";
        return rule;
    }

}
