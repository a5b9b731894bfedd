/*
 * Holds a URLConnection and lazily created, cached input and output streams for subclasses, which
 * assign con; each setter forwards straight to it. close closes the cached streams once, guarded
 * by the volatile isClosed flag, and ignores any failure. When header debugging is enabled, every
 * request header change is logged.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class fDefaultURLHandler implements fURLHandler
{

    /**
     * Read once at class load, so later changes to the debug setting have no effect.
     */
    public final static boolean sEnableHeaderDebug=fEnvironment.isDebugEnabled("httpheader");
    
    protected URLConnection con;
    protected InputStream myIs;
    protected OutputStream myOs;
    protected volatile boolean isClosed=false;

    public void setReadTimeOut(int time)
    {
        // Non-HTTP connections are left without timeouts.
        if(con instanceof java.net.HttpURLConnection)
            fJDKHelper.setupURLTimeouts((HttpURLConnection) this.con, time);
    }

    public void setRequestProperty(String key, String value)
    {
        con.setRequestProperty(key, value);
        if(sEnableHeaderDebug)
        {
            // Logs the whole request header map after each change, not only the new entry.
            printHeaderValue("Req",con.getRequestProperties());
        }
    }

    protected static void printHeaderValue(String type,Map<String,List<String>> map)
    {
        // Checked again here because subclasses call this directly.
        if(sEnableHeaderDebug && fConstants.logger.isInfoEnabled())
        {
            StringBuilder sb = new StringBuilder();
            boolean first=true;
            for (Iterator<Entry<String, List<String>>> iterator = map.entrySet().iterator(); iterator.hasNext();)
            {
                Entry<String, List<String>> entry = iterator.next();
                for(String val:entry.getValue())
                {
    
                    // first puts "; " only between entries, so two values give "A=1; B=2".
                    if(!first)
                    {
                        sb.append("; ");
                    }
                    first=false;
                    sb.append(entry.getKey()).append("=").append(val);
                }
            }
                fConstants.logger.info("Comms> " + type + " Header: " + sb.toString());
        }
    }

    public String getHeaderField(String key)
    {
        return con.getHeaderField(key);
    }

    public String getHeaderField(int index)
    {
        return con.getHeaderField(index);
    }

    public void setDoInput(boolean b)
    {
        con.setDoInput(b);
    }

    public void setDoOutput(boolean b)
    {
        con.setDoOutput(b);
    }

    public void setDefaultUseCaches(boolean b)
    {
        con.setDefaultUseCaches(b);
    }

    public void setUseCaches(boolean b)
    {
        con.setUseCaches(b);
    }

    public OutputStream getOutputStream() throws IOException,ConnectException
    {
        // Cached so repeated calls return the same stream, which close relies on to close it.
        if(myOs==null)
            myOs = con.getOutputStream();
        return myOs;
    }

    public void close()
    {
        // The flag is set before closing so a second call returns at once; each stream is closed
        // in its own try so one failure does not skip the other.
        if(isClosed)
            return;
        isClosed=true;
        try
        {
            if(myOs!=null) myOs.close();
        }catch(Throwable t){}
        try
        {
            if(myIs!=null) myIs.close();
        }catch(Throwable t){}
    }

}
