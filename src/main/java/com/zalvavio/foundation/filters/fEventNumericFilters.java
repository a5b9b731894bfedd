/*
 * Static helpers shared by the comparing rules. convert resolves an operand to a value, and the
 * compare overloads apply an operation code: 10 ==, 11 <, 12 <=, 13 >, 14 >=, 15 !=. convertToLong
 * and convertToDouble turn dictionary values into primitives, and distance gives great-circle
 * distance between two latitude/longitude points.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

abstract public class fEventNumericFilters extends fEventRule {
    private static final double toRadian = Math.PI/180.0;
     
    /**
     * A String operand is a key whose value is looked up and passed through convert again, so a
     * stored Integer comes back as Long. An fOperation is evaluated against the event, and
     * anything else is returned unchanged.
     */
    static public Object convert(Object in, String eid, fEventDictionary dict, byte[] eventBytes) {
        if (in instanceof String) {
            if (dict==null) return null;
            return fEventNumericFilters.convert(fEventRule.getObject(dict,(String)in),eid,dict,eventBytes);
        } else if( in instanceof Integer){
            return Long.valueOf(((Integer)in).longValue());
        } else if( in instanceof fOperation){
            return ((fOperation)in).getValue(eid,dict,eventBytes);
        }
        return in;
    }
    
    static public boolean compare(String value,String value2,int operator){
        boolean match = false;
        int result = 0;
        // Case is folded unless the global flag is set. Code 17 is a substring test on the
        // unfolded strings, and unknown codes give false.
        if(fEventRuleConstants.isCaseSenstive)
            result = value.compareTo(value2);
        else
            result = value.toLowerCase().compareTo(value2.toLowerCase());
        switch(operator){
        case 10     : match = (result == 0) ;break;
        case 14  : match = (result >= 0); break;
        case 13    : match = (result > 0); break;
        case 12     : match = (result <= 0); break;
        case 11       : match = (result < 0); break;   
        case 15      : match = (result != 0); break;
        case 17       : match = (value.contains(value2));break; 
        }

        return match;
    }

    static public boolean compare(long v1,double v2,int operation){
        boolean result = false;
        switch(operation){
        case 10         :result = v1 == v2;break;
        case 14      :result = v1 >= v2;break;
        case 13    :result = v1 > v2;break;
        case 12     :result = v1 <= v2;break;
        case 11           :result = v1 < v2;break;
        case 15      :result = v1 != v2;break;
        } 
        return result;
    }
    
    static public boolean compare(double v1,long v2,int operation){
        boolean result = false;
        switch(operation){
        case 10         :result = v1 == v2;break;
        case 14      :result = v1 >= v2;break;
        case 13        :result = v1 > v2;break;
        case 12     :result = v1 <= v2;break;
        case 11           :result = v1 < v2;break;
        case 15      :result = v1 != v2;break;
        } 
        return result;
    }
    
    static public boolean compare(double v1,double v2,int operation){
        boolean result = false;
        switch(operation){
        case 10         :result = v1 == v2;break;
        case 14      :result = v1 >= v2;break;
        case 13        :result = v1 > v2;break;
        case 12     :result = v1 <= v2;break;
        case 11           :result = v1 < v2;break;
        case 15      :result = v1 != v2;break;
        } 
        return result;
    }
    
    static public boolean compare(long v1,long v2,int operation){
        // Unlike the other numeric overloads, an unknown code returns true here.
        boolean result = true;
        switch(operation){
        case 10         :result = v1 == v2;break;
        case 14      :result = v1 >= v2;break;
        case 13    :result = v1 > v2;break;
        case 12     :result = v1 <= v2;break;
        case 11           :result = v1 < v2;break;
        case 15      :result = v1 != v2;break;
        } 
        return result;
    }
    
    static public double convertToDouble(Object o){
        if (o instanceof Number) return ((Number)o).doubleValue();
        // Strings are parsed only with extended support on, and an unparsable string throws
        // NumberFormatException. Any other value gives NaN, which fails every code except 15.
        if ((o instanceof String) && fEventRuleConstants.supportExtended) return Double.parseDouble((String)o);
        return Double.NaN;
    }
    
    static public long convertToLong(Object o){
        // Fractions are truncated toward zero, so 3.9 becomes 3.
        if (o instanceof Number)return ((Number)o).longValue(); 
        if ((o instanceof String) && fEventRuleConstants.supportExtended) {
            // An unparsable string yields -1.
            long result = -1;
            try{
                result = Long.parseLong((String)o);
            }catch(NumberFormatException nfe){
            }
            return result;
        }
        return Long.MIN_VALUE;
    }
    
    public final static double   distance(double latitude1, double longitude1,
            double latitude2, double longitude2, char unit) {

        double lat1 = latitude1;
        double lon1 = longitude1;

        double lat2 = latitude2;
        double lon2 = longitude2;

        // Uses the spherical law of cosines on inputs in degrees. The central angle in radians is
        // scaled by Earth's radius: 'M' gives miles, 'N' nautical miles and anything else
        // kilometres. Example: equator points 1 degree apart give about 0.017453 rad, times
        // 6378.1, about 111.3 km.
        double theta = lon1-lon2;
        double dist =Math.acos(Math.min(1.0, Math.max(-1.0, Math.sin(lat1 *toRadian) * Math.sin(lat2 *toRadian) +
                                Math.cos(lat1 *toRadian) * Math.cos(lat2 *toRadian) * Math.cos(theta *toRadian))));
        
        if(unit == 'M')
            dist *= 3963.1676;
        else if(unit == 'N')
            dist *= 3443.89849;
        else
            dist *= 6378.1;
        return dist;
    }
}
