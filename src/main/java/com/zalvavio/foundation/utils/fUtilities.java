/*
 * Stateless static helpers: power-of-two sizing, reading a buffer's address through reflection,
 * and duration formatting built on zeroFill. It also has byte size formatting with units, in-place
 * exchange sorts of String arrays, one of which orders Hashtable keys, and building a file name
 * that embeds a date format.
 */
package com.zalvavio.foundation.utils;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class fUtilities
{

    /**
     * Returns the smallest power of two at or above the input, e.g. 100 gives 128 and 64 gives 64;
     * zero or negative input gives 1.
     */
    public static int findNextPowerOfTwo(int maxConsume)
    {
        int v = 1;

        // help out caller, don't overflow max int, but be more specific
        if (maxConsume >= 1<<30)
            return 1<<30;
        
        while (v < maxConsume)
        {
            v = v << 1;
        }

        return v;
    }
    
    public static long getMemoryAddress(ByteBuffer b)
    {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses; any
            // failure is rethrown wrapped in a RuntimeException.
            Method m = b.getClass().getDeclaredMethod("address");
            m.setAccessible(true);
            return (long) m.invoke(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String convertDateToDuration(Date now)
    {
        return convertDatesToDuration(now, new Date());
    }

    public static String convertDatesToDuration(Date d1, Date d2)
    {
        long time = (d1.getTime() - d2.getTime());

        if(time < 0)
        {
            // The absolute difference is used, so argument order does not matter.
            time *= -1;
        }
        return convertDuration(time);
    }

    /**
     * Produces "[days ]HH:MM:SS.mmm"; e.g. 90061001 gives 1 day, then 3661001 ms remain, giving "1
     * 01:01:01.001". The day part is omitted when it is zero.
     */
    public static String convertDuration(long duration)
    {
        long aDay = 24*60*60*1000;
        long days = duration / aDay;
        StringBuffer sb = new StringBuffer();
        if(days != 0)
            sb = sb.append("").append(days).append(" ");

        long remaining = duration % aDay;
        long hours = remaining / (60*60*1000);
        sb = sb.append(zeroFill(hours,false)).append(":");

        remaining = remaining % (60*60*1000);
        long mins = remaining / (60 * 1000);
        sb = sb.append(zeroFill(mins,false)).append(":");

        remaining = remaining % (60*1000);
        long secs = remaining / 1000;
        sb = sb.append(zeroFill(secs,false)).append(".");

        remaining = remaining % 1000;
        sb = sb.append(zeroFill(remaining, true));

        return sb.toString();
    }
    /**
     * Pads to two digits, or to three when millisec is true; wider values are returned unpadded.
     */
    public static String zeroFill(long value, boolean millisec)
    {
        if(millisec)
        {
            if(value < 10)
            {
                return "00"+value;
            }
            else if(value < 100)
            {
                return "0"+value;
            }
        }
        else
        {
            if(value < 10)
            {
                return "0"+value;
            }
        }
        return ""+value;
    }

    /**
     * e.g. 1536 takes one step to KB with value 1.5, giving "1.5 KB"; the decimal is truncated,
     * not rounded, and sizes below 1024 end with an empty unit such as "512.0 ".
     */
    public static String convertToUnits(long size)
    {
        String[] units = {"","KB","MB","GB"};
        int count = 0;
        double value = size;
        // stop at the largest known unit
        while(size / 1024 > 0 && count < units.length - 1)
        {
            count++;
            size = size / 1024;
            value = value / 1024;
        }

        int v1 = (int)(value*10);
        float v4 = v1 / 10.0f;

        return ""+v4+" "+units[count];
    }

    //Just a quick method to get around using Arrays class where possible
    public static String[] sortDesc(String[] a)
    {
        String entry;
        // This sorts the array in place into ascending String order by moving smaller entries
        // toward index 0, and returns the same array; a null element throws.
        for (int i=a.length;i>=0;i--)
        {
            for (int j = a.length-1; j > 0; j--)
            {
                if (0>a[j].compareTo(a[j-1]))
                {
                    entry = a[j];
                    a[j] = a[j-1];
                    a[j-1] = entry;
                }
            }
        }
        return a;
    }

    //Just a quick method to get around using Arrays class where possible
    public static String[] sortAsc(String[] a)
    {
        String entry;
        // This sorts the array in place into descending String order by moving larger entries
        // toward index 0, and returns the same array.
        for (int i=0;i<a.length;i++)
        {
            for (int j = 0; j < a.length-1; j++)
            {                      
                if (0>a[j].compareTo(a[j+1]))
                {
                    entry = a[j];
                    a[j] = a[j+1];
                    a[j+1] = entry;
                }
            }
        }
        return a;
    }

    public static String[] sortHashKeyStrings(Hashtable h)
    {
        String[] r = new String[h.size()];
        Enumeration e = h.keys();
        for (int i=0;i<r.length;i++)
        {
            // Every key must be a String, or the cast throws; the result is in the order sortAsc
            // produces.
            r[i]=(String)e.nextElement();
        }
        return sortAsc(r);
    }

    public static String formFileNameFormat(String inputFileName, String dateFormat, int version) 
    {
        String outputFileName, extension = null;
        // The last dot splits the name, so "a.b.c" gives base "a.b" and extension "c".
        if (inputFileName.lastIndexOf('.') >= 0) 
        {
            extension = inputFileName.substring(inputFileName.lastIndexOf('.') + 1);
            inputFileName = inputFileName.substring(0, inputFileName.lastIndexOf('.'));
        }

        if (inputFileName.equals("")) 
        {
            // version is used only here; e.g. ".log" with "d" and version 2 gives "d_3", and the
            // extension is dropped.
            outputFileName = dateFormat + "_" + (version+ 1);
        } 
        else if (extension == null) 
        {
            outputFileName = inputFileName + "_" + dateFormat;
        } 
        else 
        {
            // e.g. "server.log" with "yyyy" gives "server_yyyy.log".
            outputFileName = inputFileName + "_" + dateFormat + "." + extension;
        }

        return outputFileName;
    }
}
